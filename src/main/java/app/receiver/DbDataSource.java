/*
 * Wraps the migration Room database behind a lazily built singleton. The constructor takes the
 * shared MigrationDataBase, runs its open hook and keeps the DAOs it uses, and the public methods
 * forward to those DAOs after checking their key arguments. Lookups and counts given an empty
 * IMEI, path or bucket return null or -1 without touching the database, and inserts or updates
 * with an empty key field are dropped silently. uploadFileAsync, uploadCloudItem and saveItemAsync
 * hand their work to the RxJava io scheduler and return at once; the other methods run on the
 * caller's thread. syncIcloudPhotos ties MigrationConfig and ActionManager state to the receiver
 * connection row for the current remote sender.
 */
package app.receiver;

import android.content.Context;
import android.text.TextUtils;

import app.migration.MigrationConfig;
import com.quadato.datamigration.data.ActionManager;
import com.quadato.datamigration.persistence.MigrationDataBase;
import com.quadato.datamigration.util.MzLog;

import java.util.List;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

public class DbDataSource {


    /**
     * Volatile so that, under double-checked locking, no thread can see a reference to a partly
     * built instance.
     */
    private static volatile DbDataSource INSTANCE;
    private final SenderConnectionDao uDao;
    private final SenderActionDao bucketDao;
    private final SenderMusicRecordDao galleryDao;
    private final SenderGalleryDao senderGalleryDao;
    private final SenderVideoDao senderFileDao;
    private final SenderFileDao senderFileDaoAlt;
    private final SenderDocDao contactDao;
    private final ReceiverConnectionDao iCloudDao;
    private final ReceiverActionDao fileDao;
    private final ReceiverAppDao mediaDao;
    private final ICloudPhotoDao icloudPhotoDao;
    /**
     * Kept for syncIcloudPhotos and getItemById, which read MigrationConfig through it.
     */
    private final Context context;
    private MigrationDataBase database;


    /**
     * Runs the database's open hook once per instance, before any DAO is taken from it.
     */
    public DbDataSource(Context context) {
        this.context = context;
        database = MigrationDataBase.getInstance(context);
        database.onOpenHook();
        uDao = database.senderConnectionDao();
        bucketDao = database.senderActionDao();
        galleryDao = database.senderMusicRecordDao();
        senderGalleryDao = database.senderGalleryDao();
        senderFileDao = database.senderVideoDao();
        senderFileDaoAlt = database.senderFileDao();
        contactDao = database.senderDocDao();
        iCloudDao = database.receiverConnectionDao();
        fileDao = database.receiverActionDao();
        mediaDao = database.receiverAppDao();
        icloudPhotoDao = database.iCloudPhotoDao();
    }

    /**
     * The unlocked check skips the monitor once the instance exists, and the locked check stops
     * two racing first callers from each building one. Only the first caller's context is kept;
     * contexts passed on later calls are ignored.
     */
    public static DbDataSource getInstance(Context context) {
        if (INSTANCE == null) {
            synchronized (DbDataSource.class) {
                if (INSTANCE == null) {
                    INSTANCE = new DbDataSource(context);
                }
            }
        }

        return INSTANCE;
    }

    /**
     * Passes the argument to the action DAO's receiver-IMEI lookup; an empty or null IMEI gives
     * null, not an empty list.
     */
    public List<SenderAction> queryPhotoList(String senderImei) {
        if (!TextUtils.isEmpty(senderImei)) {
            return bucketDao.getByReceiverImei(senderImei);
        } else {
            return null;
        }
    }

    /**
     * Passes the array to the action DAO's insertAll; a null array is skipped, while an empty one
     * still reaches the DAO.
     */
    public void deleteItems(SenderAction... items) {
        if (null != items) {
            bucketDao.insertAll(items);
        }
    }

