/*
 * Backs up and restores display settings through an XML file. The first prepareData call reads
 * each integer in SystemSettingsKeys.displayKeys from Settings.System. Below API 26 it also adds
 * the font scale, then writes the list with SettingsUtils and records the file length. A later
 * call posts that file for transfer. handleTask reads the received XML and applies each entry by
 * its source tag: "database" through SettingsUtils.restoreSetting and "font" through the hidden
 * activity manager. It then reports completion. Reflection failures in the font code are printed,
 * not thrown.
 */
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

public class DisplaySettingsAction extends BaseSettingsAction
{
  public DisplaySettingsAction(Context ctx, WeakReference<Handler> uiHandler)
  {
    super(ctx, uiHandler);
    context = ctx;
    cacheKey = (this.cacheKey + File.separator + "DisplaySettings");

    backupFilePath = (this.cacheKey + File.separator + "mz_backup_display.xml");
    // The same value is passed to postNotification in prepareData, so the two must stay equal.
    actionType = 67841;

    enabled = false;
    hidden = false;

    priority = 2131230818;
    name = ctx.getString(R.string.action_name_display_settings);
    nameResId = R.string.action_name_display_settings;
  }

  private List<TransferParams> readSystemSettings(Context ctx, List<TransferParams> entries,String[] displayKeys)
  {
    // Stops early once cancelFlag is set, leaving a partial list. A key missing from
    // Settings.System is recorded as 0.
    for (int i = 0; (i < displayKeys.length) && (!cancelFlag.get()); i++)
    {
      TransferParams entry = new TransferParams();
      entry.setSourcePath("database");
      // The settings key travels as the target path, and the "database" source tag later routes it
      // to restoreSetting.
      entry.setTargetPath(displayKeys[i]);
      entry.setExtra(Settings.System.getInt(ctx.getContentResolver(), displayKeys[i], 0));
      entries.add(entry);
    }

    return entries;
  }

  // Reads the current configuration through the hidden ActivityManagerNative API.
  private void readFontScale(Context ctx, List<TransferParams> entries)
  {
    Configuration config = new Configuration();
    try {
      Class amnClass = Class.forName("android.app.ActivityManagerNative");
      Method getDefaultMethod = amnClass.getMethod("getDefault");
      // getDefault is static, so the class object passed as receiver is ignored.
      Object activityManager = getDefaultMethod.invoke(amnClass, new Object[0]);
      Method getConfigurationMethod = amnClass.getMethod("getConfiguration");
      Configuration currentConfig = (Configuration)getConfigurationMethod.invoke(activityManager, new Object[0]);
      // If any reflective step throws, config stays a freshly constructed Configuration, and its
      // fontScale is what gets backed up.
      config.updateFrom(currentConfig);
    } catch (ClassNotFoundException e) {
      e.printStackTrace();
    } catch (NoSuchMethodException e) {
      e.printStackTrace();
    } catch (IllegalAccessException e) {
      e.printStackTrace();
    } catch (IllegalArgumentException e) {
      e.printStackTrace();
    } catch (InvocationTargetException e) {
      e.printStackTrace();
    }

    float fontScale = config.fontScale;
    TransferParams entry = new TransferParams();
    entry.setSourcePath("font");
    entry.setTargetPath("font");
    entry.setExtra(Float.valueOf(fontScale));
    entries.add(entry);
    MzLog.debug("backupFontSize:" + fontScale);
  }

  // Persists the font scale through the hidden ActivityManagerNative API.
  private void writeFontScale(float fontScale)
  {
    Configuration config = new Configuration();
    // Only fontScale is set, so the update carries just that field.
    config.fontScale = fontScale;
    try {
      Class amnClass = Class.forName("android.app.ActivityManagerNative");
      Method getDefaultMethod = amnClass.getMethod("getDefault");
      Object activityManager = getDefaultMethod.invoke(amnClass, new Object[0]);
      Method updateMethod = amnClass.getMethod("updatePersistentConfiguration", new Class[] { Configuration.class });
      // Failures here are printed, and the restore goes on with the next entry.
      updateMethod.invoke(activityManager, new Object[] { config });
    } catch (ClassNotFoundException e) {
      e.printStackTrace();
    } catch (NoSuchMethodException e) {
      e.printStackTrace();
    } catch (IllegalAccessException e) {
      e.printStackTrace();
    } catch (IllegalArgumentException e) {
      e.printStackTrace();
    } catch (InvocationTargetException e) {
      e.printStackTrace();
    }
  }

