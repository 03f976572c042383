package com.quadato.datamigration.migration;

import android.app.Application;
import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;

import com.quadato.datamigration.data.ActionBase;
import com.quadato.datamigration.data.ActionManager;
import com.quadato.datamigration.share.service.DataMigrationService;
import com.quadato.datamigration.util.NetworkUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import app.migration.MigrationConfig;
import app.migration.SessionCallback;
import app.receiver.DbDataSource;
import app.receiver.SenderAction;
import app.wlan.WlanProtocol;
import host.Host;

import static com.quadato.datamigration.migration.Phones.say;
import static org.robolectric.Shadows.shadowOf;

/**
 * The sending phone, run by {@link Phones.Phone} in a JVM of its own (a Meizu with -Dphone.meizu=true). It holds a
 * call log entry, pictures (-Dphone.pictures: sizes) and with -Dphone.app an app with files on the storage. Each
 * round it hears the code the user typed and the hotspot in the air, starts the client session and joins as
 * DataSenderActivity does, then sends the actions -Dphone.send names as ActionSendActivity starts them: round 1 a
 * new migration (with -Dphone.stop stopped when the user says so), later rounds the continue.
 */
@RunWith(RobolectricTestRunner.class)
public class SenderPhone extends SessionCallback {
    private static final List<Object> KEEP = new ArrayList<>();
    private final List<Integer> statuses = new ArrayList<>();
    private volatile boolean complete;

    @Test
    public void send() throws Exception {
        Phones.log();
        if (Boolean.getBoolean("phone.meizu")) {
            ShadowBuild.setManufacturer("Meizu");
        }
        Host.install("SENDER-0001");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.READ_CALL_LOG");
        seed(app);
        List<Integer> send = new ArrayList<>();
        for (String type : System.getProperty("phone.send").split(",")) {
            send.add(Integer.valueOf(type));
        }
        MigrationConfig.getInstance(app).setRole(0);
        DataMigrationService service = Robolectric.buildService(DataMigrationService.class).create().get();
        KEEP.add(service);
        service.addListener(this);
        service.registerWifiReceiver(0);
        ActionManager actions = ActionManager.getInstance(app);
        int rounds = Integer.getInteger("phone.rounds", 1);
        for (int round = 1; round <= rounds; round++) {
            statuses.clear();
            complete = false;
            String code = Phones.hear("CODE", round - 1, 150000);
            String[] air = Phones.hear("AP", round - 1, 1000).split(" ");
            service.startClientSession();
            Phones.pump(500);
            // The host joins DataSenderActivity's network, the SSID and key made from the typed code, only when a
            // hotspot with them is up.
            if (NetworkUtils.getSoftApSsid(code).equals(air[0]) && NetworkUtils.hashToNumericId(code).equals(air[1])) {
                service.onWifiReady();
            }
            Phones.pumpUntil(() -> !statuses.isEmpty(), 30000);
            say("STATUS " + statuses);
            say("REMOTE " + MigrationConfig.getInstance(app).getRemoteImei() + " "
                    + WlanProtocol.getInstance(app).getAdoptedCapability().getSystemType());
            if (!statuses.contains(0)) {
                say("END " + round + " -");
                continue;
            }
            // The send screen has loaded every action.
            Phones.pumpUntil(() -> actions.getSenderActionList().stream().allMatch(ActionBase::isEnabled)
                    && send.stream().allMatch(t -> actions.getAction(t) != null && actions.getAction(t).isSelected()), 20000);
            List<ActionBase> list;
            if (round == 1) {
                // The user keeps only the named actions checked and taps start.
                for (ActionBase action : actions.switchActionList(1)) {
                    if (!send.contains(action.getActionType()) && action.getActionType() != 769) {
                        action.setSelected(false);
                    }
                }
                actions.updateTotalLength();
                list = actions.switchActionList(1);
                actions.setStatus(2);
                actions.setMode(1);
                actions.notifyMigrationStarted(1);
            } else {
                // RetransSelectedActivity's continue: the send screen opens the continue list and starts it.
                say("CONTINUE " + actions.isContinueEnabled() + " " + actions.isContinueReady());
                list = actions.switchActionList(3);
                actions.setStatus(2);
                actions.setMode(2);
                actions.notifyMigrationStarted(3);
            }
            say("OFFERED " + types(list));
            if (round == 1 && Boolean.getBoolean("phone.stop")) {
                // The user taps stop on the send screen.
                Phones.hear("STOP", 0, 60000);
                service.stopTransfer(483);
            }
            Phones.pumpUntil(() -> complete, 60000);
            for (int type : send) {
                ActionBase action = actions.getAction(type);
                say("ACTION " + type + " " + action.getStatus() + " " + action.getRealStatus() + " " + action.getSuccessCount());
            }
            StringBuilder rows = new StringBuilder("ROWS " + (DbDataSource.getInstance(app).getFileRecord("RECEIVER-0001") != null));
            for (SenderAction row : DbDataSource.getInstance(app).queryPhotoList("RECEIVER-0001")) {
                rows.append(' ').append(row.actionType);
            }
            say(rows.toString());
            say("END " + round + " " + actions.getStatusReason());
        }
    }

