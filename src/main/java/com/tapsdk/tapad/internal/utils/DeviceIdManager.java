/*
 * Gives a per-install id that stays the same across calls: it is made once, then read back from
 * the app's SharedPreferences.
 */
package com.tapsdk.tapad.internal.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.tapsdk.tapad.ContextHolder;

import java.util.UUID;

public enum DeviceIdManager {
    INSTANCE;

    private static final String KEY_DEVICE_ID = "device_id";

    /**
     * An id made once, a random UUID, and kept in the app's SharedPreferences.
     */
    public synchronized String getDeviceId() {
        // Synchronized, so two first calls in this process can't each make and store a different
        // UUID.
        SharedPreferences preferences = ContextHolder.appContext.getSharedPreferences("tapad_sdk", Context.MODE_PRIVATE);
        String deviceId = preferences.getString(KEY_DEVICE_ID, null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so the next call already reads this id.
            preferences.edit().putString(KEY_DEVICE_ID, deviceId).apply();
        }
        return deviceId;
    }
}
