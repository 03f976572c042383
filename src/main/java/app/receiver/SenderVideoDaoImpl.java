/*
 * Writes and counts video bucket records, each a receiver id and a bucket id, in the senderVideo
 * table through one shared Room database object. insert goes through an insert-or-replace adapter
 * inside a transaction. countByReceiverImeiAndBucketId reports how many rows match both values
 * with LIKE, so a caller can tell whether a bucket is already recorded for a receiver.
 */
package app.receiver;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.Collections;
import java.util.List;

public final class SenderVideoDaoImpl implements SenderVideoDao {
    private final RoomDatabase __db;

    private final EntityInsertionAdapter<SenderVideo> __insertionAdapterOfSenderVideo;

    public SenderVideoDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfSenderVideo = new EntityInsertionAdapter<SenderVideo>(__db) {
            @Override
            public String createQuery() {
                // OR REPLACE: a conflicting row is replaced rather than raising an error.
                return "INSERT OR REPLACE INTO `senderVideo` (`receiverImei`,`bucketId`) VALUES (?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, SenderVideo value) {
                if (value.receiverImei == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.receiverImei);
                }
                if (value.bucketId == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.bucketId);
                }
            }
        };
    }

    @Override
    public void insert(SenderVideo video) {
        __db.assertNotSuspendingTransaction();
        // The single insert runs in its own transaction. endTransaction in finally rolls it back
        // if insert throws.
        __db.beginTransaction();
        try {
            __insertionAdapterOfSenderVideo.insert(video);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public int countByReceiverImeiAndBucketId(String imei, String bucketId) {
        // Placeholder 1 is the receiver id and 2 the bucket id. Both use LIKE, so wildcards count
        // and ASCII case is ignored, and a null argument gives 0.
        final String _sql = "SELECT COUNT(*) FROM senderVideo where receiverImei LIKE ? and bucketId LIKE ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        if (imei == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, imei);
        }
        _argIndex = 2;
        if (bucketId == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, bucketId);
        }
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // COUNT(*) returns one row. The else branch covers a cursor with no rows.
            if (_cursor.moveToFirst()) {
                final int _tmp;
                _tmp = _cursor.getInt(0);
                return _tmp;
            } else {
                return 0;
            }
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
