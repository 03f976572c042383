/*
 * Takes a snapshot of Wi-Fi and hotspot state and later puts it back. saveWifiState records the
 * hotspot configuration (SoftApConfiguration above API 29, WifiConfiguration otherwise), the
 * frequency band, and whether the hotspot and Wi-Fi were on or turning on. restoreWifiState resets
 * the band, removes a recorded network and turns Wi-Fi off if it had been off. restoreServerState
 * reapplies the hotspot configuration and state, then Wi-Fi. WifiSaveState carries the snapshot
 * and is Parcelable, with a layout that depends on the same API-level check.
 */
package com.quadato.datamigration.util;

import android.content.Context;
import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Wifi操作工具类
 */
public class WifiStateUtil {

    public static boolean restoreWifiState(Context context, WifiSaveState wifiSaveState) {
        if (wifiSaveState == null) {
            // A null snapshot is treated as nothing to restore; both restore methods return true
            // on every path.
            return true;
        }
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiManagerUtil wifiManagerUtil = WifiManagerUtil.getInstance(context);
        // The band is set only when the saved one differs from the current one.
        if (wifiSaveState.wifiMode != wifiManagerUtil.getFrequencyBand()) {
            wifiManagerUtil.setFrequencyBand(wifiSaveState.wifiMode, true);
        }
        if (SystemUtils.isSdkAbove29()) {
            // networkId stays -2 unless a caller sets it, so only a positive id is removed. Above
            // API 29 this goes through WifiManagerUtil.forgetNetwork, otherwise through
            // WifiManager.removeNetwork.
            if (wifiSaveState.networkId > 0) {
                wifiManagerUtil.forgetNetwork(wifiSaveState.networkId);
            }
        } else {
            if (wifiSaveState.networkId > 0) {
                wifiManager.removeNetwork(wifiSaveState.networkId);
            }
        }
        // Wi-Fi is switched off only if it was off when saved and is fully enabled now; unlike
        // restoreServerState, the ENABLING state is left alone here.
        if (!wifiSaveState.wifiEnabled && wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
            setWifiEnabledSafely(wifiManager, false);
        }
        return true;
    }

