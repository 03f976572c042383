/*
 * Collects the device's videos from the media store into buckets, one per bucket id, and turns
 * chosen buckets into file backup tasks. The first prepareData call only scans and enables the
 * action. Later calls pick buckets by mode, using the selection in mode 1 and the stored records
 * for the remote IMEI in mode 2. In mode 1, selected bucket ids are written to the database on an
 * io thread, and mode 2 recomputes counts from those records. All methods share the items list,
 * which scanAll replaces.
 */
package video.backup;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.provider.MediaStore;

import com.quadato.datamigration.R;
import com.quadato.datamigration.data.ActionManager;
import com.quadato.datamigration.util.MzLog;

import io.reactivex.Observable;
import io.reactivex.Observer;

import app.receiver.DbDataSource;
import app.receiver.SenderVideo;

import backup.action.FileActionBase;
import backup.action.MediaBucket;
import backup.action.MediaItem2;
import backup.action.ScanItem;

import io.reactivex.disposables.Disposable;

import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import transfer.TransferManager;

import app.migration.MigrationConfig;

/**
 * This class is used to scan video media files from Media Provider database to backup.
 */

public class VideoBackupAction extends FileActionBase {

    /**
     * Source of the current mode (1 or 2), which decides how buckets are chosen throughout.
     */
    private ActionManager settings;
    /**
     * Holds the per-remote-IMEI bucket records that mode 1 writes and mode 2 reads.
     */
    private DbDataSource videoDb;

    /**
     * The action starts listed but disabled (its row reads "Loading"). The first prepareData call
     * scans and then sets enabled.
     */
    public VideoBackupAction(Context context, WeakReference<Handler> handler) {
        super(context, handler);
        hidden = false;
        priority = R.drawable.ic_photo;
        actionType = 519;
        name = context.getString(R.string.actionbar_video_backup);
        nameResId = R.string.actionbar_video_backup;
        enabled = false;
        skipCount = 522;
        settings = ActionManager.getInstance(this.context);
        videoDb = DbDataSource.getInstance(this.context);
    }

    /**
     * Groups every external video row by bucket id, creating a bucket the first time an id is met
     * and appending later rows to it.
     */
    private void scanMediaStore() {
        Cursor mediaCursor = null;
        try {
            mediaCursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    null, null, null, null);
            if (mediaCursor != null) {
                // Setting cancelFlag stops the scan at the next row, leaving the buckets built so
                // far in items.
                for (mediaCursor.moveToFirst(); !mediaCursor.isAfterLast() && !cancelFlag.get(); mediaCursor.moveToNext()) {

                    MediaItem2 mediaItem = new MediaItem2(mediaCursor, 132865);
                    MediaBucket bucket = findMediaInfo(mediaItem.bucketId);
                    if (bucket == null) {
                        bucket = new MediaBucket(context);
                        // A bucket whose initFrom fails is never added, so its row is dropped, and
                        // a later row with the same id makes a new attempt.
                        if (bucket.initFrom(mediaItem)) {
                            addItemSorted(bucket, true);
                            bucket.addItem(mediaItem);
                        }
                    } else {
                        bucket.addItem(mediaItem);
                    }
                }
                // Counts are recomputed after a full or cancelled scan, and also in the catch
                // block, so a failure part way still leaves counts that match items; a null cursor
                // skips it.
                computeItemCount();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            computeItemCount();
        } finally {
            if (mediaCursor != null) {
                mediaCursor.close();
            }
        }


    }

