package com.tapsdk.tapad;

/**
 * One action of the user's, as the report sends it.
 */
public class UserAction {
    public int actionType;
    /**
     * In seconds: the tests fill it from currentTimeMillis() / 1000, or with 1700000000.
     */
    public long actionTime;
    public long amount;
    public int winStatus;
}
