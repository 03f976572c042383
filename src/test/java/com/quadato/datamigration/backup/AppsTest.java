package com.quadato.datamigration.backup;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.quadato.datamigration.R;
import com.quadato.datamigration.backup.data.AppInfo;
import com.quadato.datamigration.backup.mvp.main.MainBackActivity;
import com.quadato.datamigration.backup.ui.AppAndDataListAct;
import com.quadato.datamigration.backup.ui.BackupAct;
import com.quadato.datamigration.backup.ui.RecoverAct;
import com.quadato.datamigration.backup.ui.ReinstallAppAndDataListAct;

import net.lingala.zip4j.core.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Apps with their data: picked on the app picker of the backup screen, backed up (APK and data folder), removed
 * from the phone, and installed again through the package installer with their data on restore.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BackupHost.InstallerSession.class)
public class AppsTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void twoAppsWithTheirDataComeBack() throws Exception {
        BackupHost.install(80);
        PackageInfo notes = installed("com.example.notes", "Notes 笔记");
        PackageInfo maps = installed("com.example.maps", "Maps");
        MainBackActivity main = backUpBothApps();
        uninstallBoth();
        BackupHost.installer(maps, notes);
        BackupHost.restore(BackupHost.openRecord(main, 0));
        assertEquals("<map>Notes 笔记</map>", data("com.example.notes"));
        assertEquals("<map>Maps</map>", data("com.example.maps"));
    }

    @Test
    public void appWithoutItsApkIsReportedFailedAndTheOtherRestores() throws Exception {
        BackupHost.install(80);
        PackageInfo notes = installed("com.example.notes", "Notes 笔记");
        installed("com.example.maps", "Maps");
        MainBackActivity main = backUpBothApps();
        String record = BackupHost.backupFiles().get(0);
        new ZipFile(new File(BackupHost.backupDir(), record)).removeFile(
                record.replace(".zip", "") + "/App/com.example.maps.apk");
        uninstallBoth();
        BackupHost.installer(notes);
        RecoverAct recover = BackupHost.openRecord(main, 0);
        BackupHost.restore(recover);
        assertEquals(recover.getString(R.string.complete_failed), BackupHost.resultTitle(recover));
        assertEquals("<map>Notes 笔记</map>", data("com.example.notes"));

        // The apps row opens the list of the restored apps, the failed one marked.
        BackupHost.row(recover, R.string.app_data).findViewById(R.id.content_view).performClick();
        ReinstallAppAndDataListAct list = BackupHost.next(recover, ReinstallAppAndDataListAct.class);
        RecyclerView rows = list.findViewById(R.id.app_list);
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 1920);
        ArrayList<String> failed = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (rows.getChildAt(i).findViewById(R.id.app_extra_size).getVisibility() == View.VISIBLE) {
                failed.add(BackupHost.text(rows.getChildAt(i), R.id.app_name));
            }
        }
        assertEquals(2, rows.getChildCount());
        assertEquals("[Maps]", failed.toString());
    }

    /** Backs up the two example apps, picked on the app picker, from the record list. */
    private MainBackActivity backUpBothApps() throws Exception {
        MainBackActivity main = BackupHost.openRecords();
        BackupAct backup = BackupHost.openBackup(main);
        BackupHost.select(backup);
        BackupHost.row(backup, R.string.app_data).findViewById(R.id.content_view).performClick();
        ArrayList<AppInfo> offered = shadowOf(backup).peekNextStartedActivityForResult().intent
                .getParcelableArrayListExtra("app_date");
        BackupHost.pick(backup, AppAndDataListAct.class, R.id.action_list,
                i -> offered.get(i).getPackageName().startsWith("com.example."));
        assertTrue(BackupHost.text(BackupHost.row(backup, R.string.app_data), R.id.old_phone_message_size_item)
                .startsWith("2/"));
        BackupHost.backUp(backup);
        shadowOf(main).receiveResult(new android.content.Intent(main, BackupAct.class), 200,
                shadowOf(backup).getResultIntent());
        return main;
    }

    /** An installed app: its APK and a data folder with a settings file. */
    private PackageInfo installed(String pkg, String label) throws Exception {
        File apk = new File(app.getFilesDir(), pkg + ".apk");
        Files.write(apk.toPath(), ("APK " + pkg).getBytes());
        File data = new File(app.getFilesDir(), "data/" + pkg + "/shared_prefs");
        data.mkdirs();
        Files.write(new File(data, "prefs.xml").toPath(), ("<map>" + label + "</map>").getBytes("UTF-8"));
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = "1.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.sourceDir = apk.getPath();
        info.applicationInfo.dataDir = data.getParent();
        shadowOf(app.getPackageManager()).installPackage(info);
        return info;
    }

    private void uninstallBoth() {
        shadowOf(app.getPackageManager()).removePackage("com.example.notes");
        shadowOf(app.getPackageManager()).removePackage("com.example.maps");
        com.quadato.datamigration.backup.utils.BackupUtils.deleteDirectory(new File(app.getFilesDir(), "data").getPath());
    }

    private String data(String pkg) {
        return BackupHost.read(new File(app.getFilesDir(), "data/" + pkg + "/shared_prefs/prefs.xml"));
    }
}
