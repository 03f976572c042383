/*
 * Provides one process-wide Room database file, migration-room.db, and hands out the DAOs for
 * receiver, sender and iCloud photo records. Callers go through getInstance, which builds the
 * database on first use and registers two schema migrations so an older file is upgraded step by
 * step, from 1 to 2 to 3.
 */
package com.quadato.datamigration.persistence;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import app.receiver.ICloudPhotoDao;
import app.receiver.ReceiverActionDao;
import app.receiver.ReceiverAppDao;
import app.receiver.ReceiverConnectionDao;
import app.receiver.SenderActionDao;
import app.receiver.SenderConnectionDao;
import app.receiver.SenderDocDao;
import app.receiver.SenderFileDao;
import app.receiver.SenderGalleryDao;
import app.receiver.SenderMusicRecordDao;
import app.receiver.SenderVideoDao;

public abstract class MigrationDataBase extends RoomDatabase {
    /**
     * Adds senderDoc; the composite key lets one path be recorded once per receiver, and ON DELETE
     * CASCADE removes a receiver's rows when its senderConnection row is deleted.
     */
    static final Migration MIGRATION_1_2 = new Migration(1, 2) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("CREATE TABLE `senderDoc` (`receiverImei` TEXT NOT NULL, " +
                    "`fullPath` TEXT NOT NULL, PRIMARY KEY(`receiverImei`, `fullPath`), " +
                    " FOREIGN KEY (receiverImei) REFERENCES senderConnection(receiverImei) ON DELETE CASCADE)");
        }
    };
    /**
     * Adds IcloudPhoto keyed by mFileName alone, so a second photo with the same file name
     * conflicts with the first.
     */
    static final Migration MIGRATION_2_3 = new Migration(2, 3) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("CREATE TABLE `IcloudPhoto` " +
                    "(`mFileName` TEXT NOT NULL, " +
                    "`mUrl` TEXT NOT NULL," +
                    "`mCreatedTime` INTEGER NOT NULL, " +
                    "`mModifyTime` INTEGER NOT NULL, " +
                    "`mFileSize` INTEGER NOT NULL, PRIMARY KEY(`mFileName`))");
        }
    };

    /**
     * Volatile so a thread passing the unlocked null check sees a fully built database.
     */
    private static volatile MigrationDataBase instance;

    /**
     * Double-checked locking builds the database once; the context is used only on that first call
     * and reduced to the application context, and allowMainThreadQueries lets DAO calls run on the
     * UI thread.
     */
    public static MigrationDataBase getInstance(Context context) {
        if (instance==null) {
            synchronized (MigrationDataBase.class) {
                if (instance==null) {
                    instance = Room.databaseBuilder(context.getApplicationContext(), MigrationDataBase.class
                            , "migration-room.db")
                            .allowMainThreadQueries()
                            .addMigrations(MIGRATION_1_2, MIGRATION_2_3)
                            .build();
                }
            }
        }
        return instance;
    }

    public abstract ReceiverAppDao receiverAppDao();
    public abstract ReceiverActionDao receiverActionDao();
    public abstract ReceiverConnectionDao receiverConnectionDao();

    public abstract SenderActionDao senderActionDao();
    public abstract SenderConnectionDao senderConnectionDao();
    public abstract SenderFileDao senderFileDao();

    public abstract SenderDocDao senderDocDao();
    public abstract SenderGalleryDao senderGalleryDao();
    public abstract SenderVideoDao senderVideoDao();
    public abstract SenderMusicRecordDao senderMusicRecordDao();

    public abstract ICloudPhotoDao iCloudPhotoDao();

    /**
     * Does nothing as written; being public and non-final, a subclass may override it.
     */
    public void onOpenHook(){};

}
