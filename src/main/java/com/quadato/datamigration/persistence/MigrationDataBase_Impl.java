/*
 * Implements a Room database that creates, checks and opens an eleven-table SQLite schema at
 * version 3, and hands out one DAO object per interface. RoomDatabase calls createOpenHelper() to
 * get a helper whose callback builds the tables on a new file, drops and rebuilds them on a
 * destructive upgrade, compares each table with an expected TableInfo, and on every open turns on
 * foreign keys, prepares the invalidation tracker and runs the user callbacks. The sender-side
 * tables hang off senderConnection by receiverImei and the receiver-side tables hang off
 * receiverConnection by senderImei, each with ON DELETE CASCADE, while IcloudPhoto stands alone.
 * clearAllTables() empties every table in one transaction and then compacts the file. Each DAO
 * getter builds its implementation on first use, passing in this database, and caches it in a
 * volatile field.
 */
package com.quadato.datamigration.persistence;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.receiver.SenderGalleryDao;
import app.receiver.GalleryDaoImpl;
import app.receiver.ICloudPhotoDao;
import app.receiver.ICloudPhotoDaoImpl;
import app.receiver.ReceiverActionDao;
import app.receiver.ReceiverActionDaoImpl;
import app.receiver.ReceiverAppDao;
import app.receiver.ReceiverAppDaoImpl;
import app.receiver.ReceiverConnectionDao;
import app.receiver.ReceiverConnectionDaoImpl;
import app.receiver.SenderActionDao;
import app.receiver.SenderActionDaoImpl;
import app.receiver.SenderMusicRecordDao;
import app.receiver.SenderAppDaoImpl;
import app.receiver.SenderConnectionDao;
import app.receiver.SenderConnectionDaoImpl;
import app.receiver.SenderDocDao;
import app.receiver.SenderDocDaoImpl;
import app.receiver.SenderFileDao;
import app.receiver.SenderMusicDaoImpl;
import app.receiver.SenderVideoDao;
import app.receiver.SenderVideoDaoImpl;

