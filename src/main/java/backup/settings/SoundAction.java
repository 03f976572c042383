/*
 * Backs up and restores sound settings and default ringtones. On the sender, prepareData reads
 * each key in SystemSettingsKeys.soundKeys and, for each ringtone type, the current default
 * ringtone's URI and file path. It copies ringtone files on shared storage under cacheKey/sound
 * and writes every entry to mz_backup_sound.xml. On the receiver, handleTask reads that XML back:
 * plain "database" entries go to SettingsUtils.restoreSetting, and ringtone entries go to
 * restoreRingtone, which sets the URI directly or copies the file back and rescans it. Default
 * ringtones are read and written by reflection on a platform ringtone manager class, and after a
 * full pass any ringtone type absent from the backup is given a null URI.
 */
package backup.settings;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.media.MediaScannerConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;

import com.quadato.datamigration.R;
import com.quadato.datamigration.data.ActionBase;
import com.quadato.datamigration.util.FileUtils;
import com.quadato.datamigration.util.MzLog;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import transfer.ActionEvent;
import transfer.MigrationItem;

public class SoundAction extends BaseSettingsAction{
    private static final String[] QUERY_COLUMNS = {
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.DATE_MODIFIED
    };

    /**
     * Handles one restored ringtone file. It connects to the media scanner, scans the file at the
     * entry's original path, and sets the URI the scanner returns as the default for the entry's
     * ringtone type. Nothing is scanned until startScan connects, because the scan is issued from
     * onMediaScannerConnected.
     */
    private class RingtoneScanner implements MediaScannerConnection.MediaScannerConnectionClient{

        private Context context;
        private String path;
        private TaskInfo entry;
        private MediaScannerConnection scanner;

        public RingtoneScanner(Context context, TaskInfo entry){
            this.context = context;
            this.entry = entry;
            // The label holds the original on-device path, which is where restoreRingtone copied
            // the file back to, so the scan targets that location.
            this.path = entry.getLabel();
            scanner = new MediaScannerConnection(context, this);
        }

        @Override
        public void onMediaScannerConnected() {
            scanner.scanFile(path, null);
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {
            // The connection is dropped only when the completed scan is this scanner's own path,
            // but the URI is applied either way.
            if(path.equals(this.path)){
                scanner.disconnect();
            }
            MzLog.debugWithTag("SoundAction", "------media scanner complete uri = " + uri);
            // A null URI means the scanner gave the file no entry, so the default is left as it
            // was. Reflection errors are logged rather than rethrown because this runs in the
            // scanner callback.
            if (uri != null) {
                try {
                    setDefaultRingtoneUri(context, entry.getCode(), uri);
                } catch (Exception e) {
                    MzLog.errorWithException("SoundAction", "setActualDefaultRingtoneUri Exception", e);
                }
            }
        }

        public void startScan(){
            scanner.connect();
        }
    }

    public SoundAction(Context context, WeakReference<Handler> handler) {
        super(context, handler);
        SystemSettingsKeys.loadRingtoneTypes();
        // The backup XML and the ringtone copies under "sound" both live below this directory, so
        // totalLength measured from cacheKey covers both.
        cacheKey += File.separator + "SoundVibration";
        backupFilePath = cacheKey + File.separator + "mz_backup_sound.xml";
        actionType = 67842;
        // With enabled false, the first prepareData call performs the backup and then sets enabled
        // to true. Later calls only post the notification.
        enabled = false;
        hidden = false;
        priority = 2131230818;
        int nameId = R.string.sound_vibration;
        name = context.getString(nameId);
        nameResId = nameId;
    }

    private List<TransferParams> backupSystemSettings(Context context, List<TransferParams> output,
            String[] keys) {
        // Cancel is checked before each key, and entries read so far stay in output.
        for (int i = 0; i < keys.length && !cancelFlag.get(); i++) {
            TransferParams info = new TransferParams();
            // handleTask routes entries by the "database" tag to SettingsUtils.restoreSetting. The
            // target path carries the settings key and the extra carries its value.
            info.setSourcePath("database");
            info.setTargetPath(keys[i]);
            // A key that was never set is backed up as 0, so restore writes 0 rather than skipping
            // it.
            int value = Settings.System.getInt(context.getContentResolver(), keys[i], 0);
            info.setExtra(value);
            MzLog.debugWithTag("SoundAction", "backup " + keys[i] + "  to file is "
                    + value);
            output.add(info);
        }
        return output;
    }

