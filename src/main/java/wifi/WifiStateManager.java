package wifi;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.quadato.datamigration.util.MzLog;

/**
 * Keeps the Wi-Fi network the phone was joined to when the app started (before a migration moves
 * it to the peer's hotspot), one instance per process.
 */
public class WifiStateManager {
    private static final String TAG = "WifiStateManager";
    private static volatile WifiStateManager instance;
    private final Context context;
    private String connectedSsid;
    private int connectedNetworkId = -1;

    private WifiStateManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static WifiStateManager getInstance(Context context) {
        if (instance == null) {
            synchronized (WifiStateManager.class) {
                if (instance == null) {
                    instance = new WifiStateManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Records the network the Wi-Fi is connected to now.
     */
    public void onWifiConnected() {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            return;
        }
        WifiInfo info = wifiManager.getConnectionInfo();
        if (info == null) {
            return;
        }
        synchronized (this) {
            connectedSsid = info.getSSID();
            connectedNetworkId = info.getNetworkId();
        }
        MzLog.debugWithTag(TAG, "onWifiConnected ssid " + connectedSsid + " networkId " + connectedNetworkId);
    }
}
