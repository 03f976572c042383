package com.quadato.datamigration.ui;

import android.app.Activity;
import android.app.Application;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quadato.datamigration.R;
import com.quadato.datamigration.capture.DataMigrationActivity;
import com.quadato.datamigration.capture.DataSenderActivity;
import com.quadato.datamigration.data.ActionBase;
import com.quadato.datamigration.data.ActionManager;
import com.quadato.datamigration.util.NetworkUtils;

import app.wlan.WlanProtocol;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The migration screens from each phone's entry screen. The new phone is a second run of the app
 * ({@link Peer}). Each test is a run of the old phone of its own: its own instrumented package
 * gives it a Robolectric sandbox of its own, so the app's singletons start unset, as in a new
 * process.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Phone.SCREEN, shadows = {Phone.Hotspot.class, Phone.Wlan.class, Phone.Storage.class})
public class MigrationScreensTest {

    @After
    public void end() {
        Phone.stop();
    }

    /**
     * The new phone (a run of its own): entry screen, receive, from another phone; the code shows,
     * the hotspot comes up with the name and key made from it, and the session waits for the old
     * phone.
     */
    @Test
    @Config(instrumentedPackages = "run.receive")
    public void receiverShowsCodeAndOpensHotspotAndSession() throws Exception {
        try (Peer peer = new Peer()) {
            String[] hotspot = peer.await("HOTSPOT ", 40000).split(" ");
            String code = hotspot[2];
            assertTrue(code.matches("[1-9][0-9]{3}"));
            assertEquals(NetworkUtils.getSoftApSsid(code), hotspot[0]);
            assertEquals(NetworkUtils.hashToNumericId(code), hotspot[1]);
            assertTrue(Phone.run(() -> {
                try (Socket sender = new Socket("127.0.0.1", 48006)) {
                    return true;
                } catch (Exception e) {
                    return false;
                }
            }, 10000));
        }
    }

    /**
     * Two phones: the old phone types the new phone's code, sees its categories with their counts
     * (the media ones too), unticks and reticks one, picks the apps to send, starts, and both
     * phones show the progress and then the total sent.
     */
    @Test
    @Config(instrumentedPackages = "run.send")
    public void senderSendsPickedItemsAndBothComplete() throws Exception {
        try (Peer peer = new Peer()) {
            Phone.start(false);
            Phone.call("5550101");
            Phone.call("5550102");
            Phone.app("com.example.notes", "Notes", 20000000L);
            Phone.app("com.example.maps", "Maps", 40000L);
            Phone.file("DCIM/Camera/a.jpg", 3000);
            Phone.file("Movies/b.mp4", 5000);
            Phone.file("Music/c.mp3", 7000);
            Phone.tap(Phone.launch(), R.id.primary_button);
            Phone.connect(peer, Phone.await(DataSenderActivity.class, 5000));

            ActionSendActivity send = Phone.await(ActionSendActivity.class, 20000);
            RecyclerView list = send.findViewById(R.id.actions_list);
            assertTrue(Phone.run(() -> Phone.rowSays(list, "Call log", "2/2 selected")
                    && Phone.rowSays(list, "Apps", "2/2 selected") && Phone.rowSays(list, "Pictures", "1/1 pictures")
                    && Phone.rowSays(list, "Videos", "1/1 videos") && Phone.rowSays(list, "Music", "1/1 selected"),
                    10000));
            // A touch on a category's tick unticks it, another ticks it again.
            ActionManager engine = ActionManager.getInstance(send);
            Phone.touch(Phone.row(list, "Call log").findViewById(R.id.select_checker));
            assertFalse(engine.getAction(260).isSelected());
            Phone.touch(Phone.row(list, "Call log").findViewById(R.id.select_checker));
            assertTrue(engine.getAction(260).isSelected());
            Phone.touch(Phone.row(list, "Apps"));
            ActionDetailActivity detail = Phone.await(ActionDetailActivity.class, 5000);
            assertTrue(Phone.run(() -> Phone.texts(detail).contains("2 selected|Deselect all|Maps"), 5000));
            Phone.touch(Phone.row(detail.findViewById(R.id.list), "Maps"));
            Phone.tap(detail, R.id.ok_btn);
            Phone.await(ActionSendActivity.class, 5000);
            assertTrue(Phone.run(() -> Phone.rowSays(list, "Apps", "1/2 selected  19.1MB"), 5000));

            AtomicBoolean progress = Phone.percentShown(send);
            Phone.tap(send, R.id.start);
            assertTrue(Phone.run(progress::get, 20000));
            assertNotNull(peer.await("PROGRESS", 20000));
            assertNotNull(peer.await("TEXTS ActionReceiveActivity", "|Pictures|", 20000));
            CompleteRecommendActivity done = Phone.await(CompleteRecommendActivity.class, 30000);
            assertTrue(Phone.texts(done).contains("19.1MB sent to the new phone"));
            assertNotNull(peer.await("TEXTS CompleteRecommendActivity", "19.1MB received", 20000));
        }
    }