    /**
     * -1 marks an empty IMEI, so it can't be mistaken for a real count of 0 from the DAO.
     */
    public int getIntValue(String senderImei, int type) {
        if (!TextUtils.isEmpty(senderImei)) {
            return bucketDao.countByReceiverImeiAndSubType(senderImei, type);
        } else {
            return -1;
        }
    }

    /**
     * Both keys must be non-empty; e.g. countGalleryItems("a", "") returns -1 without a query. The
     * same -1 rule holds for countContacts, countSenderFiles, countSenderFilesAlt, countMediaItems
     * and countFileMatches.
     */
    public int countGalleryItems(String senderImei, String bucketId) {
        if (!TextUtils.isEmpty(senderImei) && !TextUtils.isEmpty(bucketId)) {
            return galleryDao.countByPath(senderImei, bucketId);
        }
        return -1;
    }

    public SenderConnection getFileRecord(String receiverImei) {
        if (!TextUtils.isEmpty(receiverImei))
            return uDao.findByReceiverImei(receiverImei);
        else
            return null;
    }

    public int countContacts(String receiverImei, String filename) {
        if (!TextUtils.isEmpty(receiverImei) && !TextUtils.isEmpty(filename)) {
            return contactDao.countByReceiverAndFullPath(receiverImei, filename);
        } else {
            return -1;
        }
    }

    /**
     * Goes through SenderGalleryDao's LIKE query, so % or _ in either argument acts as a wildcard.
     */
    public int countSenderFiles(String receiverImei, String bucketId) {
        if (!TextUtils.isEmpty(receiverImei) && !TextUtils.isEmpty(bucketId)) {
            return senderGalleryDao.count(receiverImei, bucketId);
        }
        return -1;
    }

    /**
     * Counts senderMusic rows through SenderFileDao, also matched with LIKE.
     */
    public int countSenderFilesAlt(String receiverImei, String fileName) {
        if (!TextUtils.isEmpty(receiverImei) && !TextUtils.isEmpty(fileName)) {
            return senderFileDaoAlt.count(receiverImei, fileName);
        }
        return -1;
    }

    public int countMediaItems(String receiverImei, String bucketId) {
        if (!TextUtils.isEmpty(receiverImei) && !TextUtils.isEmpty(bucketId)) {
            return senderFileDao.countByReceiverImeiAndBucketId(receiverImei, bucketId);
        }

        return -1;
    }

    /**
     * A null item, or one with an empty senderImei, is ignored rather than passed to update.
     */
    public void updateCloudItem(ReceiverConnection item) {
        if (item != null && !TextUtils.isEmpty(item.senderImei)) {
            iCloudDao.update(item);
        }
    }

    /**
     * Works in two steps: look the connection up by receiver IMEI, then delete that object. If the
     * lookup yields null, deleteFileRecordItem does nothing.
     */
    public void deleteFileRecord(String receiverImei) {

        if (!TextUtils.isEmpty(receiverImei)) {
            deleteFileRecordItem(getFileRecord(receiverImei));
        }
    }

    /**
     * observeOn moves the consumer onto the io scheduler, so the delete by sender IMEI runs after
     * this method has returned. Failures are only printed, and the caller can't tell when or
     * whether the rows are gone.
     */
    public void uploadFileAsync(String senderImei) {
        if (!TextUtils.isEmpty(senderImei)) {
            Observable.just(senderImei).observeOn(Schedulers.io()).subscribe(new Consumer<String>() {
                @Override
                public void accept(String senderImei) throws Exception {
                    if (senderImei != null) {
                        iCloudDao.deleteBySenderImei(senderImei);
                    }
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) throws Exception {
                    throwable.printStackTrace();
                }
            });
        }
    }

    /**
     * Unconditional: clears every IcloudPhoto row after a debug log.
     */
    public void deleteAllIcloudPhoto() {
        MzLog.debugWithTag("DbDataSource", "deleteAllIcloudPhoto");
        icloudPhotoDao.deleteAll();
    }

