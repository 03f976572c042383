package com.quadato.datamigration.capture;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.quadato.datamigration.R;
import com.quadato.datamigration.share.service.DataMigrationService;
import com.quadato.datamigration.share.service.WlanApService;

import host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The help screens around the entry screen and the migration screens.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Host.install();
    }

    @Test
    public void installTipShowsQrCodeOfDownloadAddress() throws Exception {
        Entry.launchInitialised().findViewById(R.id.install_tip_button).performClick();
        AppInstallTipActivity tip = Entry.open(AppInstallTipActivity.class);
        assertEquals("http://download.example/datamigration.html", Entry.qrCode(tip));

        // Its button sends this app's own apk, copied to the storage, through the app's file provider.
        File apk = new File(app.getFilesDir(), "base.apk");
        Files.write(apk.toPath(), "apk of this app".getBytes());
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo
                .sourceDir = apk.getPath();
        tip.findViewById(R.id.transfer_app_button).performClick();
        Intent[] share = new Intent[1];
        assertTrue(Host.runUntil(() -> (share[0] = shadowOf(app).getNextStartedActivity()) != null
                && Intent.ACTION_SEND.equals(share[0].getAction()), 10000));
        Uri uri = share[0].getParcelableExtra(Intent.EXTRA_STREAM);
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            assertEquals("apk of this app", new String(in.readAllBytes()));
        }
    }

    @Test
    public void helpScreensOpenFromTheScreensThatStartThem() throws Exception {
        Entry.launchInitialised().findViewById(R.id.faq_card).performClick();
        assertTrue(Entry.open(FaqActivity.class).getTitle().length() > 0);

        Entry.framesPaused();
        Entry.serve(DataMigrationService.class, WlanApService.class);
        Entry.launchInitialised().findViewById(R.id.primary_button).performClick();
        DataSenderActivity sender = Entry.open(DataSenderActivity.class);
        sender.findViewById(R.id.connect_info).performClick();
        Entry.open(ConnectInfoActivity.class);
        sender.findViewById(R.id.help).performClick();
        Entry.open(AppInstallTipActivity.class);

        DataReceiverActivity receiver = Robolectric.buildActivity(DataReceiverActivity.class,
                new android.content.Intent("com.quadato.datamigration.action.DATA_RECEIVER_ACTIVITY")
                        .setPackage(app.getPackageName())).setup().get();
        receiver.findViewById(R.id.btn_migration_tip).performClick();
        Entry.open(AppInstallTipActivity.class);
    }
}
