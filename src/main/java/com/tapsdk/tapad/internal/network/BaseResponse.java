package com.tapsdk.tapad.internal.network;

/**
 * The envelope of the ad server's responses.
 */
public class BaseResponse<T> {
    /**
     * Only data is kept, and Gson ignores other envelope fields such as code.
     */
    public T data;
}
