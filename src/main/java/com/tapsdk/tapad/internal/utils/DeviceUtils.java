/*
 * Reads facts about the app, the device, its screen and locale for other code to report, from the
 * Context, Build, Locale and /proc. Each getter stands alone with no shared state. A few turn a
 * failure into "" or 0 instead of throwing.
 */
package com.tapsdk.tapad.internal.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.tapsdk.tapad.TapAdConfig;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Locale;

public class DeviceUtils {

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * The app's version name, "" when it can't be read.
     */
    public static String getAppVersion(Context context) {
        try {
            // versionName can itself be null when the manifest sets none.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    public static String getDeviceName() {
        return Build.DEVICE;
    }

    /**
     * {width, height} in pixels.
     */
    public static int[] getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }

    /**
     * The telephony device id, "" where it can't be read (e.g. without the permission).
     */
    public static String getImei(Context context) {
        try {
            // A null id and a refused permission both give "", so callers only have to test for
            // empty.
            String imei = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            return imei == null ? "" : imei;
        } catch (SecurityException e) {
            return "";
        }
    }

    public static String getAndroidId(Context context, TapAdConfig tapAdConfig) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Read from the default locale at call time, for example "en" for the language and "US" for
     * the country.
     */
    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static String getCountry() {
        return Locale.getDefault().getCountry();
    }

    /**
     * True for a large screen layout or more.
     */
    public static boolean isTablet(Context context) {
        // The mask keeps only the size bits of screenLayout. SMALL, NORMAL, LARGE and XLARGE rise
        // in that order, so the test accepts large and xlarge.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * The total RAM in bytes, from the first line of /proc/meminfo ("MemTotal: N kB"); 0 when it
     * can't be read.
     */
    public static long getPhysicalMemory() {
        // try-with-resources closes the reader on every path, including the failing ones.
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"))) {
            // Example: "MemTotal: 3903748 kB" keeps the digits 3903748, and times 1024 gives
            // 3997437952 bytes. A null first line or a line with no digits throws a
            // RuntimeException, which gives 0.
            return Long.parseLong(reader.readLine().replaceAll("\\D", "")) * 1024;
        } catch (IOException | RuntimeException e) {
            return 0;
        }
    }
}
