package actions;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.FlymeNetworkManagementService;
import android.os.INetworkManagementServiceFlyme;
import android.provider.Settings;

import com.android.internal.net.VpnProfile;
import com.quadato.datamigration.data.ActionBase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import backup.settings.SystemSettingsAction;
import host.Host;
import host.settingsapps.SettingsAppsStandIn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The system settings (265, Flyme only) sent from one phone and restored on the other, each sub-type
 * through the sub-action SystemSettingsAction makes for it.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private static final Uri ALARMS = Uri.parse("content://com.android.alarmclock/alarms");
    private static final Uri BOOKMARKS = Uri.parse("content://com.android.browser/bookmarks");
    private static final String[] APP_PACKAGES = {"com.android.email", "com.meizu.flyme.input", "com.meizu.account"};
    /** Each phone's VPN store and its mail, input-method and account apps. */
    private FlymeNetworkManagementService vpn;
    private SettingsAppsStandIn apps;

    @Before
    public void setUp() {
        TwoPhones.hostSetup = id -> {
            File dir = new File(TwoPhones.context.getFilesDir(), id);
            vpn = new FlymeNetworkManagementService(new File(dir, "vpn"));
            ShadowServiceManager.addBinderService("networkmanagement_service_flyme",
                    INetworkManagementServiceFlyme.class, vpn);
            ReflectionHelpers.setStaticField(vpn.VpnKeyStore.class, "instance", null);
            if (apps != null) {
                TwoPhones.context.unregisterReceiver(apps);
            }
            apps = SettingsAppsStandIn.register(TwoPhones.context, new File(dir, "apps"));
        };
    }

    @After
    public void tearDown() {
        TwoPhones.done();
    }

    /**
     * The settings group sent from this (Flyme) phone and restored on a fresh one, which is told the sender's
     * selected count: the group ends complete (4) with each sub-type sent restored.
     */
    private SystemSettingsAction migrate() throws Exception {
        // Each settings app has its settings: one that writes no backup fails its sub-type.
        for (String pkg : APP_PACKAGES) {
            File f = apps.settingsFile(pkg);
            if (!f.isFile()) {
                f.getParentFile().mkdirs();
                Files.write(f.toPath(), ("settings of " + pkg).getBytes(StandardCharsets.UTF_8));
            }
        }
        ActionBase group = TwoPhones.restore(265, TwoPhones.carry(TwoPhones.send(265), true));
        assertEquals(4, group.getRealStatus());
        return (SystemSettingsAction) group;
    }

    private static ContentResolver receiver() {
        return TwoPhones.context.getContentResolver();
    }

    /** Display (67841): brightness mode and screen timeout; sub-types with nothing to send are skipped. */
    @Test
    public void displayRestored() throws Exception {
        Context c = TwoPhones.phone(true, "DEVICE-0001");
        Settings.System.putInt(c.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, 1);
        Settings.System.putInt(c.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 120000);
        SystemSettingsAction group = migrate();
        assertEquals(1, Settings.System.getInt(receiver(), Settings.System.SCREEN_BRIGHTNESS_MODE, 0));
        assertEquals(120000, Settings.System.getInt(receiver(), Settings.System.SCREEN_OFF_TIMEOUT, 0));
        // No saved Wi-Fi network and no other setting: those sub-types are skipped, the group still completes.
        assertNull(group.findItem(67845));
        assertNull(group.findItem(67849));
    }

    /** Sound (67842): the sound switches and the ringtone, its file carried and made the default again. */
    @Test
    public void soundRestored() throws Exception {
        Context c = TwoPhones.phone(true, "DEVICE-0001");
        Settings.System.putInt(c.getContentResolver(), "vibrate_when_ringing", 1);
        Settings.System.putInt(c.getContentResolver(), "haptic_feedback_enabled", 0);
        File tone = TwoPhones.file("Ringtones/мелодия.mp3", 20000);
        byte[] bytes = Files.readAllBytes(tone.toPath());
        List<String> rows = TwoPhones.rows(Uri.parse("content://media/external/audio/media"), "_id");
        RingtoneManager.setActualDefaultRingtoneUri(c, RingtoneManager.TYPE_RINGTONE,
                Uri.parse("content://media/external/audio/media/" + rows.get(0)));
        migrate();
        assertEquals(1, Settings.System.getInt(receiver(), "vibrate_when_ringing", -1));
        assertEquals(0, Settings.System.getInt(receiver(), "haptic_feedback_enabled", -1));
        assertTrue(Host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(TwoPhones.context,
                RingtoneManager.TYPE_RINGTONE) != null, 10000));
        Uri got = RingtoneManager.getActualDefaultRingtoneUri(TwoPhones.context, RingtoneManager.TYPE_RINGTONE);
        List<String> path = TwoPhones.rows(got, "_data");
        assertEquals(Collections.singletonList(tone.getPath()), path);
        assertArrayEquals(bytes, Files.readAllBytes(tone.toPath()));
    }

    private static void alarm(Context c, int hour, int minutes, String label, Integer snooze, int volume) {
        ContentValues v = new ContentValues();
        v.put("hour", hour);
        v.put("minutes", minutes);
        v.put("daysofweek", 31);
        v.put("enabled", 1);
        v.put("vibrate", 1);
        v.put("label", label);
        v.put("snooze", snooze);
        v.put("volume", volume);
        c.getContentResolver().insert(ALARMS, v);
    }

    /** Alarms (67843): two alarms, one with no snooze, each with its volume, replace the receiver's alarms. */
    @Test
    public void alarmsRestored() throws Exception {
        Context c = TwoPhones.phone(true, "DEVICE-0001");
        alarm(c, 7, 30, "Подъём", 5, 11);
        alarm(c, 22, 0, "Sleep", null, 4);
        String[] cols = {"hour", "minutes", "daysofweek", "enabled", "label", "volume"};
        List<String> sent = TwoPhones.rows(ALARMS, cols);
        migrate();
        assertEquals(sent, TwoPhones.rows(ALARMS, cols));
        // No snooze is written as the clock's "-1".
        assertEquals(Arrays.asList("Sleep|-1", "Подъём|5"), TwoPhones.rows(ALARMS, "label", "snooze"));
    }

    private static void bookmark(Context c, String title, String url, byte[] icon) {
        ContentValues v = new ContentValues();
        v.put("title", title);
        v.put("url", url);
        v.put("folder", 0);
        v.put("parent", 1);
        v.put("deleted", 0);
        v.put("favicon", icon);
        c.getContentResolver().insert(BOOKMARKS, v);
    }

    /** Browser bookmarks (67844): three bookmarks, one with an icon larger than 64 KiB. */
    @Test
    public void bookmarksRestored() throws Exception {
        Context c = TwoPhones.phone(true, "DEVICE-0001");
        byte[] icon = new byte[70000];
        Arrays.fill(icon, (byte) 7);
        bookmark(c, "Пример", "https://example.com/", icon);
        bookmark(c, "Docs", "https://example.org/docs", null);
        bookmark(c, "News", "https://example.net/", null);
        List<String> sent = TwoPhones.rows(BOOKMARKS, "title", "url");
        migrate();
        assertEquals(sent, TwoPhones.rows(BOOKMARKS, "title", "url"));
        try (android.database.Cursor cur = receiver().query(BOOKMARKS, new String[] {"favicon"}, "title=?",
                new String[] {"Пример"}, null)) {
            assertTrue(cur.moveToFirst());
            assertArrayEquals(icon, cur.getBlob(0));
        }
    }

    private static List<String> networks(Context c) {
        List<String> ssids = new ArrayList<>();
        for (WifiConfiguration config : ((WifiManager) c.getSystemService(Context.WIFI_SERVICE))
                .getConfiguredNetworks()) {
            ssids.add(config.SSID + "|" + config.preSharedKey);
        }
        Collections.sort(ssids);
        return ssids;
    }

    /** Wi-Fi networks (67845): two saved networks, their passwords carried encrypted, added on the receiver. */
    @Test
    @SuppressWarnings("deprecation")
    public void wifiNetworksRestored() throws Exception {
        Context c = TwoPhones.phone(true, "DEVICE-0001");
        WifiManager wifi = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
        for (String name : new String[] {"\"Home\"", "\"Office 5G\""}) {
            WifiConfiguration config = new WifiConfiguration();
            config.SSID = name;
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            config.preSharedKey = "\"secret-" + name.length() + "\"";
            wifi.addNetwork(config);
        }
        List<String> sent = networks(c);
        TwoPhones.hostSetup = TwoPhones.hostSetup.andThen(id -> ((WifiManager) TwoPhones.context
                .getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true));
        migrate();
        assertEquals(sent, networks(TwoPhones.context));
    }

    /** VPN (67846): a profile of the sender's VPN store, its password carried encrypted, saved in the receiver's. */
    @Test
    public void vpnRestored() throws Exception {
        TwoPhones.phone(true, "DEVICE-0001");
        VpnProfile profile = new VpnProfile("work");
        profile.name = "Работа";
        profile.type = 0;
        profile.server = "vpn.example.com";
        profile.username = "anna";
        profile.password = "pa55";
        profile.saveLogin = true;
        vpn.putVpnProfile("work", profile.encode());
        migrate();
        VpnProfile got = VpnProfile.decode("work", vpn.getVpnProfile("work", true));
        assertEquals(Arrays.asList("Работа", "vpn.example.com", "anna", "pa55"),
                Arrays.asList(got.name, got.server, got.username, got.password));
    }

    /** Mail (67847), input method (67848), accounts (67850): each app's backup file reaches the same app. */
    @Test
    public void appSettingsRestored() throws Exception {
        TwoPhones.phone(true, "DEVICE-0001");
        migrate();
        for (String pkg : APP_PACKAGES) {
            File f = apps.settingsFile(pkg);
            assertTrue(pkg, Host.runUntil(f::isFile, 10000));
            assertEquals("settings of " + pkg, new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        }
    }

    /** Other settings (67849): clock format and auto-rotation; an unset key is not carried. */
    @Test
    public void otherSettingsRestored() throws Exception {
        Context c = TwoPhones.phone(true, "DEVICE-0001");
        Settings.System.putInt(c.getContentResolver(), "time_12_24", 24);
        Settings.System.putInt(c.getContentResolver(), "accelerometer_rotation", 0);
        migrate();
        assertEquals("24", Settings.System.getString(receiver(), "time_12_24"));
        assertEquals("0", Settings.System.getString(receiver(), "accelerometer_rotation"));
        assertEquals(null, Settings.System.getString(receiver(), "show_password"));
    }
}
