package wifi.backup;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Xml;

import com.quadato.datamigration.util.MzLog;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.crypto.AesCrypto;

/**
 * The saved Wi-Fi networks of the device, for the Wi-Fi backup of both frameworks: read from
 * WifiManager, written to and read from a small XML file (the password AES-encrypted with
 * AesCrypto), and added back to WifiManager. The file is
 * {@code <networks><network ssid=".." security="psk|sae|wep|open" hidden="0|1">
 * <key>..</key></network>...</networks>}.
 */
public final class WifiNetworks {
    private static final String TAG = "WifiNetworks";

    /**
     * One saved network: the SSID and key as WifiConfiguration holds them (quoted text or hex).
     */
    public static class Network {
        public String ssid;
        public String security;
        public String key;
        public boolean hidden;
    }

    private WifiNetworks() {
    }

    private static WifiManager wifiManager(Context context) {
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * The networks saved on the device, or an empty list when they cannot be read.
     */
    @SuppressWarnings("deprecation")
    public static List<Network> readConfigured(Context context) {
        List<Network> networks = new ArrayList<Network>();
        List<WifiConfiguration> configs = null;
        try {
            configs = wifiManager(context).getConfiguredNetworks();
        } catch (SecurityException e) {
            MzLog.errorWithException(TAG, "no permission to read Wi-Fi networks", e);
        }
        if (configs == null) {
            return networks;
        }
        for (WifiConfiguration config : configs) {
            if (TextUtils.isEmpty(config.SSID)) {
                continue;
            }
            Network network = new Network();
            network.ssid = config.SSID;
            network.hidden = config.hiddenSSID;
            network.security = securityOf(config);
            if ("wep".equals(network.security)) {
                network.key = config.wepKeys != null ? config.wepKeys[0] : null;
            } else if (!"open".equals(network.security)) {
                network.key = config.preSharedKey;
            }
            networks.add(network);
        }
        return networks;
    }

    @SuppressWarnings("deprecation")
    private static String securityOf(WifiConfiguration config) {
        BitSet keyMgmt = config.allowedKeyManagement;
        if (keyMgmt.get(WifiConfiguration.KeyMgmt.SAE)) {
            return "sae";
        }
        if (keyMgmt.get(WifiConfiguration.KeyMgmt.WPA_PSK)) {
            return "psk";
        }
        if (config.wepKeys != null && config.wepKeys[0] != null) {
            return "wep";
        }
        if (!TextUtils.isEmpty(config.preSharedKey)) {
            return "psk";
        }
        return "open";
    }

    public static void writeXml(OutputStream out, List<Network> networks) throws IOException {
        XmlSerializer serializer = Xml.newSerializer();
        serializer.setOutput(out, "UTF-8");
        serializer.startDocument("UTF-8", true);
        serializer.startTag(null, "networks");
        for (Network network : networks) {
            serializer.startTag(null, "network");
            serializer.attribute(null, "ssid", network.ssid);
            serializer.attribute(null, "security", network.security);
            serializer.attribute(null, "hidden", network.hidden ? "1" : "0");
            if (!TextUtils.isEmpty(network.key)) {
                serializer.startTag(null, "key");
                try {
                    serializer.text(AesCrypto.encrypt(network.key).trim());
                } catch (Exception e) {
                    throw new IOException("Failed to encrypt the key of " + network.ssid, e);
                }
                serializer.endTag(null, "key");
            }
            serializer.endTag(null, "network");
        }
        serializer.endTag(null, "networks");
        serializer.endDocument();
        serializer.flush();
    }

    /**
     * The networks of a file written by writeXml. A network whose key cannot be decrypted is
     * dropped; a damaged file gives the networks read before the damage.
     */
    public static List<Network> readXml(InputStream in) {
        List<Network> networks = new ArrayList<Network>();
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            Network current = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "network".equals(parser.getName())) {
                    current = new Network();
                    current.ssid = parser.getAttributeValue(null, "ssid");
                    current.security = parser.getAttributeValue(null, "security");
                    current.hidden = "1".equals(parser.getAttributeValue(null, "hidden"));
                } else if (event == XmlPullParser.START_TAG && "key".equals(parser.getName()) && current != null) {
                    String encrypted = parser.nextText();
                    try {
                        current.key = AesCrypto.decrypt(encrypted);
                    } catch (Exception e) {
                        MzLog.errorWithException(TAG, "Failed to decrypt the key of " + current.ssid, e);
                        current = null;
                    }
                } else if (event == XmlPullParser.END_TAG && "network".equals(parser.getName())) {
                    if (current != null && !TextUtils.isEmpty(current.ssid)) {
                        networks.add(current);
                    }
                    current = null;
                }
            }
        } catch (Exception e) {
            MzLog.errorWithException(TAG, "Failed to read Wi-Fi networks", e);
        }
        return networks;
    }

    /**
     * Adds each network not yet saved on the device (by SSID and security) and returns how many
     * were added. Wi-Fi must be on for WifiManager to take them.
     */
    @SuppressWarnings("deprecation")
    public static int restore(Context context, List<Network> networks) {
        WifiManager manager = wifiManager(context);
        Set<String> existing = new HashSet<String>();
        for (Network network : readConfigured(context)) {
            existing.add(network.ssid + "|" + network.security);
        }
        int added = 0;
        for (Network network : networks) {
            if (existing.contains(network.ssid + "|" + network.security)) {
                MzLog.debugWithTag(TAG, "Network already saved: " + network.ssid);
                continue;
            }
            WifiConfiguration config = new WifiConfiguration();
            config.SSID = network.ssid;
            config.hiddenSSID = network.hidden;
            if ("psk".equals(network.security)) {
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                config.preSharedKey = network.key;
            } else if ("sae".equals(network.security)) {
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.SAE);
                config.preSharedKey = network.key;
            } else if ("wep".equals(network.security)) {
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                config.wepKeys[0] = network.key;
                config.wepTxKeyIndex = 0;
            } else {
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            }
            int netId = manager.addNetwork(config);
            if (netId == -1) {
                MzLog.errorMessage(TAG, "WifiManager refused network " + network.ssid);
                continue;
            }
            manager.enableNetwork(netId, false);
            existing.add(network.ssid + "|" + network.security);
            added++;
        }
        if (added > 0) {
            manager.saveConfiguration();
        }
        return added;
    }
}
