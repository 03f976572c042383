/*
 * Looks up a device identifier and caches it in a static field on the first call that finds a
 * non-empty value. getDeviceId tries a vendor telephony class by reflection first and falls back
 * to the platform TelephonyManager. isFlymeDevice caches SystemCompatUtils.isMultiCardDevice's
 * answer as 1 or 0 in flymeCache.
 */
package com.quadato.datamigration.util;

import android.content.Context;
import android.telephony.TelephonyManager;

public class DeviceIdUtils {

    /**
     * -1 means not yet computed; after the first isFlymeDevice call it holds 1 or 0.
     */
    public static int flymeCache = -1;

    public static String deviceId;

    public static String getDeviceId(Context context) {
        if (deviceId != null) {
            return deviceId;
        }
        // The reflective result is used only if it is a non-empty String; otherwise the platform
        // lookup below runs.
        Object result = ReflectUtils.invokeStaticMethodWithReturn("android.telephony.MzTelephonyManager", "getDeviceId");

        if (result != null && result instanceof String) {
            String tempId = (String) result;
            if (!isEmptyId(tempId)) {
                DeviceIdUtils.deviceId = tempId;
            }
        }

        if (deviceId == null) {
            try {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (tm == null) {
                    // A missing telephony service returns "" without caching anything, so a later
                    // call tries again.
                    return "";
                }
                String tempId = tm.getDeviceId();
                if (!isEmptyId(tempId)) {
                    DeviceIdUtils.deviceId = tempId;
                }
            } catch (Exception e) {
                // Any exception from TelephonyManager, such as a SecurityException when permission
                // is lacking, is logged; deviceId stays null and null is returned.
                e.printStackTrace();
            }
        }
        return deviceId;
    }

    public static boolean isFlymeDevice(Context context) {
        if (flymeCache == -1) {
            flymeCache = SystemCompatUtils.isMultiCardDevice(context) ? 1 : 0;
        }
        return flymeCache == 1;
    }

    private static boolean isEmptyId(String tempId) {
        return tempId == null || tempId.isEmpty();
    }
}
