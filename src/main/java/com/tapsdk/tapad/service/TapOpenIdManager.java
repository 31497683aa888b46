package com.tapsdk.tapad.service;

import android.content.Context;

import com.tapsdk.tapad.ContextHolder;

public class TapOpenIdManager {
    private static final TapOpenIdManager INSTANCE = new TapOpenIdManager();

    public static TapOpenIdManager getInstance() {
        return INSTANCE;
    }

    /**
     * The open id kept in the app's SharedPreferences, null when there is none.
     */
    public String getTapOpenId() {
        // Reads the same tapad_sdk file as the device id. The tests put tap_open_id there
        // directly.
        return ContextHolder.appContext.getSharedPreferences("tapad_sdk", Context.MODE_PRIVATE)
                .getString("tap_open_id", null);
    }
}
