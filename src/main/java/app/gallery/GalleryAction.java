/*
 * Scans the device's external image store into per-folder buckets, then queues the images of
 * chosen buckets as file transfer tasks. prepareData runs in two phases: the first call, while
 * enabled is false, rebuilds the bucket list through initItems and reports the check finished, and
 * each later call builds and posts the tasks. Which buckets count depends on the mode read from
 * ActionManager. In mode 1 the user's selected buckets are saved as database rows for the remote
 * device, and in mode 2 buckets are chosen by those saved rows. The scan, the count updates and
 * the task building all share the inherited items list.
 */
package app.gallery;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.provider.MediaStore;

import backup.action.FileActionBase;
import backup.action.MediaBucket;
import backup.action.MediaItem2;
import backup.action.ScanItem;

import app.migration.MigrationConfig;
import app.receiver.DbDataSource;
import app.receiver.SenderBucket;

import com.quadato.datamigration.R;
import com.quadato.datamigration.data.ActionManager;
import com.quadato.datamigration.util.FileUtils;
import com.quadato.datamigration.util.MzLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import transfer.TransferManager;

public class GalleryAction extends FileActionBase {
    /**
     * Holds the sender-bucket rows: saveSelectedActionData inserts them and isBucketSelected
     * counts them per remote device and bucket.
     */
    private DbDataSource galleryDb;

    /**
     * Its getMode() is read again on each call rather than cached, so a mode change is seen by the
     * next selection or count.
     */
    private ActionManager transferConfig;

    public GalleryAction(final Context context, WeakReference<Handler> handler) {
        super(context, handler);
        // Listed from the start: the row reads "Loading" (and refuses taps) until the scan ends.
        hidden = false;
        // priority is the icon getPriority() hands to ImageView.setImageResource, so it must name a
        // drawable; an integer or id resource there showed no icon.
        priority = R.drawable.priority_action_Gallery;
        actionType = 518;
        nameResId = R.string.gallery;
        name = context.getString(nameResId);
        // False until the first prepareData call has run the scan; that call sets it to true, so
        // later calls build tasks instead of rescanning.
        enabled = false;
        skipped = false;
        skipCount = 519;

        // Both shared instances are fetched with this.context, which the super constructor has
        // already set.
        transferConfig = ActionManager.getInstance(this.context);
        galleryDb = DbDataSource.getInstance(this.context);
    }


    /**
     * Groups every image row by bucketId into MediaBucket entries of items. Rows with an id of 0
     * or less, or a path that FileUtils.isInvalidFile rejects, are dropped. A new bucket is kept
     * only when initFrom succeeds. If it fails, that row is lost, but the next row of the same
     * bucket tries again because findMediaInfo still finds nothing. A cancel returns early and
     * skips computeItemCount. The cursor is closed in finally on every path.
     */
    private void loadGalleryItems() {
        Cursor cursor = null;
        try {
            // A null projection asks for all columns, because the whole cursor row is handed to
            // MediaItem2.
            cursor = this.context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    null, null, null, null);
            if (null == cursor) {
                return;
            }
            // On an empty cursor isAfterLast is already true, so no row is read and
            // computeItemCount runs over an empty list.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                if (cancelFlag.get()) {
                    MzLog.debugWithTag("GalleryAction", "The operation should be stopped.");
                    return;
                }

                MediaItem2 element = new MediaItem2(cursor, 132609);
                MzLog.debugWithTag("GalleryAction"," element uri "+element.contentUri);