    /**
     * Acts only in mode 1 with a non-null item. The database write runs asynchronously on the
     * scheduler from Schedulers.io(), and failures are only logged.
     */
    private void saveItemToDb(ScanItem item) {
        if (settings.getMode() == 1 && item != null) {
            String imei = MigrationConfig.getInstance(context).getRemoteImei();
            // The item must be a MediaBucket; any other ScanItem makes the cast throw on the
            // caller's thread, before anything is scheduled.
            final MediaBucket bucket = (MediaBucket) item;

            SenderVideo senderVideo = new SenderVideo();
            senderVideo.receiverImei = imei;
            senderVideo.bucketId = bucket.getBucketId();
            // Because of observeOn, updateSenderFile runs on an io thread, so the method returns
            // before the record is written.
            Observable.just(senderVideo)
                    .observeOn(Schedulers.io())
                    .subscribe(new Observer<SenderVideo>() {
                        @Override
                        public void onSubscribe(Disposable d) {

                        }

                        @Override
                        public void onNext(SenderVideo sender) {
                            videoDb.updateSenderFile(sender);
                        }

                        @Override
                        public void onError(Throwable e) {
                            MzLog.debugWithTag("VidioAction", e.toString());
                        }

                        @Override
                        public void onComplete() {

                        }
                    });
        }


    }

    /**
     * Mode 1 accepts every bucket without a query; any other mode needs a database lookup on the
     * calling thread.
     */
    private boolean shouldBackupBucket(String mBucketId) {
        int mode = settings.getMode();
        if (mode == 1) {
            return true;
        }
        String senderImei = MigrationConfig.getInstance(context).getRemoteImei();
        int queryResult = videoDb.countMediaItems(senderImei, mBucketId);
        MzLog.debugWithTag("VidioAction", " querySenderVideo mBucketId " + mBucketId + " count " + queryResult);
        // For example, mode 2 with 3 stored records gives true, mode 2 with 0 gives false, and any
        // mode other than 1 or 2 always gives false.
        return (mode == 2 && queryResult > 0);
    }

    /**
     * Always returns true. While disabled it only scans; once enabled, each call builds and posts
     * the tasks unless the batch is already added.
     */
    @Override
    public boolean prepareData() {
        if (enabled) {
            if (isBatchAdded()) {
                MzLog.debugWithTag("VidioAction", " batch is add to wlanclientsession, so pass");
                return true;
            }

            MzLog.debugWithTag("VidioAction", "VidioAction startBackupImpl");
            List<TransferManager.FileBackupTask> itemInfoList = new ArrayList<>();
            int mode = settings.getMode();
            for (int index = 0; index < items.size() && !cancelFlag.get(); index++) {
                MediaBucket itemInfo = (MediaBucket) items.get(index);
                if (!shouldBackupBucket(itemInfo.getBucketId())) {
                    continue;
                }

                MzLog.debugWithTag("VidioAction", " startBackupImpl after " + itemInfo);

                // In mode 1 shouldBackupBucket passed already, so selection is the real filter; in
                // mode 2 selection is ignored and the stored records decide.
                if (mode == 1 && !itemInfo.selected) {
                    continue;
                }

                // record the selected bucket in the db
                saveItemToDb(itemInfo);

                List<MediaItem2> list = itemInfo.getItems();
                int mediaSize = list.size();

                for (int i = 0; i < mediaSize; i++) {
                    MediaItem2 mediaItem = list.get(i);
                    TransferManager.FileBackupTask itemInfo2 = new TransferManager.FileBackupTask(mediaItem.path,
                            ((MediaBucket) itemInfo).relativePath, 132865, false, mediaItem.contentUri);
                    // Duplicate tasks are dropped using contains, so equality is whatever
                    // FileBackupTask defines, and each check scans the whole list built so far.
                    if (!itemInfoList.contains(itemInfo2)) {
                        itemInfoList.add(itemInfo2);
                        // After a cancel, tasks are still added to the list but no longer posted,
                        // and the outer loop stops before the next bucket.
                        if (!cancelFlag.get()) {
                            postItem(itemInfo2);
                        }
                    }
                }
            }

            // Counts are refreshed after posting, and in mode 2 updateSelectedCount recounts from
            // the database.
            computeItemCount();
            updateSelectedCount(true);
            MzLog.debugWithTag("VidioAction", " mItemInfoList size " + items.size());
        } else {
            MzLog.debugWithTag("VidioAction", "[DM-PerfDebug]: start backing up " + name);
            scanAll();
            MzLog.debugWithTag("VidioAction", "[DM-PerfDebug]: end backing up " + name);
            // Enabling only after scanAll returns means the next call takes the posting branch
            // with items filled.
            enabled = true;
            onCheckFinished(actionType);
        }
        return true;
    }

