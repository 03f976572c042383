package com.quadato.datamigration.backup;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.quadato.datamigration.R;
import com.quadato.datamigration.backup.controll.DemoBackupReceiver;
import com.quadato.datamigration.backup.controll.DemoWorkService;
import com.quadato.datamigration.backup.mvp.main.MainBackActivity;

import net.lingala.zip4j.core.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The shop-demo sample refresh: the system's *_SAMPLE_CHANGE broadcast reaches the manifest's receiver, which on a
 * shop-demo phone starts the demo service in the foreground, and it restores the sample messages kept in /sdcard/Sms.
 */
@RunWith(RobolectricTestRunner.class)
public class DemoSampleTest {

    @Test
    public void smsSampleBroadcastRestoresSampleMessages() throws Exception {
        BackupHost.install(80);
        Application app = RuntimeEnvironment.getApplication();
        BackupHost.insert("content://sms", "address", "10086", "body", "Sample 你好", "date", 1700000000000L,
                "type", 1, "read", 1);
        BackupHost.insert("content://sms", "address", "10010", "body", "Second", "date", 1700000100000L,
                "type", 2, "read", 1);
        List<String> samples = BackupHost.rowsOf("content://sms", "address", "body", "date", "type");
        // The sample file is the messages in the backup's own format, as a record holds it.
        BackupHost.backUp(BackupHost.openRecords(), R.string.sms);
        String record = BackupHost.backupFiles().get(0);
        File sampleDir = new File(Environment.getExternalStorageDirectory(), "Sms");
        new ZipFile(new File(BackupHost.backupDir(), record)).extractFile(
                record.replace(".zip", "") + "/Sms/sms.vmsg", sampleDir.getPath(), null, "sms.vmsg");
        BackupHost.delete("content://sms");

        app.sendBroadcast(new Intent("flyme.intent.action.SMS_SAMPLE_CHANGE"));
        BackupHost.runUntil(() -> false, 200);
        // This host is no shop-demo phone: the receiver turns itself off and restores nothing.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, DemoBackupReceiver.class)));
        for (Intent started = shadowOf(app).getNextStartedService(); started != null;
                started = shadowOf(app).getNextStartedService()) {
            assertNotEquals(DemoWorkService.class.getName(), started.getComponent().getClassName());
        }
        // On a shop-demo phone the receiver starts the demo service with the broadcast's action.
        Intent started = new Intent(app, DemoWorkService.class).setAction("flyme.intent.action.SMS_SAMPLE_CHANGE");
        DemoWorkService service = Robolectric.buildService(DemoWorkService.class, started).create().startCommand(0, 1)
                .get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertTrue(BackupHost.runUntil(() -> BackupHost.rowsOf("content://sms", "body").size() == 2, 10000));
        assertEquals(samples, BackupHost.rowsOf("content://sms", "address", "body", "date", "type"));
    }
}
