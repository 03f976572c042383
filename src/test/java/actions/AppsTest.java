package actions;

import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.UUID;

import android.util.Pair;

import app.blacklist.BlackListHelper;
import app.migration.action.ReportAppAction;
import backup.action.ScanItem;
import host.Host;
import host.launcher.FlymeLauncherStandIn;
import migrationserver.MigrationServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Apps with their data (257, received on Flyme phones), sent from one phone and installed on the other.
 */
@RunWith(RobolectricTestRunner.class)
public class AppsTest {
    private static final String NOTES = "com.example.notes";
    private static final String BANK = "com.example.bank";

    private MigrationServer server;

    @After
    public void tearDown() {
        TwoPhones.done();
        if (server != null) {
            server.stop();
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    /** An app of the phone: its APK (apkSize bytes) and a data folder holding one file. */
    static PackageInfo app(String name, String label, int apkSize, String phone) throws Exception {
        File root = new File(TwoPhones.context.getFilesDir(), phone);
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.versionName = "1.0";
        info.versionCode = 3;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.sourceDir = new File(root, "app/" + name + "/base.apk").getPath();
        info.applicationInfo.dataDir = new File(root, "data/" + name).getPath();
        File apk = new File(info.applicationInfo.sourceDir);
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), new byte[apkSize]);
        return info;
    }

    /** The installer of the receiving phone: the APK it receives at the path of each app is that app, and it
     * installs it when the session succeeds. */
    static void installer(PackageInfo... apps) {
        Context c = TwoPhones.context;
        String apkRoot = Environment.getExternalStorageDirectory() + "/Download/DataMigration/apk/";
        for (PackageInfo info : apps) {
            shadowOf(c.getPackageManager()).removePackage(info.packageName);
            shadowOf(c.getPackageManager()).setPackageArchiveInfo(apkRoot + info.packageName + "/base.apk", info);
        }
        c.getPackageManager().getPackageInstaller().registerSessionCallback(new PackageInstaller.SessionCallback() {
            private int done;

            @Override
            public void onCreated(int sessionId) {
            }

            @Override
            public void onBadgingChanged(int sessionId) {
            }

            @Override
            public void onActiveChanged(int sessionId, boolean active) {
            }

            @Override
            public void onProgressChanged(int sessionId, float progress) {
            }

            @Override
            public void onFinished(int sessionId, boolean success) {
                shadowOf(c.getPackageManager()).installPackage(apps[done++]);
            }
        }, new Handler(Looper.getMainLooper()));
    }

