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

/**
 * Delegates account backup and restore to the account app through broadcasts, and waits up to 10 s
 * for its finish broadcast.
 */
public class AccountBackupAction extends BaseSettingsAction
{
  private final String backupAction = "com.meizu.account.local.backup";
  private final String restoreAction = "com.meizu.account.local.restore";
  private final String backupFinishAction = "com.meizu.account.local.backup_finish";
  private final String restoreFinishAction = "com.meizu.account.local.restore_finish";
  private final String accountPackage = "com.meizu.account";
  private final int timeoutMs = 10000;
  private BlockingFlag waiter = new BlockingFlag();
  private FinishReceiver receiver;

  public AccountBackupAction(Context paramContext, WeakReference<Handler> paramWeakReference)
  {
    super(paramContext, paramWeakReference);
    // On API 29 and above the folder goes under external storage. Below that it goes under the
    // base cache path.
    if (SystemUtils.isSdkAbove29()) {
      cacheKey = (EnvironmentUtil.getExternalStorageDirectory(paramContext) + "/Download/DataMigration" + File.separator + "Account");
    } else {
      cacheKey = (cacheKey + File.separator + "Account");
    }
    backupFilePath = (cacheKey + File.separator + "mz_backup_account.xml");
    actionType = 67850;
    enabled = false;
    hidden = false;
    priority = 2131230818;
    name = paramContext.getString(R.string.action_name_account);
    nameResId = R.string.action_name_account;
  }

  private void unregisterReceiver()
  {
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
      if (isBatchAdded()) {
        MzLog.debugWithTag("FlymeAccountAction", " batch is add to wlanclientsession, so pass");
        return true;
      }
      if (!cancelFlag.get()) {
        // The 10 s bound matches timeoutMs. After it passes, posting goes on whether or not a
        // finish broadcast arrived.
        waiter.waitForSignalTimeout(10000L);
        File localFile = new File(backupFilePath);
        if (localFile.exists() && localFile.length() > 0) {
          totalLength = localFile.length();
          postNotification(localFile.getAbsolutePath(), "/Download/DataMigration" + File.separator + "Account", 67850);
        }

        waiter.reset();
      }
    } else {
      // signal here pairs with reset in FinishReceiver and stopAction, which together bound the
      // later wait.
      waiter.signal();
      if (receiver == null) {
        receiver = new FinishReceiver();
      }
      IntentFilter localIntentFilter = new IntentFilter("com.meizu.account.local.backup_finish");
      context.registerReceiver(receiver, localIntentFilter);
      try {
        ensureDir(cacheKey);
      } catch (IOException localIOException) {
        MzLog.errorMessage("FlymeAccountAction", "Failed to back up account settings!" + localIOException);
        localIOException.printStackTrace();
      }
      MzLog.debugWithTag("FlymeAccountAction", "startBackupImpl account settings: " + cacheKey);
      Intent intent = new Intent("com.meizu.account.local.backup");
      intent.putExtra("backuppath", cacheKey);
      intent.setPackage("com.meizu.account");
      // 32 is Intent.FLAG_INCLUDE_STOPPED_PACKAGES, so the broadcast also reaches the account app
      // when it is stopped.
      intent.addFlags(32);
      context.sendBroadcast(intent);
      enabled = true;
      File localFile = new File(backupFilePath);
      try {
        // The empty file exists from here on. The second phase posts it only once the account app
        // has written content to it.
        localFile.createNewFile();
      } catch (IOException localIOException) {
        localIOException.printStackTrace();
      }
    }
    return true;
  }

  @Override
  public boolean handleFile(MigrationItem paramMigrationItem)
  {
    String str = "/Download/DataMigration" + File.separator + "Account";
    // str begins with a separator, so none is added after externalDir.
    String restorePathStr = ActionBase.externalDir + str;
    MzLog.debugWithTag("FlymeAccountAction", "startRecoverImpl account settings: " + restorePathStr);
    if (receiver == null) {
      receiver = new FinishReceiver();
    }
    IntentFilter localIntentFilter = new IntentFilter("com.meizu.account.local.restore_finish");
    // The receiver is registered before sending, so a fast restore_finish is not missed.
    context.registerReceiver(receiver, localIntentFilter);
    waiter.signal();
    Intent localIntent = new Intent("com.meizu.account.local.restore");
    localIntent.putExtra("restorepath", restorePathStr);
    localIntent.setPackage("com.meizu.account");
    localIntent.addFlags(32);
    context.sendBroadcast(localIntent);
    // Blocks the calling thread for up to 10 s.
    waiter.waitForSignalTimeout(10000L);

    return true;
  }

  @Override
  public void stopAction() {
    waiter.reset();
    // unregisterReceiver clears receiver, so repeated stops do not unregister twice.
    unregisterReceiver();
  }

  @Override
  public boolean handleTask(ActionEvent event) {
    return false;
  }

  @Override
  protected boolean isAppInstalled()
  {
    // Support is judged by WlanProtocol, not by a local package query.
    return WlanProtocol.getInstance(context).isAppSupported("com.meizu.account");
  }

  public void awaitFinish()
  {
    waiter.waitForSignalTimeout(10000L);
  }
  
  private class FinishReceiver extends BroadcastReceiver
   {
    private FinishReceiver()
    {
    }
    @Override
    public void onReceive(Context paramContext, Intent intent) {
      String str = intent.getAction();
      MzLog.debugWithTag("FlymeAccountAction", "Receive action = " + str);
      if ("com.meizu.account.local.backup_finish".equals(str)) {
        File localFile = new File(backupFilePath);
        if (localFile.exists() && localFile.length() > 0) {
          totalLength = localFile.length();
          Handler handler = handlerRef.get();
          if (handler != null) {
            handler.obtainMessage(5, 4, -1).sendToTarget();
          }
        }
      } else {
        if (!"com.meizu.account.local.restore_finish".equals(str)) {
          return;
        }
        listener.notifyFinished(actionType, true);
      }
      waiter.reset();
    }
  }
}
