/*
 * Stand-in for com.meizu.statsapp.v3.lib.plugin.utils.PlatformUtils of the Meizu usage-stats SDK
 * (vendor library that no registry serves).
 */
package com.meizu.statsapp.v3.lib.plugin.utils;

import android.os.Build;

/**
 * Which platform the stats plugin runs on.
 */
public class PlatformUtils {

    private PlatformUtils() {
    }

    /**
     * True on a device from another maker than Meizu.
     */
    public static boolean isAlternatePlatform() {
        return !"meizu".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
