/*
 * Backs up and restores sound settings: the integer system settings listed in
 * SettingsConstants.vibrationKeys, whether the ringer is silent, and the default sound for each
 * type in SettingsConstants.ringtoneTypes. prepare gathers these as SettingItem entries and writes
 * them to mz_backup_sound.xml in the record's SoundVibration folder, copying sound files found
 * under /storage/emulated/0/ next to it. execute reads the items back in file order and applies
 * them, copying files back, rescanning them with MediaScannerConnection and setting defaults
 * through methods looked up by reflection on android.media.MzRingtoneManager. Afterwards, types
 * that had no saved ringtone item are cleared.
 */
package app.sound.backup;

import android.annotation.TargetApi;
import com.quadato.datamigration.backup.utils.ZipUtils;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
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
import java.util.HashSet;
import java.util.List;

public class SoundBackupAction extends ActionBase {
    /**
     * Everything in the record directory before its first "backup", passed to readItems when
     * restoring. The record directory must contain "backup". For example, "/sdcard/x/backup/r1"
     * gives "/sdcard/x/".
     */
    private String rootDir;

    private static final String[] mediaColumns = {
            "_id", "_data", "date_modified"};

    public SoundBackupAction(Context context, RecordItem recordItem,
                             ItemInfo itemInfo, ItemContentViewData view) {
        super(context, recordItem, itemInfo, view);
        // Fills the static arrays in SettingsConstants before any method here reads them.
        SettingsConstants.initTypes();

        String recordDir = recordItem.getRecordDir();
        int idx = recordDir.indexOf("backup");
        rootDir = recordDir.substring(0, idx);
        AppLog.logDebug("---root dir " + rootDir);
    }

