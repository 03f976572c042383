/*
 * Static connectivity checks and identifier helpers built on ConnectivityManager and WifiManager.
 * The NetworkInfo-based checks look at the active network's state and log through MzLog why they
 * return false. The Network-based checks inspect capabilities and transports instead. Two
 * MD5-based helpers turn a key string into a Soft AP name or an 8-digit numeric string.
 * intToIpAddress renders the low-byte-first IPv4 int that DhcpInfo holds. The methods keep no
 * state and use the Context only to fetch system services.
 */
package com.quadato.datamigration.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class NetworkUtils {
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context
            .CONNECTIVITY_SERVICE);
        // A null here means there is no active network, which counts as unavailable.
        NetworkInfo curNetworkInfo = cm.getActiveNetworkInfo();
        if (curNetworkInfo == null) {
            MzLog.debugWithTag("MzNetworkUtils", "NetworkInfo is null.");
            return false;
        }

        NetworkInfo.State state = curNetworkInfo.getState();
        // Only a fully connected network passes; a connecting network or any other state is logged
        // and rejected.
        boolean curNetworkAvail = curNetworkInfo.isConnected();
        if (!curNetworkAvail) {
            MzLog.debugWithTag("MzNetworkUtils", "Network state = " + state);
            return false;
        }
        return true;
    }

    public static boolean isNetworkConnectedOrConnecting(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context
            .CONNECTIVITY_SERVICE);
        NetworkInfo curNetworkInfo = cm.getActiveNetworkInfo();
        if (curNetworkInfo == null) {
            MzLog.debugWithTag("MzNetworkUtils", "NetworkInfo is null.");
            return false;
        }
        NetworkInfo.State state = curNetworkInfo.getState();
        // Unlike isNetworkAvailable, a network that is still connecting also passes.
        boolean curNetworkAvail = curNetworkInfo.isConnectedOrConnecting();
        if (!curNetworkAvail) {
            MzLog.debugWithTag("MzNetworkUtils", "Network state = " + state);
            return false;
        }
        return true;
    }

    /**
     * True when the active network is a connected mobile (cellular) one.
     */
    public static boolean isMobileNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context
            .CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    public static boolean isWifiNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context
            .CONNECTIVITY_SERVICE);
        NetworkInfo curNetworkInfo = cm.getActiveNetworkInfo();
        if (curNetworkInfo == null) {
            MzLog.debugWithTag("MzNetworkUtils", "NetworkInfo is null.");
            return false;

        }
        int dRes = curNetworkInfo.getType();
        // Only type value 1 passes. Any other type is logged and rejected before the connection
        // state is looked at.
        if (dRes != 1) {
            MzLog.debugWithTag("MzNetworkUtils", "network type = " + dRes);
            return false;
        }
        NetworkInfo.State state = curNetworkInfo.getState();
        boolean curNetworkAvail = curNetworkInfo.isConnected();
        if (!curNetworkAvail) {
            MzLog.debugWithTag("MzNetworkUtils", "Network state = " + state);
            return false;
        }
        return true;
    }

    public static String intToIpAddress(int value) {
        return String.format(Locale.US, "%d.%d.%d.%d",
            value & 0xff, value >> 8 & 0xff, value >> 16 & 0xff, value >> 24 & 0xff);
    }

    public static String getLocalIpAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
        MzLog.debugWithTag("MzNetworkUtils", "getLocalAddress : " + intToIpAddress(dhcpInfo
            .ipAddress));
        return intToIpAddress(dhcpInfo.ipAddress);
    }

    /**
     * Returns "SOFTAP_" followed by the first 8 hex digits of the MD5 of the key's UTF-8 bytes. If
     * MD5 or UTF-8 is unavailable it returns the key unchanged. The key must be non-null, since
     * getBytes is called on it.
     */
    public static String getSoftApSsid(String key) {
        String algorithm = "MD5";
        String encoding = "UTF-8";
        String igk = key;
        String Prefix = "SOFTAP_";
        String tail = "";

        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            byte[] md5Bytes = digest.digest(igk.getBytes(encoding));
            // Signum 1 keeps the number non-negative. toString(16) drops leading zeros, so the hex
            // text can be shorter than 32 digits.
            BigInteger bigInt = new BigInteger(1, md5Bytes);
            tail = bigInt.toString(16);
            tail = tail.substring(0, 8);
        } catch (NoSuchAlgorithmException e) {
            MzLog.errorMessage("MzNetworkUtils", "Error NoSuchAlgorithmException");
            e.printStackTrace();
            return key;
        } catch (UnsupportedEncodingException e) {
            MzLog.errorMessage("MzNetworkUtils", "Error UnsupportedEncodingException");
            e.printStackTrace();
            return key;
        }

        return Prefix + tail;

    }

    /**
     * Derives an 8-digit decimal string from the MD5 of the key. It reads the first 15 hex digits
     * as one number, prints that in decimal and keeps the digits after the first. When MD5 or
     * UTF-8 is unavailable it returns the key itself.
     */
    public static String hashToNumericId(String key) {
        String algorithm = "MD5";
        String encoding = "UTF-8";
        String id = "12345678";
        String igk = key;
        long Prefix = 48;
        long cut = 8;
        int heightBit = 4;
        int highBit = 9;

        String mds = "";
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            byte[] md5Bytes = digest.digest(igk.getBytes(encoding));
            BigInteger bigInt = new BigInteger(1, md5Bytes);
            mds = bigInt.toString(16);
            // Fifteen hex digits are 60 bits, so the value parsed below fits in a positive long.
            mds = mds.substring(0, 15);
        } catch (NoSuchAlgorithmException e) {
            MzLog.errorMessage("MzNetworkUtils", "Error NoSuchAlgorithmException");
            e.printStackTrace();
            return key;
        } catch (UnsupportedEncodingException e) {
            MzLog.errorMessage("MzNetworkUtils", "Error UnsupportedEncodingException");
            e.printStackTrace();
            return key;
        }

        // lower
        mds = mds.toLowerCase();

        // mds to long
        long lmds = 0;
        // Each hex digit shifts the total left 4 bits and adds the digit's value. Digits subtract
        // 48, the character code of '0', and letters map a..f to 10..15. Example: "1f" gives 1,
        // then (1<<4)+15 = 31.
        for (int i = 0; i < mds.length(); i++) {
            char c = mds.charAt(i);
            if (c >= '0' && c <= '9') {
                lmds = (lmds << heightBit) + (c - Prefix);
            } else {
                lmds = (lmds << heightBit) + (c - 'a' + 10);
            }
        }
        String smds = String.valueOf(lmds);
        // A decimal shorter than 9 digits cannot supply 8 digits after the first, so the fixed
        // "12345678" is returned instead.
        if (smds.length() < highBit) {
            return id;
        }
        // Drops the leading digit and keeps the next eight. If all 15 hex digits were f, the value
        // is 1152921504606846975 and the id is "15292150".
        id = smds.substring(1, (int) cut + 1);

        return id;
    }

    /**
     * True only when an active network exists and reports the INTERNET capability. On API 22 and
     * lower no network is looked up, so the result is false.
     */
    public static boolean isNetConnected(Context mContext) {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context
            .CONNECTIVITY_SERVICE);
        boolean result = false;

        NetworkCapabilities netWorkCapabilities = null;
        Network net = null;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            net = cm.getActiveNetwork();
        }
        if (net != null) {
            netWorkCapabilities = cm.getNetworkCapabilities(net);
            MzLog.debugWithTag("MzNetworkUtils",
                " isNetConnected linkProperties " + netWorkCapabilities);
            if (netWorkCapabilities != null) {
                if (netWorkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                    result = true;
                }
            }
        }
        return result;
    }

    public static boolean isWifiConnected(Context mContext) {
        boolean result = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService
            (Context.CONNECTIVITY_SERVICE);
        Network netWork = null;
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1){
            netWork = connectivityManager.getActiveNetwork();
        }else {
            // Before API 23 the first non-null network is taken.
            Network[] networks = connectivityManager.getAllNetworks();
            if(networks != null && networks.length > 0) {
                for (Network network : networks) {
                    if (network != null) {
                        netWork = network;
                        break;
                    }
                }
            }
        }
        if (netWork != null) {
            // Link properties are null for a network the system no longer knows, which leaves the
            // result false.
            LinkProperties linkProperties = connectivityManager.getLinkProperties(netWork);
            MzLog.debugWithTag("MzNetworkUtils", " isWifiConnected linkProperties " + linkProperties);
            if(linkProperties != null){
                // A network with an interface name counts only when its transport is Wi-Fi.
                NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(netWork);
                if (!TextUtils.isEmpty(linkProperties.getInterfaceName()) && capabilities != null
                    && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    result = true;
                }
            }
        }
        return result;
    }
}