    /**
     * An app is listed with its size (APK and data), sent with its data and installed on the receiver with that
     * data; the launcher layout goes along. An app on the server's blacklist is offered and sent without its data.
     */
    @Test
    public void appsSentInstalledWithData() throws Exception {
        // The app's server (its list: version, then packages), reached through the host's HTTP proxy setting.
        File list = Files.createTempFile("blacklist", ".txt").toFile();
        list.deleteOnExit();
        Files.write(list.toPath(), Arrays.asList("7", BANK));
        server = new MigrationServer(list);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.start(0)));
        Context c = TwoPhones.phone(true, "DEVICE-0001");
        PackageInfo notes = app(NOTES, "Заметки", 50000, "one");
        PackageInfo bank = app(BANK, "Bank", 20000, "one");
        for (PackageInfo info : new PackageInfo[] {notes, bank}) {
            File data = new File(info.applicationInfo.dataDir, "files/state.txt");
            data.getParentFile().mkdirs();
            Files.write(data.toPath(), ("state of " + info.packageName).getBytes(StandardCharsets.UTF_8));
            shadowOf(c.getPackageManager()).installPackage(info);
            StorageStats stats = ReflectionHelpers.callConstructor(StorageStats.class);
            ReflectionHelpers.setField(stats, "codeBytes", 50000L);
            ReflectionHelpers.setField(stats, "dataBytes", 4096L);
            shadowOf(c.getSystemService(StorageStatsManager.class)).addStorageStats(UUID.fromString(
                    c.getSystemService(StorageManager.class).getPrimaryStorageVolume().getUuid()),
                    info.packageName, Process.myUserHandle(), stats);
        }
        // The app asked its server for the list when it started, and keeps it.
        assertTrue(Host.runUntil(() -> {
            java.util.Set<String> kept = new java.util.HashSet<>();
            BlackListHelper.getInstance(c).loadBlackList(kept);
            return kept.contains(BANK);
        }, 15000));
        FlymeLauncherStandIn.register(c, "{\"screen\":[{\"app\":\"" + NOTES + "\"}]}");

        // The size the user sees in the list: the APK and the app's data; the blacklisted app's data is not offered.
        long[] listed = new long[2];
        java.util.List<transfer.ActionEvent> sent = TwoPhones.send(257, action -> {
            for (ScanItem item : action.getItems()) {
                listed["Заметки".equals(item.getName()) ? 0 : 1] = item.size;
            }
        });
        assertEquals(50000L + 4096L, listed[0]);
        assertEquals(20000L, listed[1]);

        // The app report (769) lists the apps for the receiver's app-store suggestions.
        java.util.List<transfer.ActionEvent> report = TwoPhones.send(769);
        java.util.List<transfer.ActionEvent> both = new java.util.ArrayList<>(sent);
        both.addAll(report);
        java.util.List<transfer.ActionEvent> received = TwoPhones.carry(both, true);
        java.util.List<transfer.ActionEvent> reportReceived = received.subList(sent.size(), received.size());
        received = received.subList(0, sent.size());
        PackageInfo notesThere = app(NOTES, "Заметки", 1, "two");
        PackageInfo bankThere = app(BANK, "Bank", 1, "two");
        installer(notesThere, bankThere);
        FlymeLauncherStandIn launcher = FlymeLauncherStandIn.register(TwoPhones.context, null);
        TwoPhones.restore(257, received);

        PackageManager pm = TwoPhones.context.getPackageManager();
        assertEquals(3, pm.getPackageInfo(NOTES, 0).versionCode);
        assertEquals("state of " + NOTES, new String(Files.readAllBytes(
                new File(notesThere.applicationInfo.dataDir, "files/state.txt").toPath()), StandardCharsets.UTF_8));
        assertEquals(BANK, pm.getPackageInfo(BANK, 0).packageName);
        assertFalse(new File(bankThere.applicationInfo.dataDir, "files/state.txt").exists());
        assertTrue(Host.runUntil(() -> launcher.layout != null && launcher.layout.contains(NOTES), 5000));
        ReportAppAction reportThere = (ReportAppAction) TwoPhones.restore(769, reportReceived);
        assertTrue(reportThere.getMovedAppInfos().contains(new Pair<>(NOTES, 3)));
    }

    /** Data that does not fit the sender's free space with 2 GiB to spare is left out; the app still goes. */
    @Test
    public void appDataLeftOutWithoutSpace() throws Exception {
        Context c = TwoPhones.phone(true, "DEVICE-0001");
        TwoPhones.FREE_BYTES = 2L << 30;
        try {
            PackageInfo notes = app(NOTES, "Notes", 1000, "one");
            shadowOf(c.getPackageManager()).installPackage(notes);
            StorageStats stats = ReflectionHelpers.callConstructor(StorageStats.class);
            ReflectionHelpers.setField(stats, "dataBytes", 1L << 20);
            shadowOf(c.getSystemService(StorageStatsManager.class)).addStorageStats(UUID.fromString(
                    c.getSystemService(StorageManager.class).getPrimaryStorageVolume().getUuid()),
                    NOTES, Process.myUserHandle(), stats);
            java.util.List<transfer.ActionEvent> sent = TwoPhones.send(257);
            assertEquals(Arrays.asList("Notes"), ((app.migration.action.AppTransferAction) TwoPhones.sender)
                    .getSkippedAppNames());
            for (transfer.ActionEvent batch : sent) {
                for (transfer.MigrationItem item : batch.getItems()) {
                    assertTrue(item.toString(), item.type != 65794);
                }
            }
        } finally {
            TwoPhones.FREE_BYTES = 32L << 30;
        }
    }

    /** Without the app's server, the list bundled with the app is read: its version line, no package. */
    @Test
    public void bundledBlacklistReadWithoutServer() {
        Context c = TwoPhones.phone(true, "DEVICE-0001");
        java.util.Set<String> kept = new java.util.HashSet<>();
        BlackListHelper.getInstance(c).loadBlackList(kept);
        assertEquals(java.util.Collections.singleton("1"), kept);
    }
}
