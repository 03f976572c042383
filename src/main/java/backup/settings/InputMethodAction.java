/*
 * Backs up and restores the input method app's settings by broadcasting requests to that package
 * and reacting to its finish broadcasts. prepareData runs in two phases keyed on enabled: the
 * first call registers the receiver, broadcasts the backup request with the cache folder and sets
 * enabled; a later call waits on powerLock and, if the zip exists and is non-empty, hands it to
 * the listener for transfer. handleFile broadcasts the restore request, the inner receiver reports
 * completion, and stopAction resets powerLock and unregisters the receiver.
 */
package backup.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.quadato.datamigration.data.ActionBase;
import com.quadato.datamigration.util.BlockingFlag;
import com.quadato.datamigration.util.MzLog;

import app.wlan.WlanProtocol;

import transfer.ActionEvent;
import transfer.MigrationItem;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class InputMethodAction extends BaseSettingsAction {

    /**
     * Request and finish actions; the receiver acts only on the two finish actions and ignores
     * every other action.
     */
    private final String backupAction = "com.meizu.flyme.input.local.backup";
    private final String restoreAction = "com.meizu.flyme.input.local.restore";
    private final String backupFinishAction = "com.meizu.flyme.input.local.backup_finish";
    private final String restoreFinishAction = "com.meizu.flyme.input.local.restore_finish";
    private final int timeoutMs = 10000;
    private final String inputPackage = "com.meizu.flyme.input";
    private InputProgressReceiver receiver;

    public InputMethodAction(Context context, WeakReference<Handler> handlerRef) {
        super(context, handlerRef);
        // The zip the input method app is expected to write sits in a sub-folder of the cache
        // folder set up by ActionBase.
        cacheKey = cacheKey + File.separator + "InputMethod";
        backupFilePath = cacheKey + File.separator + "input_backup.zip";

        actionType = 67848;
        // Starting false makes the first prepareData call take the branch that requests the
        // backup.
        enabled = false;
        hidden = false;
        priority = 2131230818;
        name = context.getString(2131820641);
        nameResId = 2131820641;
    }

    private BlockingFlag powerLock = new BlockingFlag();

    @Override
    public boolean handleTask(ActionEvent event) {
        return false;
    }

    @Override
    public boolean prepareData() {
        if (enabled) {
            if (isBatchAdded()) {
                MzLog.debugWithTag("InputMethodAction", " batch is add to wlanclientsession, so pass");
                return true;
            }

            if (!cancelFlag.get()) {
                // wait for the input method app to finish writing the backup
                powerLock.waitForSignalTimeout(timeoutMs);
                File file = new File(backupFilePath);
                // The placeholder created in the first phase has length 0 until the app writes to
                // it, so a missing or unwritten backup is skipped without notification.
                if (file.exists() && file.length() > 0) {
                    totalLength = file.length();
                    // This relative target folder is the one handleFile resolves under externalDir
                    // when restoring.
                    postNotification(file.getAbsolutePath(), "/Download/DataMigration" + File.separator + "InputMethod", 67848);
                }
                powerLock.reset();
            }
        } else {
            powerLock.signal();
            if (receiver == null) {
                receiver = new InputProgressReceiver();
            }
            IntentFilter filter = new IntentFilter(backupFinishAction);
            context.registerReceiver(receiver, filter);

            try {
                // A failure to create the folder is only logged; the backup broadcast is still
                // sent.
                ensureDir(cacheKey);
            } catch (IOException e) {
                MzLog.errorMessage("InputMethodAction", "Failed to back up input method settings!" + e);
                e.printStackTrace();
            }
            MzLog.debugWithTag("InputMethodAction", "startBackupImpl input method settings: " + cacheKey);
            Intent intent = new Intent(backupAction);
            intent.putExtra("backuppath", cacheKey);
            intent.setPackage(inputPackage);
            context.sendBroadcast(intent);
            // From here on, prepareData waits for and sends the result instead of requesting
            // another backup.
            enabled = true;
            File backupFile = new File(backupFilePath);
            try {
                backupFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Performs the same 10 s wait on powerLock as the second phase of prepareData.
     */
    public void keepAlive() {
        powerLock.waitForSignalTimeout(timeoutMs);
    }

    @Override
    public boolean handleFile(MigrationItem item) {
        // Matches the target folder passed to postNotification during backup, prefixed with
        // externalDir.
        String restorePath = ActionBase.externalDir + "/Download/DataMigration" + File.separator + "InputMethod";
        MzLog.debugWithTag("InputMethodAction", "startRecoverImpl input method settings: " + restorePath);

        if (receiver == null) {
            receiver = new InputProgressReceiver();
        }
        IntentFilter filter = new IntentFilter(restoreFinishAction);
        context.registerReceiver(receiver, filter);

        powerLock.signal();

        Intent intent = new Intent(restoreAction);
        intent.putExtra("restorepath", restorePath);
        intent.setPackage(inputPackage);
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
        return WlanProtocol.getInstance(context).isAppSupported(inputPackage);
    }

    /**
     * The null check lets stopAction run before any receiver was registered, or more than once.
     */
    private void unregisterReceiver() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    private class InputProgressReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            MzLog.debugWithTag("InputMethodAction", "Receive action = " + action);
            if (backupFinishAction.equals(action)) {
                File file = new File(backupFilePath);
                if (file.exists() && file.length() > 0) {
                    // totalLength is refreshed before postMessage so it holds the final zip size.
                    totalLength = file.length();
                    postMessage(5, 3, -1, null);
                }
            } else if (restoreFinishAction.equals(action)) {
                listener.notifyFinished(actionType, true);
            } else {
                // Unknown actions return before powerLock.reset, leaving the lock unchanged.
                return;
            }
            powerLock.reset();
        }
    }
}
