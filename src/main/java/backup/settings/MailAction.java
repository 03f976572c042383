/*
 * Backs up and restores the email app's settings through a broadcast handshake with that package,
 * carrying the data as a JSON file. The first prepareData call (enabled false) registers the
 * receiver for the backup-finish action, ensures the folder exists, broadcasts the backup request
 * with the folder path, creates an empty placeholder file and sets enabled. A later call waits on
 * powerLock, then sends the JSON through the listener if it is non-empty or logs an error
 * otherwise. handleFile sends the restore request, the inner receiver reports completion, and
 * stopAction resets powerLock and unregisters the receiver.
 */
package backup.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.quadato.datamigration.data.ActionBase;
import com.quadato.datamigration.util.BlockingFlag;
import com.quadato.datamigration.util.EnvironmentUtil;
import com.quadato.datamigration.util.MzLog;
import com.quadato.datamigration.util.SystemUtils;

import app.wlan.WlanProtocol;

import transfer.ActionEvent;
import transfer.MigrationItem;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class MailAction extends BaseSettingsAction {
    private BlockingFlag powerLock = new BlockingFlag();

    private final String backupFinishAction = "com.meizu.datamigration.email_backup_finish";
    private final String restoreFinishAction = "com.meizu.datamigration.email_restore_finish";
    /**
     * Timeout for each powerLock wait: 5000 ms, half the wait used for input method settings.
     */
    private final int timeoutMs = 5000;
    private final String emailPackage = "com.android.email";
    private MailProgressReceiver receiver;

    public MailAction(Context context, WeakReference<Handler> handlerRef) {
        super(context, handlerRef);
        // Above SDK 29 the folder is placed under external storage's Download/DataMigration
        // instead of under the cache folder from ActionBase; backupFilePath follows whichever
        // folder was chosen.
        if (SystemUtils.isSdkAbove29()) {
            // getExternalStorageDirectory gives a File; its path is what the folder is built on.
            String sdcardPath = EnvironmentUtil.getExternalStorageDirectory(context).getPath();
            cacheKey = sdcardPath + "/Download/DataMigration" + File.separator + "MailSettings";
        } else {
            cacheKey = cacheKey + File.separator + "MailSettings";
        }
        backupFilePath = cacheKey + File.separator + "email_backup.json";

        actionType = 67847;
        // False until the first prepareData call has sent the backup request.
        enabled = false;
        hidden = false;
        priority = 2131230818;
        name = context.getString(2131820642);
        nameResId = 2131820642;
    }

    @Override
    public boolean handleTask(ActionEvent event) {
        return false;
    }

    @Override
    public boolean prepareData() {
        if (enabled) {
            // When the batch is already queued the file is not checked or sent again.
            if (isBatchAdded()) {
                MzLog.debugWithTag("MailAction", " batch is add to wlanclientsession, so pass");
                return true;
            }

            if (!cancelFlag.get()) {
                // wait for the mail app to finish writing the backup
                powerLock.waitForSignalTimeout(timeoutMs);
                File file = new File(backupFilePath);
                // Only a non-empty file is sent, because the placeholder created in the first
                // phase stays at length 0 until the mail app writes it.
                if (file.exists() && file.length() > 0) {
                    totalLength = file.length();
                    postNotification(file.getAbsolutePath(), "/Download/DataMigration" + File.separator + "MailSettings", 67847);
                } else {
                    MzLog.errorMessage("MailAction", "Not send mailbox settings because the file doesn't exist");
                }
                // Reset after the check so the next wait starts fresh.
                powerLock.reset();
            }
        } else {
            powerLock.signal();
            if (receiver == null) {
                receiver = new MailProgressReceiver();
            }
            IntentFilter filter = new IntentFilter(backupFinishAction);
            context.registerReceiver(receiver, filter);

            try {
                // If the folder cannot be created the error is logged and the backup request is
                // still broadcast.
                ensureDir(cacheKey);
            } catch (IOException e) {
                MzLog.errorMessage("MailAction", "Failed to back up mail settings!" + e);
                e.printStackTrace();
            }
            MzLog.debugWithTag("MailAction", "startBackupImpl mail settings: " + cacheKey);

            Intent intent = new Intent("com.meizu.datamigration.email_backup");
            intent.addFlags(32); // FLAG_INCLUDE_STOPPED_PACKAGES
            intent.putExtra("backuppath", cacheKey);
            intent.setPackage(emailPackage);
            context.sendBroadcast(intent);

            // Later prepareData calls switch to waiting for and sending the result.
            enabled = true;

            // The empty placeholder exists as soon as the request is out, so the length check in
            // the second phase can tell an unwritten backup from a written one.
            File backupFile = new File(backupFilePath);
            try {
                backupFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    public void keepAlive() {
        powerLock.waitForSignalTimeout(timeoutMs);
    }

    @Override
    public boolean handleFile(MigrationItem item) {
        // The same relative folder that prepareData passes as the transfer target, resolved under
        // externalDir.
        String localPath = ActionBase.externalDir + "/Download/DataMigration" + File.separator + "MailSettings";
        MzLog.debugWithTag("MailAction", "startRecoverImpl mail settings: " + localPath);

        if (receiver == null) {
            receiver = new MailProgressReceiver();
        }
        IntentFilter filter = new IntentFilter(restoreFinishAction);
        // The restore-finish action is registered on the same receiver instance that may already
        // hold the backup-finish registration.
        context.registerReceiver(receiver, filter);

        powerLock.signal();

        Intent intent = new Intent("com.meizu.datamigration.email_restore");
        intent.addFlags(32); // FLAG_INCLUDE_STOPPED_PACKAGES
        intent.putExtra("restorepath", localPath);
        intent.setPackage(emailPackage);
        context.sendBroadcast(intent);
        return true;
    }

    @Override
    public void stopAction() {
        powerLock.reset();
        unregisterReceiver();
    }

    @Override
    protected boolean isAppInstalled() {
        return WlanProtocol.getInstance(context).isAppSupported(emailPackage);
    }

    /**
     * Safe to call when nothing was registered; receiver is cleared so a later backup or restore
     * creates and registers a fresh one.
     */
    private void unregisterReceiver() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    private class MailProgressReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            MzLog.debugWithTag("MailAction", "Receive action = " + action);
            if (backupFinishAction.equals(action)) {
                File file = new File(backupFilePath);
                if (file.exists() && file.length() > 0) {
                    totalLength = file.length();
                    // totalLength is refreshed first so it holds the final JSON size when
                    // postMessage runs.
                    postMessage(5, 2, -1, null);
                }
            } else if (restoreFinishAction.equals(action)) {
                listener.notifyFinished(actionType, true);
            } else {
                // Other actions leave powerLock untouched.
                return;
            }
            powerLock.reset();
        }
    }
}