    public static boolean restoreServerState(Context context, WifiSaveState wifiSaveState) {
        if (wifiSaveState == null) {
            return true;
        }
        WifiManagerUtil wifiManagerUtil = WifiManagerUtil.getInstance(context);
        // Older-API snapshot: the hotspot is enabled with the saved configuration, or the
        // configuration is stored and the hotspot then disabled.
        if (wifiSaveState.wifiConfiguration != null) {
            MzLog.debugWithTag("WifiStateUtil", " restoreServerState mWifiConfiguration " + wifiSaveState.wifiConfiguration);
            if (wifiSaveState.softApEnabled) {
                wifiManagerUtil.setWifiApEnabled(wifiSaveState.wifiConfiguration, true);
            } else {
                wifiManagerUtil.setWifiApConfiguration(wifiSaveState.wifiConfiguration);
                wifiManagerUtil.setWifiApEnabled(wifiSaveState.wifiConfiguration, false);
            }
        }
        if (wifiSaveState.softApConfiguration != null && SystemUtils.isSdkAbove29()) {
            // The configuration is stored first, so the following setWifiApEnabled calls pass null
            // instead of a configuration.
            wifiManagerUtil.setSoftApConfiguration(wifiSaveState.softApConfiguration);
            MzLog.debugWithTag("WifiStateUtil", " restoreServerState mSoftApConfiguration " + wifiSaveState.softApConfiguration);
            if (wifiSaveState.softApEnabled) {
                wifiManagerUtil.setWifiApEnabled(null, true);
            } else {
                wifiManagerUtil.setWifiApEnabled(null, false);
            }
        }
        // 切换热点后稍作等待
        if (SystemUtils.isSdkAbove27()) {
            try {
                // On API 28 and above this blocks the calling thread for 300 ms before Wi-Fi is
                // touched.
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        int wifiState = wifiManager.getWifiState();
        // Wi-Fi is turned on whenever it was on at save time, whatever its current state;
        // otherwise it is turned off if it is enabled or enabling.
        if (wifiSaveState.wifiEnabled) {
            setWifiEnabledSafely(wifiManager, true);
        } else if (wifiState == WifiManager.WIFI_STATE_ENABLED || wifiState == WifiManager.WIFI_STATE_ENABLING) {
            setWifiEnabledSafely(wifiManager, false);
        }
        return true;
    }

    public static WifiSaveState saveWifiState(Context context) {
        WifiSaveState wifiSaveState = new WifiSaveState();
        WifiManagerUtil wifiManagerUtil = WifiManagerUtil.getInstance(context);
        if (SystemUtils.isSdkAbove29()) {
            wifiSaveState.softApConfiguration = wifiManagerUtil.getSoftApConfiguration();
            MzLog.debugWithTag("WifiStateUtil", " saveWifiState mSoftApConfiguration " + wifiSaveState.softApConfiguration);
        } else {
            wifiSaveState.wifiConfiguration = wifiManagerUtil.getWifiApConfiguration();

        }
        wifiSaveState.wifiMode = wifiManagerUtil.getFrequencyBand();
        int wifiState = wifiManagerUtil.getWifiApState();
        // A hotspot that was still enabling counts as enabled.
        if (wifiState == WifiManagerUtil.wifiApStateEnabling || wifiState == WifiManagerUtil.wifiApStateEnabled) {
            wifiSaveState.softApEnabled = true;
        }
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifiState = wifiManager.getWifiState();
        if (wifiState == WifiManager.WIFI_STATE_ENABLED || wifiState == WifiManager.WIFI_STATE_ENABLING) {
            wifiSaveState.wifiEnabled = true;
        }
        return wifiSaveState;
    }

    private static void setWifiEnabledSafely(WifiManager wifiManager, boolean enabled) {
        // On the main thread the call moves to a new thread, so this method returns before the
        // change happens; on any other thread it runs synchronously.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            MzLog.debugWithTag("WifiStateUtil", "Current thread is main thread ! Create child thread to setWifiEnabled");
            Thread wifimgr = new Thread(new Runnable() {
                @Override
                public void run() {
                    wifiManager.setWifiEnabled(enabled);
                }
            });
            wifimgr.start();
        } else {
            wifiManager.setWifiEnabled(enabled);
        }
    }

    public static class WifiSaveState implements Parcelable {
        public WifiConfiguration wifiConfiguration = null;
        /**
         * -2 means there is no network to remove in restoreWifiState.
         */
        public int networkId = -2;
        public boolean softApEnabled = false;
        public boolean wifiEnabled = false;
        public int wifiMode = WifiManagerUtil.wifiFrequencyBandAuto;
        public SoftApConfiguration softApConfiguration = null;

        public static final Creator<WifiSaveState> CREATOR = new Creator<WifiSaveState>() {
            @Override
            public WifiSaveState createFromParcel(Parcel in) {
                WifiSaveState wifiSaveState = new WifiSaveState();
                if (SystemUtils.isSdkAbove29()) {
                    // The fields must be read in the order writeToParcel writes them: the
                    // configuration, networkId, wifiMode, wifiEnabled, softApEnabled. Both sides
                    // choose which configuration to handle by isSdkAbove29.
                    wifiSaveState.softApConfiguration = (SoftApConfiguration) in.readParcelable(null);

                } else {
                    wifiSaveState.wifiConfiguration = (WifiConfiguration) in.readParcelable(null);
                }
                wifiSaveState.networkId = in.readInt();
                wifiSaveState.wifiMode = in.readInt();
                // The booleans travel as ints, with 1 for true and 0 for false.
                wifiSaveState.wifiEnabled = in.readInt() != 0 ? true : false;
                wifiSaveState.softApEnabled = in.readInt() != 0 ? true : false;
                return wifiSaveState;
            }

            @Override
            public WifiSaveState[] newArray(int size) {
                return new WifiSaveState[size];
            }
        };

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("Enable wifi = ");
            sb.append(wifiEnabled);
            sb.append("\n");
            sb.append("Enable softAp = ");
            sb.append(softApEnabled);
            sb.append("\n");
            sb.append("Network id = ");
            sb.append(this.networkId);
            sb.append("\n");
            // wifiMode is not included in the text.
            if (wifiConfiguration != null) {
                sb.append("Last configuration = ");
                sb.append(wifiConfiguration);
            }
            if (softApConfiguration != null) {
                sb.append("ap configuration = ");
                sb.append(softApConfiguration);

            }
            return sb.toString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order must stay the same as the read order in CREATOR.createFromParcel.
            if (SystemUtils.isSdkAbove29()) {
                dest.writeParcelable(softApConfiguration, flags);
            } else {
                dest.writeParcelable(wifiConfiguration, flags);
            }
            dest.writeInt(networkId);
            dest.writeInt(wifiMode);
            dest.writeInt(wifiEnabled ? 1 : 0);
            dest.writeInt(softApEnabled ? 1 : 0);
        }
    }
}
