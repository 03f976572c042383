package com.quadato.datamigration.migration;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Environment;

import com.quadato.datamigration.data.ActionBase;
import com.quadato.datamigration.data.ActionManager;
import com.quadato.datamigration.share.service.DataMigrationService;
import com.quadato.datamigration.share.service.WlanApService;
import com.quadato.datamigration.util.NetworkUtils;
import com.quadato.datamigration.util.WifiManagerUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;

import app.migration.MigrationConfig;
import app.migration.SessionCallback;
import app.receiver.DbDataSource;
import app.receiver.ReceiverAction;
import app.wlan.WlanProtocol;
import host.Host;

import static com.quadato.datamigration.migration.Phones.say;
import static org.robolectric.Shadows.shadowOf;

/**
 * The receiving phone, a Meizu, run by {@link Phones.Phone} in a JVM of its own. Each round (-Dphone.rounds) it
 * starts receiving as DataReceiverActivity does (role 1, the server session, the hotspot service with the
 * credentials of a new code), the host brings the hotspot up, and once the migration ends it tells what it holds:
 * the sender, the actions (status, items its handleFile took), its records for resume, and the files under
 * -Dphone.dirs. -Dphone.free sets the free space its storage reports.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiverPhone {
    private static final Object[] KEEP = new Object[8];
    private static volatile boolean complete;

    @Test
    public void receive() throws Exception {
        Phones.log();
        ShadowBuild.setManufacturer("Meizu");
        Host.install("RECEIVER-0001");
        if (System.getProperty("phone.free") != null) {
            Host.freeSpace(() -> Long.getLong("phone.free"));
        }
        Application app = RuntimeEnvironment.getApplication();
        // The user lets the app restore what it receives.
        shadowOf(app).grantPermissions("android.permission.READ_CALL_LOG", "android.permission.WRITE_CALL_LOG");
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        int rounds = Integer.getInteger("phone.rounds", 1);
        for (int round = 1; round <= rounds; round++) {
            complete = false;
            String code = String.valueOf(1000 + round * 1111);
            MigrationConfig.getInstance(app).setRole(1);
            DataMigrationService service = Robolectric.buildService(DataMigrationService.class).create().get();
            service.addListener(new SessionCallback() {
                @Override public void onError(int status) { say("STATUS " + status); }
                @Override public void onActionAdded(ActionBase a) { say("ADDED " + a.getActionType()); }
                @Override public void onRetry() { rows(app); }
                @Override public void onActionComplete(ActionBase a) { say("COMPLETE " + a.getActionType() + " " + a.getStatus()); }
                @Override public void onCount(int status) { say("SHARE " + status); }
                @Override public void onPauseCallback() { complete = true; }
            });
            service.startServerSession();
            service.registerWifiReceiver(1);
            WlanApService ap = Robolectric.buildService(WlanApService.class).create().get();
            KEEP[2 * round] = service;
            KEEP[2 * round + 1] = ap;
            ap.setCredentials(NetworkUtils.getSoftApSsid(code), NetworkUtils.hashToNumericId(code));
            ap.registerStateReceiver();
            // The host: the hotspot is reported off, the app starts it with its configuration, then it is up.
            WifiConfiguration before = wifi.getWifiApConfiguration();
            app.sendBroadcast(new Intent(WifiManagerUtil.wifiApStateChangedAction).putExtra(WifiManagerUtil.extraWifiState, 11));
            Phones.pumpUntil(() -> wifi.getWifiApConfiguration() != before, 20000);
            WifiConfiguration config = wifi.getWifiApConfiguration();
            app.sendBroadcast(new Intent(WifiManagerUtil.wifiApStateChangedAction).putExtra(WifiManagerUtil.extraWifiState, 13));
            Phones.pump(300);
            say("AP " + code + " " + (config == before ? "- -" : config.SSID + " " + config.preSharedKey));
            Phones.pumpUntil(() -> complete, 90000);
            Phones.pump(1000);
            String remote = MigrationConfig.getInstance(app).getRemoteImei();
            say("REMOTE " + remote + " " + WlanProtocol.getInstance(app).getAdoptedCapability().getSystemType());
            for (ActionBase a : ActionManager.getInstance(app).getSenderActionList()) {
                say("ACTION " + a.getActionType() + " " + a.getStatus() + " " + a.getCurrentCount());
            }
            StringBuilder pending = new StringBuilder("PENDING " + (DbDataSource.getInstance(app).findCloudItem(remote) != null));
            for (ReceiverAction a : DbDataSource.getInstance(app).queryContacts(remote)) {
                pending.append(' ').append(a.actionType);
            }
            say(pending.toString());
            File root = Environment.getExternalStorageDirectory();
            for (String dir : System.getProperty("phone.dirs", "").split(",")) {
                Phones.files(root, new File(root, dir));
            }
            say("END " + round + " " + ActionManager.getInstance(app).getStatusReason());
        }
    }

    /** The records for resume while the share runs: the sender's connection and the actions it offered. */
    private static void rows(Application app) {
        StringBuilder rows = new StringBuilder("ROWS ");
        rows.append(DbDataSource.getInstance(app).findCloudItem(MigrationConfig.getInstance(app).getRemoteImei()) != null);
        for (ActionBase a : ActionManager.getInstance(app).getSenderActionList()) {
            if (DbDataSource.getInstance(app).getItemById(a.getActionType()) != null) {
                rows.append(' ').append(a.getActionType());
            }
        }
        say(rows.toString());
    }
}
