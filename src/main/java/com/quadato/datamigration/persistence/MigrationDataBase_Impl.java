package com.quadato.datamigration.persistence;

import androidx.room.RoomDatabase;
import androidx.room.b0_2;
import androidx.room.n_2;
import androidx.room.v_2;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import l0.k_2;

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
 * Database class behind the eleven DAOs. The schema it creates must match what g() in the open
 * callback expects, or the check there fails on the first table that differs.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class MigrationDataBase_Impl extends MigrationDataBase {
    // Every DAO field is volatile so the unlocked null check in its getter sees either null or a
    // fully built instance. Each getter creates its DAO at most once and caches it here.
    private volatile SenderConnectionDao _senderConnectionDao;

    private volatile SenderActionDao _senderActionDao;

    private volatile SenderMusicRecordDao _senderAppDao;

    private volatile SenderGalleryDao _senderGalleryDao;

    private volatile SenderVideoDao _senderVideoDao;

    private volatile SenderFileDao _senderMusicDao;

    private volatile SenderDocDao _senderDocDao;

    private volatile ReceiverConnectionDao _receiverConnectionDao;

    private volatile ReceiverActionDao _receiverActionDao;

    private volatile ReceiverAppDao _receiverAppDao;

    private volatile ICloudPhotoDao _iCloudPhotoDao;

    @Override
    protected k_2 h(final n_2 configuration) {
        // The schema appears three times in this callback: CREATE statements in a(), DROP
        // statements in b(), and expected shapes in g(). A change to a table has to be made in all
        // three.
        final b0_2 _openCallback = new b0_2(configuration, new b0_2.a_2(3) {
            @Override
            public void a(final l0.j_2 db) {
                // senderAction is created before its parent senderConnection. SQLite only resolves
                // foreign key targets when rows are written, so creation order does not matter
                // here. The key is (receiverImei, actionType, actionSubType), so two rows
                // differing only in actionName collide.
                db.l("CREATE TABLE IF NOT EXISTS `senderAction` (`receiverImei` TEXT NOT NULL, `actionName` TEXT NOT NULL, `actionType` INTEGER NOT NULL, `actionSubType` INTEGER NOT NULL, PRIMARY KEY(`receiverImei`, `actionType`, `actionSubType`), FOREIGN KEY(`receiverImei`) REFERENCES `senderConnection`(`receiverImei`) ON UPDATE NO ACTION ON DELETE CASCADE )");
                // packageName is declared first but is second in the key. g() records key
                // position, not declaration order, so it expects receiverImei at 1 and packageName
                // at 2.
                db.l("CREATE TABLE IF NOT EXISTS `senderApp` (`packageName` TEXT NOT NULL, `receiverImei` TEXT NOT NULL, `senderData` INTEGER NOT NULL, PRIMARY KEY(`receiverImei`, `packageName`), FOREIGN KEY(`receiverImei`) REFERENCES `senderConnection`(`receiverImei`) ON UPDATE NO ACTION ON DELETE CASCADE )");
                db.l("CREATE INDEX IF NOT EXISTS `index_senderApp_receiverImei` ON `senderApp` (`receiverImei`)");
                db.l("CREATE TABLE IF NOT EXISTS `senderConnection` (`receiverImei` TEXT NOT NULL, `connectTime` INTEGER NOT NULL, PRIMARY KEY(`receiverImei`))");
                db.l("CREATE INDEX IF NOT EXISTS `index_senderConnection_receiverImei` ON `senderConnection` (`receiverImei`)");
                // senderGallery, senderVideo, senderMusic and senderDoc have the same shape: a
                // two-column key led by receiverImei, and ON DELETE CASCADE to senderConnection.
                // Their rows go when the matching senderConnection row is deleted, as long as
                // foreign keys are on (see d()).
                db.l("CREATE TABLE IF NOT EXISTS `senderGallery` (`receiverImei` TEXT NOT NULL, `bucketId` TEXT NOT NULL, PRIMARY KEY(`receiverImei`, `bucketId`), FOREIGN KEY(`receiverImei`) REFERENCES `senderConnection`(`receiverImei`) ON UPDATE NO ACTION ON DELETE CASCADE )");
                db.l("CREATE TABLE IF NOT EXISTS `senderVideo` (`receiverImei` TEXT NOT NULL, `bucketId` TEXT NOT NULL, PRIMARY KEY(`receiverImei`, `bucketId`), FOREIGN KEY(`receiverImei`) REFERENCES `senderConnection`(`receiverImei`) ON UPDATE NO ACTION ON DELETE CASCADE )");
                db.l("CREATE TABLE IF NOT EXISTS `senderMusic` (`receiverImei` TEXT NOT NULL, `fullPath` TEXT NOT NULL, PRIMARY KEY(`receiverImei`, `fullPath`), FOREIGN KEY(`receiverImei`) REFERENCES `senderConnection`(`receiverImei`) ON UPDATE NO ACTION ON DELETE CASCADE )");
                db.l("CREATE TABLE IF NOT EXISTS `senderDoc` (`receiverImei` TEXT NOT NULL, `fullPath` TEXT NOT NULL, PRIMARY KEY(`receiverImei`, `fullPath`), FOREIGN KEY(`receiverImei`) REFERENCES `senderConnection`(`receiverImei`) ON UPDATE NO ACTION ON DELETE CASCADE )");
                // receiverConnection is the parent for receiverAction and receiverApp, mirroring
                // senderConnection on the sender side.
                db.l("CREATE TABLE IF NOT EXISTS `receiverConnection` (`senderImei` TEXT NOT NULL, `connectTime` INTEGER NOT NULL, PRIMARY KEY(`senderImei`))");
                db.l("CREATE INDEX IF NOT EXISTS `index_receiverConnection_senderImei` ON `receiverConnection` (`senderImei`)");
                // With the key (senderImei, actionType), each sender holds at most one status per
                // actionType.
                db.l("CREATE TABLE IF NOT EXISTS `receiverAction` (`senderImei` TEXT NOT NULL, `actionType` INTEGER NOT NULL, `status` INTEGER NOT NULL, PRIMARY KEY(`senderImei`, `actionType`), FOREIGN KEY(`senderImei`) REFERENCES `receiverConnection`(`senderImei`) ON UPDATE NO ACTION ON DELETE CASCADE )");
                db.l("CREATE TABLE IF NOT EXISTS `receiverApp` (`packageName` TEXT NOT NULL, `senderImei` TEXT NOT NULL, PRIMARY KEY(`senderImei`, `packageName`), FOREIGN KEY(`senderImei`) REFERENCES `receiverConnection`(`senderImei`) ON UPDATE NO ACTION ON DELETE CASCADE )");
                db.l("CREATE INDEX IF NOT EXISTS `index_receiverApp_senderImei` ON `receiverApp` (`senderImei`)");
                // IcloudPhoto has no foreign key, so no cascade ever removes its rows. Its only
                // key column is mFileName.
                db.l("CREATE TABLE IF NOT EXISTS `IcloudPhoto` (`mFileName` TEXT NOT NULL, `mUrl` TEXT NOT NULL, `mCreatedTime` INTEGER NOT NULL, `mModifyTime` INTEGER NOT NULL, `mFileSize` INTEGER NOT NULL, PRIMARY KEY(`mFileName`))");
                // Row 42 of room_master_table holds the identity hash. This string must stay equal
                // to the first hash string passed to the b0_2 constructor after g().
                db.l("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                db.l("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '6eb338dc690d601a9b37acdf4594fd9b')");
            }

            @Override
            public void b(final l0.j_2 db) {
                // Drops every table that a() creates except room_master_table. A table added in
                // a() also needs a line here, or it survives this step.
                db.l("DROP TABLE IF EXISTS `senderAction`");
                db.l("DROP TABLE IF EXISTS `senderApp`");
                db.l("DROP TABLE IF EXISTS `senderConnection`");
                db.l("DROP TABLE IF EXISTS `senderGallery`");
                db.l("DROP TABLE IF EXISTS `senderVideo`");
                db.l("DROP TABLE IF EXISTS `senderMusic`");
                db.l("DROP TABLE IF EXISTS `senderDoc`");
                db.l("DROP TABLE IF EXISTS `receiverConnection`");
                db.l("DROP TABLE IF EXISTS `receiverAction`");
                db.l("DROP TABLE IF EXISTS `receiverApp`");
                db.l("DROP TABLE IF EXISTS `IcloudPhoto`");
                // h may be null, so each entry's b(db) runs only after all the drops and only when
                // h is set.
                if (MigrationDataBase_Impl.this.h != null) {
                    for (int _i = 0, _size = MigrationDataBase_Impl.this.h.size(); _i < _size; _i++) {
                        MigrationDataBase_Impl.this.h.get(_i).b(db);
                    }
                }
            }

            @Override
            protected void c(final l0.j_2 db) {
                // Does nothing but forward db to a(db) on each entry of h, when h is non-null.
                if (MigrationDataBase_Impl.this.h != null) {
                    for (int _i = 0, _size = MigrationDataBase_Impl.this.h.size(); _i < _size; _i++) {
                        MigrationDataBase_Impl.this.h.get(_i).a(db);
                    }
                }
            }

            @Override
            public void d(final l0.j_2 db) {
                MigrationDataBase_Impl.this.a = db;
                db.l("PRAGMA foreign_keys = ON");
                v(db);
                if (MigrationDataBase_Impl.this.h != null) {
                    for (int _i = 0, _size = MigrationDataBase_Impl.this.h.size(); _i < _size; _i++) {
                        MigrationDataBase_Impl.this.h.get(_i).c(db);
                    }
                }
            }

            @Override
            public void e(final l0.j_2 db) {
            }

            @Override
            public void f(final l0.j_2 db) {
                j0.c_2.a(db);
            }

            // Compares the expected schema of each table with the one found in the database.
            @Override
            protected b0_2.b_2 g(final l0.j_2 db) {
                // The capacity 4 matches the four columns of senderAction. The fourth constructor
                // argument is the column's place in the primary key, with 0 for columns outside
                // it. From PRIMARY KEY(receiverImei, actionType, actionSubType): receiverImei 1,
                // actionType 2, actionSubType 3, actionName 0.
                final HashMap<String, j0.g_2.a_2> _columnsSenderAction = new HashMap<String, j0.g_2.a_2>(4);
                _columnsSenderAction.put("receiverImei", new j0.g_2.a_2("receiverImei", "TEXT", true, 1, null, 1));
                _columnsSenderAction.put("actionName", new j0.g_2.a_2("actionName", "TEXT", true, 0, null, 1));
                _columnsSenderAction.put("actionType", new j0.g_2.a_2("actionType", "INTEGER", true, 2, null, 1));
                _columnsSenderAction.put("actionSubType", new j0.g_2.a_2("actionSubType", "INTEGER", true, 3, null, 1));
                final HashSet<j0.g_2.b_2> _foreignKeysSenderAction = new HashSet<j0.g_2.b_2>(1);
                // The two action strings follow the CREATE clause: "CASCADE" is ON DELETE and "NO
                // ACTION" is ON UPDATE. Swapping them would no longer match the table.
                _foreignKeysSenderAction.add(new j0.g_2.b_2("senderConnection", "CASCADE", "NO ACTION",Arrays.asList("receiverImei"), Arrays.asList("receiverImei")));
                // senderAction has no CREATE INDEX in a(), so zero indices are expected. An index
                // added there must be added to this set too.
                final HashSet<j0.g_2.d_2> _indicesSenderAction = new HashSet<j0.g_2.d_2>(0);
                final j0.g_2 _infoSenderAction = new j0.g_2("senderAction", _columnsSenderAction, _foreignKeysSenderAction, _indicesSenderAction);
                final j0.g_2 _existingSenderAction = j0.g_2.a(db, "senderAction");
                // Returns on the first table that differs, so later tables are not checked. The
                // message names the table, its entity class, and the expected and found shapes.
                if (!_infoSenderAction.equals(_existingSenderAction)) {
                    return new androidx.room.b0_2.b_2(false, "senderAction(com.quadato.datamigration.persistence.SenderAction).\n"
                            + " Expected:\n" + _infoSenderAction + "\n"
                            + " Found:\n" + _existingSenderAction);
                }
                final HashMap<String, j0.g_2.a_2> _columnsSenderApp = new HashMap<String, j0.g_2.a_2>(3);
                // packageName is 2 even though it is the first column. See the key order at the
                // CREATE statement in a().
                _columnsSenderApp.put("packageName", new j0.g_2.a_2("packageName", "TEXT", true, 2, null, 1));
                _columnsSenderApp.put("receiverImei", new j0.g_2.a_2("receiverImei", "TEXT", true, 1, null, 1));
                _columnsSenderApp.put("senderData", new j0.g_2.a_2("senderData", "INTEGER", true, 0, null, 1));
                final HashSet<j0.g_2.b_2> _foreignKeysSenderApp = new HashSet<j0.g_2.b_2>(1);
                _foreignKeysSenderApp.add(new j0.g_2.b_2("senderConnection", "CASCADE", "NO ACTION",Arrays.asList("receiverImei"), Arrays.asList("receiverImei")));
                final HashSet<j0.g_2.d_2> _indicesSenderApp = new HashSet<j0.g_2.d_2>(1);
                // Name, column and "ASC" must match the CREATE INDEX in a() exactly. false matches
                // that statement having no UNIQUE.
                _indicesSenderApp.add(new j0.g_2.d_2("index_senderApp_receiverImei", false, Arrays.asList("receiverImei"), Arrays.asList("ASC")));
                final j0.g_2 _infoSenderApp = new j0.g_2("senderApp", _columnsSenderApp, _foreignKeysSenderApp, _indicesSenderApp);
                final j0.g_2 _existingSenderApp = j0.g_2.a(db, "senderApp");
                if (!_infoSenderApp.equals(_existingSenderApp)) {
                    return new androidx.room.b0_2.b_2(false, "senderApp(com.quadato.datamigration.persistence.SenderApp).\n"
                            + " Expected:\n" + _infoSenderApp + "\n"
                            + " Found:\n" + _existingSenderApp);
                }
                final HashMap<String, j0.g_2.a_2> _columnsSenderConnection = new HashMap<String, j0.g_2.a_2>(2);
                _columnsSenderConnection.put("receiverImei", new j0.g_2.a_2("receiverImei", "TEXT", true, 1, null, 1));
                // connectTime is 0 because senderConnection's only key column is receiverImei.
                _columnsSenderConnection.put("connectTime", new j0.g_2.a_2("connectTime", "INTEGER", true, 0, null, 1));
                final HashSet<j0.g_2.b_2> _foreignKeysSenderConnection = new HashSet<j0.g_2.b_2>(0);
                final HashSet<j0.g_2.d_2> _indicesSenderConnection = new HashSet<j0.g_2.d_2>(1);
                // The only index senderConnection lists. Its name must match the CREATE INDEX
                // statement in a().
                _indicesSenderConnection.add(new j0.g_2.d_2("index_senderConnection_receiverImei", false, Arrays.asList("receiverImei"), Arrays.asList("ASC")));
                final j0.g_2 _infoSenderConnection = new j0.g_2("senderConnection", _columnsSenderConnection, _foreignKeysSenderConnection, _indicesSenderConnection);
                final j0.g_2 _existingSenderConnection = j0.g_2.a(db, "senderConnection");
                if (!_infoSenderConnection.equals(_existingSenderConnection)) {
                    return new androidx.room.b0_2.b_2(false, "senderConnection(com.quadato.datamigration.persistence.SenderConnection).\n"
                            + " Expected:\n" + _infoSenderConnection + "\n"
                            + " Found:\n" + _existingSenderConnection);
                }
                final HashMap<String, j0.g_2.a_2> _columnsSenderGallery = new HashMap<String, j0.g_2.a_2>(2);
                _columnsSenderGallery.put("receiverImei", new j0.g_2.a_2("receiverImei", "TEXT", true, 1, null, 1));
                _columnsSenderGallery.put("bucketId", new j0.g_2.a_2("bucketId", "TEXT", true, 2, null, 1));
                final HashSet<j0.g_2.b_2> _foreignKeysSenderGallery = new HashSet<j0.g_2.b_2>(1);
                _foreignKeysSenderGallery.add(new j0.g_2.b_2("senderConnection", "CASCADE", "NO ACTION",Arrays.asList("receiverImei"), Arrays.asList("receiverImei")));
                final HashSet<j0.g_2.d_2> _indicesSenderGallery = new HashSet<j0.g_2.d_2>(0);
                final j0.g_2 _infoSenderGallery = new j0.g_2("senderGallery", _columnsSenderGallery, _foreignKeysSenderGallery, _indicesSenderGallery);
                final j0.g_2 _existingSenderGallery = j0.g_2.a(db, "senderGallery");
                if (!_infoSenderGallery.equals(_existingSenderGallery)) {
                    return new androidx.room.b0_2.b_2(false, "senderGallery(com.quadato.datamigration.persistence.SenderGallery).\n"
                            + " Expected:\n" + _infoSenderGallery + "\n"
                            + " Found:\n" + _existingSenderGallery);
                }
                final HashMap<String, j0.g_2.a_2> _columnsSenderVideo = new HashMap<String, j0.g_2.a_2>(2);
                _columnsSenderVideo.put("receiverImei", new j0.g_2.a_2("receiverImei", "TEXT", true, 1, null, 1));
                _columnsSenderVideo.put("bucketId", new j0.g_2.a_2("bucketId", "TEXT", true, 2, null, 1));
                final HashSet<j0.g_2.b_2> _foreignKeysSenderVideo = new HashSet<j0.g_2.b_2>(1);
                _foreignKeysSenderVideo.add(new j0.g_2.b_2("senderConnection", "CASCADE", "NO ACTION",Arrays.asList("receiverImei"), Arrays.asList("receiverImei")));
                final HashSet<j0.g_2.d_2> _indicesSenderVideo = new HashSet<j0.g_2.d_2>(0);
                final j0.g_2 _infoSenderVideo = new j0.g_2("senderVideo", _columnsSenderVideo, _foreignKeysSenderVideo, _indicesSenderVideo);
                final j0.g_2 _existingSenderVideo = j0.g_2.a(db, "senderVideo");
                if (!_infoSenderVideo.equals(_existingSenderVideo)) {
                    return new androidx.room.b0_2.b_2(false, "senderVideo(com.quadato.datamigration.persistence.SenderVideo).\n"
                            + " Expected:\n" + _infoSenderVideo + "\n"
                            + " Found:\n" + _existingSenderVideo);
                }
                final HashMap<String, j0.g_2.a_2> _columnsSenderMusic = new HashMap<String, j0.g_2.a_2>(2);
                _columnsSenderMusic.put("receiverImei", new j0.g_2.a_2("receiverImei", "TEXT", true, 1, null, 1));
                _columnsSenderMusic.put("fullPath", new j0.g_2.a_2("fullPath", "TEXT", true, 2, null, 1));
                final HashSet<j0.g_2.b_2> _foreignKeysSenderMusic = new HashSet<j0.g_2.b_2>(1);
                _foreignKeysSenderMusic.add(new j0.g_2.b_2("senderConnection", "CASCADE", "NO ACTION",Arrays.asList("receiverImei"), Arrays.asList("receiverImei")));
                final HashSet<j0.g_2.d_2> _indicesSenderMusic = new HashSet<j0.g_2.d_2>(0);
                final j0.g_2 _infoSenderMusic = new j0.g_2("senderMusic", _columnsSenderMusic, _foreignKeysSenderMusic, _indicesSenderMusic);
                final j0.g_2 _existingSenderMusic = j0.g_2.a(db, "senderMusic");
                if (!_infoSenderMusic.equals(_existingSenderMusic)) {
                    return new androidx.room.b0_2.b_2(false, "senderMusic(com.quadato.datamigration.persistence.SenderMusic).\n"
                            + " Expected:\n" + _infoSenderMusic + "\n"
                            + " Found:\n" + _existingSenderMusic);
                }
                final HashMap<String, j0.g_2.a_2> _columnsSenderDoc = new HashMap<String, j0.g_2.a_2>(2);
                _columnsSenderDoc.put("receiverImei", new j0.g_2.a_2("receiverImei", "TEXT", true, 1, null, 1));
                _columnsSenderDoc.put("fullPath", new j0.g_2.a_2("fullPath", "TEXT", true, 2, null, 1));
                final HashSet<j0.g_2.b_2> _foreignKeysSenderDoc = new HashSet<j0.g_2.b_2>(1);
                _foreignKeysSenderDoc.add(new j0.g_2.b_2("senderConnection", "CASCADE", "NO ACTION",Arrays.asList("receiverImei"), Arrays.asList("receiverImei")));
                final HashSet<j0.g_2.d_2> _indicesSenderDoc = new HashSet<j0.g_2.d_2>(0);
                final j0.g_2 _infoSenderDoc = new j0.g_2("senderDoc", _columnsSenderDoc, _foreignKeysSenderDoc, _indicesSenderDoc);
                final j0.g_2 _existingSenderDoc = j0.g_2.a(db, "senderDoc");
                if (!_infoSenderDoc.equals(_existingSenderDoc)) {
                    return new androidx.room.b0_2.b_2(false, "senderDoc(com.quadato.datamigration.persistence.SenderDoc).\n"
                            + " Expected:\n" + _infoSenderDoc + "\n"
                            + " Found:\n" + _existingSenderDoc);
                }
                final HashMap<String, j0.g_2.a_2> _columnsReceiverConnection = new HashMap<String, j0.g_2.a_2>(2);
                _columnsReceiverConnection.put("senderImei", new j0.g_2.a_2("senderImei", "TEXT", true, 1, null, 1));
                _columnsReceiverConnection.put("connectTime", new j0.g_2.a_2("connectTime", "INTEGER", true, 0, null, 1));
                final HashSet<j0.g_2.b_2> _foreignKeysReceiverConnection = new HashSet<j0.g_2.b_2>(0);
                final HashSet<j0.g_2.d_2> _indicesReceiverConnection = new HashSet<j0.g_2.d_2>(1);
                _indicesReceiverConnection.add(new j0.g_2.d_2("index_receiverConnection_senderImei", false, Arrays.asList("senderImei"), Arrays.asList("ASC")));
                final j0.g_2 _infoReceiverConnection = new j0.g_2("receiverConnection", _columnsReceiverConnection, _foreignKeysReceiverConnection, _indicesReceiverConnection);
                final j0.g_2 _existingReceiverConnection = j0.g_2.a(db, "receiverConnection");
                if (!_infoReceiverConnection.equals(_existingReceiverConnection)) {
                    return new androidx.room.b0_2.b_2(false, "receiverConnection(com.quadato.datamigration.persistence.ReceiverConnection).\n"
                            + " Expected:\n" + _infoReceiverConnection + "\n"
                            + " Found:\n" + _existingReceiverConnection);
                }
                final HashMap<String, j0.g_2.a_2> _columnsReceiverAction = new HashMap<String, j0.g_2.a_2>(3);
                _columnsReceiverAction.put("senderImei", new j0.g_2.a_2("senderImei", "TEXT", true, 1, null, 1));
                _columnsReceiverAction.put("actionType", new j0.g_2.a_2("actionType", "INTEGER", true, 2, null, 1));
                // status is 0: it is the one receiverAction column outside the (senderImei,
                // actionType) key.
                _columnsReceiverAction.put("status", new j0.g_2.a_2("status", "INTEGER", true, 0, null, 1));
                final HashSet<j0.g_2.b_2> _foreignKeysReceiverAction = new HashSet<j0.g_2.b_2>(1);
                _foreignKeysReceiverAction.add(new j0.g_2.b_2("receiverConnection", "CASCADE", "NO ACTION",Arrays.asList("senderImei"), Arrays.asList("senderImei")));
                final HashSet<j0.g_2.d_2> _indicesReceiverAction = new HashSet<j0.g_2.d_2>(0);
                final j0.g_2 _infoReceiverAction = new j0.g_2("receiverAction", _columnsReceiverAction, _foreignKeysReceiverAction, _indicesReceiverAction);
                final j0.g_2 _existingReceiverAction = j0.g_2.a(db, "receiverAction");
                if (!_infoReceiverAction.equals(_existingReceiverAction)) {
                    return new androidx.room.b0_2.b_2(false, "receiverAction(com.quadato.datamigration.persistence.ReceiverAction).\n"
                            + " Expected:\n" + _infoReceiverAction + "\n"
                            + " Found:\n" + _existingReceiverAction);
                }
                final HashMap<String, j0.g_2.a_2> _columnsReceiverApp = new HashMap<String, j0.g_2.a_2>(2);
                _columnsReceiverApp.put("packageName", new j0.g_2.a_2("packageName", "TEXT", true, 2, null, 1));
                _columnsReceiverApp.put("senderImei", new j0.g_2.a_2("senderImei", "TEXT", true, 1, null, 1));
                final HashSet<j0.g_2.b_2> _foreignKeysReceiverApp = new HashSet<j0.g_2.b_2>(1);
                _foreignKeysReceiverApp.add(new j0.g_2.b_2("receiverConnection", "CASCADE", "NO ACTION",Arrays.asList("senderImei"), Arrays.asList("senderImei")));
                final HashSet<j0.g_2.d_2> _indicesReceiverApp = new HashSet<j0.g_2.d_2>(1);
                _indicesReceiverApp.add(new j0.g_2.d_2("index_receiverApp_senderImei", false, Arrays.asList("senderImei"), Arrays.asList("ASC")));
                final j0.g_2 _infoReceiverApp = new j0.g_2("receiverApp", _columnsReceiverApp, _foreignKeysReceiverApp, _indicesReceiverApp);
                final j0.g_2 _existingReceiverApp = j0.g_2.a(db, "receiverApp");
                if (!_infoReceiverApp.equals(_existingReceiverApp)) {
                    return new androidx.room.b0_2.b_2(false, "receiverApp(com.quadato.datamigration.persistence.ReceiverApp).\n"
                            + " Expected:\n" + _infoReceiverApp + "\n"
                            + " Found:\n" + _existingReceiverApp);
                }
                // Capacity 5 for the five IcloudPhoto columns. Only mFileName has a key position,
                // 1.
                final HashMap<String, j0.g_2.a_2> _columnsIcloudPhoto = new HashMap<String, j0.g_2.a_2>(5);
                _columnsIcloudPhoto.put("mFileName", new j0.g_2.a_2("mFileName", "TEXT", true, 1, null, 1));
                _columnsIcloudPhoto.put("mUrl", new j0.g_2.a_2("mUrl", "TEXT", true, 0, null, 1));
                _columnsIcloudPhoto.put("mCreatedTime", new j0.g_2.a_2("mCreatedTime", "INTEGER", true, 0, null, 1));
                _columnsIcloudPhoto.put("mModifyTime", new j0.g_2.a_2("mModifyTime", "INTEGER", true, 0, null, 1));
                _columnsIcloudPhoto.put("mFileSize", new j0.g_2.a_2("mFileSize", "INTEGER", true, 0, null, 1));
                final HashSet<j0.g_2.b_2> _foreignKeysIcloudPhoto = new HashSet<j0.g_2.b_2>(0);
                final HashSet<j0.g_2.d_2> _indicesIcloudPhoto = new HashSet<j0.g_2.d_2>(0);
                final j0.g_2 _infoIcloudPhoto = new j0.g_2("IcloudPhoto", _columnsIcloudPhoto, _foreignKeysIcloudPhoto, _indicesIcloudPhoto);
                final j0.g_2 _existingIcloudPhoto = j0.g_2.a(db, "IcloudPhoto");
                if (!_infoIcloudPhoto.equals(_existingIcloudPhoto)) {
                    return new androidx.room.b0_2.b_2(false, "IcloudPhoto(com.quadato.datamigration.persistence.ICloudPhotoItem).\n"
                            + " Expected:\n" + _infoIcloudPhoto + "\n"
                            + " Found:\n" + _existingIcloudPhoto);
                }
                // Reached only when all eleven tables matched.
                return new androidx.room.b0_2.b_2(true, null);
            }
        }, "6eb338dc690d601a9b37acdf4594fd9b", "136187a6b8c9192e372b6187de1869d3");
        final k_2.b_2 _sqliteConfig = k_2.b_2.a(configuration.b).c(configuration.c).b(_openCallback).a();
        final k_2 _helper = configuration.a.a(_sqliteConfig);
        return _helper;
    }

    @Override
    protected v_2 g() {
        // Both maps are empty: the schema defines no views, and no table here has shadow tables.
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        // These names must be spelled exactly as in the CREATE statements, including the case of
        // IcloudPhoto. The list covers all eleven tables.
        return new v_2(this, _shadowTablesMap, _viewTables, "senderAction","senderApp","senderConnection","senderGallery","senderVideo","senderMusic","senderDoc","receiverConnection","receiverAction","receiverApp","IcloudPhoto");
    }

    @Override
    public List<i0.b_2> j(Map<Class<? extends i0.a_2>, i0.a_2> autoMigrationSpecs) {
        // Arrays.asList() with no arguments gives a fixed-size empty list. Adding to the result
        // throws UnsupportedOperationException.
        return Arrays.asList();
    }

    @Override
    public Set<Class<? extends i0.a_2>> o() {
        // An empty but mutable set, unlike the list returned by j().
        final HashSet<Class<? extends i0.a_2>> _autoMigrationSpecsSet = new HashSet<Class<? extends i0.a_2>>();
        return _autoMigrationSpecsSet;
    }

    @Override
    protected Map<Class<?>, List<Class<?>>> p() {
        final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        // One entry per DAO type, keyed by the type each getter returns. The value comes from the
        // impl class that getter builds. For example, SenderMusicRecordDao maps to
        // SenderAppDaoImpl because senderAppDao() creates a SenderAppDaoImpl.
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

    // Unlocked fast path, then a recheck under the lock on this. Two threads arriving together
    // still get one shared SenderConnectionDaoImpl. The other ten getters use the same pattern.
    @Override
    public SenderConnectionDao senderConnectionDao() {
        if (_senderConnectionDao != null) {
            return _senderConnectionDao;
        } else {
            synchronized(this) {
                if(_senderConnectionDao == null) {
                    _senderConnectionDao = new SenderConnectionDaoImpl(this);
                }
                return _senderConnectionDao;
            }
        }
    }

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

    // Declared as SenderMusicRecordDao but built as SenderAppDaoImpl. p() uses the same pairing.
    @Override
    public SenderMusicRecordDao senderAppDao() {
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

    // Declared as SenderFileDao but built as SenderMusicDaoImpl. p() uses the same pairing.
    @Override
    public SenderFileDao senderMusicDao() {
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

    @Override
    public ICloudPhotoDao iCloudPhotoDao() {
        if (_iCloudPhotoDao != null) {
            return _iCloudPhotoDao;
        } else {
            synchronized(this) {
                if(_iCloudPhotoDao == null) {
                    _iCloudPhotoDao = new ICloudPhotoDaoImpl(this);
                }
                return _iCloudPhotoDao;
            }
        }
    }
}
