package com.tapsdk.tapad;

/**
 * Says what the library may read from the device; the app overrides it to change that.
 */
public class TapAdCustomController {
    public boolean isCanUsePhoneState() {
        return true;
    }

    /**
     * The imei to send when the phone state may not be read.
     */
    public String getDevImei() {
        // The reporter test shows that an empty result leaves imei out of the report.
        return null;
    }
}
