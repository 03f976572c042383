/*
 * Room data-access implementation for the senderApp table: one insert that writes a
 * SenderMusicRecord and three COUNT queries filtered by receiver and package name with LIKE
 * matching. The insert runs inside a transaction opened and closed around an insertion adapter
 * built once in the constructor. Each count acquires a pooled RoomSQLiteQuery, binds its
 * arguments, reads the single count from the cursor, then closes the cursor and releases the
 * query.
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

public final class SenderAppDaoImpl implements SenderMusicRecordDao {
  private final RoomDatabase __db;

  /**
   * Compiled once in the constructor, so every insert call reuses the same SQL text and bind
   * order.
   */
  private final EntityInsertionAdapter<SenderMusicRecord> __insertionAdapterOfSenderMusicRecord;

  public SenderAppDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSenderMusicRecord = new EntityInsertionAdapter<SenderMusicRecord>(__db) {
      @Override
      public String createQuery() {
        // INSERT OR REPLACE means a row that clashes on a unique key is replaced instead of
        // raising a constraint error.
        return "INSERT OR REPLACE INTO `senderApp` (`packageName`,`receiverImei`,`senderData`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, SenderMusicRecord value) {
        // A null field takes the bindNull path instead of bindString; state is a primitive, so it
        // always goes through bindLong.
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
        statement.bindLong(3, value.state);
      }
    };
  }

  @Override
  public void insert(final SenderMusicRecord senderMusicRecord) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    // endTransaction() sits in finally, so it follows beginTransaction() even when the insert
    // throws.
    try {
      __insertionAdapterOfSenderMusicRecord.insert(senderMusicRecord);
      // Marking the transaction successful before endTransaction is what commits it; if the insert
      // throws, this line is skipped and endTransaction rolls the work back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int countMusic(String receiverImei, String path) {
    // Counts only rows whose senderData equals 1. LIKE treats % and _ as wildcards, so a path
    // argument of "a%" counts every package name starting with "a".
    final String _sql = "SELECT COUNT(*) FROM senderApp where receiverImei LIKE ? and packageName LIKE ? and senderData == 1";
    // The argument count of 2 must match the two placeholders in the SQL.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // A null argument makes "LIKE NULL" evaluate to NULL, so no row matches and the count is 0.
    if (receiverImei == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, receiverImei);
    }
    _argIndex = 2;
    if (path == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, path);
    }
    __db.assertNotSuspendingTransaction();
    // The false flag asks for no cursor copy, and the null means there is no cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // COUNT(*) always yields one row, so the 0 branch is only a fallback for an empty cursor.
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      // The cursor is closed before the query goes back to the pool, because release makes it
      // reusable by other calls.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int countByPath(String receiverImei, String path) {
    // Same query as countMusic without the senderData filter, so for equal arguments the result is
    // never below countMusic's.
    final String _sql = "SELECT COUNT(*) FROM senderApp where receiverImei LIKE ? and packageName LIKE ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (receiverImei == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, receiverImei);
    }
    _argIndex = 2;
    if (path == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, path);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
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

  @Override
  public int countByReceiverImei(String receiverImei) {
    // Filters on the receiver alone plus senderData equal to 1, across all package names.
    final String _sql = "SELECT COUNT(*) FROM senderApp where receiverImei LIKE ? and senderData == 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (receiverImei == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, receiverImei);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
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

  /**
   * An empty list means this DAO relies on no TypeConverter classes.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
