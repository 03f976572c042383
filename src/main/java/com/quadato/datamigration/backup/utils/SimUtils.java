/*
 * Device and SIM queries made through reflection on hidden telephony, Wi-Fi and build-extension
 * APIs; the queries fall back to null, false, 0 or -1 when the call cannot be made. SIM name and
 * subscriber ID lookups switch between two API shapes on BackupEnvironment.aboveLollipop. The
 * subscriber lookup first converts the slot to a subscription id with the matching int or long
 * variant. Class loading runs the static block that fills the hotspot state constants, then
 * evaluates isShopDemo once.
 */
package com.quadato.datamigration.backup.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import app.backup.BackupEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Properties;

public class SimUtils {

    /**
     * Hotspot states compared by isWifiApEnabled. They start at 0, and the static block below
     * replaces them with WifiManager's hidden constants, or with fixed fallbacks when a field
     * can't be read.
     */
    public static int apStateDisabled = 0;
    public static int apStateEnabling = 0;
    public static int apStateEnabled = 0;
    static {
        Object objReturn = ReflectHelper.getStaticField(WifiManager.class, "WIFI_AP_STATE_DISABLED");
        if (objReturn != null) {
            apStateDisabled = (int) objReturn;
        } else {
            apStateDisabled = 11;
        }

        objReturn = ReflectHelper.getStaticField(WifiManager.class, "WIFI_AP_STATE_ENABLING");
        if (objReturn != null) {
            apStateEnabling = (int) objReturn;
        } else {
            apStateEnabling = 12;
        }

        objReturn = ReflectHelper.getStaticField(WifiManager.class, "WIFI_AP_STATE_ENABLED");
        if (objReturn != null) {
            apStateEnabled = (int) objReturn;
        } else {
            apStateEnabled = 13;
        }
    }
    private static final String TAG = "MzBackupUtils";

    /**
     * Empties the unicode-to-pinyin Properties table held by the pinyin4j resource singleton,
     * reaching the private getInstance and the table getter with setAccessible. Any failure,
     * including the library being absent, is logged at debug level and ignored.
     */
    public static void clearPinyinCache() {
        try {
            AppLog.logDebug(">>>>>>>>>>>>>>>>> clearPinyin4jCache ");
            Class pinyin4jClass = Class.forName("net.sourceforge.pinyin4j.ChineseToPinyinResource");
            Method getInstanceMethod = pinyin4jClass.getDeclaredMethod("getInstance");
            getInstanceMethod.setAccessible(true);

            Object chineseToPinyinResourceObject = getInstanceMethod.invoke(null);
            Method getPinyinTableMethod = pinyin4jClass.getDeclaredMethod("getUnicodeToHanyuPinyinTable");
            getPinyinTableMethod.setAccessible(true);
            Properties unicodeToHanyuPinyinTable = (Properties) getPinyinTableMethod.invoke(chineseToPinyinResourceObject);
            unicodeToHanyuPinyinTable.clear();
        } catch (Exception e) {
            AppLog.logDebug("clearPinyin4jCache -> " + e);
        }
    }

