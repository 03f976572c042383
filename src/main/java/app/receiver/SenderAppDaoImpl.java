package app.receiver;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;

import java.util.Collections;
import java.util.List;

import j0.c_2;
import l0.n_2;

/**
 * The table name is senderApp, unlike the class and interface names.
 */
public final class SenderAppDaoImpl implements SenderMusicRecordDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<SenderMusicRecord> __insertionAdapterOfSenderMusicRecord;

  public SenderAppDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    // The adapter's SQL uses INSERT OR REPLACE, so a row that clashes on a key overwrites the old
    // one instead of failing.
    this.__insertionAdapterOfSenderMusicRecord = new EntityInsertionAdapter<SenderMusicRecord>(__db) {
      @Override
      public String d() {
        return "INSERT OR REPLACE INTO `senderApp` (`packageName`,`receiverImei`,`senderData`) VALUES (?,?,?)";
      }

      @Override
      public void g(n_2 statement, SenderMusicRecord value) {
        // A null field takes the k0 path instead of m; state is a primitive, so it always goes
        // through H.
        if (value.receiverImei == null) {
          statement.k0(1);
        } else {
          statement.m(1, value.receiverImei);
        }
        if (value.fullPath == null) {
          statement.k0(2);
        } else {
          statement.m(2, value.fullPath);
        }
        statement.H(3, value.state);
      }
    };
  }

  @Override
  public void insert(final SenderMusicRecord senderMusicRecord) {
    __db.d();
    __db.e();
    // i() sits in finally, so it follows e() even when the insert throws.
    try {
      __insertionAdapterOfSenderMusicRecord.h(senderMusicRecord);
      __db.C();
    } finally {
      __db.i();
    }
  }

  @Override
  public int countMusic(String receiverImei, String path) {
    // LIKE treats % and _ in the arguments as wildcards and ignores ASCII case, so "A%" matches
    // every id starting with a or A. A null argument matches no row, so the count is 0.
    final String _sql = "SELECT COUNT(*) FROM senderApp where receiverImei LIKE ? and packageName LIKE ? and senderData == 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (receiverImei == null) {
      _statement.k0(_argIndex);
    } else {
      _statement.m(_argIndex, receiverImei);
    }
    _argIndex = 2;
    if (path == null) {
      _statement.k0(_argIndex);
    } else {
      _statement.m(_argIndex, path);
    }
    __db.d();
    final Cursor _cursor = c_2.b(__db, _statement, false, null);
    try {
      final int _result;
      // COUNT(*) always yields exactly one row; the 0 branch only guards an empty cursor.
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.u();
    }
  }

  @Override
  public int countByPath(String receiverImei, String path) {
    // Same filter as countMusic but without the senderData == 1 check, so rows with any senderData
    // value are counted.
    final String _sql = "SELECT COUNT(*) FROM senderApp where receiverImei LIKE ? and packageName LIKE ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (receiverImei == null) {
      _statement.k0(_argIndex);
    } else {
      _statement.m(_argIndex, receiverImei);
    }
    _argIndex = 2;
    if (path == null) {
      _statement.k0(_argIndex);
    } else {
      _statement.m(_argIndex, path);
    }
    __db.d();
    final Cursor _cursor = c_2.b(__db, _statement, false, null);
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
      _statement.u();
    }
  }

  @Override
  public int countByReceiverImei(String receiverImei) {
    // Filters on receiverImei alone; only rows whose senderData is 1 are counted.
    final String _sql = "SELECT COUNT(*) FROM senderApp where receiverImei LIKE ? and senderData == 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (receiverImei == null) {
      _statement.k0(_argIndex);
    } else {
      _statement.m(_argIndex, receiverImei);
    }
    __db.d();
    final Cursor _cursor = c_2.b(__db, _statement, false, null);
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
      _statement.u();
    }
  }

  /**
   * Always empty: none of the columns here need a converter.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
