package bookmark;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.provider.MediaStore;

import com.quadato.datamigration.R;
import com.quadato.datamigration.data.ActionManager;
import com.quadato.datamigration.util.MzLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import app.migration.MigrationConfig;
import app.receiver.DbDataSource;
import app.receiver.SenderMusicRecord;
import backup.action.AudioItem;
import backup.action.FileActionBase;
import backup.action.ScanItem;
import io.reactivex.Observable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;
import transfer.TransferManager;

/**
 * The music type (520) of the migration. The first prepareData call lists every song of the media
 * provider as an AudioItem; the second posts each selected song (task code 133121) to the folder
 * it has on the sender, where the receiver's media scan picks it up. In mode 2 (retransmit) only
 * songs recorded for the peer in the sender database are sent again.
 */
public class BookmarkAction extends FileActionBase {
    private static final String TAG = "MusicAction";

    private final ActionManager settings;
    private final DbDataSource musicDb;

    public BookmarkAction(Context context, WeakReference<Handler> handler) {
        super(context, handler);
        hidden = false;
        priority = R.drawable.ic_action_music;
        actionType = 520;
        name = context.getString(R.string.action_name_music);
        nameResId = R.string.action_name_music;
        enabled = false;
        settings = ActionManager.getInstance(this.context);
        musicDb = DbDataSource.getInstance(this.context);
    }

    private void scanMediaStore() {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    null, null, null, null);
            while (cursor != null && cursor.moveToNext() && !cancelFlag.get()) {
                AudioItem item = new AudioItem(context);
                // Rows whose file is missing or unreadable are skipped.
                if (item.loadFromCursor(cursor)) {
                    addItemSorted(item, true);
                }
            }
        } catch (Exception e) {
            MzLog.errorWithException(TAG, "Failed to scan music", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Mode 1 sends every selected song; mode 2 only songs stored for the peer.
     */
    private boolean shouldBackup(ScanItem item) {
        int mode = settings.getMode();
        if (mode == 1) {
            return item.selected;
        }
        String imei = MigrationConfig.getInstance(context).getRemoteImei();
        return mode == 2 && musicDb.countFileMatches(imei, item.fullPath) > 0;
    }

    @Override
    public boolean prepareData() {
        if (enabled) {
            if (isBatchAdded()) {
                MzLog.debugWithTag(TAG, " batch is add to wlanclientsession, so pass");
                return true;
            }
            for (int i = 0; i < items.size() && !cancelFlag.get(); i++) {
                AudioItem item = (AudioItem) items.get(i);
                if (!shouldBackup(item)) {
                    continue;
                }
                postItem(new TransferManager.FileBackupTask(item.fullPath, item.relativePath, 133121,
                        false, item.contentUri));
            }
            updateSelectedCount(true);
        } else {
            MzLog.debugWithTag(TAG, "[DM-PerfDebug]: start backing up " + name);
            items = new ArrayList<ScanItem>();
            count = 0;
            totalLength = 0;
            scanMediaStore();
            MzLog.debugWithTag(TAG, "[DM-PerfDebug]: end backing up " + name);
            enabled = true;
            onCheckFinished(actionType);
        }
        return true;
    }

    /**
     * In mode 1, records each selected song for the peer so that a retransmit sends the same
     * songs, then reports the selection stored (message 31).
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
                }).map(new Function<ScanItem, SenderMusicRecord>() {
                    @Override
                    public SenderMusicRecord apply(ScanItem item) {
                        SenderMusicRecord record = new SenderMusicRecord();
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
                .subscribe(new Consumer<SenderMusicRecord>() {
                    @Override
                    public void accept(SenderMusicRecord record) {
                        musicDb.insertQuery(record);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        MzLog.debugWithTag(TAG, "store music selection: " + throwable);
                    }
                });
    }
}