    /**
     * The old phone's code box: an incomplete code starts nothing; a code no new phone shows is
     * tried and, when nothing answers for a minute, refused with the connect-failed state.
     */
    @Test
    @Config(instrumentedPackages = "run.code")
    public void wrongOrIncompleteCodeIsRefused() throws Exception {
        Phone.start(false);
        Phone.tap(Phone.launch(), R.id.primary_button);
        DataSenderActivity sender = Phone.await(DataSenderActivity.class, 5000);
        EditText input = sender.findViewById(R.id.code_input);
        TextView status = sender.findViewById(R.id.status_text);
        input.append("123");
        Phone.run(() -> false, 1000);
        assertNull(Phone.Wlan.request);
        input.append("4");
        assertTrue(Phone.run(() -> Phone.Wlan.request != null, 3000));
        assertEquals(sender.getString(R.string.data_migration_connecting_hint), status.getText().toString());

        // No new phone shows 1234, so no hotspot answers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(sender.getString(R.string.data_migration_input_error), status.getText().toString());
        assertEquals("", input.getText().toString());
        assertTrue(input.isEnabled());
    }

    /**
     * Two phones: the old phone stops a transfer half way; its apps row lists the app that did not
     * arrive; its next connect offers to continue, and continuing sends only what is left.
     */
    @Test
    @Config(instrumentedPackages = "run.resume")
    public void interruptedTransferIsContinuedWithWhatIsLeft() throws Exception {
        try (Peer peer = new Peer()) {
            Phone.start(false);
            Phone.call("5550101");
            Phone.call("5550102");
            Phone.app("com.example.notes", "Notes", 400000000L);
            Phone.tap(Phone.launch(), R.id.primary_button);
            Phone.connect(peer, Phone.await(DataSenderActivity.class, 5000));
            ActionSendActivity send = Phone.await(ActionSendActivity.class, 20000);
            RecyclerView list = send.findViewById(R.id.actions_list);
            // Both categories are scanned before the start, so the call log goes first.
            assertTrue(Phone.run(() -> Phone.rowSays(list, "Call log", "2/2 selected")
                    && Phone.rowSays(list, "Apps", "1/1 selected"), 10000));
            Phone.tap(send, R.id.start);

            // The user stops once the new phone has the call log, with the app on its way.
            ActionManager engine = ActionManager.getInstance(send);
            assertTrue(Phone.run(() -> engine.getAction(260).getStatus() == 4 && peer.said("CALLS 2"), 30000));
            Phone.tap(send, R.id.start);
            assertTrue(Phone.run(() -> Phone.dialog() != null, 2000));
            Phone.confirm();
            assertTrue(Phone.run(() -> send.findViewById(R.id.role).isShown(), 10000));
            assertEquals("Done", state(list, "Call log"));
            assertEquals("Failed", state(list, "Apps"));
            Phone.touch(Phone.row(list, "Apps"));
            Activity failed = Phone.await(AppFailedDetailsActivity.class, 5000);
            assertTrue(Phone.texts(failed).contains("|Notes"));
            failed.onBackPressed();
            Phone.tap(Phone.await(ActionSendActivity.class, 5000), R.id.role);

            Phone.tap(Phone.await(DataMigrationActivity.class, 5000), R.id.primary_button);
            Phone.connect(peer, Phone.await(DataSenderActivity.class, 5000));
            RetransSelectedActivity retrans = Phone.await(RetransSelectedActivity.class, 20000);
            assertTrue(Phone.run(() -> Phone.texts(retrans).contains("|Apps|"), 5000));
            assertFalse(Phone.texts(retrans).contains("Call log"));
            Phone.tap(retrans, R.id.continue_btn);
            ActionSendActivity rest = Phone.await(ActionSendActivity.class, 5000);
            AtomicBoolean progress = Phone.percentShown(rest);
            assertTrue(Phone.run(progress::get, 20000));
            assertFalse(Phone.texts(rest).contains("Call log"));
            CompleteRecommendActivity done = Phone.await(CompleteRecommendActivity.class, 30000);
            assertTrue(Phone.texts(done).contains("381MB sent to the new phone"));
            assertNotNull(peer.await("TEXTS CompleteRecommendActivity", "381MB received", 20000));
        }
    }

