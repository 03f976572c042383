package com.quadato.datamigration.capture;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

        Bitmap qr = ((BitmapDrawable) ((ImageView) tip.findViewById(R.id.qrcode_image)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)));
        assertEquals("http://download.example/datamigration.html", new QRCodeReader().decode(image).getText());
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
