package icloud;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Environment;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import cloudapi.ICloudClient;
import cloudapi.server.ICloudServer;

import com.quadato.datamigration.capture.DataMigrationActivity;
import com.quadato.datamigration.capture.Entry;
import com.quadato.datamigration.data.icloud.ICloudService;
import com.quadato.datamigration.util.MigrationConstants;
import com.quadato.datamigration.util.SystemUtils;

import host.Host;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The iCloud import's part of the host: the iCloud stand-in server with one account (two contacts,
 * two photos), the setting that points the client at it, the binding of ICloudService that the OS
 * would make, WorkManager for this run's application, and the Downloads folder every phone has.
 */
final class ICloudHost {

    static final String ACCOUNT = "ann@example.com";
    static final String PASSWORD = "secret";

    final File data;
    private final ICloudServer server;
    private final ServiceController<ICloudService> service;
    /** The screens opened, the last on top: the ones below it are stopped, as on a phone. */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    ICloudHost(File folder) throws Exception {
        Host.install();
        Application app = RuntimeEnvironment.getApplication();
        data = folder;
        File account = new File(data, "accounts/" + ACCOUNT);
        new File(account, "photos").mkdirs();
        write(new File(account, "account.properties"), "password=" + PASSWORD + "\nauthMethod=0\n");
        write(new File(account, "contacts.vcf"), "BEGIN:VCARD\nVERSION:3.0\nN:Lee;Ann;;;\nTEL;TYPE=CELL:5550101\n"
                + "END:VCARD\nBEGIN:VCARD\nVERSION:3.0\nN:Kim;Bo;;;\nTEL;TYPE=HOME:5550102\nEND:VCARD\n");
        Files.write(new File(account, "photos/a.jpg").toPath(), new byte[1000]);
        Files.write(new File(account, "photos/b.jpg").toPath(), new byte[2000]);
        server = new ICloudServer(data);
        String url = server.start(0);
        app.getSharedPreferences(ICloudClient.SETTINGS_NAME, 0).edit().putString(ICloudClient.KEY_BASE_URL, url).commit();

        // A phone on a network with internet access.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS).mkdirs();
        // The OS binds a client to the running service; Robolectric hands out no binder by itself.
        service = Robolectric.buildService(ICloudService.class).create();
        Intent bind = new Intent(app, ICloudService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, ICloudService.class), service.get().onBind(bind));
        // WorkManager with its default configuration and executors, as the manifest's
        // InitializationProvider would start it (Robolectric creates no manifest providers), for
        // this run's application: the static instance would otherwise stay on the previous test's.
        Configuration config = new Configuration.Builder().build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, config,
                new WorkManagerTaskExecutor(config.getTaskExecutor())));
    }

    /** The code the stand-in last sent ("sms 123456" or "device 123456"), null before any. */
    String lastCode() {
        try {
            return new String(Files.readAllBytes(codeFile().toPath()), StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            return null;
        }
    }

    File codeFile() {
        return new File(data, "accounts/" + ACCOUNT + "/last_code.txt");
    }

    void stop() {
        if (!screens.isEmpty()) {
            screens.get(screens.size() - 1).pause().stop();
        }
        for (ActivityController<? extends Activity> screen : screens) {
            screen.destroy();
        }
        service.destroy();
        server.stop();
        WorkManagerImpl.setDelegate(null);
        SystemUtils.systemType = -1;
    }

    /**
     * The app from the launcher on a Meizu phone (only there does the entry screen offer "receive"),
     * the privacy notice accepted and the permissions it asks for granted; the entry screen once its
     * start-up work has started the migration service. SystemUtils reads the maker once, when it
     * loads, so the kept answer is set too.
     */
    Activity launch() throws Exception {
        ShadowBuild.setManufacturer("meizu");
        SystemUtils.systemType = 0;
        Application app = RuntimeEnvironment.getApplication();
        MigrationConstants.setNotifyPermission(app, true);
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions);
        ActivityController<DataMigrationActivity> entry = Entry.launch();
        screens.add(entry);
        if (!Host.runUntil(() -> shadowOf(app).peekNextStartedService() != null, 10000)) {
            throw new AssertionError("the entry screen did not start up");
        }
        return entry.get();
    }

    /**
     * What the OS does with a file an app writes on shared storage (from Android 11 the media
     * provider indexes each file closed there): every file under the folder is registered with the
     * media provider, through its "scan_file" call.
     */
    void indexSharedStorage(File folder) {
        File[] files = folder.listFiles();
        for (File file : files == null ? new File[0] : files) {
            if (file.isDirectory()) {
                indexSharedStorage(file);
            } else {
                RuntimeEnvironment.getApplication().getContentResolver().call("media", "scan_file", file.getPath(), null);
            }
        }
    }

    /** Opens a screen on top of the others. */
    <T extends Activity> T open(Class<T> type, Intent intent) {
        if (!screens.isEmpty()) {
            screens.get(screens.size() - 1).pause().stop();
        }
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        return screen.get();
    }

    /** Waits for the screen that from starts, and opens it. */
    Activity next(Activity from) throws Exception {
        Host.runUntil(() -> shadowOf(from).peekNextStartedActivity() != null, 20000);
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            throw new AssertionError("no screen started from " + from);
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return open(type, intent);
    }

    private static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