    private static String types(List<ActionBase> actions) {
        StringBuilder types = new StringBuilder();
        for (ActionBase action : actions) {
            if (action.isSelected() && action.getStatus() != 4) {
                types.append(types.length() == 0 ? "" : " ").append(action.getActionType());
            }
        }
        return types.toString();
    }

    /** The phone's data; says "FILE path length sha1" for each file it will send. */
    private static void seed(Application app) throws Exception {
        ContentValues call = new ContentValues();
        call.put("number", "5551234");
        call.put("date", 1700000000000L);
        call.put("duration", 42L);
        call.put("type", 1);
        app.getContentResolver().insert(Uri.parse("content://call_log/calls"), call);
        File root = Environment.getExternalStorageDirectory();
        int id = 1;
        for (String size : System.getProperty("phone.pictures", "").split(",")) {
            if (size.isEmpty()) {
                continue;
            }
            File picture = new File(root, "DCIM/Camera/IMG_000" + id + ".jpg");
            write(picture, Integer.parseInt(size));
            ContentValues image = new ContentValues();
            image.put("_id", id++);
            image.put("_data", picture.getPath());
            image.put("_display_name", picture.getName());
            image.put("bucket_id", "cam");
            image.put("bucket_display_name", "Camera");
            image.put("_size", picture.length());
            image.put("date_modified", picture.lastModified() / 1000);
            image.put("mime_type", "image/jpeg");
            app.getContentResolver().insert(Uri.parse("content://media/external/images/media"), image);
        }
        if (Boolean.getBoolean("phone.app")) {
            write(new File(root, "Android/data/com.example.notes/files/note.txt"), 1000);
            write(new File(root, "Android/data/com.example.notes/files/sub/blob.bin"), 70000);
            PackageInfo notes = new PackageInfo();
            notes.packageName = "com.example.notes";
            notes.versionName = "1.0";
            notes.applicationInfo = new ApplicationInfo();
            notes.applicationInfo.packageName = notes.packageName;
            notes.applicationInfo.sourceDir = write(new File(app.getFilesDir(), "notes/base.apk"), 5000).getPath();
            notes.applicationInfo.dataDir = new File(app.getFilesDir(), "notes/data").getPath();
            shadowOf(app.getPackageManager()).installPackage(notes);
        }
        for (String dir : Arrays.asList("DCIM", "Android/data")) {
            Phones.files(root, new File(root, dir));
        }
    }

    /** Random bytes; files of 10 MB and more are sparse. */
    private static File write(File file, int size) throws Exception {
        file.getParentFile().mkdirs();
        if (size >= 10 << 20) {
            try (RandomAccessFile f = new RandomAccessFile(file, "rw")) {
                f.setLength(size);
            }
            return file;
        }
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        Files.write(file.toPath(), bytes);
        return file;
    }

    @Override
    public void onError(int status) {
        statuses.add(status);
    }

    @Override
    public void onPauseCallback() {
        complete = true;
    }
}