  @Override
  public boolean prepareData() {
    if (this.enabled) {
      // Second phase: the file was written by the first call, so it is only posted unless the
      // batch is already queued.
      if (isBatchAdded()) {
        MzLog.debugWithTag("DisplayAction", " batch is add to wlanclientsession, so pass");
        return true;
      }
      postNotification(this.backupFilePath, "/Download/DataMigration" + File.separator + "DisplaySettings", 67841);

      return true;
    }
    List entries = new ArrayList();
    File backupFile = null;
    try {
      // If the directory or file cannot be created, backupFile may still be non-null.
      // writeItemsToXml is then attempted on a path that may not exist.
      ensureDir(cacheKey);
      backupFile = new File(backupFilePath);
      if (!backupFile.exists()) {
        backupFile.createNewFile();
      }
    } catch (IOException e) {
      MzLog.errorMessage("DisplayAction", "Failed to back up display settings!" + e);
      e.printStackTrace();
    }
    readSystemSettings(context, entries,SystemSettingsKeys.displayKeys);
    // The font scale is backed up only below API 26. Restore applies any "font" entry it finds,
    // whatever the SDK.
    if (Build.VERSION.SDK_INT < 26) {
      readFontScale(context, entries);
    }
    // A cancelled backup returns before enabled is set, so the next call starts the first phase
    // again.
    if (cancelFlag.get()) {
      return false;
    }

    if (null != backupFile) {
      SettingsUtils.writeItemsToXml(backupFile, entries);
    }

    // Measured after writing, so totalLength is the XML size, or 0 when no file object was made.
    this.totalLength = (backupFile != null ? backupFile.length() : 0L);
    enabled = true;
    return true;
  }

  @Override
  public boolean handleTask(ActionEvent event)
  {
    String relativeDir = "/Download/DataMigration" + File.separator + "DisplaySettings";

    String restoreDir = ActionBase.externalDir + File.separator + relativeDir;
    MzLog.debug("startRecoverImpl display settings: " + restoreDir);
    File backupFile = SettingsUtils.getOrCreateFile(restoreDir, "mz_backup_display.xml");
    List entries = null;
    if (null != backupFile) {
      // The base directory and folder name are passed apart here, while restoreDir above joins
      // them.
      entries = SettingsUtils.readItemsFromXml(backupFile, ActionBase.externalDir + File.separator + "/Download/DataMigration", "DisplaySettings");
    }

    if (entries != null) {
      // Entries with a source tag other than "database" or "font" are skipped. Cancelling stops
      // the loop but still reports success below.
      for (int i = 0; (i < entries.size()) && (!cancelFlag.get()); i++) {
        if (((TransferParams)entries.get(i)).getSourcePath().equals("database")) {
          SettingsUtils.restoreSetting(context, (TransferParams)entries.get(i));
        }
        else if (((TransferParams)entries.get(i)).getSourcePath().equals("font")) {
          // The extra is parsed from its string form. A non-numeric value throws
          // NumberFormatException out of handleTask, so notifyFinished is not reached.
          writeFontScale(Float.parseFloat(((TransferParams)entries.get(i)).getExtra().toString().trim()));
        }

      }

    }

    listener.notifyFinished(actionType, true);

    return true;
  }

  @Override
  public int getCurrentCount()
  {
    // Display settings count as one item for both the current and the selected count.
    return 1;
  }

  @Override
  public boolean handleFile(MigrationItem item)
  {
    return false;
  }

  @Override
  public int getSelectedCount()
  {
    return 1;
  }
}