    /**
     * Returns what the DAO's pending query finds for the sender IMEI; an empty IMEI gives null.
     */
    public List<ReceiverAction> queryContacts(String senderImei) {
        if (!TextUtils.isEmpty(senderImei)) {
            return fileDao.getPendingBySenderImei(senderImei);
        } else {
            return null;
        }
    }

    /**
     * Each item goes through the photo DAO's insert, whose REPLACE strategy overwrites a stored
     * row with the same mFileName. A null or empty list does nothing, and there is one insert call
     * per item.
     */
    public void deleteIcloudPhotos(List<ICloudPhotoItem> deletedPhotos) {
        if (deletedPhotos != null && deletedPhotos.size() > 0) {

            for (ICloudPhotoItem item : deletedPhotos) {
                icloudPhotoDao.insert(item);
            }
        }
    }


    public void insertCloudItem(final ReceiverConnection item) {
        if (item != null && !TextUtils.isEmpty(item.senderImei)) {
            iCloudDao.insertAll(item);
        }
    }


    /**
     * saveItemAsync calls this on the io thread, so the senderImei check applies there too.
     */
    public void insertItemRecord(ReceiverAction item) {
        if (item != null && !TextUtils.isEmpty(item.senderImei)) {
            fileDao.insertAll(item);
        }
    }


    /**
     * Both fullPath and receiverImei are required; a record missing either is dropped.
     */
    public void insertQuery(SenderMusicRecord record) {
        if (record != null && !TextUtils.isEmpty(record.fullPath) && !TextUtils.isEmpty(record.receiverImei)) {
            galleryDao.insert(record);
        }
    }

    public void insertFileRecord(SenderConnection item) {
        if (item != null && !TextUtils.isEmpty(item.receiverImei))
            uDao.insert(item);
    }


    /**
     * Needs both receiverImei and fullPath, like the other insert guards.
     */
    public void insertContact(SenderDoc record) {
        if (record != null && !TextUtils.isEmpty(record.receiverImei) && !TextUtils.isEmpty(record.fullPath)) {
            contactDao.insert(record);
        }
    }

    public void insertSenderGallery(SenderBucket senderBucket) {
        if (senderBucket != null && !TextUtils.isEmpty(senderBucket.receiverImei) && !TextUtils.isEmpty(senderBucket.bucketId)) {
            senderGalleryDao.insert(senderBucket);
        }
    }

    /**
     * Both parts of the senderMusic key must be present before the record reaches SenderFileDao.
     */
    public void insertSenderFile(SenderFileItem senderFileItem) {
        if (senderFileItem != null && !TextUtils.isEmpty(senderFileItem.receiverImei) && !TextUtils.isEmpty(senderFileItem.fullPath)) {
            senderFileDaoAlt.insert(senderFileItem);

        }
    }

    /**
     * Inserts the video only when a sender connection exists for its receiver IMEI. The lock on
     * senderFileDao makes concurrent calls of this method run their lookup and insert one after
     * another; other methods that use the DAOs don't take this lock.
     */
    public void updateSenderFile(SenderVideo senderVideo) {
        if (senderVideo != null && !TextUtils.isEmpty(senderVideo.receiverImei) && !TextUtils.isEmpty(senderVideo.bucketId)) {
            synchronized (senderFileDao) {
                SenderConnection senderConnection = uDao.findByReceiverImei(senderVideo.receiverImei);
                if (senderConnection != null) {
                    senderFileDao.insert(senderVideo);
                }
            }

        }
    }

    /**
     * True when the SenderMusicRecordDao counts at least one row for the receiver; an empty IMEI
     * gives false.
     */
    public boolean existsFileRecord(String receiverImei) {
        boolean result = false;
        if (!TextUtils.isEmpty(receiverImei)) {
            result = galleryDao.countByReceiverImei(receiverImei) > 0;
        }
        return result;
    }

