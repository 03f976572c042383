package app.migration;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import com.quadato.datamigration.R;
import com.quadato.datamigration.capture.DataMigrationActivity;
import com.quadato.datamigration.util.MzLog;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The file log (Migration_*.log under the app's external Documents folder) is started by the entry screen once
 * the user agrees to the privacy notice, and not before: errors logged before consent are not written.
 */
@RunWith(RobolectricTestRunner.class)
public class MigrationLoggerTest {

    @Test
    public void fileLogIsWrittenAfterConsentOnly() throws Exception {
        Host.install();
        ReflectionHelpers.setStaticField(MigrationLogger.class, "instance", null);
        Application app = RuntimeEnvironment.getApplication();
        File dir = app.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        Activity entry = Robolectric.buildActivity(DataMigrationActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        MzLog.errorWithException("MigrationLoggerTest", "before consent", new Exception("e1"));
        Host.runUntil(() -> false, 300);
        assertEquals(0, logs(dir).length);

        ShadowDialog.getLatestDialog().findViewById(R.id.btn_agree).performClick();
        MzLog.errorWithException("MigrationLoggerTest", "after consent", new Exception("e2"));
        assertTrue(Host.runUntil(() -> logs(dir).length == 1 && read(logs(dir)[0]).contains("after consent"), 10000));
        String log = read(logs(dir)[0]);
        assertTrue(log.contains("Start Header") && log.contains("imei = DEVICE-0001"));
        assertFalse(log.contains("before consent"));
        assertFalse(entry.isFinishing());
    }

    private static File[] logs(File dir) {
        File[] files = dir.listFiles((d, name) -> name.startsWith("Migration_") && name.endsWith(".log"));
        return files == null ? new File[0] : files;
    }

    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }
}
