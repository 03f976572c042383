/*
 * Backs up two display settings and the font scale to an XML file in the record's DisplaySettings
 * folder, and restores them from it. prepare gathers the Settings.System values with
 * collectSettings, appends the font scale from backupFontSize, and hands the list to
 * SettingsBackupUtils.writeItems. execute reads the list back with readItems and applies each
 * entry by its category: "database" entries through putSetting, and the "font" entry through
 * restoreFontSize on a separate thread. Both prepare and execute check the stopped flag between
 * steps.
 */
package app.sound.backup;

import android.content.Context;
import com.quadato.datamigration.backup.utils.ZipUtils;
import android.content.res.Configuration;
import android.provider.Settings;

import com.quadato.datamigration.backup.controll.ActionBase;
import com.quadato.datamigration.backup.data.ItemInfo;
import com.quadato.datamigration.backup.data.RecordItem;
import com.quadato.datamigration.backup.exception.BackupException;
import com.quadato.datamigration.backup.ui.ItemContentViewData;
import com.quadato.datamigration.backup.utils.AppLog;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class DisplaySettingsBackupAction extends ActionBase {

	/**
	 * The record directory cut just before its first "backup"; readItems applies it only to
	 * entries of category "ringtone".
	 */
	private String rootDir;

	public DisplaySettingsBackupAction(Context context, RecordItem item, ItemInfo info, ItemContentViewData callback) {
		super(context, item, info, callback);
		// The record directory must contain "backup". With "/sdcard/x/backup/r1" the index is 10
		// and rootDir is "/sdcard/x/"; without it, indexOf gives -1 and substring throws.
		int index = item.getRecordDir().indexOf("backup");
		rootDir = item.getRecordDir().substring(0, index);
		AppLog.logDebug("---root dir " + rootDir);
	}

	@Override
	public void setFinished(boolean ifFinished) {

	}

	@Override
    public void prepare() throws BackupException {
        List<SettingItem> items =  new ArrayList<SettingItem>();

		String dstpath = recordItem.getRecordDir() + File.separator + "DisplaySettings";
		File xmlFile;
		try {
			ensureDirectory(dstpath);
			String xmlPath = dstpath + File.separator + "mz_backup_display.xml";
			xmlFile = new File(xmlPath);
			// The file is created empty up front, so it exists even when the backup stops early or
			// writeItems gets an empty list and writes nothing; an IOException here ends the
			// backup as a BackupException.
			if(!xmlFile.exists()) {
				xmlFile.createNewFile();
			}
		} catch (IOException ex) {
			AppLog.logDebug("startBackup -> " + ex);
			throw new BackupException(DisplaySettingsBackupAction.this);
		}

        collectSettings(context, items, SettingsConstants.displayKeys);
        notifyProgress();
        
        backupFontSize(context, items);
        
        if(stopped) return;
		SettingsBackupUtils.writeItems(xmlFile, items);
    }

	@Override
	public void execute() throws BackupException {
		// A zipped record's DisplaySettings folder is unpacked into the record's directory first: the
		// restore reads that folder, which zipping the record removed.
		ZipUtils.extractRecordFolder(recordItem, "DisplaySettings");

		String srcDirOfContentItem = recordItem.getRecordDir() + File.separator + "DisplaySettings";
		File xmlFile = SettingsBackupUtils.prepareBackupFile(this, srcDirOfContentItem, "mz_backup_display.xml");

		List<SettingItem> settings = SettingsBackupUtils.readItems(xmlFile, rootDir);
		// stopped is checked before each entry, so a stop leaves later settings unapplied while
		// earlier ones stay written.
		for(int i = 0; i < settings.size() && !stopped; i++) {
			if(settings.get(i).getCategory().equals("database")) {
				SettingsBackupUtils.putSetting(context, settings.get(i));
			} else if(settings.get(i).getCategory().equals("font")){
				// readItems returns the value as text such as "1.15", which is parsed here; a
				// non-numeric value throws NumberFormatException out of execute.
				final float fontSize = Float.parseFloat(settings.get(i).getValue().toString().trim());
				// The font scale is applied on its own thread, so execute moves on and reports
				// progress without waiting for it or seeing its outcome.
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						restoreFontSize(fontSize);
					}
				}).start();
			}
		}
		notifyProgress();
	}

	private void collectSettings(Context context, List<SettingItem> items, String[] keys) {
		for(String key : keys) {
            if (stopped) {
                break;
            }
			SettingItem item = new SettingItem();
			item.setCategory("database");
			item.setKey(key);
			// A key the system does not hold is stored as 0, and a restore then writes 0 back for
			// it.
			item.setValue(Settings.System.getInt(context.getContentResolver(), key, 0));
			items.add(item);
		}
        // The count covers only the settings read here. The font entry added later by
        // backupFontSize is not included, so a full run reports 2.
        itemInfo.setCount(items.size());
	}

	/**
	 * Reads the current font scale through the hidden ActivityManagerNative API and adds it to items.
	 */
	private void backupFontSize(Context context, List<SettingItem> items) {
		// Starts from this app's current configuration, so when the reflection fails (always from
		// API 26, where ActivityManagerNative has no getConfiguration) the real font scale is still
		// recorded rather than a new Configuration's 1.0.
		Configuration config = new Configuration(context.getResources().getConfiguration());
		try {
			Class<?> clz = Class.forName("android.app.ActivityManagerNative");
			Method m = clz.getMethod("getDefault");
			Object iam = m.invoke(clz);
			Method getConfigMethod = clz.getMethod("getConfiguration");
			Configuration curConfig = (Configuration)getConfigMethod.invoke(iam);
			config.updateFrom(curConfig);
		} catch (ClassNotFoundException e) {
			AppLog.logDebug("backupFontSize -> " + e);
		} catch (InvocationTargetException e) {
			AppLog.logDebug("backupFontSize -> " + e);
		} catch (IllegalArgumentException e) {
			AppLog.logDebug("backupFontSize -> " + e);
		} catch (IllegalAccessException e) {
			AppLog.logDebug("backupFontSize -> " + e);
		} catch (NoSuchMethodException e) {
			AppLog.logDebug("backupFontSize -> " + e);
		}
		
		float fontSize = config.fontScale;
		SettingItem item = new SettingItem();
		item.setCategory("font");
		item.setKey("font");
		// Stored as a Float, so writeItems writes its toString, for example "1.15", which execute
		// parses back.
		item.setValue(fontSize);
		items.add(item);
		AppLog.logDebug("backupFontSize:" + fontSize);
	}
	
	private void restoreFontSize(float scale) {
		Configuration config = new Configuration();

		config.fontScale = scale;
		try {
			Class<?> clz = Class.forName("android.app.ActivityManagerNative");
			Method m = clz.getMethod("getDefault");
			Object iam = m.invoke(clz);
			Method updateConfigMethod = clz.getMethod("updatePersistentConfiguration", Configuration.class);
			updateConfigMethod.invoke(iam, config);
		} catch (ClassNotFoundException e) {
			AppLog.logDebug("restoreFontSize 2 -> " + e);
		} catch (InvocationTargetException e) {
			AppLog.logDebug("restoreFontSize 2 -> " + e);
		} catch (IllegalArgumentException e) {
			AppLog.logDebug("restoreFontSize 2 -> " + e);
		} catch (IllegalAccessException e) {
			AppLog.logDebug("restoreFontSize 2 -> " + e);
		} catch (NoSuchMethodException e) {
			AppLog.logDebug("restoreFontSize 2 -> " + e);
			// From API 26 the hidden call is gone; the persisted system setting carries the scale.
			try {
				Settings.System.putFloat(context.getContentResolver(), Settings.System.FONT_SCALE, scale);
			} catch (RuntimeException ex) {
				AppLog.logDebug("restoreFontSize 3 -> " + ex);
			}
		}
	}

	/**
	 * prepare and execute each call notifyProgress once, matching the single step reported here
	 * and in recoverStep.
	 */
	@Override
	public int backupStep() throws BackupException {
		return 1;
	}

	@Override
	public int recoverStep() throws BackupException {
		return 1;
	}
}
