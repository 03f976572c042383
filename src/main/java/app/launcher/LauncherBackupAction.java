/*
 * Backs up and restores launcher data by exchanging broadcasts with the launcher and waiting on a
 * JSON file it writes. prepare ensures a Launcher folder under the record directory, broadcasts
 * the backup path, polls for the file and reports one item. execute first pulls that file out of
 * the record's zip archive when the record is initialized. It then broadcasts the file's path for
 * restore and waits a fixed second. A failed extraction surfaces as a BackupException carrying
 * this action.
 */
package app.launcher;

import android.content.Context;
import android.content.Intent;

import com.quadato.datamigration.backup.controll.ActionBase;
import com.quadato.datamigration.backup.data.ItemInfo;
import com.quadato.datamigration.backup.data.RecordItem;
import com.quadato.datamigration.backup.exception.BackupException;
import net.lingala.zip4j.exception.ZipException;
import com.quadato.datamigration.backup.ui.ItemContentViewData;
import com.quadato.datamigration.backup.utils.AppLog;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;

import java.io.File;

public class LauncherBackupAction extends ActionBase {

    public LauncherBackupAction(Context context, RecordItem dirFileManager, ItemInfo item, ItemContentViewData listener) {
        super(context, dirFileManager, item, listener);
    }

    /**
     * Backup and recovery each count as one step, and each phase calls notifyProgress once.
     */
    @Override
    public int backupStep() throws BackupException {
        return 1;
    }

    @Override
    public int recoverStep() throws BackupException {
        return 1;
    }

    /**
     * The finished flag is ignored, since this action keeps no state to reset.
     */
    @Override
    public void setFinished(boolean finished) {
    }

    @Override
    public void prepare() throws BackupException {
        ensureDirectory(recordItem.getRecordDir() + File.separator + "Launcher");
        final String BACKUP_PATH = "backuppath";
        Intent intent = new Intent("com.meizu.flyme.local.backup");
        // The trailing separator makes this extra a directory path, while restore later sends the
        // full path of the file.
        intent.putExtra(BACKUP_PATH, itemInfo.getBaseFileDir() + File.separator);
        context.sendBroadcast(intent);
        // Wait for the launcher to write a non-empty backup file, polling at most ten times
        int i = 0;
        while (i < 10) {
            // The separator was missing, so the file looked for never existed and the full 3 s were
            // always waited.
            File fileTxt = new File(itemInfo.getBaseFileDir() + File.separator + "launcher_backup.json");
            // An empty file does not end the wait; only a non-empty one does.
            if (fileTxt.exists() && fileTxt.length() > 0) {
                break;
            }
            try {
                // Ten pauses of 300 ms cap the wait at about 3 s; an interrupt is printed and the
                // loop keeps counting.
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            i++;
        }
        // Reached whether or not the file appeared, and the item count is set to 1 either way.
        notifyProgress();
        itemInfo.setCount(1);
    }

    @Override
    public void execute() throws BackupException {
        if (!zipLauncherBackup()) {
            // The work thread reads the failed action from the exception; without it, it threw a
            // NullPointerException.
            throw new BackupException(this);
        }
        Intent intent = new Intent("com.meizu.flyme.local.restore");
        final String RESTORE_PATH = "restorepath";
        final String RESTORE_LAUNCHER_BACKUP_FILE = "/launcher_backup.json";
        intent.putExtra(RESTORE_PATH,
                itemInfo.getBaseFileDir() + RESTORE_LAUNCHER_BACKUP_FILE);
        context.sendBroadcast(intent);
        try {
            // A fixed one-second pause follows the broadcast; nothing confirms that the launcher
            // finished, and an interrupt is only logged.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            AppLog.logErrorWithException("LauncherAction", e);
        }
        notifyProgress();
    }

    private boolean zipLauncherBackup() {
        // A record that is not initialized skips extraction and counts as success.
        if (!recordItem.isInitialized()) {
            AppLog.logDebugTagged("LauncherAction", "only zip record need prepare file");
            return true;
        }

        final String LAUNCHER_BACKUP_FILE = "launcher_backup.json";
        String loclaBackupFile = recordItem.getName2() + File.separator + "Launcher" + File.separator +
                LAUNCHER_BACKUP_FILE;
        ZipFile zipFile = null;
        FileHeader zipEntryHeader;
        try {
            // The open ZipFile is cached on the record through getStatus and setStatus, so later
            // calls reuse it along with any password set from the account user id.
            zipFile = recordItem.getStatus();
            if (zipFile == null) {
                zipFile = new ZipFile(recordItem.getRecordDir() + ".zip");
                if (recordItem.hasAccountInfo()) {
                    zipFile.setPassword(recordItem.getAccountUserId());
                }
                recordItem.setStatus(zipFile);
            }
            // A missing entry is not an error: nothing is extracted and the method still returns
            // true.
            zipEntryHeader = zipFile.getFileHeader(loclaBackupFile);
            if (zipEntryHeader != null) {
                // Extracts into the record directory's parent and keeps the entry's folders, so
                // with record dir /x/rec and entry N/Launcher/launcher_backup.json the file lands
                // at /x/N/Launcher/launcher_backup.json.
                zipFile.extractFile(zipEntryHeader, recordItem.getRecordDir().substring(0, recordItem.getRecordDir().lastIndexOf(File.separator)));
            }
        } catch (ZipException e) {
            AppLog.logErrorWithException("LauncherAction", e);
            // Only zip errors map to false, which execute turns into a BackupException.
            return false;
        }
        return true;
    }
}
