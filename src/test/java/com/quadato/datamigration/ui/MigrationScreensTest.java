package com.quadato.datamigration.ui;

import android.app.Activity;
import android.net.wifi.WifiConfiguration;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quadato.datamigration.R;
import com.quadato.datamigration.capture.DataReceiverActivity;
import com.quadato.datamigration.capture.DataSenderActivity;
import com.quadato.datamigration.capture.ReceiverSelectActivity;
import com.quadato.datamigration.util.NetworkUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.Socket;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The migration screens from each phone's entry screen: the new phone shows a code and opens its
 * hotspot and session; the old phone types the code, picks what to send and both reach the
 * complete screen; a wrong code is refused; an interrupted transfer is continued.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Phone.Hotspot.class, Phone.Wlan.class, Phone.Storage.class})
public class MigrationScreensTest {

    @After
    public void putAway() {
        Phone.stop();
    }

    @Test
    public void receiverShowsCodeAndOpensHotspotAndSession() throws Exception {
        Phone.start(true);
        Phone.tap(Phone.launch(), R.id.secondary_button);
        Phone.tap(Phone.await(ReceiverSelectActivity.class, 5000), R.id.Nand);
        DataReceiverActivity receiver = Phone.await(DataReceiverActivity.class, 5000);
        WifiConfiguration hotspot = Phone.hotspotUp(5000);
        TextView code = receiver.findViewById(R.id.loading_text);
        assertTrue(Phone.run(() -> code.getText().toString().matches("[1-9][0-9]{3}"), 5000));
        assertEquals(NetworkUtils.getSoftApSsid(code.getText().toString()), hotspot.SSID);
        assertEquals(NetworkUtils.hashToNumericId(code.getText().toString()), hotspot.preSharedKey);
        assertTrue(Phone.run(() -> {
            try (Socket sender = new Socket("127.0.0.1", 48006)) {
                return true;
            } catch (Exception e) {
                return false;
            }
        }, 5000));
    }

    @Test
    public void senderSendsPickedItemsAndBothComplete() throws Exception {
        try (Peer peer = new Peer()) {
            Phone.start(false);
            Phone.call("5550101");
            Phone.call("5550102");
            Phone.app("com.example.notes", "Notes", 20000000);
            Phone.app("com.example.maps", "Maps", 40000);
            Phone.tap(Phone.launch(), R.id.primary_button);
            connect(peer, Phone.await(DataSenderActivity.class, 5000));

            ActionSendActivity send = Phone.await(ActionSendActivity.class, 20000);
            RecyclerView list = send.findViewById(R.id.actions_list);
            assertTrue(Phone.run(() -> rowSays(list, "Call log", "2/2 selected"), 10000));
            assertTrue(Phone.run(() -> rowSays(list, "Apps", "2/2 selected"), 10000));
            Phone.touch(Phone.row(list, "Apps"));
            ActionDetailActivity detail = Phone.await(ActionDetailActivity.class, 5000);
            assertTrue(Phone.run(() -> Phone.texts(detail.getWindow().getDecorView())
                    .contains("2 selected|Deselect all|Maps"), 5000));
            Phone.touch(Phone.row(detail.findViewById(R.id.list), "Maps"));
            Phone.tap(detail, R.id.ok_btn);
            Phone.await(ActionSendActivity.class, 5000);
            assertTrue(Phone.run(() -> rowSays(list, "Apps", "1/2 selected  19.1MB"), 5000));

            Phone.tap(send, R.id.start);
            assertTrue(Phone.run(() -> Phone.texts(send.getWindow().getDecorView()).contains("%"), 10000));
            assertNotNull(peer.await("TEXTS ActionReceiveActivity|", 10000));
            assertTrue(peer.await("TEXTS ActionReceiveActivity|", 10000).contains("%"));
            Activity done = Phone.await(CompleteRecommendActivity.class, 20000);
            assertTrue(Phone.texts(done.getWindow().getDecorView()).contains("19.1MB sent to the new phone"));
            assertTrue(peer.await("TEXTS CompleteRecommendActivity", 10000).contains("19.1MB received"));
        }
    }

    @Test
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

        // No phone has the hotspot of 1234: nothing answers for a minute.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(sender.getString(R.string.data_migration_input_error), status.getText().toString());
        assertEquals("", input.getText().toString());
        assertTrue(input.isEnabled());
    }

    /**
     * Types the code the new phone shows, digit by digit; the OS joins the new phone's hotspot
     * when the app asks for it.
     */
    private static void connect(Peer peer, DataSenderActivity sender) throws InterruptedException {
        String[] hotspot = peer.await("HOTSPOT ", 40000).split(" ");
        EditText input = sender.findViewById(R.id.code_input);
        for (char digit : hotspot[2].toCharArray()) {
            input.append(String.valueOf(digit));
        }
        assertTrue(Phone.run(() -> Phone.join(hotspot[0], hotspot[1]), 5000));
    }

    private static boolean rowSays(RecyclerView list, String row, String text) {
        try {
            View view = Phone.row(list, row);
            return view != null && Phone.texts(view).contains(text);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
