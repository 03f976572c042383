package actions;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.quadato.datamigration.data.ActionBase;
import com.quadato.datamigration.data.ActionManager;
import com.quadato.datamigration.util.SystemUtils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import app.blacklist.BlackListHelper;
import app.migration.MigrationConfig;
import app.migration.MigrationUsageStats;
import app.receiver.DbDataSource;
import app.wlan.WlanProtocol;
import com.quadato.datamigration.persistence.MigrationDataBase;
import backup.action.ActionThreadManager;
import host.Host;
import transfer.ActionEvent;
import transfer.FileInfo;
import transfer.MigrationItem;
import transfer.TransferManager;

/**
 * The two phones of a migration in one run, for the data-type tests. The sender's action is made by
 * ActionManager.createAction and asked for its data (start) and its items (sendData) on its own thread, with the
 * service's part played here: the file tasks it posts (message 26) go to TransferManager, whose batches are what
 * the data channel would carry. The receiver is a fresh host (empty providers and storage): each item is put where
 * the data channel writes it (a file at folder/name, a folder's entries under folder), and the receiver's action
 * gets it as ServerSession hands it on: postFile per item, postTask per batch, requestPreRun at the end.
 */
final class TwoPhones {
    static Context context;
    /** Messages the actions posted to the service (what, arg1, obj, arg2). */
    static final List<Object[]> messages = Collections.synchronizedList(new ArrayList<>());
    /** Host parts a test adds to each phone it makes (given the phone's device id), run last by phone(). */
    static java.util.function.Consumer<String> hostSetup = id -> {
    };
    /** The sent bytes of each received item (kept aside when it was sent). */
    static final java.util.Map<MigrationItem, Path> arriving = new java.util.IdentityHashMap<>();
    /** Free bytes each phone's storage reports. */
    static long FREE_BYTES = 32L << 30;
    /** The sender's action of the last send. */
    static ActionBase sender;

    private TwoPhones() {
    }

