/*
 * Builds the Room insertion and deletion adapters for ReceiverApp rows in the receiverApp table,
 * sharing the database object passed to the constructor. The class shown declares no query or
 * write methods, so here the adapters are only prepared.
 */
package app.receiver;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.Collections;
import java.util.List;

public final class ReceiverAppDaoImpl implements ReceiverAppDao {
    private final RoomDatabase __db;

    private final EntityInsertionAdapter<ReceiverApp> __insertionAdapterOfReceiverApp;

    private final EntityDeletionOrUpdateAdapter<ReceiverApp> __deletionAdapterOfReceiverApp;

    public ReceiverAppDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfReceiverApp = new EntityInsertionAdapter<ReceiverApp>(__db) {
            @Override
            public String createQuery() {
                // OR REPLACE, so a row that conflicts with an existing one overwrites it instead
                // of failing.
                return "INSERT OR REPLACE INTO `receiverApp` (`packageName`,`senderImei`) VALUES (?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, ReceiverApp value) {
                if (value.packageName == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.packageName);
                }
                if (value.senderImei == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.senderImei);
                }
            }
        };
        this.__deletionAdapterOfReceiverApp = new EntityDeletionOrUpdateAdapter<ReceiverApp>(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM `receiverApp` WHERE `senderImei` = ? AND `packageName` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, ReceiverApp value) {
                if (value.senderImei == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.senderImei);
                }
                if (value.packageName == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.packageName);
                }
            }
        };
    }

    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
