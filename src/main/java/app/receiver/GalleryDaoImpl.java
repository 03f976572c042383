/*
 * Implements SenderGalleryDao on a RoomDatabase with Room's runtime classes. The constructor
 * builds an insertion adapter that holds the INSERT OR REPLACE statement for senderGallery and its
 * column binding. insert runs that adapter inside a transaction. count binds two LIKE arguments
 * into a pooled query and reads the single COUNT(*) value from the cursor.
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

@SuppressWarnings({"unchecked", "deprecation"})
public final class GalleryDaoImpl implements SenderGalleryDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<SenderBucket> __insertionAdapterOfSenderBucket;

  public GalleryDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    // Maps the two SenderBucket fields to placeholders 1 and 2 in column order; a null field is
    // bound as SQL NULL rather than failing.
    this.__insertionAdapterOfSenderBucket = new EntityInsertionAdapter<SenderBucket>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `senderGallery` (`receiverImei`,`bucketId`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SenderBucket value) {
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
  public void insert(SenderBucket senderBucket) {
    // Fails fast if called inside a suspending transaction. endTransaction in the finally block
    // commits only when setTransactionSuccessful was reached, and otherwise rolls back.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfSenderBucket.insert(senderBucket);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int count(String receiverImei, String bucketId) {
    // LIKE turns % and _ into wildcards and ignores ASCII case, so count("a%", "b") also matches
    // receiver "abc". A null argument binds NULL, and LIKE NULL is never true, so the count is 0.
    final String _sql = "SELECT COUNT(*) FROM senderGallery where receiverImei LIKE ? and bucketId LIKE ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (receiverImei == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, receiverImei);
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
      final int _result;
      // COUNT(*) always yields one row; the 0 branch covers only an empty cursor.
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the pooled statement in finally happens even when reading
      // throws.
      _cursor.close();
      _statement.release();
    }
  }

  // Reports no type converters, since both columns are plain strings.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