    /**
     * A fresh phone: the host's providers, storage and device id, and the app's singletons made anew. flyme makes it
     * a Meizu phone, as SystemUtils decides it (Build.MANUFACTURER, read once per run, so the kept answer is set).
     */
    static Context phone(boolean flyme, String deviceId) {
        Host.install(deviceId);
        if (Boolean.getBoolean("actions.log")) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
        }
        context = RuntimeEnvironment.getApplication();
        ShadowBuild.setManufacturer(flyme ? "meizu" : "robolectric");
        ReflectionHelpers.setStaticField(SystemUtils.class, "systemType", flyme ? 0 : -1);
        ReflectionHelpers.setStaticField(ActionManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(MigrationConfig.class, "instance", null);
        ReflectionHelpers.setStaticField(TransferManager.class, "instance", null);
        ReflectionHelpers.setStaticField(ActionThreadManager.class, "instance", null);
        ReflectionHelpers.setStaticField(WlanProtocol.class, "instance", null);
        ReflectionHelpers.setStaticField(DbDataSource.class, "INSTANCE", null);
        ReflectionHelpers.setStaticField(MigrationDataBase.class, "instance", null);
        ReflectionHelpers.setStaticField(BlackListHelper.class, "instance", null);
        // A new phone's settings and saved Wi-Fi networks: none (Robolectric keeps one of each per test).
        ShadowSettings.ShadowSystem.reset();
        ShadowSettings.ShadowSecure.reset();
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        for (android.net.wifi.WifiConfiguration config : wifi.getConfiguredNetworks()) {
            wifi.removeNetwork(config.networkId);
        }
        Host.freeSpace(() -> FREE_BYTES);
        // The permissions the start screen asks for, granted by the user.
        try {
            String[] asked = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_PERMISSIONS).requestedPermissions;
            Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        } catch (PackageManager.NameNotFoundException e) {
            throw new AssertionError(e);
        }
        // The user agreed to the privacy notice on the entry screen, which starts the usage statistics.
        ReflectionHelpers.setStaticField(MigrationUsageStats.class, "instance", null);
        MigrationUsageStats.init(RuntimeEnvironment.getApplication());
        messages.clear();
        ActionManager.getInstance(context).setHandler(new WeakReference<>(service));
        hostSetup.accept(deviceId);
        return context;
    }

    /** Back to the non-Flyme host the other tests expect. */
    static void done() {
        hostSetup = id -> {
        };
        ReflectionHelpers.setStaticField(SystemUtils.class, "systemType", -1);
    }

    /** The service's part: file tasks go to TransferManager; every message is kept. */
    private static final Handler service = new Handler(Looper.getMainLooper()) {
        @Override
        @SuppressWarnings("unchecked")
        public void handleMessage(Message msg) {
            messages.add(new Object[] {msg.what, msg.arg1, msg.obj, msg.arg2});
            if (msg.what == 26) {
                if (msg.arg1 == 1) {
                    TransferManager.getInstance(context).addTasks((ArrayList<TransferManager.FileBackupTask>) msg.obj);
                } else {
                    TransferManager.getInstance(context).addTask((TransferManager.FileBackupTask) msg.obj);
                }
            } else if (msg.what == 29) {
                // The receiver screen's answer to the default-SMS request: this app takes the role.
                ShadowTelephony.ShadowSms.setDefaultSmsPackage(context.getPackageName());
                ActionManager.getInstance(context).refreshDataChannel();
            }
        }
    };

    static boolean posted(int what, Object arg) {
        synchronized (messages) {
            for (Object[] m : messages) {
                if ((Integer) m[0] == what && (arg.equals(m[1]) || arg == m[2])) {
                    return true;
                }
            }
        }
        return false;
    }

    static boolean emptied(int type) {
        synchronized (messages) {
            for (Object[] m : messages) {
                if ((Integer) m[0] == 23 && (Integer) m[1] == type && (Integer) m[3] == 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The sender: the action reads its data and posts its items; the batches they make are returned. */
    static List<ActionEvent> send(int type) throws InterruptedException {
        return send(type, action -> {
        });
    }

    /** The same, with the user's picks made (pick) once the data is read. */
    static List<ActionEvent> send(int type, java.util.function.Consumer<ActionBase> pick) throws InterruptedException {
        MigrationConfig.getInstance(context).setRole(0);
        messages.clear();
        // The session the connection opened.
        MigrationConfig.getInstance(context).setSessionId("session-1");
        List<ActionEvent> batches = Collections.synchronizedList(new ArrayList<>());
        ActionManager manager = ActionManager.getInstance(context);
        ActionBase action = manager.createAction(type);
        sender = action;
        Path staged = new File(context.getCacheDir(), "sent" + System.nanoTime()).toPath();
        // The data channel: each item of a batch is read (kept aside here) and reported sent to its action.
        TransferManager.getInstance(context).registerListener(batch -> {
            for (MigrationItem item : batch.getItems()) {
                try {
                    String mimeType = FileInfo.create(context, item).mimeType;
                    item.mimeType = mimeType == null ? "*/*" : mimeType;
                    item.hint = staged.resolve(String.valueOf(batches.size()) + "-" + item.name).toString();
                    copy(new File(item.sourcePath).toPath(), new File(item.hint).toPath());
                } catch (IOException e) {
                    throw new AssertionError(e);
                }
                item.status = 200;
                item.resultCode = 200;
                action.onFileDone(item);
            }
            batches.add(batch);
        });
        manager.addAction(action, false);
        action.start();
        // Read when the action reports its data ready (15) or empty (23 with arg2 0; 1 and 2 are count updates);
        // the app report (769) tells nothing and is ready once read.
        if (!Host.runUntil(() -> action.isDataReady() && (posted(15, type) || emptied(type) || type == 769),
                20000)) {
            throw new AssertionError("data of " + type + " not read");
        }
        pick.accept(action);
        action.sendData();
        if (!Host.runUntil(() -> posted(22, type), 45000)) {
            throw new AssertionError("data of " + type + " not sent");
        }
        return new ArrayList<>(batches);
    }

    /**
     * The second phone: a fresh host (empty providers and storage). Returns the batches as it receives them, each
     * item's path where its data channel writes it (a file at folder/name, a folder's entries under folder) and
     * its sent bytes in arriving; restore writes them there as each arrives.
     */
    static List<ActionEvent> carry(List<ActionEvent> batches, boolean flyme) throws IOException {
        wipe(Environment.getExternalStorageDirectory().toPath());
        wipe(context.getExternalCacheDir().toPath());
        phone(flyme, "DEVICE-0002");
        String root = Environment.getExternalStorageDirectory().getPath();
        List<ActionEvent> carried = new ArrayList<>();
        for (ActionEvent sent : batches) {
            ActionEvent batch = new ActionEvent(sent.actionType);
            batch.code = sent.code;
            batch.subType = sent.code;
            batch.opType = sent.opType;
            batch.path = sent.path;
            for (MigrationItem item : sent.getItems()) {
                MigrationItem got = new MigrationItem();
                got.name = item.name;
                got.fileName = item.name;
                got.totalLength = item.totalLength;
                got.modifiedTime = item.modifiedTime;
                got.actionId = item.actionId;
                got.type = item.type;
                got.subType = item.type;
                got.mimeType = item.mimeType;
                got.folder = item.folder;
                File target = MigrationItem.isFolderType(item.mimeType) ? new File(root + File.separator + item.folder)
                        : new File(root + File.separator + item.folder, item.name);
                got.path = target.getPath();
                got.sourcePath = got.path;
                got.hint = got.path;
                got.status = 200;
                arriving.put(got, Paths.get(item.hint));
                batch.addItem(got);
            }
            carried.add(batch);
        }
        return carried;
    }

    /**
     * The receiver's action of type gets the received batches as the data channel and ServerSession hand them on
     * (each batch announced to the action, postFile per item, postTask per batch, requestPreRun at the end);
     * returned once it reported its status (message 19).
     */
    static ActionBase restore(int type, List<ActionEvent> received) throws InterruptedException {
        MigrationConfig.getInstance(context).setRole(1);
        ActionManager manager = ActionManager.getInstance(context);
        manager.removeAction(type);
        ActionBase action = manager.createAction(type);
        // The action header's counts (WlanTransfer.addAction): what the sender said it sends.
        if (sender != null) {
            action.setSelectedCount(sender.getSelectedCount());
            action.setCount(sender.getCount());
        }
        action.setSelected(true);
        manager.addAction(action, true);
        // The action is made when the first header arrives, well before the items: its setup on its thread
        // (which clears old files) is over before anything lands.
        java.util.concurrent.CountDownLatch ready = new java.util.concurrent.CountDownLatch(1);
        ((Handler) ReflectionHelpers.getField(action, "handler")).post(ready::countDown);
        if (!Host.runUntil(() -> ready.getCount() == 0, 20000)) {
            throw new AssertionError("receiver of " + type + " not ready");
        }
        for (ActionEvent batch : received) {
            // The batch header comes first: the data channel tells the action of the batch.
            manager.updateBatchAction(batch);
            for (MigrationItem item : batch.getItems()) {
                // The item arrives: its bytes (kept in hint when sent) are written where the data channel puts them.
                try {
                    copy(arriving.get(item), new File(item.path).toPath());
                } catch (IOException e) {
                    throw new AssertionError(e);
                }
                action.postFile(item);
            }
            action.postTask(batch);
        }
        action.requestPreRun();
        if (!Host.runUntil(() -> posted(19, action), 30000)) {
            throw new AssertionError("receiver of " + type + " did not finish");
        }
        return action;
    }

    /** A file of size bytes (a repeated pattern) at path under the storage root, registered by the media scanner. */
    static File file(String path, int size) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            bytes[i] = (byte) (i * 31 + path.length());
        }
        Files.write(file.toPath(), bytes);
        context.getContentResolver().call("media", "scan_file", file.getPath(), null);
        return file;
    }

    /** The rows of a provider table, each as its values joined by '|' (SQL NULL as "<NULL>"), sorted. */
    static List<String> rows(Uri uri, String... columns) {
        List<String> rows = new ArrayList<>();
        try (Cursor c = context.getContentResolver().query(uri, columns, null, null, null)) {
            while (c != null && c.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < columns.length; i++) {
                    row.append(i == 0 ? "" : "|").append(c.isNull(i) ? "<NULL>" : c.getString(i));
                }
                rows.add(row.toString());
            }
        }
        Collections.sort(rows);
        return rows;
    }

    /** A file, or a folder's entries, copied to target. */
    static void copy(Path from, Path to) throws IOException {
        if (Files.isDirectory(from)) {
            try (Stream<Path> all = Files.walk(from)) {
                for (Path p : (Iterable<Path>) all::iterator) {
                    Path t = to.resolve(from.relativize(p).toString());
                    if (Files.isDirectory(p)) {
                        Files.createDirectories(t);
                    } else {
                        Files.copy(p, t, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        } else {
            Files.createDirectories(to.getParent());
            Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Everything under dir deleted, dir kept. */
    static void wipe(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) {
            return;
        }
        try (Stream<Path> all = Files.walk(dir)) {
            all.sorted(Collections.reverseOrder()).filter(p -> !p.equals(dir)).forEach(p -> p.toFile().delete());
        }
    }
}
