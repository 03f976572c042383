package com.quadato.datamigration.ui;

import android.app.Activity;
import android.database.Cursor;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.provider.CallLog;
import android.widget.TextView;

import com.quadato.datamigration.R;
import com.quadato.datamigration.capture.DataMigrationActivity;
import com.quadato.datamigration.capture.DataReceiverActivity;
import com.quadato.datamigration.capture.ReceiverSelectActivity;
import com.quadato.datamigration.capture.UpdateAppActivity;
import com.quadato.datamigration.share.service.WlanApService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The new phone, run by {@link Peer} in its own JVM: from the entry screen it goes to receive
 * from another phone each time its screens lead back there, brings up the hotspot it is asked for,
 * confirms the dialogs its screens show, and says what they show, how many calls its call log
 * holds, how many Wi-Fi networks it has saved and when its update screen has handed an apk to
 * the installer. With phone.back its user leaves the first code screen and opens it again; with
 * phone.stop the user stops the transfer once its progress shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Phone.SCREEN, shadows = {Phone.Hotspot.class, Phone.Wlan.class, Phone.Storage.class})
public class ReceiverPeer {
    @Test
    public void receive() throws Exception {
        Phone.start(true);
        Phone.launch();
        Activity seen = null;
        Activity announced = null;
        Activity receiving = null;
        AtomicBoolean progress = null;
        String said = "";
        boolean back = Boolean.getBoolean("phone.back");
        boolean stop = Boolean.getBoolean("phone.stop");
        int calls = -1;
        int networks = 0;
        boolean installing = false;
        long end = System.currentTimeMillis() + 150000;
        while (System.currentTimeMillis() < end) {
            Phone.run(() -> false, 100);
            Activity top = Phone.top();
            if (top != seen) {
                seen = top;
                Peer.say("SCREEN " + top.getClass().getSimpleName());
                if (top instanceof DataMigrationActivity) {
                    Phone.tap(top, R.id.secondary_button);
                } else if (top instanceof ReceiverSelectActivity) {
                    if (announced != null) {
                        // The hotspot service went with the receiver screen, its only client.
                        Phone.bind(WlanApService.class);
                    }
                    Phone.tap(top, R.id.Nand);
                }
            }
            if (top instanceof DataReceiverActivity && top != announced) {
                announced = top;
                WifiConfiguration hotspot = Phone.hotspotUp(5000);
                TextView code = top.findViewById(R.id.loading_text);
                TextView title = top.findViewById(R.id.title_text);
                String prompt = top.getString(R.string.data_receiver_code_tips);
                Phone.run(() -> prompt.contentEquals(title.getText()), 5000);
                if (back) {
                    back = false;
                    top.onBackPressed();
                    continue;
                }
                Peer.say("HOTSPOT " + hotspot.SSID + " " + hotspot.preSharedKey + " " + code.getText());
            }
            if (top instanceof ActionReceiveActivity && top != receiving) {
                receiving = top;
                progress = Phone.percentShown(top);
            }
            if (progress != null && progress.getAndSet(false)) {
                Peer.say("PROGRESS");
                if (stop && top == receiving) {
                    stop = false;
                    Phone.tap(top, R.id.start);
                }
            }
            if (Phone.dialog() != null) {
                Peer.say("DIALOG " + Phone.texts(Phone.dialog().getWindow().getDecorView()));
                Phone.confirm();
            }
            try (Cursor log = top.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, null)) {
                if (log.getCount() != calls) {
                    calls = log.getCount();
                    Peer.say("CALLS " + calls);
                }
            }
            if (top instanceof UpdateAppActivity && !installing
                    && !top.getPackageManager().getPackageInstaller().getAllSessions().isEmpty()) {
                installing = true;
                Peer.say("INSTALLING");
            }
            int saved = top.getApplicationContext().getSystemService(WifiManager.class).getConfiguredNetworks().size();
            if (saved != networks) {
                networks = saved;
                Peer.say("NETWORKS " + networks);
            }
            String texts = Phone.texts(top.getWindow().getDecorView());
            if (!texts.equals(said)) {
                said = texts;
                Peer.say("TEXTS " + top.getClass().getSimpleName() + texts);
            }
        }
    }
}