    /**
     * In mode 1 with a non-empty list, one record per selected bucket is stored for the remote
     * IMEI. Message 31 is sent from the action passed to doOnComplete, and errors are only printed
     * and logged.
     */
    @Override
    public void saveSelectedActionData() {
        super.saveSelectedActionData();
        // A null or empty items list skips the database work, and message 31 is then not sent.
        if (settings.getMode() == 1 && items != null && items.size() > 0) {
            final String imei = MigrationConfig.getInstance(context).getRemoteImei();

            Observable.fromIterable(items)
                    .filter(new Predicate<ScanItem>() {
                        @Override
                        public boolean test(ScanItem scanItem) throws Exception {
                            return scanItem != null && scanItem.selected;
                        }
                    }).map(new Function<ScanItem, SenderVideo>() {
                @Override
                public SenderVideo apply(ScanItem scanItem) {
                    MediaBucket bucket = (MediaBucket) scanItem;

                    SenderVideo senderVideo = new SenderVideo();
                    senderVideo.receiverImei = imei;
                    senderVideo.bucketId = bucket.getBucketId();
                    return senderVideo;
                }
            }).doOnComplete(new Action() {
                @Override
                public void run() throws Exception {
                    sendMessage(31, -1, -1, null);
                }
            }).subscribeOn(Schedulers.io())
                    .subscribe(new Consumer<SenderVideo>() {
                        @Override
                        public void accept(SenderVideo sender) throws Exception {
                            MzLog.debugWithTag("VidioAction", " storeSelectedActionDataToDb " + sender.bucketId);
                            videoDb.updateSenderFile(sender);
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            throwable.printStackTrace();
                            MzLog.debugWithTag("VidioAction", " " + throwable);
                        }
                    });
        }
    }

    /**
     * In mode 2 the counts come from buckets that have stored records, not from the user's
     * selection; other modes use the base behaviour.
     */
    @Override
    public void updateSelectedCount(final boolean sendProgress) {
        if (settings.getMode() == 2) {
            if (items != null && items.size() > 0) {
                // The totals are reset only when items has entries, so an empty list in mode 2
                // keeps the old values and sends no message.
                selectedCount = 0;
                totalLength = 0L;
                // With no subscribeOn and a trampoline observeOn, the sum runs on the calling
                // thread and is done when the method returns. For example, bucket A (count 4, size
                // 100) with records and bucket B (count 2, size 50) without give selectedCount 4
                // and totalLength 100.
                Observable.fromIterable(items)
                        .doOnComplete(new Action() {
                            @Override
                            public void run() throws Exception {
                                if (sendProgress) {
                                    sendMessage(23, actionType, 1, null);
                                }
                            }
                        })
                        .observeOn(Schedulers.trampoline())
                        .subscribe(new Consumer<ScanItem>() {
                            @Override
                            public void accept(ScanItem scanItem1) throws Exception {
                                MediaBucket bucket = (MediaBucket) scanItem1;
                                if (shouldBackupBucket(bucket.getBucketId())) {
                                    selectedCount += bucket.getCount();
                                    totalLength += scanItem1.size;
                                }
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                throwable.printStackTrace();
                            }
                        });
            }
        } else {
            super.updateSelectedCount(sendProgress);
        }
    }

    /**
     * A new list replaces items, so buckets and selections from an earlier scan are discarded
     * before rescanning.
     */
    public void scanAll() {
        items = new ArrayList<ScanItem>();

        scanMediaStore();
    }
}