                if (element.id > 0L && !FileUtils.isInvalidFile(element.path)) {
                    MediaBucket info = findMediaInfo(element.bucketId);
                    if (info == null) {
                        info = new MediaBucket(this.context);
                        if (info.initFrom(element)) {
                            addItemSorted(info, true);
                            info.addItem(element);
                        }
                    } else {
                        info.addItem(element);
                    }
                }
                cursor.moveToNext();
            }
            computeItemCount();
        } catch (Exception e) {
            e.printStackTrace();
            // The count is computed here as well, so buckets gathered before the exception are
            // still counted.
            computeItemCount();
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
    }

    /**
     * Collects the media of the chosen buckets, sorts them by MediaItem2's own ordering and posts
     * one task per distinct FileBackupTask. It returns true even when a cancel stops the loop
     * partway.
     */
    private boolean startBackupItems() {
        final List<MediaItem2> mediaItems = new ArrayList<>();
        int transMode = transferConfig.getMode();
        for (int i = 0; i < items.size(); i++) {
            MediaBucket info = (MediaBucket) items.get(i);
            if (isBucketSelected(info.getBucketId())) {
                // In mode 1 isBucketSelected passes every bucket, so the bucket's own selected
                // flag decides. For example, an unselected bucket is skipped in mode 1 but taken
                // in mode 2 if it has saved rows.
                if (transMode != 1 || info.selected) {
                    MzLog.debugWithTag("GalleryAction", "info " + info.getBucketId() +
                            " " + info.getName() + " " + info.selected);
                    mediaItems.addAll(info.getItems());
                }
            }
        }
        Collections.sort(mediaItems);
        // Counts are recomputed and a forced update is sent before any task is queued, so the
        // totals match what is about to be sent.
        computeItemCount();
        updateSelectedCount(true);

        MzLog.debugWithTag("GalleryAction", " mItemInfoList size "+items.size());

        List<TransferManager.FileBackupTask> tasks = new ArrayList<>();
        MzLog.debugWithTag("GalleryAction", " mediaList "+mediaItems.size());
        for (MediaItem2 mediaItem : mediaItems) {
            if (cancelFlag.get()) {
                MzLog.debugWithTag("GalleryAction", "The operation should be stopped.");
                break;
            }
            // Expects the path to contain a slash. The folder is the path up to the last slash,
            // with the first match of ScanItem.cacheDir removed; replaceFirst reads cacheDir as a
            // regular expression. For example, "/x/y/a.jpg" gives "/x/y" before the removal.
            String currentDir = mediaItem.path.substring(0, mediaItem.path.lastIndexOf("/"))
                    .replaceFirst(ScanItem.cacheDir, "");
            TransferManager.FileBackupTask task = new TransferManager.FileBackupTask(mediaItem.path,
                    currentDir, 132609, false, mediaItem.contentUri);
            // Duplicates are found by FileBackupTask equality, so two media rows that give an
            // equal task are posted only once.
            if (!tasks.contains(task)) {
                tasks.add(task);
                // The cancel flag is checked again here, so a cancel that arrives during this pass
                // stops any further posting.
                if (!cancelFlag.get()) {
                    postItem(task);
                }
            }
        }
        return true;
    }

    private boolean isBucketSelected(String bucketId) {
        int transMode = transferConfig.getMode();
        // mode 1 takes every bucket, mode 2 only buckets recorded for the remote device
        if (transMode == 1) {
            return true;
        }
        String remoteImei = MigrationConfig.getInstance(context).getRemoteImei();
        int count = galleryDb.countSenderFiles(remoteImei, bucketId);
        MzLog.debugWithTag("GalleryAction", " querySenderGallery mBucketId " + bucketId + " count " + count);
        // Any mode other than 1 or 2 ends here as false, even when rows exist. For example, mode 2
        // with a count of 3 gives true, and with a count of 0 gives false.
        return transMode == 2 && count > 0;
    }

    /**
     * The first call scans; each later call either skips because the batch is already handed off,
     * or builds and posts the tasks.
     */
    @Override
    public boolean prepareData() {
        if (enabled) {
            if (isBatchAdded()) {
                MzLog.debugWithTag("GalleryAction", " batch is add to wlanclientsession, so pass");
                return true;
            }
            MzLog.debugWithTag("GalleryAction", "GalleryAction startBackupImpl");
            return startBackupItems();
        } else {
            // The scan runs before enabled is set and before onCheckFinished, so listeners are
            // told only once the buckets exist.
            initItems();
            enabled = true;
            onCheckFinished(actionType);
            return true;
        }
    }

    /**
     * Mode 1 only: after the base save, each selected bucket becomes a SenderBucket tied to the
     * remote IMEI and is inserted on an io thread. The method returns before the inserts finish.
     * Message 31 is sent after every bucket has been inserted. If an insert throws, the error
     * consumer logs it and message 31 is not sent.
     */
    @Override
    public void saveSelectedActionData() {
        super.saveSelectedActionData();
        int transMode = transferConfig.getMode();
        boolean isSelect = (transMode == 1);
        if (isSelect) {
            if (items != null && items.size() > 0) {
                final String remoteImei = MigrationConfig.getInstance(context).getRemoteImei();
                Observable.fromIterable(items)
                        .filter(new Predicate<ScanItem>() {
                            @Override
                            public boolean test(ScanItem scanItem) throws Exception {
                                return scanItem != null && scanItem.selected;
                            }
                        })
                        .map(new Function<ScanItem, SenderBucket>() {
                            @Override
                            public SenderBucket apply(ScanItem scanItem) {
                                MediaBucket item = (MediaBucket) scanItem;
                                SenderBucket senderBucket = new SenderBucket();
                                senderBucket.receiverImei = remoteImei;
                                senderBucket.bucketId = item.getBucketId();
                                return senderBucket;
                            }
                        })
                        .doOnComplete(new Action() {
                            @Override
                            public void run() throws Exception {
                                sendMessage(31, -1, -1, null);
                            }
                        })
                        .subscribeOn(Schedulers.io())
                        .subscribe(new Consumer<SenderBucket>() {
                            @Override
                            public void accept(SenderBucket senderBucket) throws Exception {
                                MzLog.debugWithTag("GalleryAction", " storeSelectedActionDataToDb " + senderBucket.bucketId);
                                galleryDb.insertSenderGallery(senderBucket);
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                throwable.printStackTrace();
                                MzLog.debugWithTag("GalleryAction", " " + throwable);
                            }
                        });
            }
        }
    }

    /**
     * In mode 2 the totals are rebuilt from zero by adding up every bucket that isBucketSelected
     * accepts. With no subscribeOn and a trampoline observer, this runs on the calling thread, so
     * the totals are final when the method returns. For example, buckets of 5 and 3 images where
     * only the second has saved rows give selectedCount 3. A null or empty list leaves the old
     * totals and sends no message.
     */
    @Override
    public void updateSelectedCount(final boolean forceUpdate) {
        int transMode = transferConfig.getMode();
        if (transMode == 2) {
            if (items != null && items.size() > 0) {
                selectedCount = 0;
                totalLength = 0;
                Observable.fromIterable(items)
                        .doOnComplete(new Action() {
                            @Override
                            public void run() throws Exception {
                                if (forceUpdate) {
                                    // The refresh message goes out only when the caller forces it;
                                    // otherwise the totals change without notice.
                                    sendMessage(23, actionType, 1, null);
                                }
                            }
                        })
                        .observeOn(Schedulers.trampoline())
                        .subscribe(new Consumer<ScanItem>() {
                            @Override
                            public void accept(ScanItem scanItem) throws Exception {
                                MediaBucket gallery = (MediaBucket) scanItem;
                                if (isBucketSelected(gallery.getBucketId())) {
                                    selectedCount += gallery.getCount();
                                    totalLength += scanItem.size;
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
            super.updateSelectedCount(forceUpdate);
        }
        MzLog.debugWithTag("GalleryAction", " transMode " + transMode + " mSelectedItemCount " + selectedCount);
    }

    /**
     * Replaces the list with a new empty one before scanning, so buckets from an earlier scan are
     * dropped rather than merged.
     */
    public void initItems() {
        items = new ArrayList<>();
        loadGalleryItems();
    }
}