/**
 * Database class behind the eleven DAOs. The schema it creates must match what onValidateSchema()
 * in the open callback expects, or the check there fails on the first table that differs.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class MigrationDataBase_Impl extends MigrationDataBase {
    // Set by senderConnectionDao() on its first call and reused after that. It is volatile so the
    // getter's unlocked first read sees either null or a fully built object, never a half-built
    // one.
    private volatile SenderConnectionDao _senderConnectionDao;

    // Filled once by senderActionDao(), with the same lazy caching as the field above.
    private volatile SenderActionDao _senderActionDao;

    // Filled once by senderMusicRecordDao().
    private volatile SenderMusicRecordDao _senderAppDao;

    // Filled once by senderGalleryDao().
    private volatile SenderGalleryDao _senderGalleryDao;

    // Filled once by senderVideoDao().
    private volatile SenderVideoDao _senderVideoDao;

    // Filled once by senderFileDao().
    private volatile SenderFileDao _senderMusicDao;

    // Filled once by senderDocDao().
    private volatile SenderDocDao _senderDocDao;

    // Filled once by receiverConnectionDao().
    private volatile ReceiverConnectionDao _receiverConnectionDao;

    // Filled once by receiverActionDao().
    private volatile ReceiverActionDao _receiverActionDao;

    // Filled once by receiverAppDao().
    private volatile ReceiverAppDao _receiverAppDao;

    // Filled once by iCloudPhotoDao().
    private volatile ICloudPhotoDao _iCloudPhotoDao;

    // RoomDatabase calls this with the builder's configuration. It wraps the schema callbacks
    // below in a RoomOpenHelper, which reports version 3 and is given two identity hash strings.
    // RoomOpenHelper compares the hash stored in the file against these strings when it opens the
    // database. It then passes that helper to the SQLite helper factory taken from the same
    // configuration.
    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(final DatabaseConfiguration configuration) {
        // The schema appears three times in this callback: CREATE statements in createAllTables(),
        // DROP statements in dropAllTables(), and expected shapes in onValidateSchema(). A change
        // to a table has to be made in all three.
        final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(3) {
            // RoomOpenHelper calls this on a database with no schema yet, and again after
            // dropAllTables() during a destructive upgrade. IF NOT EXISTS on every statement lets
            // it run over any tables that are already there. onValidateSchema() later checks the
            // tables built here against its own copy of the schema.
            @Override
            public void createAllTables(final SupportSQLiteDatabase db) {
                // senderAction is created before senderConnection, even though it references that
                // table. SQLite accepts a foreign key to a table that does not exist yet and
                // resolves the reference only when rows are written, so this order works. Key
                // example: the row ('X', 'a', 2, 5) is unique by ('X', 2, 5), so a later row ('X',
                // 'b', 2, 5) conflicts even though actionName differs.
                db.execSQL("CREATE TABLE IF NOT EXISTS `senderAction` (`receiverImei` TEXT NOT NULL, `actionName` TEXT NOT NULL, `actionType` INTEGER NOT NULL, `actionSubType` INTEGER NOT NULL, PRIMARY KEY(`receiverImei`, `actionType`, `actionSubType`), FOREIGN KEY(`receiverImei`) REFERENCES `senderConnection`(`receiverImei`) ON UPDATE NO ACTION ON DELETE CASCADE )");
                // packageName is declared first but is second in the key. onValidateSchema()
                // records key position, not declaration order, so it expects receiverImei at 1 and
                // packageName at 2.
                db.execSQL("CREATE TABLE IF NOT EXISTS `senderApp` (`packageName` TEXT NOT NULL, `receiverImei` TEXT NOT NULL, `senderData` INTEGER NOT NULL, PRIMARY KEY(`receiverImei`, `packageName`), FOREIGN KEY(`receiverImei`) REFERENCES `senderConnection`(`receiverImei`) ON UPDATE NO ACTION ON DELETE CASCADE )");
                // This secondary index covers receiverImei alone. onValidateSchema() looks it up
                // by this exact name.
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_senderApp_receiverImei` ON `senderApp` (`receiverImei`)");
                // senderConnection is the parent of every sender-side table. With foreign keys on,
                // a child row can be inserted only after a senderConnection row with the same
                // receiverImei exists. Example: deleting the parent 'X' also removes the
                // senderAction, senderApp, senderGallery, senderVideo, senderMusic and senderDoc
                // rows whose receiverImei is 'X'.
                db.execSQL("CREATE TABLE IF NOT EXISTS `senderConnection` (`receiverImei` TEXT NOT NULL, `connectTime` INTEGER NOT NULL, PRIMARY KEY(`receiverImei`))");
                // The index covers the table's single key column. Its name is checked in
                // onValidateSchema().
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_senderConnection_receiverImei` ON `senderConnection` (`receiverImei`)");
                // senderGallery, senderVideo, senderMusic and senderDoc have the same shape: a
                // two-column key led by receiverImei, and ON DELETE CASCADE to senderConnection.
                // Their rows go when the matching senderConnection row is deleted, as long as
                // foreign keys are on (see onOpen()).
                db.execSQL("CREATE TABLE IF NOT EXISTS `senderGallery` (`receiverImei` TEXT NOT NULL, `bucketId` TEXT NOT NULL, PRIMARY KEY(`receiverImei`, `bucketId`), FOREIGN KEY(`receiverImei`) REFERENCES `senderConnection`(`receiverImei`) ON UPDATE NO ACTION ON DELETE CASCADE )");
                // Example of the two-column key: ('X', 'b1') and ('X', 'b2') can both be stored,
                // but a second ('X', 'b1') conflicts.
                db.execSQL("CREATE TABLE IF NOT EXISTS `senderVideo` (`receiverImei` TEXT NOT NULL, `bucketId` TEXT NOT NULL, PRIMARY KEY(`receiverImei`, `bucketId`), FOREIGN KEY(`receiverImei`) REFERENCES `senderConnection`(`receiverImei`) ON UPDATE NO ACTION ON DELETE CASCADE )");
                // Here fullPath is the second key column instead of bucketId, so each path can
                // appear once for each receiverImei.
                db.execSQL("CREATE TABLE IF NOT EXISTS `senderMusic` (`receiverImei` TEXT NOT NULL, `fullPath` TEXT NOT NULL, PRIMARY KEY(`receiverImei`, `fullPath`), FOREIGN KEY(`receiverImei`) REFERENCES `senderConnection`(`receiverImei`) ON UPDATE NO ACTION ON DELETE CASCADE )");
                db.execSQL("CREATE TABLE IF NOT EXISTS `senderDoc` (`receiverImei` TEXT NOT NULL, `fullPath` TEXT NOT NULL, PRIMARY KEY(`receiverImei`, `fullPath`), FOREIGN KEY(`receiverImei`) REFERENCES `senderConnection`(`receiverImei`) ON UPDATE NO ACTION ON DELETE CASCADE )");
                // receiverConnection is the parent of the receiver-side tables and is keyed by
                // senderImei. Like senderConnection, it has no foreign key of its own.
                db.execSQL("CREATE TABLE IF NOT EXISTS `receiverConnection` (`senderImei` TEXT NOT NULL, `connectTime` INTEGER NOT NULL, PRIMARY KEY(`senderImei`))");
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_receiverConnection_senderImei` ON `receiverConnection` (`senderImei`)");
                // The key is (senderImei, actionType), so a sender holds at most one status row
                // for each actionType. A second plain insert of the same pair conflicts instead of
                // adding a row.
                db.execSQL("CREATE TABLE IF NOT EXISTS `receiverAction` (`senderImei` TEXT NOT NULL, `actionType` INTEGER NOT NULL, `status` INTEGER NOT NULL, PRIMARY KEY(`senderImei`, `actionType`), FOREIGN KEY(`senderImei`) REFERENCES `receiverConnection`(`senderImei`) ON UPDATE NO ACTION ON DELETE CASCADE )");
                // packageName is listed first but is second in the key, the same layout as
                // senderApp. onValidateSchema() therefore gives senderImei position 1 and
                // packageName position 2.
                db.execSQL("CREATE TABLE IF NOT EXISTS `receiverApp` (`packageName` TEXT NOT NULL, `senderImei` TEXT NOT NULL, PRIMARY KEY(`senderImei`, `packageName`), FOREIGN KEY(`senderImei`) REFERENCES `receiverConnection`(`senderImei`) ON UPDATE NO ACTION ON DELETE CASCADE )");
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_receiverApp_senderImei` ON `receiverApp` (`senderImei`)");
                // IcloudPhoto is keyed only by mFileName and has no foreign key, so deletes on
                // either connection table never cascade into it. A second row with the same
                // mFileName conflicts even if its mUrl differs.
                db.execSQL("CREATE TABLE IF NOT EXISTS `IcloudPhoto` (`mFileName` TEXT NOT NULL, `mUrl` TEXT NOT NULL, `mCreatedTime` INTEGER NOT NULL, `mModifyTime` INTEGER NOT NULL, `mFileSize` INTEGER NOT NULL, PRIMARY KEY(`mFileName`))");
                // Row 42 of room_master_table holds the identity hash. This string must stay equal
                // to the first hash string passed to the RoomOpenHelper constructor after
                // onValidateSchema().
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // INSERT OR REPLACE keeps a single row at that id. Running createAllTables() again
                // after a destructive upgrade therefore overwrites the stored hash instead of
                // failing on the primary key.
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '6eb338dc690d601a9b37acdf4594fd9b')");
            }

            // RoomOpenHelper calls this on an upgrade that has no matching migration when
            // destructive fallback is allowed, and then rebuilds with createAllTables(). Every row
            // in these tables is lost.
            @Override
            public void dropAllTables(final SupportSQLiteDatabase db) {
                // Drops every table that createAllTables() creates except room_master_table. A
                // table added in createAllTables() also needs a line here, or it survives this
                // step.
                db.execSQL("DROP TABLE IF EXISTS `senderAction`");
                db.execSQL("DROP TABLE IF EXISTS `senderApp`");
                // The sender children listed later are still present when this table is dropped.
                // If foreign keys are on, SQLite deletes the table's rows before dropping it, and
                // that delete cascades into those child tables first.
                db.execSQL("DROP TABLE IF EXISTS `senderConnection`");
                db.execSQL("DROP TABLE IF EXISTS `senderGallery`");
                db.execSQL("DROP TABLE IF EXISTS `senderVideo`");
                db.execSQL("DROP TABLE IF EXISTS `senderMusic`");
                db.execSQL("DROP TABLE IF EXISTS `senderDoc`");
                db.execSQL("DROP TABLE IF EXISTS `receiverConnection`");
                db.execSQL("DROP TABLE IF EXISTS `receiverAction`");
                db.execSQL("DROP TABLE IF EXISTS `receiverApp`");
                db.execSQL("DROP TABLE IF EXISTS `IcloudPhoto`");
                // mCallbacks may be null, so each entry's onDestructiveMigration(db) runs only
                // after all the drops and only when mCallbacks is set.
                if (MigrationDataBase_Impl.this.mCallbacks != null) {
                    // The list size is read once before the loop, and the callbacks run in list
                    // order.
                    for (int _i = 0, _size = MigrationDataBase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
                        MigrationDataBase_Impl.this.mCallbacks.get(_i).onDestructiveMigration(db);
                    }
                }
            }

            // RoomOpenHelper calls this only after createAllTables() has built a new database, so
            // every callback already sees all eleven tables.
            @Override
            public void onCreate(final SupportSQLiteDatabase db) {
                // Does nothing but forward db to onCreate(db) on each entry of mCallbacks, when
                // mCallbacks is non-null.
                if (MigrationDataBase_Impl.this.mCallbacks != null) {
                    for (int _i = 0, _size = MigrationDataBase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
                        MigrationDataBase_Impl.this.mCallbacks.get(_i).onCreate(db);
                    }
                }
            }

            // This runs on every open of the database, after RoomOpenHelper has checked the stored
            // identity hash.
            @Override
            public void onOpen(final SupportSQLiteDatabase db) {
                // The connection is stored first, so RoomDatabase methods that read mDatabase
                // already see it while the tracker and the callbacks below run.
                MigrationDataBase_Impl.this.mDatabase = db;
                // SQLite starts each connection with foreign key enforcement off, so it has to be
                // turned on at every open. Without it, none of the ON DELETE CASCADE clauses from
                // createAllTables() fire, and child rows outlive the connection row they belong
                // to.
                db.execSQL("PRAGMA foreign_keys = ON");
                // This readies the invalidation tracker from createInvalidationTracker() on this
                // connection.
                internalInitInvalidationTracker(db);
                // The user callbacks run last, after foreign keys and the tracker are set up.
                if (MigrationDataBase_Impl.this.mCallbacks != null) {
                    for (int _i = 0, _size = MigrationDataBase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
                        MigrationDataBase_Impl.this.mCallbacks.get(_i).onOpen(db);
                    }
                }
            }

            // Nothing runs after a migration. Schema checking happens in onValidateSchema().
            @Override
            public void onPostMigrate(final SupportSQLiteDatabase db) {
            }

            @Override
            public void onPreMigrate(final SupportSQLiteDatabase db) {
                // Before migrations run, this removes any triggers Room keeps to sync FTS tables.
                // None of the tables created here is an FTS table.
                DBUtil.dropFtsSyncTriggers(db);
            }

            // Compares the expected schema of each table with the one found in the database.
            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(final SupportSQLiteDatabase db) {
                // Each Column holds the name, the declared type, whether it is NOT NULL, and its
                // 1-based position in the primary key, where 0 means it is not in the key. null
                // means there is no default. Example: PRIMARY KEY(receiverImei, actionType,
                // actionSubType) gives 1, 2 and 3, and actionName gets 0. The map capacity equals
                // the column count but is only a sizing hint.
                final HashMap<String, TableInfo.Column> _columnsSenderAction = new HashMap<String, TableInfo.Column>(4);
                _columnsSenderAction.put("receiverImei", new TableInfo.Column("receiverImei", "TEXT", true, 1, null, 1));
                _columnsSenderAction.put("actionName", new TableInfo.Column("actionName", "TEXT", true, 0, null, 1));
                _columnsSenderAction.put("actionType", new TableInfo.Column("actionType", "INTEGER", true, 2, null, 1));
                _columnsSenderAction.put("actionSubType", new TableInfo.Column("actionSubType", "INTEGER", true, 3, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysSenderAction = new HashSet<TableInfo.ForeignKey>(1);
                // The arguments are the referenced table, the ON DELETE action, the ON UPDATE
                // action, the local columns and the referenced columns. Swapping "CASCADE" and "NO
                // ACTION" would no longer match the CREATE statement.
                _foreignKeysSenderAction.add(new TableInfo.ForeignKey("senderConnection", "CASCADE", "NO ACTION",Arrays.asList("receiverImei"), Arrays.asList("receiverImei")));
                // senderAction has no CREATE INDEX in createAllTables(), so zero indices are
                // expected. An index added there must be added to this set too.
                final HashSet<TableInfo.Index> _indicesSenderAction = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoSenderAction = new TableInfo("senderAction", _columnsSenderAction, _foreignKeysSenderAction, _indicesSenderAction);
                // This reads the live table's columns, foreign keys and indices from the database,
                // and equals() below compares all of them. A table that does not exist reads back
                // with no columns, so it fails the check too.
                final TableInfo _existingSenderAction = TableInfo.read(db, "senderAction");
                // The first mismatch ends validation and no later table is checked. RoomOpenHelper
                // turns the false result into an exception, so the database does not open. The
                // message names the table and its entity class and prints the expected and found
                // shapes side by side.
                if (!_infoSenderAction.equals(_existingSenderAction)) {
                    return new RoomOpenHelper.ValidationResult(false, "senderAction(com.quadato.datamigration.persistence.SenderAction).\n"
                            + " Expected:\n" + _infoSenderAction + "\n"
                            + " Found:\n" + _existingSenderAction);
                }
                final HashMap<String, TableInfo.Column> _columnsSenderApp = new HashMap<String, TableInfo.Column>(3);
                // packageName is 2 even though it is the first column. See the key order at the
                // CREATE statement in createAllTables().
                _columnsSenderApp.put("packageName", new TableInfo.Column("packageName", "TEXT", true, 2, null, 1));
                _columnsSenderApp.put("receiverImei", new TableInfo.Column("receiverImei", "TEXT", true, 1, null, 1));
                // senderData is outside the key, so its position is 0.
                _columnsSenderApp.put("senderData", new TableInfo.Column("senderData", "INTEGER", true, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysSenderApp = new HashSet<TableInfo.ForeignKey>(1);
                _foreignKeysSenderApp.add(new TableInfo.ForeignKey("senderConnection", "CASCADE", "NO ACTION",Arrays.asList("receiverImei"), Arrays.asList("receiverImei")));
                final HashSet<TableInfo.Index> _indicesSenderApp = new HashSet<TableInfo.Index>(1);
                // Name, column and "ASC" must match the CREATE INDEX in createAllTables() exactly.
                // false matches that statement having no UNIQUE.
                _indicesSenderApp.add(new TableInfo.Index("index_senderApp_receiverImei", false, Arrays.asList("receiverImei"), Arrays.asList("ASC")));
                final TableInfo _infoSenderApp = new TableInfo("senderApp", _columnsSenderApp, _foreignKeysSenderApp, _indicesSenderApp);
                final TableInfo _existingSenderApp = TableInfo.read(db, "senderApp");
                if (!_infoSenderApp.equals(_existingSenderApp)) {
                    return new RoomOpenHelper.ValidationResult(false, "senderApp(com.quadato.datamigration.persistence.SenderApp).\n"
                            + " Expected:\n" + _infoSenderApp + "\n"
                            + " Found:\n" + _existingSenderApp);
                }
                // Only receiverImei is in this table's key, so connectTime is 0.
                final HashMap<String, TableInfo.Column> _columnsSenderConnection = new HashMap<String, TableInfo.Column>(2);
                _columnsSenderConnection.put("receiverImei", new TableInfo.Column("receiverImei", "TEXT", true, 1, null, 1));
                _columnsSenderConnection.put("connectTime", new TableInfo.Column("connectTime", "INTEGER", true, 0, null, 1));
                // The set is empty because senderConnection declares no foreign keys. The sender
                // tables point at it, not the other way round.
                final HashSet<TableInfo.ForeignKey> _foreignKeysSenderConnection = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesSenderConnection = new HashSet<TableInfo.Index>(1);
                // The only index senderConnection lists. Its name must match the CREATE INDEX
                // statement in createAllTables().
                _indicesSenderConnection.add(new TableInfo.Index("index_senderConnection_receiverImei", false, Arrays.asList("receiverImei"), Arrays.asList("ASC")));
                final TableInfo _infoSenderConnection = new TableInfo("senderConnection", _columnsSenderConnection, _foreignKeysSenderConnection, _indicesSenderConnection);
                final TableInfo _existingSenderConnection = TableInfo.read(db, "senderConnection");
                if (!_infoSenderConnection.equals(_existingSenderConnection)) {
                    return new RoomOpenHelper.ValidationResult(false, "senderConnection(com.quadato.datamigration.persistence.SenderConnection).\n"
                            + " Expected:\n" + _infoSenderConnection + "\n"
                            + " Found:\n" + _existingSenderConnection);
                }
                // senderGallery, senderVideo, senderMusic and senderDoc are all checked the same
                // way. Each has key positions 1 and 2, one CASCADE foreign key to
                // senderConnection, and an empty index set.
                final HashMap<String, TableInfo.Column> _columnsSenderGallery = new HashMap<String, TableInfo.Column>(2);
                _columnsSenderGallery.put("receiverImei", new TableInfo.Column("receiverImei", "TEXT", true, 1, null, 1));
                _columnsSenderGallery.put("bucketId", new TableInfo.Column("bucketId", "TEXT", true, 2, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysSenderGallery = new HashSet<TableInfo.ForeignKey>(1);
                _foreignKeysSenderGallery.add(new TableInfo.ForeignKey("senderConnection", "CASCADE", "NO ACTION",Arrays.asList("receiverImei"), Arrays.asList("receiverImei")));
                final HashSet<TableInfo.Index> _indicesSenderGallery = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoSenderGallery = new TableInfo("senderGallery", _columnsSenderGallery, _foreignKeysSenderGallery, _indicesSenderGallery);
                final TableInfo _existingSenderGallery = TableInfo.read(db, "senderGallery");
                if (!_infoSenderGallery.equals(_existingSenderGallery)) {
                    return new RoomOpenHelper.ValidationResult(false, "senderGallery(com.quadato.datamigration.persistence.SenderGallery).\n"
                            + " Expected:\n" + _infoSenderGallery + "\n"
                            + " Found:\n" + _existingSenderGallery);
                }
                final HashMap<String, TableInfo.Column> _columnsSenderVideo = new HashMap<String, TableInfo.Column>(2);
                _columnsSenderVideo.put("receiverImei", new TableInfo.Column("receiverImei", "TEXT", true, 1, null, 1));
                _columnsSenderVideo.put("bucketId", new TableInfo.Column("bucketId", "TEXT", true, 2, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysSenderVideo = new HashSet<TableInfo.ForeignKey>(1);
                _foreignKeysSenderVideo.add(new TableInfo.ForeignKey("senderConnection", "CASCADE", "NO ACTION",Arrays.asList("receiverImei"), Arrays.asList("receiverImei")));
                final HashSet<TableInfo.Index> _indicesSenderVideo = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoSenderVideo = new TableInfo("senderVideo", _columnsSenderVideo, _foreignKeysSenderVideo, _indicesSenderVideo);
                final TableInfo _existingSenderVideo = TableInfo.read(db, "senderVideo");
                if (!_infoSenderVideo.equals(_existingSenderVideo)) {
                    return new RoomOpenHelper.ValidationResult(false, "senderVideo(com.quadato.datamigration.persistence.SenderVideo).\n"
                            + " Expected:\n" + _infoSenderVideo + "\n"
                            + " Found:\n" + _existingSenderVideo);
                }
                final HashMap<String, TableInfo.Column> _columnsSenderMusic = new HashMap<String, TableInfo.Column>(2);
                _columnsSenderMusic.put("receiverImei", new TableInfo.Column("receiverImei", "TEXT", true, 1, null, 1));
                _columnsSenderMusic.put("fullPath", new TableInfo.Column("fullPath", "TEXT", true, 2, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysSenderMusic = new HashSet<TableInfo.ForeignKey>(1);
                _foreignKeysSenderMusic.add(new TableInfo.ForeignKey("senderConnection", "CASCADE", "NO ACTION",Arrays.asList("receiverImei"), Arrays.asList("receiverImei")));
                final HashSet<TableInfo.Index> _indicesSenderMusic = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoSenderMusic = new TableInfo("senderMusic", _columnsSenderMusic, _foreignKeysSenderMusic, _indicesSenderMusic);
                final TableInfo _existingSenderMusic = TableInfo.read(db, "senderMusic");
                if (!_infoSenderMusic.equals(_existingSenderMusic)) {
                    return new RoomOpenHelper.ValidationResult(false, "senderMusic(com.quadato.datamigration.persistence.SenderMusic).\n"
                            + " Expected:\n" + _infoSenderMusic + "\n"
                            + " Found:\n" + _existingSenderMusic);
                }
                final HashMap<String, TableInfo.Column> _columnsSenderDoc = new HashMap<String, TableInfo.Column>(2);
                _columnsSenderDoc.put("receiverImei", new TableInfo.Column("receiverImei", "TEXT", true, 1, null, 1));
                _columnsSenderDoc.put("fullPath", new TableInfo.Column("fullPath", "TEXT", true, 2, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysSenderDoc = new HashSet<TableInfo.ForeignKey>(1);
                _foreignKeysSenderDoc.add(new TableInfo.ForeignKey("senderConnection", "CASCADE", "NO ACTION",Arrays.asList("receiverImei"), Arrays.asList("receiverImei")));
                final HashSet<TableInfo.Index> _indicesSenderDoc = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoSenderDoc = new TableInfo("senderDoc", _columnsSenderDoc, _foreignKeysSenderDoc, _indicesSenderDoc);
                final TableInfo _existingSenderDoc = TableInfo.read(db, "senderDoc");
                if (!_infoSenderDoc.equals(_existingSenderDoc)) {
                    return new RoomOpenHelper.ValidationResult(false, "senderDoc(com.quadato.datamigration.persistence.SenderDoc).\n"
                            + " Expected:\n" + _infoSenderDoc + "\n"
                            + " Found:\n" + _existingSenderDoc);
                }
                // The receiver-side checks start here. They follow the sender side, with
                // senderImei as the key column and receiverConnection as the parent.
                final HashMap<String, TableInfo.Column> _columnsReceiverConnection = new HashMap<String, TableInfo.Column>(2);
                _columnsReceiverConnection.put("senderImei", new TableInfo.Column("senderImei", "TEXT", true, 1, null, 1));
                _columnsReceiverConnection.put("connectTime", new TableInfo.Column("connectTime", "INTEGER", true, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysReceiverConnection = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesReceiverConnection = new HashSet<TableInfo.Index>(1);
                _indicesReceiverConnection.add(new TableInfo.Index("index_receiverConnection_senderImei", false, Arrays.asList("senderImei"), Arrays.asList("ASC")));
                final TableInfo _infoReceiverConnection = new TableInfo("receiverConnection", _columnsReceiverConnection, _foreignKeysReceiverConnection, _indicesReceiverConnection);
                final TableInfo _existingReceiverConnection = TableInfo.read(db, "receiverConnection");
                if (!_infoReceiverConnection.equals(_existingReceiverConnection)) {
                    return new RoomOpenHelper.ValidationResult(false, "receiverConnection(com.quadato.datamigration.persistence.ReceiverConnection).\n"
                            + " Expected:\n" + _infoReceiverConnection + "\n"
                            + " Found:\n" + _existingReceiverConnection);
                }
                // status is the only column outside the key. If the key order in the CREATE
                // statement changes, the 1 and 2 here must be swapped to match.
                final HashMap<String, TableInfo.Column> _columnsReceiverAction = new HashMap<String, TableInfo.Column>(3);
                _columnsReceiverAction.put("senderImei", new TableInfo.Column("senderImei", "TEXT", true, 1, null, 1));
                _columnsReceiverAction.put("actionType", new TableInfo.Column("actionType", "INTEGER", true, 2, null, 1));
                _columnsReceiverAction.put("status", new TableInfo.Column("status", "INTEGER", true, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysReceiverAction = new HashSet<TableInfo.ForeignKey>(1);
                _foreignKeysReceiverAction.add(new TableInfo.ForeignKey("receiverConnection", "CASCADE", "NO ACTION",Arrays.asList("senderImei"), Arrays.asList("senderImei")));
                final HashSet<TableInfo.Index> _indicesReceiverAction = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoReceiverAction = new TableInfo("receiverAction", _columnsReceiverAction, _foreignKeysReceiverAction, _indicesReceiverAction);
                final TableInfo _existingReceiverAction = TableInfo.read(db, "receiverAction");
                if (!_infoReceiverAction.equals(_existingReceiverAction)) {
                    return new RoomOpenHelper.ValidationResult(false, "receiverAction(com.quadato.datamigration.persistence.ReceiverAction).\n"
                            + " Expected:\n" + _infoReceiverAction + "\n"
                            + " Found:\n" + _existingReceiverAction);
                }
                // The capacity is 2 for the two columns. packageName again sits at key position 2,
                // behind senderImei at 1.
                final HashMap<String, TableInfo.Column> _columnsReceiverApp = new HashMap<String, TableInfo.Column>(2);
                _columnsReceiverApp.put("packageName", new TableInfo.Column("packageName", "TEXT", true, 2, null, 1));
                _columnsReceiverApp.put("senderImei", new TableInfo.Column("senderImei", "TEXT", true, 1, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysReceiverApp = new HashSet<TableInfo.ForeignKey>(1);
                _foreignKeysReceiverApp.add(new TableInfo.ForeignKey("receiverConnection", "CASCADE", "NO ACTION",Arrays.asList("senderImei"), Arrays.asList("senderImei")));
                final HashSet<TableInfo.Index> _indicesReceiverApp = new HashSet<TableInfo.Index>(1);
                _indicesReceiverApp.add(new TableInfo.Index("index_receiverApp_senderImei", false, Arrays.asList("senderImei"), Arrays.asList("ASC")));
                final TableInfo _infoReceiverApp = new TableInfo("receiverApp", _columnsReceiverApp, _foreignKeysReceiverApp, _indicesReceiverApp);
                final TableInfo _existingReceiverApp = TableInfo.read(db, "receiverApp");
                if (!_infoReceiverApp.equals(_existingReceiverApp)) {
                    return new RoomOpenHelper.ValidationResult(false, "receiverApp(com.quadato.datamigration.persistence.ReceiverApp).\n"
                            + " Expected:\n" + _infoReceiverApp + "\n"
                            + " Found:\n" + _existingReceiverApp);
                }
                // IcloudPhoto is checked last. Its foreign-key and index sets are both empty,
                // matching a table that has neither.
                final HashMap<String, TableInfo.Column> _columnsIcloudPhoto = new HashMap<String, TableInfo.Column>(5);
                _columnsIcloudPhoto.put("mFileName", new TableInfo.Column("mFileName", "TEXT", true, 1, null, 1));
                // mUrl and the three INTEGER columns are outside the key, at position 0. All five
                // columns are NOT NULL, so each is expected with true.
                _columnsIcloudPhoto.put("mUrl", new TableInfo.Column("mUrl", "TEXT", true, 0, null, 1));
                _columnsIcloudPhoto.put("mCreatedTime", new TableInfo.Column("mCreatedTime", "INTEGER", true, 0, null, 1));
                _columnsIcloudPhoto.put("mModifyTime", new TableInfo.Column("mModifyTime", "INTEGER", true, 0, null, 1));
                _columnsIcloudPhoto.put("mFileSize", new TableInfo.Column("mFileSize", "INTEGER", true, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysIcloudPhoto = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesIcloudPhoto = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoIcloudPhoto = new TableInfo("IcloudPhoto", _columnsIcloudPhoto, _foreignKeysIcloudPhoto, _indicesIcloudPhoto);
                final TableInfo _existingIcloudPhoto = TableInfo.read(db, "IcloudPhoto");
                if (!_infoIcloudPhoto.equals(_existingIcloudPhoto)) {
                    return new RoomOpenHelper.ValidationResult(false, "IcloudPhoto(com.quadato.datamigration.persistence.ICloudPhotoItem).\n"
                            + " Expected:\n" + _infoIcloudPhoto + "\n"
                            + " Found:\n" + _existingIcloudPhoto);
                }
                // This is reached only when all eleven tables match. The true result carries a
                // null message.
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "6eb338dc690d601a9b37acdf4594fd9b", "136187a6b8c9192e372b6187de1869d3");
        // Only the context, the file name and the callback above are taken from the configuration
        // at this step.
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(_openCallback).build();
        final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    // Both maps are empty because there are no FTS shadow tables and no views. The eleven names
    // must match the tables in createAllTables(), and observers can watch only names in this list.
    @Override
    protected InvalidationTracker createInvalidationTracker() {
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "senderAction","senderApp","senderConnection","senderGallery","senderVideo","senderMusic","senderDoc","receiverConnection","receiverAction","receiverApp","IcloudPhoto");
    }

    // Empties all eleven tables in one transaction. Foreign keys are checked only at commit, so
    // the order of the DELETE statements does not matter.
    @Override
    public void clearAllTables() {
        // This throws on the main thread unless the builder allowed main-thread queries, because
        // the deletes and VACUUM below block.
        super.assertNotMainThread();
        // Getting the writable database opens it if needed. That can run the create or upgrade
        // path of the open callback before any delete runs.
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            // The transaction is started through RoomDatabase rather than on _db directly, so its
            // transaction handling and invalidation tracking take part.
            super.beginTransaction();
            _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
            _db.execSQL("DELETE FROM `senderAction`");
            _db.execSQL("DELETE FROM `senderApp`");
            // With foreign keys on, this delete cascades into any sender child tables that still
            // hold rows. The later DELETE statements for senderGallery through senderDoc may then
            // find those tables already empty.
            _db.execSQL("DELETE FROM `senderConnection`");
            _db.execSQL("DELETE FROM `senderGallery`");
            _db.execSQL("DELETE FROM `senderVideo`");
            _db.execSQL("DELETE FROM `senderMusic`");
            _db.execSQL("DELETE FROM `senderDoc`");
            // This cascades in the same way into receiverAction and receiverApp, which are deleted
            // after it.
            _db.execSQL("DELETE FROM `receiverConnection`");
            _db.execSQL("DELETE FROM `receiverAction`");
            _db.execSQL("DELETE FROM `receiverApp`");
            _db.execSQL("DELETE FROM `IcloudPhoto`");
            // If any statement above throws, this line is skipped and endTransaction() rolls back
            // the whole set. Every table is then left as it was.
            super.setTransactionSuccessful();
        } finally {
            // This runs even after a failure, so the transaction started above is always ended.
            super.endTransaction();
            // When the database uses write-ahead logging, this copies the log back into the main
            // file. The cursor is closed at once because its result is not needed.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            // SQLite does not allow VACUUM inside a transaction. If clearAllTables() was called
            // within an outer transaction, endTransaction() above ended only the inner level, so
            // the vacuum is skipped and the freed space stays in the file.
            if (!_db.inTransaction()) {
                // This rebuilds the file so the pages freed by the deletes are given back.
                _db.execSQL("VACUUM");
            }
        }
    }

    // No automatic migrations are declared, and the specs passed in are ignored, so this class
    // adds no step to an upgrade.
    @Override
    public List<Migration> getAutoMigrations(Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
        return Arrays.asList();
    }

    // No AutoMigrationSpec is required, so the builder does not need to supply any.
    @Override
    public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        // An empty but mutable set, unlike the list returned by getAutoMigrations().
        final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
        return _autoMigrationSpecsSet;
    }

    // Each key is a DAO interface returned by a getter below. Each value comes from the
    // implementation class that getter builds, using the same interface-to-class pairs.
    // RoomDatabase checks these lists against the converters given to the builder and fails to
    // start if one is missing.
    @Override
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        _typeConvertersMap.put(SenderConnectionDao.class, SenderConnectionDaoImpl.getRequiredConverters());
        _typeConvertersMap.put(SenderActionDao.class, SenderActionDaoImpl.getRequiredConverters());
        _typeConvertersMap.put(SenderMusicRecordDao.class, SenderAppDaoImpl.getRequiredConverters());
        _typeConvertersMap.put(SenderGalleryDao.class, GalleryDaoImpl.getRequiredConverters());
        _typeConvertersMap.put(SenderVideoDao.class, SenderVideoDaoImpl.getRequiredConverters());
        _typeConvertersMap.put(SenderFileDao.class, SenderMusicDaoImpl.getRequiredConverters());
        _typeConvertersMap.put(SenderDocDao.class, SenderDocDaoImpl.getRequiredConverters());
        _typeConvertersMap.put(ReceiverConnectionDao.class, ReceiverConnectionDaoImpl.getRequiredConverters());
        _typeConvertersMap.put(ReceiverActionDao.class, ReceiverActionDaoImpl.getRequiredConverters());
        _typeConvertersMap.put(ReceiverAppDao.class, ReceiverAppDaoImpl.getRequiredConverters());
        _typeConvertersMap.put(ICloudPhotoDao.class, ICloudPhotoDaoImpl.getRequiredConverters());
        return _typeConvertersMap;
    }

    // Lazy creation with a double check. The unlocked null check keeps later calls cheap, and the
    // second check inside the lock stops two threads that both saw null from each building an
    // implementation. The lock is this database object, shared by all eleven getters, so first
    // calls to different getters can briefly wait on each other.
    @Override
    public SenderConnectionDao senderConnectionDao() {
        if (_senderConnectionDao != null) {
            return _senderConnectionDao;
        } else {
            synchronized(this) {
                if(_senderConnectionDao == null) {
                    _senderConnectionDao = new SenderConnectionDaoImpl(this);
                }
                // The value is returned while the lock is still held, so it is either the object
                // just stored or the one another thread stored first.
                return _senderConnectionDao;
            }
        }
    }

    // Same pattern as senderConnectionDao(). The implementation gets this database and lasts as
    // long as this object.
    @Override
    public SenderActionDao senderActionDao() {
        if (_senderActionDao != null) {
            return _senderActionDao;
        } else {
            synchronized(this) {
                if(_senderActionDao == null) {
                    _senderActionDao = new SenderActionDaoImpl(this);
                }
                return _senderActionDao;
            }
        }
    }

    // Declared as SenderMusicRecordDao but built as SenderAppDaoImpl. getRequiredTypeConverters()
    // uses the same pairing.
    @Override
    public SenderMusicRecordDao senderMusicRecordDao() {
        if (_senderAppDao != null) {
            return _senderAppDao;
        } else {
            synchronized(this) {
                if(_senderAppDao == null) {
                    _senderAppDao = new SenderAppDaoImpl(this);
                }
                return _senderAppDao;
            }
        }
    }

    // The implementation is built at most once per database instance, the first time any thread
    // asks for it.
    @Override
    public SenderGalleryDao senderGalleryDao() {
        if (_senderGalleryDao != null) {
            return _senderGalleryDao;
        } else {
            synchronized(this) {
                if(_senderGalleryDao == null) {
                    _senderGalleryDao = new GalleryDaoImpl(this);
                }
                return _senderGalleryDao;
            }
        }
    }

    // The unlocked read relies on the field being volatile, so the object it returns is fully
    // constructed.
    @Override
    public SenderVideoDao senderVideoDao() {
        if (_senderVideoDao != null) {
            return _senderVideoDao;
        } else {
            synchronized(this) {
                if(_senderVideoDao == null) {
                    _senderVideoDao = new SenderVideoDaoImpl(this);
                }
                return _senderVideoDao;
            }
        }
    }

    // Declared as SenderFileDao but built as SenderMusicDaoImpl. getRequiredTypeConverters() uses
    // the same pairing.
    @Override
    public SenderFileDao senderFileDao() {
        if (_senderMusicDao != null) {
            return _senderMusicDao;
        } else {
            synchronized(this) {
                if(_senderMusicDao == null) {
                    _senderMusicDao = new SenderMusicDaoImpl(this);
                }
                return _senderMusicDao;
            }
        }
    }

    // The second null check inside the lock is what keeps this DAO a single instance under
    // concurrent first calls.
    @Override
    public SenderDocDao senderDocDao() {
        if (_senderDocDao != null) {
            return _senderDocDao;
        } else {
            synchronized(this) {
                if(_senderDocDao == null) {
                    _senderDocDao = new SenderDocDaoImpl(this);
                }
                return _senderDocDao;
            }
        }
    }

    // This is the first receiver-side getter. It is cached the same way as the sender-side ones.
    @Override
    public ReceiverConnectionDao receiverConnectionDao() {
        if (_receiverConnectionDao != null) {
            return _receiverConnectionDao;
        } else {
            synchronized(this) {
                if(_receiverConnectionDao == null) {
                    _receiverConnectionDao = new ReceiverConnectionDaoImpl(this);
                }
                return _receiverConnectionDao;
            }
        }
    }

    // The lock used here is the same one the other getters take.
    @Override
    public ReceiverActionDao receiverActionDao() {
        if (_receiverActionDao != null) {
            return _receiverActionDao;
        } else {
            synchronized(this) {
                if(_receiverActionDao == null) {
                    _receiverActionDao = new ReceiverActionDaoImpl(this);
                }
                return _receiverActionDao;
            }
        }
    }

    // Each call after the first returns the cached object without locking.
    @Override
    public ReceiverAppDao receiverAppDao() {
        if (_receiverAppDao != null) {
            return _receiverAppDao;
        } else {
            synchronized(this) {
                if(_receiverAppDao == null) {
                    _receiverAppDao = new ReceiverAppDaoImpl(this);
                }
                return _receiverAppDao;
            }
        }
    }

    // This is the last getter and follows the same caching. The IcloudPhoto table it serves has no
    // parent table, so clearing a connection table leaves it untouched.
    @Override
    public ICloudPhotoDao iCloudPhotoDao() {
        if (_iCloudPhotoDao != null) {
            return _iCloudPhotoDao;
        } else {
            synchronized(this) {
                if(_iCloudPhotoDao == null) {
                    _iCloudPhotoDao = new ICloudPhotoDaoImpl(this);
                }
                // The object returned here is the one every later call to iCloudPhotoDao()
                // receives.
                return _iCloudPhotoDao;
            }
        }
    }
}
