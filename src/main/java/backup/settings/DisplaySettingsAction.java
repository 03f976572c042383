package backup.settings;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;

import com.quadato.datamigration.R;
import com.quadato.datamigration.data.ActionBase;
import com.quadato.datamigration.util.MzLog;

import transfer.ActionEvent;
import transfer.MigrationItem;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Backs up system display settings, plus the font scale below API 26, to an XML file, and restores
 * them from the migration folder.
 */
public class DisplaySettingsAction extends BaseSettingsAction
{
  public DisplaySettingsAction(Context paramContext, WeakReference<Handler> paramWeakReference)
  {
    super(paramContext, paramWeakReference);
    context = paramContext;
    cacheKey = (this.cacheKey + File.separator + "DisplaySettings");

    backupFilePath = (this.cacheKey + File.separator + "mz_backup_display.xml");
    // The same value is passed to postNotification in prepareData, so the two must stay equal.
    actionType = 67841;

    enabled = false;
    hidden = false;

    priority = 2131230818;
    name = paramContext.getString(R.string.action_name_display_settings);
    nameResId = R.string.action_name_display_settings;
  }

  private List<TransferParams> readSystemSettings(Context paramContext, List<TransferParams> paramList,String[] displayKeys)
  {
    // Cancelling stops the loop early and returns a partial list. Keys that are not set are
    // recorded as 0.
    for (int i = 0; (i < displayKeys.length) && (!cancelFlag.get()); i++)
    {
      TransferParams localTransferParams = new TransferParams();
      localTransferParams.setSourcePath("database");
      localTransferParams.setTargetPath(displayKeys[i]);
      localTransferParams.setExtra(Settings.System.getInt(paramContext.getContentResolver(), displayKeys[i], 0));
      paramList.add(localTransferParams);
    }

    return paramList;
  }

  // Reads the current configuration through the hidden ActivityManagerNative API.
  private void readFontScale(Context paramContext, List<TransferParams> paramList)
  {
    // If the reflective calls fail, this default Configuration's fontScale is what gets recorded.
    Configuration localConfiguration = new Configuration();
    try {
      Class localClass = Class.forName("android.app.ActivityManagerNative");
      Method localMethod = localClass.getMethod("getDefault");
      Object localObject = localMethod.invoke(localClass, new Object[0]);
      Method localObjectMethod1 = localClass.getMethod("getConfiguration");
      Configuration object1 = (Configuration)localObjectMethod1.invoke(localObject, new Object[0]);
      localConfiguration.updateFrom(object1);
    } catch (ClassNotFoundException catchException) {
      catchException.printStackTrace();
    } catch (NoSuchMethodException catchException1) {
      catchException1.printStackTrace();
    } catch (IllegalAccessException catchException2) {
      catchException2.printStackTrace();
    } catch (IllegalArgumentException catchException3) {
      catchException3.printStackTrace();
    } catch (InvocationTargetException catchException4) {
      catchException4.printStackTrace();
    }

    float fontScale = localConfiguration.fontScale;
    TransferParams localTransferParams = new TransferParams();
    localTransferParams.setSourcePath("font");
    localTransferParams.setTargetPath("font");
    localTransferParams.setExtra(Float.valueOf(fontScale));
    paramList.add(localTransferParams);
    MzLog.debug("backupFontSize:" + fontScale);
  }

  // Persists the font scale through the hidden ActivityManagerNative API.
  private void writeFontScale(float paramFloat)
  {
    Configuration localConfiguration = new Configuration();
    // Only fontScale is set here. The other fields stay at the defaults of a new Configuration.
    localConfiguration.fontScale = paramFloat;
    try {
      Class localClass = Class.forName("android.app.ActivityManagerNative");
      Method localMethod = localClass.getMethod("getDefault");
      Object localObject = localMethod.invoke(localClass, new Object[0]);
      Method localObjectMethod1 = localClass.getMethod("updatePersistentConfiguration", new Class[] { Configuration.class });
      localObjectMethod1.invoke(localObject, new Object[] { localConfiguration });
    } catch (ClassNotFoundException catchException) {
      catchException.printStackTrace();
    } catch (NoSuchMethodException catchException1) {
      catchException1.printStackTrace();
    } catch (IllegalAccessException catchException2) {
      catchException2.printStackTrace();
    } catch (IllegalArgumentException catchException3) {
      catchException3.printStackTrace();
    } catch (InvocationTargetException catchException4) {
      catchException4.printStackTrace();
    }
  }

  @Override
  public boolean prepareData() {
    if (this.enabled) {
      if (isBatchAdded()) {
        MzLog.debugWithTag("DisplayAction", " batch is add to wlanclientsession, so pass");
        return true;
      }
      postNotification(this.backupFilePath, "/Download/DataMigration" + File.separator + "DisplaySettings", 67841);

      return true;
    }
    List localList = new ArrayList();
    File localFile = null;
    try {
      ensureDir(cacheKey);
      localFile = new File(backupFilePath);
      // An existing file is kept and overwritten by writeItemsToXml below.
      if (!localFile.exists()) {
        localFile.createNewFile();
      }
    } catch (IOException localIOException) {
      MzLog.errorMessage("DisplayAction", "Failed to back up display settings!" + localIOException);
      localIOException.printStackTrace();
    }
    readSystemSettings(context, localList,SystemSettingsKeys.displayKeys);
    // The font scale is read only below API 26, so a backup taken there has no "font" entry.
    if (Build.VERSION.SDK_INT < 26) {
      readFontScale(context, localList);
    }
    // On cancel, enabled stays false, so a later call rebuilds the file from scratch.
    if (cancelFlag.get()) {
      return false;
    }

    if (null != localFile) {
      SettingsUtils.writeItemsToXml(localFile, localList);
    }

    // The reported size is the XML's length after writing. It is 0 when the file could not be
    // prepared.
    this.totalLength = (localFile != null ? localFile.length() : 0L);
    enabled = true;
    return true;
  }

  @Override
  public boolean handleTask(ActionEvent event)
  {
    String str1 = "/Download/DataMigration" + File.separator + "DisplaySettings";

    String str2 = ActionBase.externalDir + File.separator + str1;
    MzLog.debug("startRecoverImpl display settings: " + str2);
    File localFile = SettingsUtils.getOrCreateFile(str2, "mz_backup_display.xml");
    List localList = null;
    if (null != localFile) {
      // Entries are told apart by source path. "database" entries go to Settings, and "font"
      // entries go to the font scale.
      localList = SettingsUtils.readItemsFromXml(localFile, ActionBase.externalDir + File.separator + "/Download/DataMigration", "DisplaySettings");
    }

    if (localList != null) {
      for (int i = 0; (i < localList.size()) && (!cancelFlag.get()); i++) {
        if (((TransferParams)localList.get(i)).getSourcePath().equals("database")) {
          SettingsUtils.restoreSetting(context, (TransferParams)localList.get(i));
        }
        else if (((TransferParams)localList.get(i)).getSourcePath().equals("font")) {
          // The extra is stored as a Float's string. A malformed value throws
          // NumberFormatException here and stops the restore.
          writeFontScale(Float.parseFloat(((TransferParams)localList.get(i)).getExtra().toString().trim()));
        }

      }

    }

    // The action is marked complete even when the file yields no entries or the loop was
    // cancelled.
    listener.notifyFinished(actionType, true);

    return true;
  }

  @Override
  public int getCurrentCount()
  {
    return 1;
  }

  @Override
  public boolean handleFile(MigrationItem paramMigrationItem)
  {
    return false;
  }

  @Override
  public int getSelectedCount()
  {
    return 1;
  }
}
