/*
 * Backs up and restores account data by handing the work to the account app over broadcasts.
 * prepareData runs in two phases keyed on enabled. The first call registers FinishReceiver, sends
 * the backup broadcast with the cache directory and creates the empty target file. The next call
 * waits up to 10 seconds and posts the file if the app has filled it. handleFile registers the
 * same receiver, sends the restore broadcast with the received directory and waits. FinishReceiver
 * reports results and resets the shared waiter, and stopAction resets it and unregisters the
 * receiver.
 */
package backup.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.quadato.datamigration.R;
import com.quadato.datamigration.data.ActionBase;
import com.quadato.datamigration.util.MzLog;
import com.quadato.datamigration.util.BlockingFlag;
import com.quadato.datamigration.util.EnvironmentUtil;
import com.quadato.datamigration.util.SystemUtils;

import app.wlan.WlanProtocol;

import transfer.ActionEvent;
import transfer.MigrationItem;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class AccountBackupAction extends BaseSettingsAction
{
  /**
   * The methods below use these same values as inline string literals, so changing a field here
   * changes nothing that is sent or received.
   */
  private final String backupAction = "com.meizu.account.local.backup";
  private final String restoreAction = "com.meizu.account.local.restore";
  private final String backupFinishAction = "com.meizu.account.local.backup_finish";
  private final String restoreFinishAction = "com.meizu.account.local.restore_finish";
  private final String accountPackage = "com.meizu.account";
  /**
   * The waits pass 10000L directly rather than reading this field.
   */
  private final int timeoutMs = 10000;
  /**
   * Shared by prepareData, handleFile, awaitFinish, stopAction and FinishReceiver. signal() is
   * called before each broadcast, and reset() is called when a finish broadcast arrives or the
   * action stops.
   */
  private BlockingFlag waiter = new BlockingFlag();
  /**
   * Created lazily and then reused; only unregisterReceiver sets it back to null.
   */
  private FinishReceiver receiver;

  public AccountBackupAction(Context context, WeakReference<Handler> handlerRef)
  {
    super(context, handlerRef);
    // On SDK levels above 29 the cache sits in the Download/DataMigration/Account folder of
    // external storage, the same relative path later passed to postNotification. Otherwise the
    // superclass cacheKey gets an Account subfolder.
    if (SystemUtils.isSdkAbove29()) {
      cacheKey = (EnvironmentUtil.getExternalStorageDirectory(context) + "/Download/DataMigration" + File.separator + "Account");
    } else {
      cacheKey = (cacheKey + File.separator + "Account");
    }
    backupFilePath = (cacheKey + File.separator + "mz_backup_account.xml");
    // Must equal the type passed to postNotification in prepareData.
    actionType = 67850;
    enabled = false;
    hidden = false;
    priority = 2131230818;
    name = context.getString(R.string.action_name_account);
    nameResId = R.string.action_name_account;
  }

  private void unregisterReceiver()
  {
    // Does nothing when no receiver is held. Clearing the field lets the next prepareData or
    // handleFile create a fresh receiver.
    if (this.receiver != null) {
      context.unregisterReceiver(this.receiver);
      receiver = null;
    }
  }

  @Override
  public boolean prepareData()
  {
    // The second call waits for the account app's backup, then posts the file if it exists and is not empty.
    if (enabled) {
      // When the batch is already queued, the wait and the post are both skipped.
      if (isBatchAdded()) {
        MzLog.debugWithTag("FlymeAccountAction", " batch is add to wlanclientsession, so pass");
        return true;
      }
      if (!cancelFlag.get()) {
        // Bounded wait for the account app. On timeout the code goes on and posts only what has
        // been written by then.
        waiter.waitForSignalTimeout(10000L);
        File backupFile = new File(backupFilePath);
        // A file still empty from the first phase is not posted, so a backup that wrote nothing
        // produces no notification.
        if (backupFile.exists() && backupFile.length() > 0) {
          totalLength = backupFile.length();
          postNotification(backupFile.getAbsolutePath(), "/Download/DataMigration" + File.separator + "Account", 67850);
        }

        waiter.reset();
      }
    } else {
      // First phase: set up the receiver, ask the account app to write its backup into cacheKey,
      // and mark the action as started.
      waiter.signal();
      if (receiver == null) {
        receiver = new FinishReceiver();
      }
      // Only the backup-finish action is filtered here; the restore-finish action is registered in
      // handleFile.
      IntentFilter filter = new IntentFilter("com.meizu.account.local.backup_finish");
      context.registerReceiver(receiver, filter);
      try {
        // A failure to create the directory is only logged, and the broadcast is still sent.
        ensureDir(cacheKey);
      } catch (IOException e) {
        MzLog.errorMessage("FlymeAccountAction", "Failed to back up account settings!" + e);
        e.printStackTrace();
      }
      MzLog.debugWithTag("FlymeAccountAction", "startBackupImpl account settings: " + cacheKey);
      Intent intent = new Intent("com.meizu.account.local.backup");
      intent.putExtra("backuppath", cacheKey);
      intent.setPackage("com.meizu.account");
      intent.addFlags(32);
      context.sendBroadcast(intent);
      // Set before the file is created, so the next call takes the waiting branch even if file
      // creation throws.
      enabled = true;
      File backupFile = new File(backupFilePath);
      try {
        // The empty file exists from here on. The second phase posts it only once the account app
        // has written content to it.
        backupFile.createNewFile();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    return true;
  }

  @Override
  public boolean handleFile(MigrationItem migrationItem)
  {
    String relativeDir = "/Download/DataMigration" + File.separator + "Account";
    // relativeDir begins with a separator, so none is added after externalDir.
    String restorePathStr = ActionBase.externalDir + relativeDir;
    MzLog.debugWithTag("FlymeAccountAction", "startRecoverImpl account settings: " + restorePathStr);
    if (receiver == null) {
      receiver = new FinishReceiver();
    }
    IntentFilter filter = new IntentFilter("com.meizu.account.local.restore_finish");
    context.registerReceiver(receiver, filter);
    waiter.signal();
    Intent intent = new Intent("com.meizu.account.local.restore");
    intent.putExtra("restorepath", restorePathStr);
    intent.setPackage("com.meizu.account");
    intent.addFlags(32);
    context.sendBroadcast(intent);
    // Waits at most 10 seconds. true is returned whether or not the restore-finish broadcast
    // arrived.
    waiter.waitForSignalTimeout(10000L);

    return true;
  }

  @Override
  public void stopAction() {
    waiter.reset();
    unregisterReceiver();
  }

  @Override
  public boolean handleTask(ActionEvent event) {
    return false;
  }

  @Override
  protected boolean isAppInstalled()
  {
    // Reports whatever WlanProtocol says about support for the account package.
    return WlanProtocol.getInstance(context).isAppSupported("com.meizu.account");
  }

  public void awaitFinish()
  {
    // Same 10-second bound as prepareData and handleFile.
    waiter.waitForSignalTimeout(10000L);
  }
  
  private class FinishReceiver extends BroadcastReceiver
   {
    private FinishReceiver()
    {
    }
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      MzLog.debugWithTag("FlymeAccountAction", "Receive action = " + action);
      // On backup finish, totalLength and the handler message are updated only when the app left a
      // non-empty file.
      if ("com.meizu.account.local.backup_finish".equals(action)) {
        File backupFile = new File(backupFilePath);
        if (backupFile.exists() && backupFile.length() > 0) {
          totalLength = backupFile.length();
          postMessage(5, 4, -1, null);
        }
      } else {
        // Any other action returns before reset, so the waiter is left as it was.
        if (!"com.meizu.account.local.restore_finish".equals(action)) {
          return;
        }
        // Restore completion is always reported as a success to the listener.
        listener.notifyFinished(actionType, true);
      }
      waiter.reset();
    }
  }
}