    /**
     * Role 0 skips the sync. With no subscribeOn or observeOn, the map and the consumer run on the
     * calling thread before this method returns, and an exception in either reaches the error
     * consumer. The consumer inserts a connection row for the remote IMEI when none exists, and
     * overwrites an existing row only when ActionManager's mode is 1. An empty remote IMEI makes
     * both findCloudItem and insertCloudItem no-ops.
     */
    public void syncIcloudPhotos() {
        if (MigrationConfig.getInstance(context).getRole() == 0) {
            return;
        }

        Observable.just(new Object()).map(new Function<Object, ReceiverConnection>() {

            @Override
            public ReceiverConnection apply(Object object) {
                ReceiverConnection item = new ReceiverConnection();
                item.senderImei = MigrationConfig.getInstance(context).getRemoteImei();
                item.connectTime = MigrationConfig.getInstance(context).getTimeout();
                return item;
            }
        }).subscribe(new Consumer<ReceiverConnection>() {
            @Override
            public void accept(ReceiverConnection item) throws Exception {

                // try to query record
                String senderIMEI = MigrationConfig.getInstance(context).getRemoteImei();
                // Goes through getInstance rather than this object, so it reaches the singleton
                // even when this object was built with the public constructor.
                ReceiverConnection record = DbDataSource.getInstance(context).findCloudItem(senderIMEI);
                int actionMode = ActionManager.getInstance(context).getMode();
                if (record == null) {

                    DbDataSource.getInstance(context).insertCloudItem(item);
                } else if (actionMode == 1) {
                    DbDataSource.getInstance(context).updateCloudItem(item);
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                throwable.printStackTrace();
            }
        });

    }

    /**
     * Counts through SenderMusicRecordDao's countMusic, with the same -1 rule for empty arguments.
     */
    public int countFileMatches(String receiverIMEI, String srcPath) {

        if (!TextUtils.isEmpty(receiverIMEI) && !TextUtils.isEmpty(srcPath)) {

            return galleryDao.countMusic(receiverIMEI, srcPath);
        }

        return -1;
    }

    public ReceiverConnection findCloudItem(String senderImei) {
        if (!TextUtils.isEmpty(senderImei)) {
            return iCloudDao.getBySenderImei(senderImei);
        } else {
            return null;
        }

    }


    /**
     * Deletes the given row object on the io scheduler; the method returns before the delete runs,
     * and errors are only printed.
     */
    public void uploadCloudItem(final ReceiverConnection item) {
        if (null != item) {
            Observable.just(item).observeOn(Schedulers.io()).subscribe(new Consumer<ReceiverConnection>() {
                @Override
                public void accept(ReceiverConnection item) throws Exception {
                    if (item != null) {
                        iCloudDao.delete(item);
                    }
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) throws Exception {
                    throwable.printStackTrace();
                }
            });
        }
    }

    public void deleteFileRecordItem(SenderConnection item) {
        if (item != null) {
            uDao.delete(item);
        }
    }

    /**
     * Has no guard and returns whatever the photo DAO's select gives.
     */
    public List<ICloudPhotoItem> queryAllIcloudPhotos() {
        return icloudPhotoDao.queryAll();
    }

    /**
     * Defers insertItemRecord to the io scheduler, where its senderImei check still applies.
     * Errors are printed and also logged under the DbDataSource tag.
     */
    public void saveItemAsync(final ReceiverAction receiverAction) {

        if (null == receiverAction) {
            return;
        }


        Observable.just(receiverAction).observeOn(Schedulers.io()).subscribe(new Consumer<ReceiverAction>() {
            @Override
            public void accept(ReceiverAction vo) throws Exception {
                insertItemRecord(vo);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                throwable.printStackTrace();
                MzLog.debugWithTag("DbDataSource", throwable.toString());
            }
        });
    }

    /**
     * The DAO matches the given int as an action type, for the current remote sender.
     */
    public ReceiverAction getItemById(int id) {
        // The remote IMEI is read from MigrationConfig on every call, so results follow the
        // current configuration.
        return fileDao.getByActionType(MigrationConfig.getInstance(context).getRemoteImei(), id);
    }


}
