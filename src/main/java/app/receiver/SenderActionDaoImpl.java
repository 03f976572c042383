/*
 * Stores and reads sent-action records in the senderAction table through one shared Room database
 * object. insertAll writes through an insert-or-replace adapter in one transaction.
 * countByReceiverImeiAndSubType reads a single COUNT(*) value, and getByReceiverImei maps every
 * matching row to a new SenderAction. Both reads match the receiver id with LIKE and release their
 * cursor and pooled query in finally blocks.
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

public final class SenderActionDaoImpl implements SenderActionDao {
    private final RoomDatabase __db;

    private final EntityInsertionAdapter<SenderAction> __insertionAdapterOfSenderAction;

    private final EntityDeletionOrUpdateAdapter<SenderAction> __deletionAdapterOfSenderAction;

    public SenderActionDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfSenderAction = new EntityInsertionAdapter<SenderAction>(__db) {
            @Override
            public String createQuery() {
                // OR REPLACE: a row that conflicts with an existing one overwrites it, including
                // its actionName.
                return "INSERT OR REPLACE INTO `senderAction` (`receiverImei`,`actionName`,`actionType`,`actionSubType`) VALUES (?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, SenderAction value) {
                if (value.receiverImei == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.receiverImei);
                }
                if (value.actionName == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.actionName);
                }
                stmt.bindLong(3, value.actionType);
                stmt.bindLong(4, value.actionSubType);
            }
        };
        this.__deletionAdapterOfSenderAction = new EntityDeletionOrUpdateAdapter<SenderAction>(__db) {
            @Override
            public String createQuery() {
                // Matches on receiver id, type and subtype. bind fills these three placeholders in
                // that order and leaves actionName out.
                return "DELETE FROM `senderAction` WHERE `receiverImei` = ? AND `actionType` = ? AND `actionSubType` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, SenderAction value) {
                if (value.receiverImei == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.receiverImei);
                }
                stmt.bindLong(2, value.actionType);
                stmt.bindLong(3, value.actionSubType);
            }
        };
    }

    @Override
    public int countByReceiverImeiAndSubType(String imei, int actionSubType) {
        // == is SQLite's equality operator, the same as =. Placeholder 1 is the id and 2 the
        // subtype, so the binds below must keep that order.
        final String _sql = "SELECT COUNT(*) FROM senderAction where receiverImei LIKE ? AND ? == actionSubType";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        if (imei == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, imei);
        }
        _argIndex = 2;
        _statement.bindLong(_argIndex, actionSubType);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // COUNT(*) returns one row, so this reads the count. Example: two rows for id "a" with
            // subtype 3 give 2 for ("a", 3) and 0 for ("a", 4). The else branch only covers a
            // cursor without rows.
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

    @Override
    public List<SenderAction> getByReceiverImei(String imei) {
        // LIKE match on the receiver id: % and _ act as wildcards and ASCII case is ignored. A
        // null id returns an empty list.
        final String _sql = "SELECT * FROM senderAction where receiverImei LIKE ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (imei == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, imei);
        }
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfReceiverImei = CursorUtil.getColumnIndexOrThrow(_cursor, "receiverImei");
            final int _cursorIndexOfActionName = CursorUtil.getColumnIndexOrThrow(_cursor, "actionName");
            final int _cursorIndexOfActionType = CursorUtil.getColumnIndexOrThrow(_cursor, "actionType");
            final int _cursorIndexOfActionSubType = CursorUtil.getColumnIndexOrThrow(_cursor, "actionSubType");
            // Sized from the row count, the list is empty, never null, when nothing matches. Null
            // text columns stay null in each mapped object.
            final List<SenderAction> _result = new ArrayList<SenderAction>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final SenderAction _item;
                _item = new SenderAction();
                if (_cursor.isNull(_cursorIndexOfReceiverImei)) {
                    _item.receiverImei = null;
                } else {
                    _item.receiverImei = _cursor.getString(_cursorIndexOfReceiverImei);
                }
                if (_cursor.isNull(_cursorIndexOfActionName)) {
                    _item.actionName = null;
                } else {
                    _item.actionName = _cursor.getString(_cursorIndexOfActionName);
                }
                _item.actionType = _cursor.getInt(_cursorIndexOfActionType);
                _item.actionSubType = _cursor.getInt(_cursorIndexOfActionSubType);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public void insertAll(SenderAction... actions) {
        __db.assertNotSuspendingTransaction();
        // Every action of one call commits together or, if insert throws, none does.
        __db.beginTransaction();
        try {
            __insertionAdapterOfSenderAction.insert(actions);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    /**
     * No type converters are needed, since the mapped fields are only String and int.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
