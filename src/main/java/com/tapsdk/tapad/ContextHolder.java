package com.tapsdk.tapad;

import android.content.Context;

/**
 * Helpers read this static field directly, so they throw NullPointerException while it is unset.
 * Store the application context, as the tests do, so that no Activity is held here.
 */
public class ContextHolder {
    /**
     * The app's context; the app sets it before it uses the library.
     */
    public static Context appContext;
}
