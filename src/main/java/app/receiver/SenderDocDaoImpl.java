/*
 * Room data-access implementation for the senderDoc table: inserts a SenderDoc's receiver id and
 * full path, and counts rows whose receiver id and full path match two LIKE patterns. The insert
 * runs in its own transaction around an adapter built once in the constructor. The count acquires
 * a pooled query, reads the single COUNT result, then closes the cursor and releases the query.
 */
package app.receiver;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;

import java.util.Collections;
import java.util.List;

import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

public final class SenderDocDaoImpl implements SenderDocDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<SenderDoc> __insertionAdapterOfSenderDoc;

  public SenderDocDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSenderDoc = new EntityInsertionAdapter<SenderDoc>(__db) {
      @Override
      public String createQuery() {
        // A row clashing on a unique key is replaced rather than raising a constraint error.
        return "INSERT OR REPLACE INTO `senderDoc` (`receiverImei`,`fullPath`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, SenderDoc value) {
        // A null field takes the bindNull path instead of bindString.
        if (value.receiverImei == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, value.receiverImei);
        }
        if (value.fullPath == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, value.fullPath);
        }
      }
    };
  }

  @Override
  public void insert(final SenderDoc senderDoc) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfSenderDoc.insert(senderDoc);
      // Without this call, endTransaction rolls back the insert instead of committing it.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int countByReceiverAndFullPath(String receiverImei, String path) {
    // Paths holding % or _ act as patterns, so "a_b" also counts a stored "axb"; SQLite's LIKE
    // also ignores ASCII case.
    final String _sql = "SELECT COUNT(*) FROM senderDoc where receiverImei LIKE ? and fullPath LIKE ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (receiverImei == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, receiverImei);
    }
    _argIndex = 2;
    // A null path makes "LIKE NULL" match no row, so the result is 0.
    if (path == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, path);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // COUNT(*) returns one row even with no matches, so the 0 branch is only a fallback.
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
