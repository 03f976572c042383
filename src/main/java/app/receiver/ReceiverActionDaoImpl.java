/*
 * Stores and reads action records in the receiverAction table through a Room database object that
 * the constructor receives and every method shares. Writes go through a prebuilt insertion adapter
 * inside a transaction. Reads bind their arguments to a pooled query, map each cursor row to a new
 * ReceiverAction by column name, and release the cursor and query in finally blocks. The
 * constructor also builds a delete adapter matching on senderImei and actionType.
 */
package app.receiver;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ReceiverActionDaoImpl implements ReceiverActionDao {
    private final RoomDatabase __db;

    private final EntityInsertionAdapter<ReceiverAction> __insertionAdapterOfReceiverAction;

    private final EntityDeletionOrUpdateAdapter<ReceiverAction> __deletionAdapterOfReceiverAction;

    public ReceiverActionDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfReceiverAction = new EntityInsertionAdapter<ReceiverAction>(__db) {
            @Override
            public String createQuery() {
                // INSERT OR REPLACE: a row that conflicts with a key of an existing row replaces
                // it rather than failing, so saving again overwrites the stored status.
                return "INSERT OR REPLACE INTO `receiverAction` (`senderImei`,`actionType`,`status`) VALUES (?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, ReceiverAction value) {
                if (value.senderImei == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.senderImei);
                }
                stmt.bindLong(2, value.actionType);
                stmt.bindLong(3, value.status);
            }
        };
        this.__deletionAdapterOfReceiverAction = new EntityDeletionOrUpdateAdapter<ReceiverAction>(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM `receiverAction` WHERE `senderImei` = ? AND `actionType` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, ReceiverAction value) {
                if (value.senderImei == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.senderImei);
                }
                stmt.bindLong(2, value.actionType);
            }
        };
    }

    @Override
    public void insertAll(ReceiverAction... actions) {
        // Room check that rejects this blocking call when it is made inside a suspending
        // transaction.
        __db.assertNotSuspendingTransaction();
        // All rows of one call commit together. If insert throws, setTransactionSuccessful is
        // skipped and endTransaction in finally rolls every row back.
        __db.beginTransaction();
        try {
            __insertionAdapterOfReceiverAction.insert(actions);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public ReceiverAction getByActionType(String senderImei, int actionType) {
        // The row of this sender only: the key is (senderImei, actionType). Matching the type
        // alone let another sender's row stop this sender's row from being saved.
        final String _sql = "SELECT * FROM receiverAction where senderImei = ? AND actionType = ?";
        // Pooled query with two argument slots. The release in the finally block hands it back to
        // the pool after the cursor is closed.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        // A null id binds SQL NULL, and `senderImei = NULL` is never true in SQL, so a null id
        // always yields null here.
        if (senderImei == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, senderImei);
        }
        _statement.bindLong(2, actionType);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // Column positions are looked up by name once, before any row is read. A missing
            // column throws rather than reading the wrong field.
            final int _cursorIndexOfSenderImei = CursorUtil.getColumnIndexOrThrow(_cursor, "senderImei");
            final int _cursorIndexOfActionType = CursorUtil.getColumnIndexOrThrow(_cursor, "actionType");
            final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
            final ReceiverAction _result;
            // Only the first matching row is read. With no rows the result is null, so callers
            // must check for null.
            if (_cursor.moveToFirst()) {
                _result = new ReceiverAction();
                if (_cursor.isNull(_cursorIndexOfSenderImei)) {
                    _result.senderImei = null;
                } else {
                    _result.senderImei = _cursor.getString(_cursorIndexOfSenderImei);
                }
                _result.actionType = _cursor.getInt(_cursorIndexOfActionType);
                _result.status = _cursor.getInt(_cursorIndexOfStatus);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<ReceiverAction> getPendingBySenderImei(String senderImei) {
        // status = 5 is fixed in the SQL. LIKE treats the id as a pattern, so % and _ act as
        // wildcards and ASCII letters match without regard to case. A null id matches nothing.
        final String _sql = "SELECT * FROM receiverAction where senderImei LIKE ? AND status = 5";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (senderImei == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, senderImei);
        }
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfSenderImei = CursorUtil.getColumnIndexOrThrow(_cursor, "senderImei");
            final int _cursorIndexOfActionType = CursorUtil.getColumnIndexOrThrow(_cursor, "actionType");
            final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
            // The list is sized from the row count and is empty, never null, when no row matches.
            final List<ReceiverAction> _result = new ArrayList<ReceiverAction>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final ReceiverAction _item;
                _item = new ReceiverAction();
                if (_cursor.isNull(_cursorIndexOfSenderImei)) {
                    _item.senderImei = null;
                } else {
                    _item.senderImei = _cursor.getString(_cursorIndexOfSenderImei);
                }
                _item.actionType = _cursor.getInt(_cursorIndexOfActionType);
                _item.status = _cursor.getInt(_cursorIndexOfStatus);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * No type converters are needed, since the mapped fields are only String and int.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
