package app.calllog;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import backup.action.FileHelper;
import com.quadato.datamigration.R;
import com.quadato.datamigration.data.ActionBase;
import com.quadato.datamigration.data.exception.CallLogException;
import com.quadato.datamigration.util.MzLog;
import com.quadato.datamigration.util.PermissionsUtils;
import com.quadato.datamigration.util.SystemUtils;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.lang.ref.WeakReference;

import transfer.ActionEvent;
import transfer.MigrationItem;
import transfer.TransferManager;

/**
 * Backs up the call log to a text file under the cache directory and restores it from a migrated
 * file. prepareData picks which path to take from the enabled flag.
 */
public class CallLogAction extends ActionBase {

    private CallLogCursor reader = null;
    private CallLogImporter restorer = null;

    private String backupPath;

    /**
     * Returns false when the log is empty, when the backup is cancelled, or when opening or
     * reading fails. A row that fails to write is logged and skipped, so a partial file can still
     * return true.
     */
    private boolean backup() {
        MzLog.debug(">>>>>>calllog backup path : " + backupPath);

        if (this.fileHelper == null) {
            this.fileHelper = new FileHelper();
        }
        Writer writer = null;
        boolean completed = false;
        try {
            if (this.reader == null) {
                this.reader = new CallLogCursor(this.context);
            }
            int total = this.reader.getCount();
            // Both counts are set before the zero check, so an empty log reports 0 rather than the
            // -1 set by the constructor.
            this.count = total;
            this.selectedCount = total;
            if (total == 0) {
                MzLog.debug("total is 0!!!");
                return false;
            }
            writer = this.fileHelper.openWriter(new File(this.backupPath));
            while (this.reader.moveToNext()) {
                try {
                    this.fileHelper.writeString(writer, this.reader.nextEntry());
                } catch (Exception e) {
                    MzLog.error("throw :", e);
                }
                // Cancellation is checked only after each write, so the row in hand is always
                // finished first.
                if (this.cancelFlag.get()) {
                    break;
                }
            }
            completed = true;
        } catch (IOException e) {
            MzLog.error("throw :", e);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (this.reader != null) {
                this.reader.close();
            }
            this.fileHelper.closeQuietly(writer);
            // A cancelled backup always reports failure, even over a pending error.
            if (this.cancelFlag.get()) {
                return false;
            }
        }
        return completed;
    }

    /**
     * Always returns -1 when it completes; progress is kept in currentCount and totalCount
     * instead. Exceptions reach handleFile only after finish() has run.
     */
    private int restore(Context context, String backupFile)
            throws CallLogException, IOException {

        try {
            if (this.fileHelper == null) {
                this.fileHelper = new FileHelper();
            }
            // The importer is built once, and later calls reuse it with the file it was first
            // given.
            if (this.restorer == null) {
                this.restorer = new CallLogImporter(context, backupFile,
                        this.fileHelper);
            }
            int total = this.restorer.getTotalCount();
            if (SystemUtils.isFlymeOs()) {
                this.restorer.loadExistingLogs();
            } else {
                this.restorer.loadExistingNumbers();
            }

            MzLog.debug("restore total : " + total);
            this.currentCount = 0;
            this.totalCount = total;
            while (this.restorer.parse() && !this.cancelFlag.get()) {
                this.currentCount++;
            }
        } finally {
            if (this.restorer != null) {
                this.restorer.finish();
            }
        }
        return -1;
    }

    /**
     * Returns false only when restore throws. An empty path skips restore and still returns true.
     */
    @Override
    public boolean handleFile(MigrationItem item) {

        String backupFile = buildFilePath(item);
        boolean result = true;

        MzLog.debug("startRecoverImpl call log : " + backupFile);

        MzLog.debug("[DM-PerfDebug]: start recovering " + this.name);
        try {
            if (!TextUtils.isEmpty(backupFile)) {
                long startime = System.currentTimeMillis();
                int count = restore(this.context, backupFile);
                long totalTime = System.currentTimeMillis() - startime;
                MzLog.debug("restore CallLog result : " + count + " totalTime: "
                        + totalTime + "ms");
            }
        } catch (Exception e) {
            result = false;
            MzLog.debug("Failed to restore call log: " + e);
            e.printStackTrace();
        }
        MzLog.debug("[DM-PerfDebug]: end recovering " + this.name);
        return result;
    }

    @Override
    public boolean handleTask(ActionEvent task) {
        return true;
    }

    /**
     * Always returns true. onCheckFinished runs only on the local branch, whether or not backup
     * ran.
     */
    @Override
    public boolean prepareData() {
        if (this.enabled) {
            if (isBatchAdded()) {
                MzLog.debugWithTag("CallLogAction", " batch is add to wlanclientsession, so pass");
                return true;
            }
            TransferManager.FileBackupTask task = new TransferManager.FileBackupTask(getBackupPath(),
                    "/Download/DataMigration" + File.separator + "CallLog",
                    66561);
            task.setAutoStart(true);
            postItem(task);
        } else {
            // Backup needs both the app op and READ_CALL_LOG; -1 is PERMISSION_DENIED.
            boolean haveRight = PermissionsUtils.isAppOpAllowed(this.context, 6)
                    && ContextCompat.checkSelfPermission(this.context, "android.permission.READ_CALL_LOG") != -1;
            if (haveRight) {
                MzLog.debug("[DM-PerfDebug]: start backing up " + this.name);
                if (!backup()) {
                    // Drop any partial file so its length is not recorded as backed-up data.
                    new File(this.backupPath).delete();
                }
                MzLog.debug("[DM-PerfDebug]: end backing up " + this.name);
                // File.length() is 0 for a missing file, for example after backup returned early
                // on an empty log.
                this.setTotalLength(new File(this.backupPath).length());
            } else {
                this.setFromCache(true);
            }
            onCheckFinished(this.actionType);
        }
        return true;
    }

    @Override
    public void onStart() {
        if (ContextCompat.checkSelfPermission(this.context, "android.permission.WRITE_CALL_LOG") == -1) {
            this.setFromCache(true);
        }
    }

    /**
     * All or nothing: any nonzero successCount reports the whole selection, so 1 success out of 40
     * selected gives 40.
     */
    @Override
    public int getSuccessCount() {
        return this.successCount == 0 ? 0 : this.getSelectedTotal();
    }

    public CallLogAction(Context context, WeakReference<Handler> handler) {
        super(context, handler);
        // cacheKey must be extended first, since backupPath is built from it. A cacheKey of "c"
        // gives "c/CallLog/calllog.vcl".
        this.cacheKey = this.cacheKey + File.separator + "CallLog";
        this.backupPath = this.cacheKey + File.separator + "calllog.vcl";
        this.fileHelper = new FileHelper();
        this.enabled = false;
        this.retryCount = 1;
        this.priority = 2131230808;
        this.actionType = 260;
        this.name = context.getString(R.string.data_name_calllog);
        this.nameResId = R.string.data_name_calllog;
        this.count = -1;
        this.skipCount = 519;
    }

    public String getBackupPath() {
        return this.backupPath;
    }
}
