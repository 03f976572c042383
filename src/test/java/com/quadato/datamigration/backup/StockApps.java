package com.quadato.datamigration.backup;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import host.HostProvider;

/**
 * Stand-ins for the stock apps two backup types talk to: the alarm clock, whose provider restores an alarm by the
 * "recoveryAlarm" call (and clears them by "deleteAllAlarms"), and the launcher, which writes its layout as
 * launcher_backup.json into the "backuppath" folder on "com.meizu.flyme.local.backup" and takes the file
 * "restorepath" names on "com.meizu.flyme.local.restore".
 */
final class StockApps {

    /** The launcher's home-screen layout: what it writes on backup and what it took on restore. */
    static volatile String layout;

    private StockApps() {
    }

    static void install(String launcherLayout) {
        layout = launcherLayout;
        Robolectric.setupContentProvider(AlarmClock.class, "com.android.alarmclock");
        IntentFilter filter = new IntentFilter("com.meizu.flyme.local.backup");
        filter.addAction("com.meizu.flyme.local.restore");
        RuntimeEnvironment.getApplication().registerReceiver(new Launcher(), filter);
    }

    /** The alarm clock's provider: its tables, and the calls the backup's restore makes. */
    public static class AlarmClock extends HostProvider {
        private static final Uri ALARMS = Uri.parse("content://com.android.alarmclock/alarms");

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle result = new Bundle();
            if ("recoveryAlarm".equals(method)) {
                ContentValues values = new ContentValues();
                for (String key : extras.keySet()) {
                    if (!"_id".equals(key) && !"versionCode".equals(key)) {
                        values.put(key, extras.getString(key));
                    }
                }
                result.putBoolean("recovery_result", insert(ALARMS, values) != null);
            } else if ("deleteAllAlarms".equals(method)) {
                delete(ALARMS, null, null);
            }
            return result;
        }
    }

    private static class Launcher extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if ("com.meizu.flyme.local.backup".equals(intent.getAction())) {
                    File file = new File(intent.getStringExtra("backuppath"), "launcher_backup.json");
                    file.getParentFile().mkdirs();
                    Files.write(file.toPath(), layout.getBytes(StandardCharsets.UTF_8));
                } else {
                    layout = new String(Files.readAllBytes(new File(intent.getStringExtra("restorepath")).toPath()),
                            StandardCharsets.UTF_8);
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