    /**
     * Two Meizu phones whose apps differ: the old phone runs the newer build. It joins from its code
     * screen and sends its own apk; the new phone's code screen asks to update, and on the user's
     * yes it opens the update screen, which hands the apk to the installer.
     */
    @Test
    @Config(instrumentedPackages = "run.update")
    public void olderAppTakesTheNewerAppFromThePeer() throws Exception {
        try (Peer peer = new Peer()) {
            Application app = Phone.start(true);
            // The newer build: its version code, and its own apk on the phone.
            ReflectionHelpers.setField(ReflectionHelpers.getField(WlanProtocol.getInstance(app), "mOwnCapability"),
                    "versionCode", 10000019);
            Properties build = new Properties();
            build.load(getClass().getResourceAsStream("/com/android/tools/test_config.properties"));
            File apk = new File(app.getFilesDir(), app.getPackageName() + ".apk");
            Files.copy(new File(build.getProperty("android_resource_apk")).toPath(), apk.toPath());
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo
                    .sourceDir = apk.getPath();
            Phone.tap(Phone.launch(), R.id.primary_button);
            Phone.type(peer, Phone.await(DataSenderActivity.class, 5000));
            assertTrue(Phone.run(() -> peer.said("SCREEN UpdateAppActivity"), 60000));
            assertTrue(Phone.run(() -> peer.said("INSTALLING"), 10000));
        }
    }

    /**
     * Two phones: the new phone leaves its code screen and opens it again; once the transfer runs
     * there, its user stops it, and the old phone stops too instead of sending on.
     */
    @Test
    @Config(instrumentedPackages = "run.stop")
    public void newPhoneStopsTransferAfterReopeningItsCode() throws Exception {
        try (Peer peer = new Peer(ReceiverPeer.class.getName(), "back=true", "stop=true")) {
            Phone.start(false);
            Phone.call("5550101");
            Phone.app("com.example.notes", "Notes", 400000000L);
            Phone.tap(Phone.launch(), R.id.primary_button);
            Phone.connect(peer, Phone.await(DataSenderActivity.class, 5000));
            ActionSendActivity send = Phone.await(ActionSendActivity.class, 20000);
            RecyclerView list = send.findViewById(R.id.actions_list);
            assertTrue(Phone.run(() -> Phone.rowSays(list, "Apps", "1/1 selected"), 10000));
            Phone.tap(send, R.id.start);
            assertTrue(Phone.run(() -> send.findViewById(R.id.role).isShown(), 20000));
            assertTrue(Phone.texts(send).contains("Migration stopped"));
            assertTrue(ActionManager.getInstance(send).getTransferredBytes() < 400000000L);
        }
    }

    /**
     * Two Meizu phones: the old phone joins from its code screen and sends its two saved Wi-Fi
     * networks in the settings; the new phone's hotspot switched its Wi-Fi off, so it adds them
     * once the transfer has stopped, and both phones reach their completion screens.
     */
    @Test
    @Config(instrumentedPackages = "run.wifi")
    @SuppressWarnings("deprecation")
    public void wifiNetworksMoveBetweenMeizuPhones() throws Exception {
        try (Peer peer = new Peer()) {
            WifiManager wifi = Phone.start(true).getSystemService(WifiManager.class);
            for (String name : new String[] {"\"Home\"", "\"Office\""}) {
                WifiConfiguration config = new WifiConfiguration();
                config.SSID = name;
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                config.preSharedKey = "\"secret of " + name + "\"";
                wifi.addNetwork(config);
            }
            Phone.tap(Phone.launch(), R.id.primary_button);
            String[] hotspot = Phone.type(peer, Phone.await(DataSenderActivity.class, 5000));
            ActionSendActivity send = Phone.await(ActionSendActivity.class, 20000);
            assertTrue(wifi.getConnectionInfo().getSSID().contains(hotspot[0]));
            // The settings group, not listed, goes along once its sub-types are read.
            ActionManager engine = ActionManager.getInstance(send);
            ActionBase settings = engine.getAction(265);
            assertTrue(Phone.run(() -> settings.isEnabled() && settings.isSelected(), 10000));
            Phone.tap(send, R.id.start);
            Phone.await(CompleteRecommendActivity.class, 60000);
            assertNotNull(peer.await("NETWORKS 2", 30000));
            assertNotNull(peer.await("TEXTS CompleteRecommendActivity", "received", 30000));
        }
    }

    /** What the state icon of a list's row says. */
    private static CharSequence state(RecyclerView list, String row) throws InterruptedException {
        View icon = Phone.row(list, row).findViewById(R.id.status_icon);
        assertTrue(icon.isShown());
        return icon.getContentDescription();
    }
}
