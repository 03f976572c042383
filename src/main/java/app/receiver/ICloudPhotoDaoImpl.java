/*
 * Implements ICloudPhotoDao on a RoomDatabase. The constructor prepares an insertion adapter for
 * the five stored IcloudPhoto columns and a reusable DELETE statement. insert and deleteAll run
 * these inside transactions, and queryAll reads every row through a cursor into new
 * ICloudPhotoItem objects. Each method asserts that it is not inside a suspending transaction
 * before touching the database.
 */
package app.receiver;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ICloudPhotoDaoImpl implements ICloudPhotoDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<ICloudPhotoItem> __insertionAdapterOfICloudPhotoItem;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public ICloudPhotoDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    // Binds the five columns in order. The two strings may be bound as NULL and the three longs
    // are bound as they are. mDownloaded is not among them, so it is never written.
    this.__insertionAdapterOfICloudPhotoItem = new EntityInsertionAdapter<ICloudPhotoItem>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `IcloudPhoto` (`mFileName`,`mUrl`,`mCreatedTime`,`mModifyTime`,`mFileSize`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ICloudPhotoItem value) {
        if (value.mFileName == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.mFileName);
        }
        if (value.mUrl == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.mUrl);
        }
        stmt.bindLong(3, value.mCreatedTime);
        stmt.bindLong(4, value.mModifyTime);
        stmt.bindLong(5, value.mFileSize);
      }
    };
    // SharedSQLiteStatement compiles the DELETE once and hands the same statement out to later
    // deleteAll calls.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM IcloudPhoto";
        return _query;
      }
    };
  }

  // The whole varargs array is written in one transaction, so an exception on any item skips
  // setTransactionSuccessful and rolls all of them back.
  @Override
  public void insert(ICloudPhotoItem... items) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfICloudPhotoItem.insert(items);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired before the transaction and released only after endTransaction, so
    // it stays held until the delete has been committed or rolled back.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public List<ICloudPhotoItem> queryAll() {
    final String _sql = "SELECT * FROM IcloudPhoto";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are looked up once before the loop; getColumnIndexOrThrow throws if the
      // table lacks any of the five columns.
      final int _cursorIndexOfMFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "mFileName");
      final int _cursorIndexOfMUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "mUrl");
      final int _cursorIndexOfMCreatedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "mCreatedTime");
      final int _cursorIndexOfMModifyTime = CursorUtil.getColumnIndexOrThrow(_cursor, "mModifyTime");
      final int _cursorIndexOfMFileSize = CursorUtil.getColumnIndexOrThrow(_cursor, "mFileSize");
      // Presized from getCount; an empty table yields an empty list, never null.
      final List<ICloudPhotoItem> _result = new ArrayList<ICloudPhotoItem>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ICloudPhotoItem _item;
        // Starts from the no-arg constructor and then overwrites every column it reads, so
        // mDownloaded keeps its false default.
        _item = new ICloudPhotoItem();
        if (_cursor.isNull(_cursorIndexOfMFileName)) {
          _item.mFileName = null;
        } else {
          _item.mFileName = _cursor.getString(_cursorIndexOfMFileName);
        }
        if (_cursor.isNull(_cursorIndexOfMUrl)) {
          _item.mUrl = null;
        } else {
          _item.mUrl = _cursor.getString(_cursorIndexOfMUrl);
        }
        _item.mCreatedTime = _cursor.getLong(_cursorIndexOfMCreatedTime);
        _item.mModifyTime = _cursor.getLong(_cursorIndexOfMModifyTime);
        _item.mFileSize = _cursor.getLong(_cursorIndexOfMFileSize);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Runs even when a read throws, so the cursor is closed and the pooled query is returned.
      _cursor.close();
      _statement.release();
    }
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
