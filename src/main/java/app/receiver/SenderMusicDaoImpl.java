/*
 * Writes and counts file records, each a receiver id and a full path, in the senderMusic table,
 * implementing SenderFileDao for SenderFileItem values. insert uses an insert-or-replace adapter
 * inside a transaction. count reports how many rows match an id and path, both compared with LIKE.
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

public final class SenderMusicDaoImpl implements SenderFileDao {
    private final RoomDatabase __db;

    private final EntityInsertionAdapter<SenderFileItem> __insertionAdapterOfSenderFileItem;

    public SenderMusicDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfSenderFileItem = new EntityInsertionAdapter<SenderFileItem>(__db) {
            @Override
            public String createQuery() {
                // OR REPLACE, so saving a conflicting record again overwrites it instead of
                // failing.
                return "INSERT OR REPLACE INTO `senderMusic` (`receiverImei`,`fullPath`) VALUES (?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, SenderFileItem value) {
                if (value.receiverImei == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.receiverImei);
                }
                if (value.fullPath == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.fullPath);
                }
            }
        };
    }

    @Override
    public void insert(SenderFileItem item) {
        __db.assertNotSuspendingTransaction();
        // The single insert runs in its own transaction. endTransaction in finally rolls it back
        // if insert throws.
        __db.beginTransaction();
        try {
            __insertionAdapterOfSenderFileItem.insert(item);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public int count(String imei, String fullPath) {
        // Both arguments are LIKE patterns: a path containing % or _ matches more than itself, and
        // letters compare without regard to ASCII case. A null argument makes the count 0.
        final String _sql = "SELECT COUNT(*) FROM senderMusic where receiverImei LIKE ? and fullPath LIKE ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        if (imei == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, imei);
        }
        _argIndex = 2;
        if (fullPath == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, fullPath);
        }
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // COUNT(*) yields one row. A result of 0 means no stored row matches the id and path
            // pair.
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
