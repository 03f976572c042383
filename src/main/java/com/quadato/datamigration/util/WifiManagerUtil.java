/*
 * Wraps WifiManager and ConnectivityManager, reaching hidden platform methods and constants
 * through reflection. It uses them to connect, forget, query and configure Wi-Fi and the Soft AP,
 * and to start or stop Wi-Fi tethering. A static initializer first swaps hard-coded fallback
 * constants for the platform's values wherever reflection finds them. getInstance builds one
 * shared instance holding the application context and both managers, which the instance methods
 * need. requestWifiNetwork and unregisterNetworkCallback pair up through a static cache that also
 * memoizes dual-band support. Reflection failures mostly turn into false, null or fallback results
 * rather than exceptions.
 */
package com.quadato.datamigration.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.os.ResultReceiver;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;

public class WifiManagerUtil {

    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile WifiManagerUtil instance = null;
    private static Object lock = new Object();
    /**
     * Static and shared by every caller. It holds the pending network callback and the memoized
     * dual-band flag, and getCountryCode reads a country code from it.
     */
    private static HashMap<String, Object> cache = new HashMap<>(3);


    private Context context = null;
    public WifiManager wifiManager = null;
    public ConnectivityManager connectivityManager = null;

    /**
     * Fallback values that the static block overwrites when the reflective lookup finds the
     * platform field. They are public and mutable.
     */
    public static String wifiCountryCodeChangedAction = "android.net.wifi.COUNTRY_CODE_CHANGED";
    public static String extraCountryCode = "country_code";

    public static String wifiApStateChangedAction = "android.net.wifi.WIFI_AP_STATE_CHANGED";
    public static String extraWifiState = "wifi_state";
    public static String extraPreviousWifiState = "previous_wifi_state";

    /**
     * getWifiApState returns one of these states. wifiApStateFailed also stands for a failed
     * reflective query.
     */
    public static int wifiApStateDisabling = 10;
    public static int wifiApStateDisabled = 11;
    public static int wifiApStateEnabling = 12;
    public static int wifiApStateEnabled = 13;
    public static int wifiApStateFailed = 14;

    public static int wifiFrequencyBandAuto = 0; // WifiManager.WIFI_FREQUENCY_BAND_AUTO
    public static int wifiFrequencyBand5Ghz = 1; // WifiManager.WIFI_FREQUENCY_BAND_5GHZ
    public static int wifiFrequencyBand2Ghz = 2; // WifiManager.WIFI_FREQUENCY_BAND_2GHZ

    public static int tetheringWifi = 0; // ConnectivityManager.TETHERING_WIFI


