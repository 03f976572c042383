package setting;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.provider.MediaStore;

import com.quadato.datamigration.R;
import com.quadato.datamigration.data.ActionManager;
import com.quadato.datamigration.util.MzLog;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import app.migration.MigrationConfig;
import app.receiver.DbDataSource;
import app.receiver.SenderFileItem;
import backup.action.FileActionBase;
import backup.action.MediaItem;
import backup.action.ScanItem;
import io.reactivex.Observable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;
import transfer.TransferManager;

/**
 * The files type (522) of the migration: the files of the shared storage that are not pictures,
 * videos or music (those have their own types), outside the apps' private Android folder. Files
 * start unselected and are sent only when the user picks them; each picked file is posted (task
 * code 133633) to the folder it has on the sender. In mode 2 (retransmit) only files recorded for
 * the peer are sent again.
 */
public class SettingAction extends FileActionBase {
    private static final String TAG = "FileAction";

    private final ActionManager settings;
    private final DbDataSource fileDb;

    public SettingAction(Context context, WeakReference<Handler> handler) {
        super(context, handler);
        hidden = false;
        priority = R.drawable.ic_action_file;
        actionType = 522;
        name = context.getString(R.string.action_name_file);
        nameResId = R.string.action_name_file;
        enabled = false;
        selected = false;
        autoStart = false;
        settings = ActionManager.getInstance(this.context);
        fileDb = DbDataSource.getInstance(this.context);
    }

    private void scanFiles() {
        String selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "=? AND "
                + MediaStore.Files.FileColumns.DATA + " NOT LIKE ?";
        String[] args = new String[]{String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_NONE),
                ScanItem.cacheDir + File.separator + "Android" + File.separator + "%"};
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(MediaStore.Files.getContentUri("external"),
                    null, selection, args, null);
            while (cursor != null && cursor.moveToNext() && !cancelFlag.get()) {
                MediaItem item = new MediaItem(context);
                item.selected = false;
                // Folders and unreadable rows are skipped.
                if (item.readFileFromCursor(cursor) && new File(item.fullPath).isFile()) {
                    addItemSorted(item, true);
                }
            }
        } catch (Exception e) {
            MzLog.errorWithException(TAG, "Failed to scan files", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private boolean shouldBackup(ScanItem item) {
        int mode = settings.getMode();
        if (mode == 1) {
            return item.selected;
        }
        String imei = MigrationConfig.getInstance(context).getRemoteImei();
        return mode == 2 && fileDb.countSenderFilesAlt(imei, item.fullPath) > 0;
    }

    @Override
    public boolean prepareData() {
        if (enabled) {
            if (isBatchAdded()) {
                MzLog.debugWithTag(TAG, " batch is add to wlanclientsession, so pass");
                return true;
            }
            for (int i = 0; i < items.size() && !cancelFlag.get(); i++) {
                MediaItem item = (MediaItem) items.get(i);
                if (shouldBackup(item)) {
                    postItem(new TransferManager.FileBackupTask(item.fullPath, item.relativePath, 133633));
                }
            }
            updateSelectedCount(true);
        } else {
            MzLog.debugWithTag(TAG, "[DM-PerfDebug]: start backing up " + name);
            ScanItem.cacheDir = com.quadato.datamigration.util.EnvironmentUtil
                    .getExternalStorageDirectory(context).getAbsolutePath();
            items = new ArrayList<ScanItem>();
            count = 0;
            totalLength = 0;
            scanFiles();
            MzLog.debugWithTag(TAG, "[DM-PerfDebug]: end backing up " + name);
            enabled = true;
            onCheckFinished(actionType);
        }
        return true;
    }

    /**
     * In mode 1, records each picked file for the peer, then reports the selection stored
     * (message 31).
     */
    @Override
    public void saveSelectedActionData() {
        super.saveSelectedActionData();
        if (settings.getMode() != 1 || items == null || items.isEmpty()) {
            return;
        }
        final String imei = MigrationConfig.getInstance(context).getRemoteImei();
        Observable.fromIterable(new ArrayList<ScanItem>(items))
                .filter(new Predicate<ScanItem>() {
                    @Override
                    public boolean test(ScanItem item) {
                        return item != null && item.selected;
                    }
                }).map(new Function<ScanItem, SenderFileItem>() {
                    @Override
                    public SenderFileItem apply(ScanItem item) {
                        SenderFileItem record = new SenderFileItem();
                        record.receiverImei = imei;
                        record.fullPath = item.fullPath;
                        return record;
                    }
                }).doOnComplete(new Action() {
                    @Override
                    public void run() {
                        sendMessage(31, -1, -1, null);
                    }
                }).subscribeOn(Schedulers.io())
                .subscribe(new Consumer<SenderFileItem>() {
                    @Override
                    public void accept(SenderFileItem record) {
                        fileDb.insertSenderFile(record);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        MzLog.debugWithTag(TAG, "store file selection: " + throwable);
                    }
                });
    }
}
