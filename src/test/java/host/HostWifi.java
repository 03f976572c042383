package host;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;

/**
 * The phone's WLAN as the host gives it, named in robolectric.properties so that the start and every test have it: a
 * join (connect, as a Flyme old phone makes it) ends on this machine, and the OS announces the new connection.
 * Robolectric's own connect writes 127.0.0.1 into the DHCP info in the other byte order (1.0.0.127) and announces
 * nothing.
 */
@Implements(WifiManager.class)
public class HostWifi extends ShadowWifiManager {

    @Implementation
    @Override
    protected void connect(WifiConfiguration config, WifiManager.ActionListener listener) {
        super.connect(config, null);
        setDhcpInfo(Host.loopback());
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, connectivity.getActiveNetworkInfo()));
        if (listener != null) {
            listener.onSuccess();
        }
    }
}
