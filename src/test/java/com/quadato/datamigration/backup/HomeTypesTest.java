package com.quadato.datamigration.backup;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.quadato.datamigration.R;
import com.quadato.datamigration.backup.mvp.main.MainBackActivity;
import com.quadato.datamigration.backup.ui.BackupAct;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.launcher.FlymeLauncherStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static com.quadato.datamigration.backup.BackupHost.insert;
import static com.quadato.datamigration.backup.BackupHost.rowsOf;

/**
 * Alarms, the home-screen layout and photos picked in the gallery: backed up from the record list, cleared, and restored as they were.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTypesTest {

    @Test
    public void twoAlarms() throws Exception {
        BackupHost.install(80);
        String alarms = "content://com.android.alarmclock/alarms";
        insert(alarms, "hour", 7, "minutes", 30, "daysofweek", 31, "enabled", 1, "vibrate", 1, "label", "Work 上班",
                "ringtone", "content://settings/system/alarm_alert", "delete_after_use", 0, "volume", 5, "snooze",
                10, "festival", 0);
        insert(alarms, "hour", 9, "minutes", 0, "daysofweek", 0, "enabled", 0, "vibrate", 0, "label", "",
                "ringtone", "", "delete_after_use", 1, "volume", 3, "snooze", 5, "festival", 0);
        BackupHost.roundTripSettings(10, () -> BackupHost.delete(alarms),
                () -> rowsOf(alarms, "hour", "minutes", "daysofweek", "enabled", "vibrate", "label", "snooze"));
    }

    /** A record made while the phone had no alarms leaves the alarms set since as they are. */
    @Test
    public void recordWithoutAlarmsKeepsLaterAlarms() throws Exception {
        BackupHost.install(80);
        String alarms = "content://com.android.alarmclock/alarms";
        MainBackActivity main = BackupHost.openRecords();
        BackupAct backup = BackupHost.openBackup(main);
        BackupHost.select(backup, R.string.system_setting);
        BackupHost.pickSettings(backup, 10);
        BackupHost.backUp(backup);
        shadowOf(main).receiveResult(new Intent(main, BackupAct.class), 200, shadowOf(backup).getResultIntent());
        insert(alarms, "hour", 6, "minutes", 45, "daysofweek", 31, "enabled", 1, "label", "Run");
        List<String> set = rowsOf(alarms, "hour", "minutes", "label");
        BackupHost.restore(BackupHost.openRecord(main, 0));
        assertEquals(set, rowsOf(alarms, "hour", "minutes", "label"));
    }

    @Test
    public void homeScreenLayout() throws Exception {
        BackupHost.install(80);
        String home = "{\"screens\":[[\"Notes 笔记\",\"Maps\"],[]]}";
        FlymeLauncherStandIn launcher = FlymeLauncherStandIn.register(RuntimeEnvironment.getApplication(), home);
        BackupHost.roundTrip(R.string.launcher, () -> launcher.layout = "{}", () -> launcher.layout);
    }

    @Test
    public void threePhotosPickedInTheGallery() throws Exception {
        BackupHost.install(80);
        List<File> photos = new ArrayList<>();
        ArrayList<Uri> picked = new ArrayList<>();
        for (String name : Arrays.asList("DCIM/Camera/a.jpg", "DCIM/Camera/b 图.jpg", "Pictures/c.png", "DCIM/d.jpg")) {
            File photo = new File(Environment.getExternalStorageDirectory(), name);
            photo.getParentFile().mkdirs();
            Files.write(photo.toPath(), ("pixels of " + name).getBytes("UTF-8"));
            Uri row = insert("content://media/external/images/media", "_data", photo.getPath(), "_size",
                    photo.length());
            if (picked.size() < 3) {
                picked.add(row);
            }
            photos.add(photo);
        }
        // The photos row opens the gallery app's picker, which answers with the three photos picked there.
        BackupHost.roundTrip(backup -> {
            BackupHost.select(backup);
            BackupHost.row(backup, R.string.photo).findViewById(R.id.content_view).performClick();
            Intent gallery = shadowOf(backup).getNextStartedActivityForResult().intent;
            assertEquals("com.meizu.media.gallery", gallery.getComponent().getPackageName());
            shadowOf(backup).receiveResult(gallery, Activity.RESULT_OK,
                    new Intent().putParcelableArrayListExtra("fileList", picked));
        }, () -> photos.forEach(File::delete), () -> {
            List<String> state = new ArrayList<>();
            photos.subList(0, 3).forEach(photo -> state.add(photo.getName() + "=" + BackupHost.read(photo)));
            return state;
        });
        assertFalse(photos.get(3).exists());
    }
}