    /**
     * For each ringtone type, adds a TaskInfo with code = type, label = original path, extra =
     * current URI, target path = file name, and path = backup copy location. A type with no URI or
     * no resolvable path adds no entry, so on restore clearUnlistedRingtones sets that type to
     * null.
     */
    private void backupRingtones(Context context, String path, List<TransferParams> output) {
		String soundPath = path + "/sound";
        MzLog.debugWithTag("SoundAction", "backupRingtone:" + path);
        try{
			// A failed directory creation is only printed, and each copy below then fails on its
			// own.
			SettingsUtils.createDirectory(soundPath);
		}catch(IOException e){
			e.printStackTrace();
		}

        MzLog.debugWithTag("SoundAction", "----Setting constants type = " + SystemSettingsKeys.ringtoneTypes.length);
        for (int type = 0; type < SystemSettingsKeys.ringtoneTypes.length; type++) {
            MzLog.debugWithTag("SoundAction", "------setting constants type [" + type + "] = " + SystemSettingsKeys.ringtoneTypes[type]);
            Uri ringtoneUri = null;
            // Any reflective failure leaves ringtoneUri null, so this type is skipped.
            try{
                ringtoneUri = getDefaultRingtoneUri(this.context, SystemSettingsKeys.ringtoneTypes[type]);
            }catch(NoSuchMethodException e){
                e.printStackTrace();
            }catch(ClassNotFoundException e){
                e.printStackTrace();
            }catch(InvocationTargetException e){
                e.printStackTrace();
            }catch(IllegalAccessException e){
                e.printStackTrace();
            }

            MzLog.debugWithTag("SoundAction", "-------ringtone uri = " + ringtoneUri);

            String target;
            if (null != ringtoneUri) {
                target = soundPath + File.separator + SystemSettingsKeys.ringtoneKeys[type];
                String orig = getRingtonePath(this.context, ringtoneUri,
                        SystemSettingsKeys.ringtoneTypes[type]);
                if (null == orig) {
                    MzLog.debugWithTag("SoundAction", "path is null. uri = " + ringtoneUri + ", type = "
                            + SystemSettingsKeys.ringtoneTypes[type]);
                } else {
                    // lastIndexOf returns -1 when there is no slash, and substring(0) then keeps
                    // the whole string. For example, with orig "/storage/emulated/0/Music/a.mp3"
                    // and ringtoneKeys[type] as K, fileName is "a.mp3" and the copy goes to
                    // soundPath/K/a.mp3.backup.
                    int index = orig.trim().lastIndexOf("/");
                    String fileName = orig.trim().substring(index + 1);

                    target = target + File.separator + fileName + ".backup";
                    TaskInfo entry = new TaskInfo();
                    entry.setSourcePath("ringtone");
                    entry.setTargetPath(fileName);
                    entry.setExtra(ringtoneUri);
                    entry.setCode(SystemSettingsKeys.ringtoneTypes[type]);
                    entry.setLabel(orig);
                    entry.setPath(target);
                    // only files on the shared storage are copied next to the backup (its root
                    // from the storage the app was given, not the fixed "/storage/emulated/0")
                    if (isOnSharedStorage(orig))
                    {
                        // Files outside shared storage, such as system ringtones, are not copied.
                        // restoreRingtone sets those by their stored URI instead.
                        SettingsUtils.copyFile(orig, target);
                    }

                    output.add(entry);
                    MzLog.debugWithTag("SoundAction", "backupRingtone->type:(" + entry.getCode() + ") name:("
                            + entry.getTargetPath() + ")\n orig:(" + entry.getLabel()
                            + ")\n target:(" + entry.getPath() + ")");
                }
            }
        } 
    }

    // MzRingtoneManager is a vendor class, so it is reached through reflection
    private Uri getDefaultRingtoneUri(Context context, int type) throws NoSuchMethodException, ClassNotFoundException,
                InvocationTargetException, IllegalAccessException {
        // The method is invoked as a static one. Class lookup, method lookup and invocation
        // failures reach the caller as the declared checked exceptions.
        Class clazz = Class.forName("android.media.MzRingtoneManager");
        Method method = clazz.getMethod("getActualDefaultRingtoneUri", Context.class, int.class);
        return (Uri)method.invoke(clazz, this.context, type);
    }

