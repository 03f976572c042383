package com.quadato.datamigration.capture;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.widget.TextView;

import com.quadato.datamigration.R;
import com.quadato.datamigration.share.service.DataMigrationService;
import com.quadato.datamigration.share.service.WlanApService;
import com.quadato.datamigration.util.SystemUtils;

import host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The permission page on a Flyme host, where the screens open it: from the old phone's code screen when Wi-Fi
 * cannot be switched on (the page closes when Flyme's security app returns), and from the new phone's screen,
 * on API 23 only, when writing settings is refused. Its button opens Flyme's security app for this package.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PermissionScreensTest.WifiOff.class)
public class PermissionScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final int sdk = Build.VERSION.SDK_INT;

    @Before
    public void setUp() {
        Host.install();
        Host.freeSpace(() -> 32L << 30);
        // SystemUtils reads the maker once, when it loads.
        SystemUtils.systemType = 0;
    }

    @After
    public void tearDown() {
        SystemUtils.systemType = -1;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    /** The host's Wi-Fi is off, and from API 29 the OS does not let an app switch it on. */
    @Implements(WifiManager.class)
    public static class WifiOff extends ShadowWifiManager {
        @Implementation
        @Override
        protected int getWifiState() {
            return WifiManager.WIFI_STATE_DISABLED;
        }

        @Implementation
        @Override
        protected boolean setWifiEnabled(boolean enabled) {
            return false;
        }
    }

    /** The old phone's code screen, from the entry screen, once its window has focus. */
    private static DataSenderActivity focusedSender() throws Exception {
        Entry.framesPaused();
        Entry.serve(DataMigrationService.class, WlanApService.class);
        Entry.launchInitialised().findViewById(R.id.primary_button).performClick();
        // The screens check their permissions when their window first gets focus, as on the phone.
        DataSenderActivity sender = Entry.open(DataSenderActivity.class);
        sender.onWindowFocusChanged(true);
        return sender;
    }

    /** Frames (and the messages queued behind them) run as the clock moves, until done holds. */
    private static boolean framesUntil(BooleanSupplier done) throws InterruptedException {
        return Host.runUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return done.getAsBoolean();
        }, 10000);
    }

    @Test
    public void permissionPageOpensFromTheScreensThatStartIt() throws Exception {
        DataSenderActivity sender = focusedSender();
        assertTrue(framesUntil(() -> Entry.started(OpenPermissionActivity.class) != null));
        OpenPermissionActivity page = Entry.open(OpenPermissionActivity.class);
        assertTrue(sender.isFinishing());
        assertEquals(View.GONE, page.findViewById(R.id.title_permission).getVisibility());
        assertEquals(app.getString(R.string.storage_permission_required_dialog_summary),
                ((TextView) page.findViewById(R.id.permission_message)).getText().toString());
        page.findViewById(R.id.go_settings).performClick();
        ShadowActivity.IntentForResult security = shadowOf(page).getNextStartedActivityForResult();
        assertEquals("com.meizu.safe.security.SHOW_APPSEC", security.intent.getAction());
        assertEquals(app.getPackageName(), security.intent.getStringExtra("packageName"));
        shadowOf(page).receiveResult(security.intent, Activity.RESULT_OK, null);
        assertTrue(page.isFinishing());

        // Writing settings is switched off for the app in the host's settings.
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        DataReceiverActivity receiver = Robolectric.buildActivity(DataReceiverActivity.class,
                new Intent("com.quadato.datamigration.action.DATA_RECEIVER_ACTIVITY")
                        .setPackage(app.getPackageName())).setup().get();
        receiver.onWindowFocusChanged(true);
        assertTrue(Host.runUntil(() -> shadowOf(receiver).getLastRequestedPermission() != null, 10000));
        ShadowActivity.PermissionsRequest asked = shadowOf(receiver).getLastRequestedPermission();
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.M);
        receiver.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[asked.requestedPermissions.length]);
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        assertTrue(receiver.isFinishing());
        page = Entry.open(OpenPermissionActivity.class);
        assertEquals(app.getString(R.string.permission_setting_required_dialog_title),
                ((TextView) page.findViewById(R.id.title_permission)).getText().toString());
        page.findViewById(R.id.go_settings).performClick();
        security = shadowOf(page).getNextStartedActivityForResult();
        assertEquals("com.meizu.safe.security.SHOW_APPSEC", security.intent.getAction());
        assertEquals(2, security.requestCode);
    }

    /** Before that check the old phone's storage is checked: with too little free, the code screen says so. */
    @Test
    public void senderWithTooLittleStorageSaysSo() throws Exception {
        Host.freeSpace(() -> 100L << 20);
        focusedSender();
        assertTrue(framesUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()));
        assertEquals(app.getString(R.string.data_migration_storage_not_enough_dialog_msg),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        assertEquals(null, Entry.started(OpenPermissionActivity.class));
    }
}
