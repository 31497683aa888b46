/*
 * Lists the package names of the apps that the package manager reports as installed, through one
 * shared instance that reads the app's context on each call.
 */
package com.tapsdk.tapad.service;

import android.content.pm.PackageInfo;

import com.tapsdk.tapad.ContextHolder;

import java.util.List;

public class InstalledPackageManager {
    private static final InstalledPackageManager INSTANCE = new InstalledPackageManager();

    public static InstalledPackageManager getInstance() {
        return INSTANCE;
    }

    /**
     * The package names of the installed packages.
     */
    public String[] getInstalledPackages() {
        // Flag 0 asks for no extra package details. ContextHolder.appContext must be set first, or
        // this throws NullPointerException.
        List<PackageInfo> packages = ContextHolder.appContext.getPackageManager().getInstalledPackages(0);
        String[] names = new String[packages.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = packages.get(i).packageName;
        }
        return names;
    }
}