    /**
     * Returns the file behind uri. If uri equals the generic default URI for the type, a fixed
     * system file is chosen from the type bits. Otherwise the media provider is queried for its
     * DATA column.
     */
    private String getRingtonePath(Context context, Uri uri, int type) {
        if (uri == null) {
            return null;
        }
        MzLog.debugWithTag("SoundAction", "getMusicFilePathForRingTone uri=(" + uri +")");

        if (uri.equals(RingtoneManager.getDefaultUri(type))) {
            // Bits are tested in order and the first match wins. For example, TYPE_NOTIFICATION
            // (2) gives the notifications VideoRecord.ogg path, and a type carrying both 1 and 2
            // gets the ringtone path.
            if ((type & RingtoneManager.TYPE_RINGTONE) != 0) {
                return "/system/media/audio/ringtones/Technology.ogg";
            } else if ((type & RingtoneManager.TYPE_NOTIFICATION) != 0) {
                return "/system/media/audio/notifications/VideoRecord.ogg";
            } else if ((type & RingtoneManager.TYPE_ALARM) != 0) {
                return "/system/media/audio/alarms/Morning_Dew.ogg";
            }else if ((type & SystemSettingsKeys.ringtoneTypes[3]) != 0) {
                return "/system/media/audio/notifications/Triumph.ogg";
            }else if ((type & SystemSettingsKeys.ringtoneTypes[4]) != 0) {
                return "/system/media/audio/notifications/VideoRecord.ogg";
            }else if ((type & SystemSettingsKeys.ringtoneTypes[5]) != 0) {
                return "/system/media/audio/notifications/Doorbell.ogg";
            }
            // A default URI whose type matches none of these bits yields null, which
            // backupRingtones logs and skips.
            return null;
        }

        String filePath = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    uri,
                    new String[] { MediaStore.Audio.Media.DATA },
                    null, null, null);
            // A null or empty cursor leaves filePath null, and only the first row is read.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
            }
        } catch (SQLiteException e) {
            MzLog.errorWithException("SoundAction", "SQLiteException", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return filePath;
    }

    /**
     * Passes a null URI for every ringtone type whose code is not in list. For example, if the
     * backup held only the ringtone type, every other type in ringtoneTypes gets null. A
     * reflective failure on one type is printed and the loop continues.
     */
    private void clearUnlistedRingtones(HashSet<Integer> list) {
        for (int i = 0; i < SystemSettingsKeys.ringtoneTypes.length; i++) {
            if (!list.contains(SystemSettingsKeys.ringtoneTypes[i])) {
				try{
					MzLog.debugWithTag("SoundAction", "RingtoneSilentMode Type = " + SystemSettingsKeys.ringtoneTypes[i]);
					setDefaultRingtoneUri(context, SystemSettingsKeys.ringtoneTypes[i], null);
				}catch(NoSuchMethodException e){
					e.printStackTrace();
				}catch(ClassNotFoundException e){
					e.printStackTrace();
				}catch(InvocationTargetException e){
					e.printStackTrace();
				}catch(IllegalAccessException e){
					e.printStackTrace();
				}
            }
        }
    }

    /**
     * Does nothing if the stored URI already equals the current default. Otherwise it takes one of
     * two paths depending on where the original file lived.
     */
    private void restoreRingtone(Context context, TaskInfo entry) {
        MzLog.debugWithTag("SoundAction", "type:(" + entry.getCode() + ") name:(" + entry.getTargetPath()
                + ")\n orig:(" + entry.getLabel() + ")\n target:(" + entry.getPath() + ")");
        try{
			// A ringtone that is already the current default is left alone.
			// Compared as text: the stored value is a String and the default a Uri, so comparing
			// the objects never matched.
			if (String.valueOf(entry.getExtra()).equals(String.valueOf(getDefaultRingtoneUri(context, entry.getCode())))) {
				MzLog.debugWithTag("SoundAction", "same ringtone, ignore");
				return;
			}
            // Paths under /system/media/audio/ are set from the stored URI directly. Any other
            // path must be on shared storage; the backup copy is written back to it, and the URI
            // comes from the new media scan rather than from the backup.
            if (!entry.getLabel().startsWith("/system/media/audio/")) {
                // The label comes from backup data, so a path outside shared storage is never
                // written to.
                if (!isOnSharedStorage(entry.getLabel())) {
                    MzLog.debugWithTag("SoundAction", "ringtone path is not on the shared storage, ignore");
                    return;
                }
                // If the copy fails, no scan runs and the default is unchanged.
                if(SettingsUtils.copyFile(entry.getPath(), entry.getLabel())){
                    new RingtoneScanner(context, entry).startScan();
                }
            } else {
                // The extra read from XML is text, so it is trimmed before parsing into a Uri.
                setDefaultRingtoneUri(context, entry.getCode(), Uri.parse(entry.getExtra().toString().trim()));
            }
		}catch(NoSuchMethodException e){
            e.printStackTrace();
        }catch(ClassNotFoundException e){
            e.printStackTrace();
        }catch(InvocationTargetException e){
            e.printStackTrace();
        }catch(IllegalAccessException e){
            e.printStackTrace();
        }
    }

    /**
     * Under the external storage root (ActionBase.externalDir, /storage/emulated/0 on a phone).
     * Canonical paths resolve ".." and symlinks, so "/storage/emulated/0/../x" is rejected. The
     * trailing separator keeps "/storage/emulated/00/a" from matching. An IOException counts as
     * not on shared storage.
     */
    private static boolean isOnSharedStorage(String path) {
        try {
            String base = new File(ActionBase.externalDir).getCanonicalPath() + File.separator;
            return new File(path).getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Invoked as a static method. clearUnlistedRingtones passes a null ringtoneUri through this
     * path.
     */
    private void setDefaultRingtoneUri(Context context, int type, Uri ringtoneUri) throws ClassNotFoundException, NoSuchMethodException,
                InvocationTargetException, IllegalAccessException {
            Class clazz = Class.forName("android.media.MzRingtoneManager");
            Method method = clazz.getMethod("setActualDefaultRingtoneUri", Context.class, int.class, Uri.class);
            method.invoke(clazz, this.context, type, ringtoneUri);
    }

    @Override
    public int getSelectedCount() {
        // The whole sound item counts as a single unit for both the selected and the current
        // count.
        return 1;
    }

    @Override
    public int getCurrentCount() {
        return 1;
    }

    @Override
    public boolean prepareData() {
        if (enabled) {
            // A batch already queued means there is nothing to post again.
            if (isBatchAdded()) {
                MzLog.debugWithTag("SoundAction",
                        " batch is add to wlanclientsession, so pass");
                return true;
            }
            // The notification's destination under /Download/DataMigration/SoundVibration matches
            // the folder handleTask passes to readItemsFromXml on the receiver.
            postNotification(cacheKey,
                    "/Download/DataMigration" + File.separator + "SoundVibration",
                    67842);
        } else {
            File backupFile = null;
            List<TransferParams> backupList = new ArrayList<TransferParams>();
            try {
                // If ensureDir throws, backupFile stays null and the XML write is skipped, but the
                // entries are still gathered.
                ensureDir(cacheKey);
                backupFile = new File(backupFilePath);
                if (!backupFile.exists()) {
                    backupFile.createNewFile();
                }
            } catch (IOException e) {
                MzLog.errorMessage("SoundAction", "Failed to backup sournd settings" + e);
                e.printStackTrace();
            }

            backupSystemSettings(context, backupList, SystemSettingsKeys.soundKeys);
            backupRingtones(context, cacheKey, backupList);
            // On cancel, the method returns before writing the XML and leaves enabled false, so a
            // later call repeats the whole backup.
            if (cancelFlag.get()) {
                return false;
            }
            if (null != backupFile) {
                SettingsUtils.writeItemsToXml(backupFile, backupList);
            }
            // The size covers the XML and the copied ringtone files together.
            totalLength = FileUtils.getPathSize(cacheKey);
            enabled = true;
        }
        return true;
    }

    @Override
    public boolean handleFile(MigrationItem item) {
        // Sound settings arrive as a task event, and files are not handled here.
        return false;
    }

    @Override
    public boolean handleTask(ActionEvent event) {
        MzLog.debugWithTag("SoundAction", "startRecoverImpl sound settings");
        // The XML is looked up at the external storage root joined with the event's relative path.
        File file = SettingsUtils.getOrCreateFile(ActionBase.externalDir + event.path, "mz_backup_sound.xml");
        boolean result = true;
        List<TransferParams> items = null;
        HashSet<Integer> list = new HashSet<Integer>();
        if (file != null) {
            items = SettingsUtils.readItemsFromXml(file,
                    ActionBase.externalDir + "/Download/DataMigration",
                    "SoundVibration");
        }
        if (null != items) {
            for (int i = 0; i < items.size(); i++) {
                if (cancelFlag.get()) {
                    result = false;
                    break;
                }
                // The code of each ringtone entry is recorded so that clearUnlistedRingtones
                // leaves those types alone.
                if (items.get(i) instanceof TaskInfo) {
                    // dealRingTone
                    list.add(((TaskInfo) items.get(i)).getCode());
                    restoreRingtone(context, (TaskInfo) items.get(i));
                } else {
                    // Entries tagged "silent" and any other source tags are skipped.
                    if (((TransferParams) items.get(i)).getSourcePath().equals("database")) {
                        SettingsUtils.restoreSetting(context, items.get(i));
                    }
                    else if(((TransferParams) items.get(i)).getSourcePath().equals("silent"))
                    {
                        // nothing to restore for silent entries
                    }

                }
            }
        }
        // Clearing runs only after a full, uncancelled pass. If no XML could be read (no items),
        // nothing is cleared.
        if (result && null != items && !items.isEmpty()) {
            clearUnlistedRingtones(list);
        }
        // The listener is told the outcome, including after a cancel. Returning true marks the
        // event as handled in both cases.
        listener.notifyFinished(actionType, result);
        return true;
    }

}