    /**
     * Instantiates the hidden android.os.BuildExt with its no-argument constructor and calls the
     * flag method of the same name on that instance; returns false when the reflection fails.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static boolean isChinaMobile() {
        boolean ret = false;
        try {
            Class buildExt = Class.forName("android.os.BuildExt");
            Object buildExtObj = buildExt.newInstance();
            Method isCMCCMtd = buildExt.getDeclaredMethod("isChinaMobile");
            isCMCCMtd.setAccessible(true);
            ret = (boolean) isCMCCMtd.invoke(buildExtObj);
        } catch (ClassNotFoundException | IllegalAccessException | InstantiationException | NoSuchMethodException e) {
            AppLog.logDebug("getCMCCFlag 1 -> " + e);
        } catch (InvocationTargetException e) {
            AppLog.logDebug("getCMCCFlag 2 -> " + e);
        }
        return ret;
    }

    /**
     * Returns the display name of the subscription in simSlot, or null when the slot has none or
     * reflection fails. Newer devices go through SubscriptionManager.from(context) and the slot's
     * active info. Older ones call a static slot lookup and read the public displayName field of
     * the first entry. String.valueOf turns a null display name into the text "null", not null.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static String getSimCardName(Context context, int simSlot) {
        String ret = null;
        try {
            Class scZclass = Class.forName("android.telephony.SubscriptionManager");
            if (BackupEnvironment.aboveLollipop) {
                Method fromMtd = scZclass.getMethod("from", Context.class);
                Object scObj = fromMtd.invoke(scZclass, context);
                Method forSlotMtd = scZclass.getMethod("getActiveSubscriptionInfoForSimSlotIndex", int.class);
                Object siObj = forSlotMtd.invoke(scObj, simSlot);
                if (siObj != null) {
                    Method displayNameMtd = siObj.getClass().getMethod("getDisplayName");
                    Object displayNameObj = displayNameMtd.invoke(siObj);
                    ret = String.valueOf(displayNameObj);
                }
            } else {
                Method subInfoUsingMtd = scZclass.getMethod("getSubInfoUsingSlotId", int.class);
                List subInfoList = (List)subInfoUsingMtd.invoke(scZclass, simSlot);
                if (subInfoList != null && !subInfoList.isEmpty()) {
                    Field disField = subInfoList.get(0).getClass().getField("displayName");
                    Object disObj = disField.get(subInfoList.get(0));
                    ret = String.valueOf(disObj);
                }
            }
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException | ClassNotFoundException e) {
            Log.d(TAG, "Throw Exception", e);
        } catch (NoSuchFieldException e) {
            AppLog.logDebug("getCardName -> " + e);
        }
        Log.d(TAG, "cardName : " + ret);
        return ret;
    }

    /**
     * Older API shape, where the hidden getSubId returns long[]: the first id is used, an empty or
     * null array gives 0, and a reflection failure gives -1.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static long getSubIdLong(int simSlot) {
        long subId = 0L;
        try {
            Class scZclass = Class.forName("android.telephony.SubscriptionManager");
            Method getMethod = scZclass.getMethod("getSubId", int.class);
            long[] id = (long[])getMethod.invoke(scZclass, simSlot);
            if(id != null && id.length > 0) {
                subId = id[0];
            }
        } catch (ClassNotFoundException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            AppLog.logDebug("getSubId -> " + e);
            subId = -1L;
        }
        return subId;
    }

    /**
     * Same lookup for the shape where getSubId returns int[], with the same 0 and -1 results;
     * getImsi uses this variant when aboveLollipop is set.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static int getSubIdInt(int simSlot) {
        int subId = 0;
        try {
            Class scZclass = Class.forName("android.telephony.SubscriptionManager");
            Method getMethod = scZclass.getMethod("getSubId", int.class);
            int[] id = (int[])getMethod.invoke(scZclass, simSlot);
            if(id != null && id.length > 0) {
                subId = id[0];
            }
        } catch (ClassNotFoundException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            AppLog.logDebug("getSubIdV5_1 -> " + e);
            subId = -1;
        }
        return subId;
    }

    /**
     * Reads the subscriber ID for a slot. The slot becomes a subscription id first, then
     * getSubscriberId takes an int on newer devices and a long on older ones, matching getSubIdInt
     * and getSubIdLong. Returns null when reflection fails.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static String getImsi(Context context, int simSlot) {
        String imsi = null;
        try {
            Class tManagerClass = Class.forName("android.telephony.TelephonyManager");
            if (BackupEnvironment.aboveLollipop) {
                Method fromMethod = tManagerClass.getMethod("from", Context.class);
                Object tManager = fromMethod.invoke(tManagerClass, context);
                Method getIdUsingMethod = tManagerClass.getMethod("getSubscriberId", int.class);
                imsi = (String)getIdUsingMethod.invoke(tManager, getSubIdInt(simSlot));
            } else {
                Method getDefaultMethod = tManagerClass.getMethod("getDefault");
                Object telephonyManager = getDefaultMethod.invoke(tManagerClass);
                Method method = tManagerClass.getMethod("getSubscriberId", long.class);
                imsi = (String)method.invoke(telephonyManager, getSubIdLong(simSlot));
            }
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException | ClassNotFoundException e) {
            Log.d(TAG, "Throw Exception", e);
        }
        Log.d(TAG, "imsi : " + imsi);
        return imsi;
    }

    /**
     * Returns 1 for enabled or enabling and 0 otherwise, including when the state can't be read.
     * The null argument-type array selects the no-argument getWifiApState, searched among methods
     * declared on the manager's concrete class.
     */
    public static int isWifiApEnabled(WifiManager wManager) {
        Integer apState = (Integer) ReflectHelper.invokeMethodWithArgsAndReturn(wManager, "getWifiApState", null);
        if (apState != null && (apState.intValue() == apStateEnabled || apState.intValue() == apStateEnabling)) {
            return 1;
        }

        return 0;
    }

    /**
     * Asks the hidden TelephonyManager.getDefault() instance whether multi-SIM is enabled; context
     * is not read, and failures give false.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static boolean isMultiCardDevice(Context context) {
        boolean isDualCardDevice = false;
        try {
            Class tdclass = Class.forName("android.telephony.TelephonyManager");
            Method getDefaultMethod = tdclass.getMethod("getDefault");
            Method isEnabledMethod = tdclass.getMethod("isMultiSimEnabled");
            Object telephonyManager = getDefaultMethod.invoke(tdclass);
            isDualCardDevice = (boolean)isEnabledMethod.invoke(telephonyManager);
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException | ClassNotFoundException e) {
            Log.d(TAG, "Throw Exception", e);
        }

        Log.d(TAG, "isMultiCardDevice : " + isDualCardDevice);
        return isDualCardDevice;
    }

    /**
     * Calls the static hidden isShopDemoVersion; any exception, including a missing class, is
     * logged and gives false.
     */
    public static boolean isShopDemoVersion() {
        try {
            Class<?> buildExtClass = Class.forName("android.os.BuildExt");
            Method method = buildExtClass.getDeclaredMethod("isShopDemoVersion");
            return (boolean) method.invoke(null);
        } catch (Exception e) {
            AppLog.logErrorWithException("exception", e);
            return false;
        }
    }

    /**
     * Computed once when the class is initialised, after the hotspot constants above, and then
     * reused.
     */
    public static final boolean isShopDemo = isShopDemoVersion();
}
