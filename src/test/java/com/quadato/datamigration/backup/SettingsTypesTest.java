package com.quadato.datamigration.backup;

import android.content.ContentResolver;
import android.content.Context;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.quadato.datamigration.backup.BackupHost.delete;
import static com.quadato.datamigration.backup.BackupHost.insert;
import static com.quadato.datamigration.backup.BackupHost.rowsOf;

/**
 * The system settings of a backup (Wi-Fi networks, sound, display, bookmarks), each picked alone on the settings
 * picker of the backup screen, changed or cleared, and restored as they were.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTypesTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    @Test
    public void wifiNetworks() throws Exception {
        BackupHost.install(80);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration home = new WifiConfiguration();
        home.SSID = "\"Home 家\"";
        home.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        home.preSharedKey = "\"pässwörd 123\"";
        wifi.addNetwork(home);
        WifiConfiguration cafe = new WifiConfiguration();
        cafe.SSID = "\"Cafe\"";
        cafe.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        wifi.addNetwork(cafe);
        BackupHost.roundTripSettings(7, () -> {
            for (WifiConfiguration config : wifi.getConfiguredNetworks()) {
                wifi.removeNetwork(config.networkId);
            }
        }, () -> {
            List<String> state = new ArrayList<>();
            for (WifiConfiguration config : wifi.getConfiguredNetworks()) {
                state.add(config.SSID + "|" + config.preSharedKey);
            }
            state.sort(null);
            return state;
        });
    }

    @Test
    public void soundAndVibration() throws Exception {
        BackupHost.install(80);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        Uri ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        Settings.System.putInt(resolver, Settings.System.VIBRATE_WHEN_RINGING, 1);
        Settings.System.putInt(resolver, Settings.System.HAPTIC_FEEDBACK_ENABLED, 1);
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        RingtoneManager.setActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE, ringtone);
        BackupHost.roundTripSettings(8, () -> {
            Settings.System.putInt(resolver, Settings.System.VIBRATE_WHEN_RINGING, 0);
            Settings.System.putInt(resolver, Settings.System.HAPTIC_FEEDBACK_ENABLED, 0);
            audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
            RingtoneManager.setActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE, null);
        }, () -> Arrays.asList(Settings.System.getInt(resolver, Settings.System.VIBRATE_WHEN_RINGING, -1),
                Settings.System.getInt(resolver, Settings.System.HAPTIC_FEEDBACK_ENABLED, -1), audio.getRingerMode(),
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE)));
    }

    @Test
    public void display() throws Exception {
        BackupHost.install(80);
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, 1);
        Settings.System.putInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT, 60000);
        BackupHost.roundTripSettings(9, () -> {
            Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, 0);
            Settings.System.putInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT, 15000);
        }, () -> Arrays.asList(Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, -1),
                Settings.System.getInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT, -1)));
    }

    @Test
    public void bookmarks() throws Exception {
        BackupHost.install(80);
        String bookmarks = "content://com.android.browser/bookmarks";
        insert(bookmarks, "title", "Beispiel — 你好", "url", "https://example.com/a?b=c", "folder", 0, "parent", 0,
                "deleted", 0);
        // A folder has no address (the browser keeps no bookmark without a title).
        Uri folder = insert(bookmarks, "title", "Reading", "url", null, "folder", 1, "parent", 0, "deleted", 0);
        insert(bookmarks, "title", "Inside", "url", "https://example.com/in", "folder", 0, "parent",
                Long.parseLong(folder.getLastPathSegment()), "deleted", 0);
        BackupHost.roundTripSettings(11, () -> delete(bookmarks), () -> bookmarkTree(bookmarks));
    }

    /** Each bookmark's title, address and folder flag, and the title of the folder it sits in (the top's id). */
    private static List<String> bookmarkTree(String bookmarks) {
        Map<String, String> titles = new HashMap<>();
        for (String row : rowsOf(bookmarks, "_id", "title")) {
            titles.put(row.substring(0, row.indexOf('|')), row.substring(row.indexOf('|') + 1));
        }
        List<String> tree = new ArrayList<>();
        for (String row : rowsOf(bookmarks, "title", "url", "folder", "parent")) {
            String parent = row.substring(row.lastIndexOf('|') + 1);
            tree.add(row.substring(0, row.lastIndexOf('|') + 1) + titles.getOrDefault(parent, parent));
        }
        return tree;
    }
}
