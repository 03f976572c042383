package backup.settings;

import android.content.Context;
import android.os.Handler;
import android.provider.Settings;

import com.quadato.datamigration.R;
import com.quadato.datamigration.util.MzLog;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import transfer.ActionEvent;
import transfer.MigrationItem;

/**
 * The "other settings" sub-type (67849) of the system settings: the Settings.System integers not
 * covered by the display and sound sub-types (clock format, auto-rotation, rotation, brightness
 * level, password display), written as "database" items to MiscSettings/mz_backup_misc.xml in the
 * same format as the display settings, and put back on the receiver. Keys the sender has never set
 * are left out.
 */
public class MiscSettingsAction extends BaseSettingsAction {
    private static final String TAG = "MiscSettingsAction";
    private static final String DIR = "MiscSettings";
    private static final String[] MISC_KEYS = {
            "time_12_24",
            "accelerometer_rotation",
            "user_rotation",
            "screen_brightness",
            "show_password"
    };

    public MiscSettingsAction(Context context, WeakReference<Handler> handlerRef) {
        super(context, handlerRef);
        this.cacheKey = this.cacheKey + File.separator + DIR;
        this.backupFilePath = this.cacheKey + File.separator + "mz_backup_misc.xml";
        this.actionType = 67849;
        this.enabled = false;
        this.hidden = false;
        this.priority = 2131230818;
        this.name = context.getString(R.string.action_name_misc_settings);
        this.nameResId = R.string.action_name_misc_settings;
    }

    private List<TransferParams> readSettings() {
        List<TransferParams> list = new ArrayList<TransferParams>();
        for (int i = 0; i < MISC_KEYS.length && !cancelFlag.get(); i++) {
            String value = Settings.System.getString(context.getContentResolver(), MISC_KEYS[i]);
            if (value == null) {
                continue;
            }
            try {
                int number = Integer.parseInt(value.trim());
                TransferParams params = new TransferParams();
                params.setSourcePath("database");
                params.setTargetPath(MISC_KEYS[i]);
                params.setExtra(number);
                list.add(params);
            } catch (NumberFormatException e) {
                MzLog.warn(TAG, "Not an integer setting, skipped: " + MISC_KEYS[i] + "=" + value);
            }
        }
        return list;
    }

    /**
     * First call: writes the file, or nothing when no key is set (the sub-type then sends
     * nothing). Second call: posts the file.
     */
    @Override
    public boolean prepareData() {
        if (this.enabled) {
            if (isBatchAdded()) {
                MzLog.debugWithTag(TAG, " batch is add to wlanclientsession, so pass");
                return true;
            }
            postNotification(this.backupFilePath, "/Download/DataMigration" + File.separator + DIR, 67849);
            return true;
        }
        List<TransferParams> settings = readSettings();
        if (settings.isEmpty() || cancelFlag.get()) {
            this.totalLength = 0;
            return false;
        }
        File file = new File(this.backupFilePath);
        try {
            ensureDir(this.cacheKey);
        } catch (IOException e) {
            MzLog.errorWithException(TAG, "Failed to back up other settings", e);
            return false;
        }
        SettingsUtils.writeItemsToXml(file, settings);
        this.totalLength = file.length();
        this.enabled = true;
        return true;
    }

    @Override
    public boolean handleTask(ActionEvent event) {
        return false;
    }

    /**
     * Puts back each setting of the received file and reports the sub-type finished.
     */
    @Override
    public boolean handleFile(MigrationItem item) {
        String path = buildFilePath(item);
        MzLog.debugWithTag(TAG, "startRecoverImpl other settings: " + path);
        List<TransferParams> settings = SettingsUtils.readItemsFromXml(new File(path),
                externalDir + File.separator + "/Download/DataMigration", DIR);
        boolean ok = true;
        for (int i = 0; i < settings.size() && !cancelFlag.get(); i++) {
            TransferParams setting = settings.get(i);
            if ("database".equals(setting.getSourcePath())) {
                try {
                    SettingsUtils.restoreSetting(context, setting);
                } catch (NumberFormatException e) {
                    MzLog.errorWithException(TAG, "Bad value for " + setting.getTargetPath(), e);
                    ok = false;
                }
            }
        }
        if (listener != null) {
            listener.notifyFinished(actionType, ok);
        }
        return true;
    }

    @Override
    public int getCurrentCount() {
        return 1;
    }

    @Override
    public int getSelectedCount() {
        return 1;
    }
}
