package com.quadato.datamigration.capture;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.IBinder;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.quadato.datamigration.R;
import com.quadato.datamigration.share.service.DataMigrationService;
import com.quadato.datamigration.util.MigrationConstants;

import host.Host;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test steps shared by the screen tests: start the app through its launcher intent, wait for the screens it
 * starts.
 */
public final class Entry {

    /** The runtime permissions the entry screen asks for on SDK 35, as a user who allows them all. */
    private static final String[] PERMISSIONS = {
            Manifest.permission.GET_PACKAGE_SIZE, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_MEDIA_VIDEO,
            Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_IMAGES
    };

    private Entry() {
    }

    /** Launches the entry screen the way the launcher does. */
    public static ActivityController<DataMigrationActivity> launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, DataMigrationActivity.class.getName());
        STARTED.clear();
        // So that launchInitialised waits for this screen's own start of the service.
        shadowOf(app).clearStartedServices();
        return Robolectric.buildActivity(DataMigrationActivity.class, launcher).setup();
    }

    /** Launches the entry screen with consent stored and permissions granted, and waits until its initialisation started the service. */
    public static DataMigrationActivity launchInitialised() throws InterruptedException {
        MigrationConstants.setNotifyPermission(RuntimeEnvironment.getApplication(), true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        DataMigrationActivity activity = launch().get();
        if (!Host.runUntil(() -> started(DataMigrationService.class) != null, 10000)) {
            throw new AssertionError("the entry screen did not start its service");
        }
        return activity;
    }

    /** Activities started so far in this test, drained from the host's queue. */
    private static final List<Intent> STARTED = new ArrayList<>();

    /** The last intent started for the given activity or service class, or null. */
    public static Intent started(Class<?> type) {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            STARTED.add(next);
        }
        List<Intent> all = new ArrayList<>(STARTED);
        all.addAll(shadowOf(app).getAllStartedServices());
        for (int i = all.size() - 1; i >= 0; i--) {
            Intent intent = all.get(i);
            ComponentName target = intent.getComponent();
            if (target == null) {
                ResolveInfo found = app.getPackageManager().resolveActivity(intent, 0);
                target = found == null ? null
                        : new ComponentName(found.activityInfo.packageName, found.activityInfo.name);
            }
            if (target != null && target.getClassName().equals(type.getName())) {
                return intent;
            }
        }
        return null;
    }

    /** Waits until an activity of the given class has been started and returns its intent. */
    public static Intent awaitStarted(Class<?> type) throws InterruptedException {
        if (!Host.runUntil(() -> started(type) != null, 10000)) {
            throw new AssertionError(type.getSimpleName() + " was not started");
        }
        return started(type);
    }

    /** Creates and shows the activity of the given class that the screens under test started. */
    public static <T extends Activity> T open(Class<T> type) throws InterruptedException {
        return Robolectric.buildActivity(type, awaitStarted(type)).setup().get();
    }

    /**
     * Does what the OS does for a bind to the app's own services: creates each service and hands its binder to
     * the screens that bind it.
     */
    @SafeVarargs
    public static void serve(Class<? extends Service>... types) {
        Application app = RuntimeEnvironment.getApplication();
        for (Class<? extends Service> type : types) {
            Intent intent = new Intent(app, type);
            IBinder binder = Robolectric.buildService(type, intent).create().get().onBind(intent);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
        }
    }

    /**
     * Stops display frames from running by themselves while the main looper idles: the code screen's cursor blink
     * restarts itself for ever, so with frames running an idle would never end. Frames then run only as far as
     * the test moves the clock.
     */
    public static void framesPaused() {
        ShadowChoreographer.setPaused(true);
    }

    /** The text of the QR code the screen shows. */
    public static String qrCode(Activity screen) throws Exception {
        Bitmap qr = ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.qrcode_image)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)));
        return new QRCodeReader().decode(image).getText();
    }
}