    /**
     * Reads each key with Settings.System.getInt and a default of 0, so a key with no value is
     * saved as 0. A stop ends the loop early. The item count is set to the size of the whole list,
     * which holds only these settings because prepare calls this first.
     */
    private List<SettingItem> backupSettings(Context context, List<SettingItem> items,
                                             String[] settingsKeys) {
        for (String key : settingsKeys) {
            if (stopped) {
                break;
            }
            SettingItem item = new SettingItem();
            item.setCategory("database");
            item.setKey(key);
            int defValue = 0;
            int value = Settings.System
                    .getInt(context.getContentResolver(), key, defValue);
            item.setValue(value);
            AppLog.logDebug("backup " + key + "  to file is " + value);
            items.add(item);
        }
        itemInfo.setCount(items.size());
        return items;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void backupRingtones(String backupPath, List<SettingItem> items) {
        String path = backupPath + File.separator + "SoundVibration";
        AppLog.logDebug("backupRingtone:" + backupPath);
        SettingsBackupUtils.ensureDir(path);
        AppLog.logDebug("----Setting constants type = " + SettingsConstants.ringtoneTypes.length);
        for (int i = 0; i < SettingsConstants.ringtoneTypes.length; ++i) {
            AppLog.logDebug("------setting constants type [" + i + "] = " + SettingsConstants.ringtoneTypes[i]);
            /* get Uri */
            Uri ringtone = null;
            try {
                ringtone = getDefaultRingtoneUri(this.context, SettingsConstants.ringtoneTypes[i]);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException | ClassNotFoundException e) {
                AppLog.logDebug("backupRingtone -> " + e);
            }
            AppLog.logDebug("-------ringtone uri = " + ringtone);
            // getRingtonePath gives null for a sound with no file in the media store; that type is
            // skipped instead of aborting the whole backup with a NullPointerException.
            String origPath = ringtone == null ? null
                    : getRingtonePath(this.context, ringtone, SettingsConstants.ringtoneTypes[i]);
            if (ringtone != null && origPath != null) {
                String ringtonePath = path + File.separator + SettingsConstants.ringtoneKeys[i];
                // The file name is the part after the last slash of the trimmed path, for example
                // "a.mp3" from "/storage/emulated/0/Music/a.mp3".
                String name = origPath.trim().substring(origPath.trim().lastIndexOf("/") + 1);
                String targetPath = ringtonePath + File.separator + name;
                RingtoneItem item = new RingtoneItem();
                /* put values */
                item.setCategory("ringtone");
                item.setKey(name);
                item.setValue(ringtone);
                item.setType(SettingsConstants.ringtoneTypes[i]);
                item.setOriginal(origPath);
                item.setTarget(targetPath);
                // Only files under internal storage are copied. Other sounds, such as the fixed
                // system files, are saved by path and URI alone, and on restore their URI is set
                // directly.
                if(origPath.startsWith("/storage/emulated/0/"))
                    SettingsBackupUtils.copyFile(origPath, targetPath);
                items.add(item);
                AppLog.logDebug("backupRingtone->type:(" + item.getType() + ") name:(" + item.getKey() + ")\n orig:("
                        + item.getOriginal() + ")\n target:(" + item.getTarget() + ")");
            }
        }
    }

    private void backupSilentMode(List<SettingItem> items) {
        AudioManager audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        // Both vibrate and silent count as silent here. Which of the two applies is not saved; on
        // restore it comes from the VIBRATE_WHEN_RINGING setting.
        boolean isSilent = audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL;
        SettingItem item = new SettingItem();
        item.setCategory("silent");
        item.setKey("silent");
        item.setValue(isSilent);
        items.add(item);
        AppLog.logDebug("backupSilentMode:" + isSilent);
    }

    /**
     * Looks up the method by name each time. Any failure in the lookup or the call reaches the
     * caller as one of the declared reflection exceptions.
     */
    private Uri getDefaultRingtoneUri(Context context, int type) throws NoSuchMethodException, ClassNotFoundException, InvocationTargetException, IllegalAccessException {
        Class c = Class.forName("android.media.MzRingtoneManager");
        Method m = c.getMethod("getActualDefaultRingtoneUri", Context.class, int.class);
        return (Uri) m.invoke(c, this.context, type);
    }

    /**
     * When the URI equals the generic default for its type, a fixed system file is chosen by the
     * first matching bit. Otherwise the DATA column of the first row for that URI is returned. It
     * gives null when the type matches no bit, the query finds no rows, or SQLite throws. For
     * example, the default URI with TYPE_NOTIFICATION (2) gives VideoRecord.ogg.
     */
    private String getRingtonePath(Context context, final Uri uri, int type) {
        if (uri == null) {
            return null;
        }
        AppLog.logDebug("getMusicFilePathForRingTone uri=(" + uri + ")");
        /* default uris map to fixed system sound files */
        if (uri.equals(RingtoneManager.getDefaultUri(type))) {
            if ((type & RingtoneManager.TYPE_RINGTONE) != 0) {
                return "/system/media/audio/ringtones/Technology.ogg";
            }
            if ((type & RingtoneManager.TYPE_NOTIFICATION) != 0) {
                return "/system/media/audio/notifications/VideoRecord.ogg";
            }
            if ((type & RingtoneManager.TYPE_ALARM) != 0) {
                return "/system/media/audio/alarms/Morning_Dew.ogg";
            }
            // These three custom types are tested only after the ringtone, notification and alarm
            // bits, so they apply only to a type that has none of those bits set.
            if ((SettingsConstants.ringtoneTypes[3] & type) != 0) {
                return "/system/media/audio/notifications/Triumph.ogg";
            }
            if ((SettingsConstants.ringtoneTypes[4] & type) != 0) {
                return "/system/media/audio/notifications/VideoRecord.ogg";
            }
            if ((SettingsConstants.ringtoneTypes[5] & type) != 0) {
                return "/system/media/audio/notifications/Doorbell.ogg";
            }
            return null;
        }
        try {
            /* get cursor query */
            Cursor cursor = context.getContentResolver().query(uri, new String[]{
                    MediaStore.Audio.Media.DATA}, null, null, null);
            // The cursor is closed before the early return, so an empty result does not leak it.
            if (cursor == null || cursor.getCount() <= 0) {
                if (cursor != null) {
                    cursor.close();
                }
                return null;
            }
            /* moveToFirst*/
            cursor.moveToFirst();
            String path = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
            cursor.close();
            return path;
        } catch (SQLiteException e) {
            AppLog.logErrorWithException("SQLiteException", e);
            return null;
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void restoreSilentModes(HashSet<Integer> hasBackupedIds) {
        for (int i = 0; i < SettingsConstants.ringtoneTypes.length; ++i) {
            if (!hasBackupedIds.contains(SettingsConstants.ringtoneTypes[i])) {
                /* clean ringtone */
                try {
                    AppLog.logDebug("RingtoneSilentMode Type = " + SettingsConstants.ringtoneTypes[i]);
                    setDefaultRingtoneUri(this.context, SettingsConstants.ringtoneTypes[i], null);
                } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException | ClassNotFoundException e) {
                    AppLog.logDebug("restoreRingtoneSilentMode -> " + e);
                }
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void restoreRingtone(Context context, RingtoneItem item) {
        AppLog.logDebug("type:(" + item.getType() + ") name:(" + item.getKey() + ")\n orig:("
                + item.getOriginal() + ")\n target:(" + item.getTarget() + ")");
        try {
            // When the current default already equals the backed-up URI, nothing is copied or set.
            // The stored value is text and the default a Uri, so they are compared as text
            // (comparing the objects never matched).
            if (String.valueOf(item.getValue()).equals(String.valueOf(getDefaultRingtoneUri(context, item.getType()))))
                AppLog.logDebug("same ringtone, ignore");
            else {
                if (!item.getOriginal().startsWith("/system/media/audio/")) {
                    // The original path comes from the XML file, so it is checked after resolving
                    // it. For example, "/storage/emulated/0/../x" resolves outside the storage
                    // folder and is skipped.
                    if (!isInsideDir(item.getOriginal(), "/storage/emulated/0/")) {
                        AppLog.logDebug("restoreRingtone -> skip path outside storage: " + item.getOriginal());
                        return;
                    }
                    boolean success = SettingsBackupUtils.copyFile(item.getTarget(), item.getOriginal());
                    if (success) {
                        RingtoneScanner ringtoneScanner = new RingtoneScanner(context, item);
                        ringtoneScanner.connect();
                    }
                } else {
                    setDefaultRingtoneUri(context, item.getType(), Uri.parse(item.getValue().toString().trim()));
                }
            }
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException | ClassNotFoundException e) {
            AppLog.logDebug("restoreRingtones -> " + e);
        }
    }

    /**
     * Compares canonical forms and requires the base followed by a separator. This means the base
     * folder itself, and a sibling such as "/storage/emulated/0x", both fail. If either path
     * cannot be resolved, the result is false.
     */
    private static boolean isInsideDir(String path, String baseDir) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String canonical = new File(path).getCanonicalPath();
            return canonical.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private void restoreSilentMode(SettingItem item, int vibrateMode) {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Any text other than "true", ignoring case, counts as not silent, which restores the
        // normal ringer.
        boolean isSilent = Boolean.parseBoolean(item.getValue().toString().trim());
        if (isSilent) {
            // vibrateMode comes from a VIBRATE_WHEN_RINGING item read earlier in the same pass.
            // prepare adds the settings before the silent item, so in its files that value is
            // already known here.
            if (vibrateMode == 1)
                audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
            else
                audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        } else {
            audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        }
    }

    private void setDefaultRingtoneUri(Context context, int type, Uri uri) throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        Class c = Class.forName("android.media.MzRingtoneManager");
        Method m = c.getMethod("setActualDefaultRingtoneUri", Context.class, int.class, Uri.class);
        m.invoke(c, this.context, type, uri);
    }

    /**
     * Backup is reported as a single step, and restore below also as one.
     */
    @Override
    public int backupStep() throws BackupException {
        return 1;
    }

    @Override
    public int recoverStep() throws BackupException {
        return 1;
    }

    @Override
    public void prepare() throws BackupException {
        /*check path */
        List<SettingItem> settings = new ArrayList<>();
        File target = null;
        String path = recordItem.getRecordDir() + File.separator + "SoundVibration";
        try {
            /* ensure dir */
            ensureDirectory(path);
            /* ensureXmlFile */
            String fileName = path + File.separator + "mz_backup_sound.xml";
            target = new File(fileName);
            if (!target.exists())
                target.createNewFile();
        } catch (IOException e) {
            AppLog.logDebug("startBackup -> " + e);
            throw new BackupException(this);
        }
        backupSettings(context, settings, SettingsConstants.vibrationKeys);
        notifyProgress();
        /* backup silent mode */
        backupSilentMode(settings);
        /* backup ringtones*/
        this.backupRingtones(path, settings);
        if (stopped)
            return;
        // Written only after every section has been gathered, so a backup finished without a stop
        // holds all three categories in one file.
        SettingsBackupUtils.writeItems(target, settings);
    }

    @Override
    public void execute() throws BackupException {
        // A zipped record's SoundVibration folder is unpacked into the record's directory first: the
        // restore reads that folder, which zipping the record removed.
        ZipUtils.extractRecordFolder(recordItem, "SoundVibration");
        File xmlFile;
        String path = recordItem.getRecordDir() + File.separator + "SoundVibration";
        xmlFile = SettingsBackupUtils.prepareBackupFile(this, path, "mz_backup_sound.xml");
        HashSet<Integer> backupedSet = new HashSet<>();
        List<SettingItem> items = SettingsBackupUtils.readItems(xmlFile, this.rootDir);
        // Starts at 0, so a silent item read before any VIBRATE_WHEN_RINGING item restores full
        // silence rather than vibrate.
        int vibrateMode = 0;
        for (int j = 0; j < items.size() && !this.stopped; j++) {
            /* set ringtone */
            if (items.get(j) instanceof RingtoneItem) {
                // The type is recorded before the restore is tried, so even a skipped or failed
                // restore keeps that type from being cleared afterwards.
                backupedSet.add(((RingtoneItem) items.get(j)).getType());
                this.restoreRingtone(this.context, (RingtoneItem) items.get(j));
            } else if (items.get(j).getCategory().equals("database")) {
                SettingItem tmpItem = items.get(j);
                if (tmpItem.getKey().equals(Settings.System.VIBRATE_WHEN_RINGING)) {
                    vibrateMode = Integer.valueOf(tmpItem.getValue().toString());
                }
                SettingsBackupUtils.putSetting(this.context, tmpItem);
            } else if (items.get(j).getCategory().equals("silent"))
                this.restoreSilentMode(items.get(j), vibrateMode);
        }
        // Runs after the loop, so it sees every type that had a ringtone item. If no item could
        // be read, nothing is cleared.
        if (!items.isEmpty()) {
            restoreSilentModes(backupedSet);
        }
        // Progress is reported once after the pass, including when a stop cut it short.
        notifyProgress();
    }

    @Override
    public void setFinished(boolean result) {
    }


    /**
     * One scanner is made for each file copied back. connect leads to onMediaScannerConnected,
     * which scans the original path; onScanCompleted then sets the default for the item's type to
     * the new URI. All of this happens after execute has moved on.
     */
    private class RingtoneScanner implements MediaScannerConnection.MediaScannerConnectionClient {
        private MediaScannerConnection connection;
        private Context context;
        private RingtoneItem item;
        private String path;

        public RingtoneScanner(Context context, RingtoneItem item) {
            this.context = context;
            this.item = item;
            this.path = item.getOriginal();
            this.connection = new MediaScannerConnection(context, this);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.KITKAT)
        public void onScanCompleted(String path, Uri uri) {
            // The connection is closed only when the reported path matches the one requested. The
            // default is still set for any non-null URI.
            if (path.equals(this.path))
                connection.disconnect();
            AppLog.logDebug("------media scanner complete uri = " + uri);
            if (uri != null) {
                try {
                    setDefaultRingtoneUri(context, item.getType(), uri);
                } catch (ClassNotFoundException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
                    AppLog.logDebug("onScanCompleted -> " + e);
                }
            }
        }

        public void connect() {
            connection.connect();
        }

        @Override
        public void onMediaScannerConnected() {
            connection.scanFile(this.path, null);
        }
    }
}
