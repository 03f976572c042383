/*
 * Stores and reads connection records in the receiverConnection table through one shared Room
 * database object. The constructor prepares an insert-or-ignore adapter, plus delete and update
 * adapters that match senderImei with =. It also prepares a reusable delete statement that matches
 * with LIKE. Each write method wraps its adapter or statement in a transaction, and
 * getBySenderImei maps the first matching row. Because insert skips a row that conflicts with an
 * existing one, a new connectTime for such a row reaches the table only through update.
 */
package app.receiver;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.Collections;
import java.util.List;

public final class ReceiverConnectionDaoImpl implements ReceiverConnectionDao {
    private final RoomDatabase __db;

    private final EntityInsertionAdapter<ReceiverConnection> __insertionAdapterOfReceiverConnection;

    private final EntityDeletionOrUpdateAdapter<ReceiverConnection> __deletionAdapterOfReceiverConnection;

    private final EntityDeletionOrUpdateAdapter<ReceiverConnection> __updateAdapterOfReceiverConnection;

    private final SharedSQLiteStatement __preparedStmtOfDeleteQuery;

    public ReceiverConnectionDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfReceiverConnection = new EntityInsertionAdapter<ReceiverConnection>(__db) {
            @Override
            public String createQuery() {
                // OR IGNORE: a row that conflicts with an existing one is dropped silently, and
                // the existing row keeps its old connectTime.
                return "INSERT OR IGNORE INTO `receiverConnection` (`senderImei`,`connectTime`) VALUES (?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, ReceiverConnection value) {
                if (value.senderImei == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.senderImei);
                }
                stmt.bindLong(2, value.connectTime);
            }
        };
        this.__deletionAdapterOfReceiverConnection = new EntityDeletionOrUpdateAdapter<ReceiverConnection>(__db) {
            @Override
            public String createQuery() {
                // Matches the id with =, so a null id deletes nothing.
                return "DELETE FROM `receiverConnection` WHERE `senderImei` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, ReceiverConnection value) {
                if (value.senderImei == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.senderImei);
                }
            }
        };
        this.__updateAdapterOfReceiverConnection = new EntityDeletionOrUpdateAdapter<ReceiverConnection>(__db) {
            @Override
            public String createQuery() {
                // The id is bound twice, as the new value and in the WHERE clause. So update can
                // change connectTime but never moves a row to another id.
                return "UPDATE OR ABORT `receiverConnection` SET `senderImei` = ?,`connectTime` = ? WHERE `senderImei` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, ReceiverConnection value) {
                if (value.senderImei == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.senderImei);
                }
                stmt.bindLong(2, value.connectTime);
                if (value.senderImei == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.senderImei);
                }
            }
        };
        this.__preparedStmtOfDeleteQuery = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Unlike the delete adapter, this matches with LIKE. Wildcard characters in the id
                // can remove rows of several senders, and a null id removes none.
                final String _query = "DELETE FROM receiverConnection where senderImei LIKE ?";
                return _query;
            }
        };
    }

    @Override
    public ReceiverConnection getBySenderImei(String senderImei) {
        // LIKE lookup: % and _ in the id act as wildcards and ASCII case is ignored.
        final String _sql = "SELECT * FROM receiverConnection where senderImei LIKE ?";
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
            final int _cursorIndexOfConnectTime = CursorUtil.getColumnIndexOrThrow(_cursor, "connectTime");
            final ReceiverConnection _result;
            // Only the first matching row is read, and null is returned when none matches.
            if (_cursor.moveToFirst()) {
                _result = new ReceiverConnection();
                if (_cursor.isNull(_cursorIndexOfSenderImei)) {
                    _result.senderImei = null;
                } else {
                    _result.senderImei = _cursor.getString(_cursorIndexOfSenderImei);
                }
                _result.connectTime = _cursor.getLong(_cursorIndexOfConnectTime);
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
    public void update(ReceiverConnection connects) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // handle updates the one record. The count of changed rows is discarded, so an id with
            // no row passes without error.
            __updateAdapterOfReceiverConnection.handle(connects);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteBySenderImei(String senderImei) {
        __db.assertNotSuspendingTransaction();
        // The shared statement is compiled once and reused. The release in finally hands it back
        // so the next call can take it.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteQuery.acquire();
        int _argIndex = 1;
        if (senderImei == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, senderImei);
        }
        // Arguments are bound before the transaction opens. The delete runs and commits inside it.
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteQuery.release(_stmt);
        }
    }

    @Override
    public void delete(ReceiverConnection... connects) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // All given records are deleted in one transaction. If one delete throws, none take
            // effect.
            __deletionAdapterOfReceiverConnection.handleMultiple(connects);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void insertAll(ReceiverConnection... connects) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // Conflicting rows are skipped by OR IGNORE without an exception, so the transaction
            // still commits the rest.
            __insertionAdapterOfReceiverConnection.insert(connects);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
