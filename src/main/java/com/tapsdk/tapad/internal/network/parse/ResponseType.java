package com.tapsdk.tapad.internal.network.parse;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * A type token: subclass it anonymously, as {@code new ResponseType<BaseResponse<X>>() {}}, and
 * the parser reads T from the subclass.
 */
public abstract class ResponseType<T> {
    public Type getType() {
        // This works only on a direct subclass that names T. For a raw or deeper subclass, the
        // superclass is not a ParameterizedType and the cast throws ClassCastException.
        return ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }
}
