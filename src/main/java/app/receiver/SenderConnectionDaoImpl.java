/*
 * Room data-access implementation for the senderConnection table, turning SenderConnection objects
 * into rows and back. Insert and delete each pass their whole varargs array to an adapter built
 * once in the constructor, inside a single transaction. The lookup runs a LIKE query and maps the
 * first matching row to a new SenderConnection, or returns null when nothing matches.
 */
package app.receiver;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;

import java.util.Collections;
import java.util.List;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

public final class SenderConnectionDaoImpl implements SenderConnectionDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<SenderConnection> __insertionAdapterOfSenderConnection;

  /**
   * Deletes by receiverImei alone, so connectTime on the passed object plays no part in which row
   * is removed.
   */
  private final EntityDeletionOrUpdateAdapter<SenderConnection> __deletionAdapterOfSenderConnection;

  public SenderConnectionDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSenderConnection = new EntityInsertionAdapter<SenderConnection>(__db) {
      @Override
      public String createQuery() {
        // A row clashing on a unique key is replaced, so a second insert for the same key
        // overwrites the earlier connectTime.
        return "INSERT OR REPLACE INTO `senderConnection` (`receiverImei`,`connectTime`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, SenderConnection value) {
        if (value.receiverImei == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, value.receiverImei);
        }
        // connectTime is a primitive long, so it never needs a null check.
        statement.bindLong(2, value.connectTime);
      }
    };
    this.__deletionAdapterOfSenderConnection = new EntityDeletionOrUpdateAdapter<SenderConnection>(__db) {
      @Override
      public String createQuery() {
        // Deletion uses exact "=" matching, unlike the LIKE matching in findByReceiverImei.
        return "DELETE FROM `senderConnection` WHERE `receiverImei` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, SenderConnection value) {
        // A null receiverImei binds NULL, and "= NULL" matches no row, so such an object deletes
        // nothing.
        if (value.receiverImei == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, value.receiverImei);
        }
      }
    };
  }

  @Override
  public void insert(final SenderConnection... senderConnection) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The whole array goes through one call, so every row is handled inside the same
      // beginTransaction() and endTransaction() bracket.
      __insertionAdapterOfSenderConnection.insert(senderConnection);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final SenderConnection... senderConnection) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handleMultiple runs the delete once per element; an empty array runs none, but the empty
      // transaction still commits.
      __deletionAdapterOfSenderConnection.handleMultiple(senderConnection);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public SenderConnection findByReceiverImei(String imei) {
    // LIKE may match several rows, for example "%" matches them all; without ORDER BY, which row
    // is returned first is unspecified.
    final String _sql = "SELECT * FROM senderConnection where receiverImei LIKE ?";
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
      // Both column indexes are resolved by name, and a missing column throws before any row is
      // read.
      final int _cursorIndexOfReceiverImei = CursorUtil.getColumnIndexOrThrow(_cursor, "receiverImei");
      final int _cursorIndexOfConnectTime = CursorUtil.getColumnIndexOrThrow(_cursor, "connectTime");
      final SenderConnection _result;
      // No matching row gives null, so callers must check the result before use.
      if (_cursor.moveToFirst()) {
        _result = new SenderConnection();
        if (_cursor.isNull(_cursorIndexOfReceiverImei)) {
          _result.receiverImei = null;
        } else {
          _result.receiverImei = _cursor.getString(_cursorIndexOfReceiverImei);
        }
        _result.connectTime = _cursor.getLong(_cursorIndexOfConnectTime);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // Closing the cursor before releasing the pooled query keeps the statement from being reused
      // while still in use.
      _cursor.close();
      _statement.release();
    }
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
