package sms;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.quadato.datamigration.R;
import com.quadato.datamigration.data.ActionBase;
import com.quadato.datamigration.data.contact.ContactsVCardHelper;
import com.quadato.datamigration.util.MzLog;
import com.quadato.datamigration.util.PermissionsUtils;

import java.io.File;
import java.lang.ref.WeakReference;

import transfer.ActionEvent;
import transfer.MigrationItem;
import transfer.TransferManager;

/**
 * The contacts type (259) of the migration. The sender writes every contact to a vCard file
 * under the cache directory and sends it to Download/DataMigration/Contact; the receiver restores
 * the received file into its contacts, skipping contacts it already has. prepareData picks the
 * side from the enabled flag, as the call log type does.
 */
public class SmsAction extends ActionBase {
    private static final String TAG = "ContactAction";

    private final String backupPath;
    private final ContactsVCardHelper helper;

    public SmsAction(Context context, WeakReference<Handler> handler) {
        super(context, handler);
        // cacheKey is extended first, since backupPath is built from it.
        this.cacheKey = this.cacheKey + File.separator + "Contact";
        this.backupPath = this.cacheKey + File.separator + "contact.vcf";
        this.helper = new ContactsVCardHelper(context);
        this.enabled = false;
        this.retryCount = 1;
        this.priority = R.drawable.ic_action_contact;
        this.actionType = 259;
        this.name = context.getString(R.string.action_name_contact);
        this.nameResId = R.string.action_name_contact;
        this.count = -1;
        this.skipCount = 519;
    }

    /**
     * Writes the vCard file. Returns false when there is no contact, on an error, or when
     * cancelled.
     */
    private boolean backup() {
        MzLog.debugWithTag(TAG, ">>>>>>contact backup path : " + backupPath);
        int total = helper.getContactCount();
        this.count = total;
        this.selectedCount = total;
        if (total == 0) {
            MzLog.debugWithTag(TAG, "total is 0!!!");
            return false;
        }
        try {
            ensureDir(this.cacheKey);
            int written = helper.export(new File(backupPath), this.cancelFlag);
            // The count shown is the number of cards actually written.
            this.count = written;
            this.selectedCount = written;
        } catch (Exception e) {
            MzLog.errorWithException(TAG, "contact backup failed", e);
            return false;
        }
        return !this.cancelFlag.get();
    }

    @Override
    public boolean prepareData() {
        if (this.enabled) {
            if (isBatchAdded()) {
                MzLog.debugWithTag(TAG, " batch is add to wlanclientsession, so pass");
                return true;
            }
            TransferManager.FileBackupTask task = new TransferManager.FileBackupTask(backupPath,
                    "/Download/DataMigration" + File.separator + "Contact",
                    66305);
            task.setAutoStart(true);
            postItem(task);
        } else {
            // Backup needs the read-contacts app op (4) and READ_CONTACTS; -1 is PERMISSION_DENIED.
            boolean haveRight = PermissionsUtils.isAppOpAllowed(this.context, 4)
                    && ContextCompat.checkSelfPermission(this.context, "android.permission.READ_CONTACTS") != -1;
            if (haveRight) {
                MzLog.debugWithTag(TAG, "[DM-PerfDebug]: start backing up " + this.name);
                if (!backup()) {
                    new File(this.backupPath).delete();
                }
                MzLog.debugWithTag(TAG, "[DM-PerfDebug]: end backing up " + this.name);
                // A file that was never written reads length 0.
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
        // The receiver needs the write-contacts app op (5) and WRITE_CONTACTS to restore.
        if (!PermissionsUtils.isAppOpAllowed(this.context, 5)
                || ContextCompat.checkSelfPermission(this.context, "android.permission.WRITE_CONTACTS") == -1) {
            this.setFromCache(true);
        }
    }

    /**
     * Restores the received file. Returns false only when the restore fails with an error; an
     * empty path is skipped.
     */
    @Override
    public boolean handleFile(MigrationItem item) {
        String file = buildFilePath(item);
        MzLog.debugWithTag(TAG, "[DM-PerfDebug]: start recovering " + this.name + " from " + file);
        boolean result = true;
        try {
            if (!TextUtils.isEmpty(file)) {
                long start = System.currentTimeMillis();
                this.currentCount = 0;
                this.totalCount = ContactsVCardHelper.countCards(file);
                int restored = helper.restore(file, this.cancelFlag, new ContactsVCardHelper.RestoreListener() {
                    @Override
                    public void onEntryDone(int handled) {
                        currentCount = handled;
                    }
                });
                MzLog.debugWithTag(TAG, "restore contacts: " + restored + " of " + this.totalCount
                        + ", totalTime: " + (System.currentTimeMillis() - start) + "ms");
            }
        } catch (Exception e) {
            result = false;
            MzLog.errorWithException(TAG, "Failed to restore contacts", e);
        }
        MzLog.debugWithTag(TAG, "[DM-PerfDebug]: end recovering " + this.name);
        return result;
    }

    @Override
    public boolean handleTask(ActionEvent task) {
        return true;
    }

    /**
     * All or nothing, as for the other single-file types: any success reports the whole
     * selection.
     */
    @Override
    public int getSuccessCount() {
        return this.successCount == 0 ? 0 : this.getSelectedTotal();
    }

    public String getBackupPath() {
        return this.backupPath;
    }
}
