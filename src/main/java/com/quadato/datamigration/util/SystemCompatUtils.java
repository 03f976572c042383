/*
 * Reaches hidden framework and library classes by reflection: clears the pinyin conversion table,
 * adds a package to the device-idle power-save whitelist, looks up system service binders and asks
 * telephony whether multi-SIM is enabled. addPowerSaveWhitelist depends on
 * getDeviceIdleController, which depends on getServiceBinder. Each failure is logged and gives a
 * null, false or no-op result.
 */
package com.quadato.datamigration.util;

import android.content.Context;
import android.os.IBinder;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Properties;

public class SystemCompatUtils {
    private static final String LOG_TAG = "MzBackupUtils";
    public static void clearPinyinCache() {
        try {
            MzLog.debug(">>>>>>>>>>>>>>>>> clearPinyin4jCache ");
            // Gets the library's singleton through getInstance, then empties in place the
            // Properties map returned by getUnicodeToHanyuPinyinTable. A missing library lands in
            // the catch.
            Class<?> c = Class.forName("net.sourceforge.pinyin4j.ChineseToPinyinResource");
            Method getInstance = c.getDeclaredMethod("getInstance");
            getInstance.setAccessible(true);
            Object cr = getInstance.invoke(null);

            Method getMappingTable = c.getDeclaredMethod("getUnicodeToHanyuPinyinTable");
            getMappingTable.setAccessible(true);
            Object table = getMappingTable.invoke(cr);
            Properties properties = (Properties) table;
            properties.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void addPowerSaveWhitelist(String pkg) {
        MzLog.debugWithTag(LOG_TAG, "addPowerSaveWhitelistApp " + pkg);
        Object idleController = getDeviceIdleController();
        try {
            // If getDeviceIdleController returned null, getClass throws inside this try, so that
            // case is logged like any other failure.
            Method addApp = idleController.getClass().getDeclaredMethod("addPowerSaveWhitelistApp", String.class);
            addApp.invoke(idleController, pkg);
        } catch (Exception e) {
            Log.e(LOG_TAG, "addPowerSaveWhitelistApp failed: " + e);
        }
    }

    public static IBinder getServiceBinder(String name) {
        Class sm = null;
        IBinder b = null;
        try {
            sm = Class.forName("android.os.ServiceManager");
            // getService is static, so the class object passed as receiver is ignored. null is
            // returned when the lookup or the reflection fails.
            Method getService = sm.getDeclaredMethod("getService", String.class);
            b = (IBinder) getService.invoke(sm, name);
        } catch (Exception e) {
            Log.w(LOG_TAG, "getIBinder exception: " + e);
        }
        return b;
    }

    public static Object getDeviceIdleController() {
        Class idleClass = null;
        IBinder b = null;
        Object stub = null;
        try {
            idleClass = Class.forName("android.os.IDeviceIdleController$Stub");
            Method asInterface = idleClass.getMethod("asInterface", IBinder.class);
            b = getServiceBinder("deviceidle");
            // asInterface wraps the binder registered under "deviceidle"; if getServiceBinder
            // failed, the null binder is passed in.
            stub = asInterface.invoke(idleClass, b);
        } catch (Exception e) {
            Log.w(LOG_TAG, "getIDeviceIdleController exception: " + e);
        }
        return stub;
    }

    public static boolean isMultiCardDevice(Context context){
        boolean multiCard = false;
        try {
            Class telephonyManagerClass= Class.forName("android.telephony.TelephonyManager");
            // The context argument is not used. getDefault is static, so its receiver is ignored,
            // and the result stays false when any reflective step throws.
            Method getDefault=telephonyManagerClass. getMethod("getDefault");
            Object telephonyManager = getDefault.invoke(telephonyManagerClass);
            Method isMultiCard= telephonyManagerClass.getMethod("isMultiSimEnabled");
            multiCard= (boolean) isMultiCard.invoke(telephonyManager);
        } catch (IllegalAccessException e) {
            Log.d(LOG_TAG,"Throw Exception",e);
        } catch (ClassNotFoundException e) {
            Log.d(LOG_TAG,"Throw Exception",e);
        } catch (NoSuchMethodException e) {
            Log.d(LOG_TAG,"Throw Exception",e);
        } catch (InvocationTargetException e) {
            Log.d(LOG_TAG,"Throw Exception",e);
        }
        Log.d(LOG_TAG,"isMultiCardDevice : " + multiCard);
        return multiCard;
    }
}