    /**
     * 通过反射读取系统隐藏常量，读取失败时保留上面的默认值
     */
    static {
        Object obj = null;
        // WifiManager.WIFI_COUNTRY_CODE_CHANGED_ACTION
        obj = ReflectUtils.getStaticField(WifiManager.class, "WIFI_COUNTRY_CODE_CHANGED_ACTION");
        if (obj != null) {
            wifiCountryCodeChangedAction = (String) obj;
        }
        // WifiManager.EXTRA_COUNTRY_CODE
        obj = ReflectUtils.getStaticField(WifiManager.class, "EXTRA_COUNTRY_CODE");
        if (obj != null) {
            extraCountryCode = (String) obj;
        }
        // WifiManager.WIFI_AP_STATE_CHANGED_ACTION
        obj = ReflectUtils.getStaticField(WifiManager.class, "WIFI_AP_STATE_CHANGED_ACTION");
        if (obj != null) {
            wifiApStateChangedAction = (String) obj;
        }
        // WifiManager.EXTRA_PREVIOUS_WIFI_AP_STATE
        obj = ReflectUtils.getStaticField(WifiManager.class, "EXTRA_PREVIOUS_WIFI_AP_STATE");
        if (obj != null) {
            extraPreviousWifiState = (String) obj;
        }
        // WifiManager.WIFI_AP_STATE_DISABLING
        obj = ReflectUtils.getStaticField(WifiManager.class, "WIFI_AP_STATE_DISABLING");
        if (obj != null) {
            wifiApStateDisabling = (int) obj;
        }
        // WifiManager.WIFI_AP_STATE_DISABLED
        obj = ReflectUtils.getStaticField(WifiManager.class, "WIFI_AP_STATE_DISABLED");
        if (obj != null) {
            wifiApStateDisabled = (int) obj;
        }
        // WifiManager.WIFI_AP_STATE_ENABLING
        obj = ReflectUtils.getStaticField(WifiManager.class, "WIFI_AP_STATE_ENABLING");
        if (obj != null) {
            wifiApStateEnabling = (int) obj;
        }
        // WifiManager.WIFI_AP_STATE_ENABLED
        obj = ReflectUtils.getStaticField(WifiManager.class, "WIFI_AP_STATE_ENABLED");
        if (obj != null) {
            wifiApStateEnabled = (int) obj;
        }
        // WifiManager.WIFI_AP_STATE_FAILED
        obj = ReflectUtils.getStaticField(WifiManager.class, "WIFI_AP_STATE_FAILED");
        if (obj != null) {
            wifiApStateFailed = (int) obj;
        }
        // WifiManager.WIFI_FREQUENCY_BAND_AUTO
        obj = ReflectUtils.getStaticField(WifiManager.class, "WIFI_FREQUENCY_BAND_AUTO");
        if (obj != null) {
            wifiFrequencyBandAuto = (int) obj;
        }
        // WifiManager.WIFI_FREQUENCY_BAND_5GHZ
        obj = ReflectUtils.getStaticField(WifiManager.class, "WIFI_FREQUENCY_BAND_5GHZ");
        if (obj != null) {
            wifiFrequencyBand5Ghz = (int) obj;
        }
        // WifiManager.WIFI_FREQUENCY_BAND_2GHZ
        obj = ReflectUtils.getStaticField(WifiManager.class, "WIFI_FREQUENCY_BAND_2GHZ");
        if (obj != null) {
            wifiFrequencyBand2Ghz = (int) obj;
        }
        // TETHERING_WIFI is looked up only above API 23; on older levels tetheringWifi keeps its
        // fallback of 0.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            // ConnectivityManager.TETHERING_WIFI
            obj = ReflectUtils.getStaticField(ConnectivityManager.class, "TETHERING_WIFI");
            if (obj != null) {
                tetheringWifi = (int) obj;
            }
        }
    }

    /**
     * The new object is fully initialized before it is assigned to the volatile field, so a thread
     * that sees a non-null instance never sees null managers. Only the first caller's Context is
     * used; later arguments are ignored.
     */
    public static WifiManagerUtil getInstance(Context context) {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    WifiManagerUtil created = new WifiManagerUtil();
                    created.init(context);
                    instance = created;
                }
            }
        }
        return instance;
    }

    private void init(Context context) {
        // Stores the application context rather than the caller's, so the singleton does not pin a
        // short-lived component such as an Activity.
        this.context = context.getApplicationContext();
        wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
        connectivityManager = (ConnectivityManager) this.context.getSystemService(Context
            .CONNECTIVITY_SERVICE);
        // Because the cache is static, this clear drops anything stored before the first
        // getInstance call, including a callback registered by requestWifiNetwork.
        if (cache != null) {
            cache.clear();
        }
    }

    /**
     * Asks the system for a Wi-Fi network matching the SSID and WPA2 passphrase. It uses
     * WifiNetworkSpecifier, which exists only from API 29. The lint check is suppressed, so
     * callers must check the API level themselves.
     */
    @SuppressLint("NewApi")
    public static void requestWifiNetwork(ConnectivityManager connectivityManager, String ssid, String pwd,
                                          ConnectivityManager.NetworkCallback networkCallback) {
        WifiNetworkSpecifier specifier = new WifiNetworkSpecifier.Builder()
            .setSsid(ssid)
            .setWpa2Passphrase(pwd)
            .build();

        // Removing INTERNET and the other listed capabilities drops them as requirements, so a
        // local network with no internet access still matches. TRUSTED and NOT_RESTRICTED remain
        // required.
        NetworkRequest request = new NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_FOREGROUND)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_CONGESTED)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING)
            .setNetworkSpecifier(specifier)
            .build();

        // Stored so unregisterNetworkCallback can release it. A second request unregisters and
        // replaces the stored callback.
        if (cache != null) {
            Object previous = cache.put("KEY_REQUEST_NETWORK_CALLBACK", networkCallback);
            // Unregistering a callback the system no longer knows throws IllegalArgumentException.
            // That exception is swallowed so the new request still goes ahead.
            if (previous != null) {
                try {
                    connectivityManager.unregisterNetworkCallback((ConnectivityManager.NetworkCallback) previous);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }
        // The callback stays registered until unregisterNetworkCallback releases it or a later
        // request replaces it.
        connectivityManager.requestNetwork(request, networkCallback);
    }

    /**
     * Calls the hidden connect(int, ActionListener) with a null listener. True means only that the
     * call did not throw, not that a connection was made. Negative ids are refused up front.
     */
    public boolean connectNetworkById(int networkId) {
        boolean connected;
        if (networkId < 0) {
            return false;
        }
        try {
            Method connectMethod = wifiManager.getClass().getMethod("connect", new Class<?>[]{int
                .class, Class.forName("android.net.wifi.WifiManager$ActionListener")});
            connectMethod.invoke(wifiManager, networkId, null);
            connected = true;
        } catch (Exception e) {
            connected = false;
            e.printStackTrace();
        }
        return connected;
    }

    /**
     * Same reflective connect, but passes a whole WifiConfiguration; a null configuration returns
     * false without trying.
     */
    public boolean connectNetwork(WifiConfiguration config) {
        boolean connected;
        if (config == null) {
            return false;
        }
        try {
            Method connectMethod = wifiManager.getClass().getMethod("connect", new Class<?>[]{
                WifiConfiguration.class, Class.forName("android.net.wifi.WifiManager$ActionListener")});
            connectMethod.invoke(wifiManager, config, null);
            connected = true;
        } catch (Exception e) {
            connected = false;
            e.printStackTrace();
        }
        return connected;
    }

    /**
     * Calls the hidden forget(int, ActionListener). Any failure is only logged, so callers cannot
     * tell whether the network was removed.
     */
    public void forgetNetwork(int netId) {
        final String TAG = "WifiManagerUtil";
        MzLog.debugWithTag(TAG, " forget netId " + netId);
        try {
            Method forgetMethod = wifiManager.getClass().getMethod("forget", new Class<?>[]{int
                .class, Class.forName("android.net.wifi.WifiManager$ActionListener")});
            forgetMethod.invoke(wifiManager, netId, null);
        } catch (Exception e) {
            MzLog.debugWithTag(TAG, e.toString());
        }
    }

    /**
     * When SystemUtils.isSdkAbove29() is false, the hidden getCountryCode is tried first. If that
     * yields nothing and isSdkAbove23() holds, the cache entry keyed by extraCountryCode is used,
     * defaulting to "cn". Otherwise null is returned.
     */
    public String getCountryCode() {
        final String TAG = "WifiManagerUtil";
        String result = null;
        if (!SystemUtils.isSdkAbove29()) {
            Object code = ReflectUtils.invokeMethodWithReturn(wifiManager, "getCountryCode");
            if (code != null) {
                result = (String) code;
            }
        }
        if (result == null) {
            if(SystemUtils.isSdkAbove23()){
                result = (String) cache.getOrDefault(extraCountryCode, "cn");
            }
            MzLog.debugWithTag(TAG, "get Country Code from cache code : " + result);
        }
        return result;
    }

    /**
     * Returns -1 when there is no WifiManager or no connection info; otherwise returns the id that
     * WifiInfo reports.
     */
    public int getCurrentNetworkId() {
        final String TAG = "WifiManagerUtil";
        int netId = -1;
        if (wifiManager != null) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                netId = wifiInfo.getNetworkId();
                MzLog.debugWithTag(TAG, " getCurNetworkId " + wifiInfo);
            }
        }
        return netId;
    }

    /**
     * When isSdkAbove25() holds, the platform is not queried and auto is returned. A failed
     * reflective query also falls back to auto.
     */
    public int getFrequencyBand() {
        final String TAG = "WifiManagerUtil";
        if (SystemUtils.isSdkAbove25()) {
            MzLog.debugWithTag(TAG, "isBiggerThanQ getFrequencyBand return WIFI_FREQUENCY_BAND_AUTO");
            return wifiFrequencyBandAuto;
        }
        Object obj = ReflectUtils.invokeMethodWithReturn(wifiManager, "getFrequencyBand");
        if (obj != null) {
            return (int) obj;
        } else {
            return wifiFrequencyBandAuto;
        }
    }

    /**
     * A failed reflective call reports wifiApStateFailed, so a real failed state looks the same as
     * a method that could not be called.
     */
    public int getWifiApState() {
        int wifiApState;
        Object obj = ReflectUtils.invokeMethodWithReturn(wifiManager, "getWifiApState");
        if (obj != null) {
            wifiApState = (int) obj;
        } else {
            wifiApState = wifiApStateFailed;
        }
        return wifiApState;
    }

    /**
     * Only a successful answer is cached under "KEY_ISDUALBANDSUPPORTED". A failed query returns
     * false without caching, so the next call asks again.
     */
    public boolean isDualBandSupported() {
        Object obj;
        boolean isSupported;
        obj = cache.get("KEY_ISDUALBANDSUPPORTED");
        if (obj == null) {
            obj = ReflectUtils.invokeMethodWithReturn(wifiManager, "isDualBandSupported");
            if (obj == null) {
                return false;
            } else {
                isSupported = (boolean) obj;
                cache.put("KEY_ISDUALBANDSUPPORTED", isSupported);
            }
        } else {
            isSupported = (boolean) obj;
        }
        return isSupported;
    }

    /**
     * The hidden setter's outcome is not reported, so callers cannot see whether the band changed.
     */
    public void setFrequencyBand(int band, boolean persist) {
        Class<?>[] parameterTypes = new Class[]{int.class, boolean.class};
        ReflectUtils.invokeMethod(wifiManager, "setFrequencyBand", parameterTypes, band, persist);
    }

    /**
     * Looks the method up among WifiManager's declared methods. A null result, from failure or a
     * missing method, counts as not set.
     */
    public boolean setSoftApConfiguration(SoftApConfiguration config) {
        boolean isSoftSet;
        Class<?>[] parameterTypes = new Class[]{SoftApConfiguration.class};
        Object obj = ReflectUtils.invokeDeclaredMethodWithReturn(wifiManager, "setSoftApConfiguration", parameterTypes, config);
        if (obj != null) {
            isSoftSet = (Boolean) obj;
        } else {
            isSoftSet = false;
        }
        return isSoftSet;
    }

    /**
     * A null configuration is rejected. Otherwise the hidden setter's boolean is returned, or
     * false when reflection yields nothing.
     */
    public boolean setWifiApConfiguration(WifiConfiguration wifiConfig) {
        boolean isSet;
        final String TAG = "WifiManagerUtil";
        if (wifiConfig == null) {
            MzLog.debugWithTag(TAG, " setWifiApConfiguration wificonfig null");
            return false;
        }
        Class<?>[] parameterTypes = new Class[]{WifiConfiguration.class};
        Object obj = ReflectUtils.invokeDeclaredMethodWithReturn(wifiManager, "setWifiApConfiguration", parameterTypes, wifiConfig);
        if (obj != null) {
            isSet = (boolean) obj;
        } else {
            isSet = false;
        }
        return isSet;
    }

    /**
     * Above API 23 the AP goes through tethering. The configuration is applied before tethering
     * starts, and true is returned whatever either step did. On API 23 and lower the hidden
     * setWifiApEnabled result is returned, or false when reflection yields nothing.
     */
    public boolean setWifiApEnabled(WifiConfiguration wifiConfig, boolean enable) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            if (enable) {
                setWifiApConfiguration(wifiConfig);
                startTethering(tetheringWifi, true);
            } else {
                stopTethering(tetheringWifi);
            }
            return true;
        } else {
            boolean success;
            Class<?>[] parameterTypes = new Class[]{WifiConfiguration.class, boolean.class};
            Object obj = ReflectUtils.invokeDeclaredMethodWithReturn(wifiManager, "setWifiApEnabled", parameterTypes, wifiConfig, enable);
            if (obj != null) {
                success = (boolean) obj;
            } else {
                success = false;
            }
            return success;
        }
    }

    /**
     * Reads ConnectivityManager's private mService field and calls startTethering on that object.
     * If the field cannot be read, nothing starts and only a log line is written. The
     * ResultReceiver's result is never read, so completion is not observed.
     */
    public void startTethering(int type, boolean showProvisioningUi) {
        final String TAG = "WifiManagerUtils";
        Object iConnectivityManager = null;
        ResultReceiver receiver = new ResultReceiver(null);
        try {
            Field connectivityManagerField = Class.forName(connectivityManager.getClass().getName()).getDeclaredField("mService");
            connectivityManagerField.setAccessible(true);
            iConnectivityManager = connectivityManagerField.get(connectivityManager);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (iConnectivityManager == null) {
            MzLog.debugWithTag(TAG, "iConnectivityManager " + iConnectivityManager);
            return;
        }
        // the newer startTethering variant also takes the calling package name
        if(SystemUtils.isSdkAbove25()){
            final String TAG2 = "WifiManagerUtil";
            MzLog.debugWithTag(TAG2, " >= android 8.0, startTethering  use iConnectivityManager");
            Class<?>[] parameterTypes = new Class[]{int.class, ResultReceiver.class, boolean.class, String.class};
            // The package name is the one from the application context that init stored.
            ReflectUtils.invokeMethod(iConnectivityManager, "startTethering", parameterTypes, type, receiver, showProvisioningUi, context.getPackageName());
        }else {
            MzLog.debugWithTag("WifiManagerUtil", "startTethering  use iConnectivityManager");
            Class<?>[] parameterTypes = new Class[]{int.class, ResultReceiver.class, boolean.class};
            ReflectUtils.invokeMethod(iConnectivityManager, "startTethering", parameterTypes, type, receiver, showProvisioningUi);
        }
    }

    /**
     * Unlike startTethering, this calls stopTethering on ConnectivityManager itself rather than on
     * mService, and the outcome is not reported.
     */
    public void stopTethering(int type) {
        Class<?>[] parameterTypes = new Class[]{int.class};
        ReflectUtils.invokeMethod(connectivityManager, "stopTethering", parameterTypes, type);
    }

    /**
     * Removes the stored callback before unregistering it, so a repeat call finds nothing and does
     * nothing. It uses the ConnectivityManager passed in, not the instance's own.
     */
    public void unregisterNetworkCallback(ConnectivityManager connectivityManager) {
        ConnectivityManager.NetworkCallback networkCallback;
        final String TAG = "WifiManagerUtil";
        if (cache != null) {
            networkCallback = (ConnectivityManager.NetworkCallback) cache.get("KEY_REQUEST_NETWORK_CALLBACK");
            if (networkCallback != null) {
                cache.remove("KEY_REQUEST_NETWORK_CALLBACK");
                MzLog.debugWithTag(TAG, " unregisterNetworkCallback");
                connectivityManager.unregisterNetworkCallback(networkCallback);
            }
        }
    }

    /**
     * Null when the hidden getter cannot be called or returns null.
     */
    public SoftApConfiguration getSoftApConfiguration() {
        SoftApConfiguration softApConfig;
        Object obj = ReflectUtils.invokeMethodWithReturn(wifiManager, "getSoftApConfiguration");
        if (obj != null) {
            softApConfig = (SoftApConfiguration) obj;
        } else {
            softApConfig = null;
        }
        return softApConfig;
    }

    /**
     * Same null fallback, for the WifiConfiguration-based getter.
     */
    public WifiConfiguration getWifiApConfiguration() {
        WifiConfiguration wifiConfig;
        Object obj = ReflectUtils.invokeMethodWithReturn(wifiManager, "getWifiApConfiguration");
        if (obj != null) {
            wifiConfig = (WifiConfiguration) obj;
        } else {
            wifiConfig = null;
        }
        return wifiConfig;
    }

}
