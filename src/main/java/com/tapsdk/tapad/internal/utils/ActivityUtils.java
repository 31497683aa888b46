/*
 * Finds the Activity behind a Context by unwrapping ContextWrapper layers.
 */
package com.tapsdk.tapad.internal.utils;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

public class ActivityUtils {
    /**
     * The Activity that the context is or wraps, else null.
     */
    public static Activity getActivity(Context context) {
        // Each pass peels off one wrapper; a context that is not a ContextWrapper, null included,
        // ends the loop with null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
