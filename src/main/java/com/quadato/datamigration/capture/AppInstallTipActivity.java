/*
 * Popup screen that shows a QR code for the download page and a clickable install-tip link, and
 * offers a button that shares this app's own installed APK. onCreate inflates the layout, sizes
 * the popup, wires the share button and encodes the QR bitmap, and onDestroy recycles that bitmap.
 * A click on the share button first passes a debounce check. It then runs shareMigrationApk on an
 * RxJava io thread, which finds the installed APK, copies it to external storage and fires an
 * ACTION_SEND intent. The static sInstance is set in onCreate and cleared in onDestroy or
 * finishActivity, so other code can close the live popup.
 */
package com.quadato.datamigration.capture;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.google.zxing.WriterException;
import com.quadato.datamigration.R;
import com.quadato.datamigration.ui.UiUtils2;
import com.quadato.datamigration.util.EnvironmentUtil;
import com.quadato.datamigration.util.MzLog;

import backup.action.FileHelper;

import flyme.support.v7.app.ActionBar;
import flyme.support.v7.app.AppCompatActivity;
import flyme.support.v7.app.LitePopupActivity;
import flyme.support.v7.app.LitePopupCallback;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class AppInstallTipActivity extends LitePopupActivity implements View.OnClickListener {
    private static final String TAG = "AppInstallTipActivity";
    /**
     * Matched against installed package names and used as the exported file's base name, giving
     * "<external storage>/com.quadato.datamigration.apk".
     */
    private final String migrationPackage = "com.quadato.datamigration";
    private ImageView qrImageView;
    private TextView titleText;
    private TextView linkText;
    private TextView shareButton;
    /**
     * Time in ms of the last accepted click, 0 before the first one; only isRepeatClick reads or
     * writes it.
     */
    private long lastClickTime;
    /**
     * Owned by this activity: created in onCreate, then recycled and nulled in onDestroy.
     */
    private Bitmap qrBitmap;
    /**
     * Static handle to the live popup so finishActivity can close it from other code; nulled on
     * close so a finished activity is not kept reachable.
     */
    private static AppCompatActivity sInstance = null;

    /**
     * Does nothing when no popup is alive, so repeated calls are harmless.
     */
    public static void finishActivity() {
        if (sInstance != null) {
            sInstance.finish();
            sInstance = null;
        }
    }

    /**
     * Debounce against the last accepted click. Example: last at 10000 and now at 10500 gives a
     * gap of 500 < 800, so the click is rejected and lastClickTime stays 10000; at 10900 the gap
     * is 900, so it is accepted and stored. A gap of zero or less (same millisecond or clock moved
     * back) counts as a new click.
     */
    private boolean isRepeatClick() {
        long now = System.currentTimeMillis();
        if (0L < now - lastClickTime && now - lastClickTime < 800L) {
            return true;
        } else {
            lastClickTime = now;
        }
        return false;
    }

    /**
     * Runs on an io thread, started from onClick, so the package scan and the file copy stay off
     * the main thread. It returns without a message to the user when the APK path is not found or
     * the copy fails.
     */
    private void shareMigrationApk() {
        // Check if the migration package is installed.
        MzLog.debugWithTag(TAG, "startBluetoothOpp");
        PackageManager pm = getPackageManager();
        List<PackageInfo> pkgList = pm.getInstalledPackages(0);
        String pkgPath = null;
        boolean hasShare = false;

        // A single pass records both this app's source APK path and whether the share package is
        // installed.
        for (int i = 0; i < pkgList.size(); ++i) {
            PackageInfo pkg = pkgList.get(i);
            if (migrationPackage.equals(pkg.packageName)) {
                pkgPath = pkg.applicationInfo.sourceDir;
                MzLog.info("This package installed. pkgPath = " + pkgPath);
            }
            if ("com.meizu.share".equals(pkg.packageName)) {
                hasShare = true;
            }
        }

        if (pkgPath == null) {
            MzLog.errorMessage(TAG, "path is null. package size = " + pkgList.size());
            return;
        }

        FileHelper helper = new FileHelper();
        File exportFile = null;

        try {
            // Copy the latest APP from system.
            exportFile = new File(EnvironmentUtil.getExternalStorageDirectory(this)
                    + File.separator + migrationPackage + ".apk");
            helper.copyFile(new File(pkgPath), exportFile);
        } catch (IOException e) {
            MzLog.errorMessage(TAG, "Failed to copy apk: " + e);
            e.printStackTrace();
            return;
        }

        // Build share intent
        if (exportFile == null) {
            return;
        }

        Intent share = new Intent();
        Uri uri;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The authority must match a provider declared for this app, and the file must lie
            // under its configured paths, or getUriForFile throws IllegalArgumentException.
            uri = FileProvider.getUriForFile(this,
                    "com.meizu.datamigration.fileprovider", exportFile);
            // The receiving app needs the read grant to open the shared file.
            share.addFlags(Intent.FLAG_GRANT_PREFIX_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(exportFile);
        }

        // The wildcard MIME type lets any ACTION_SEND handler accept the APK.
        share.setType("*/*");
        share.putExtra(Intent.EXTRA_STREAM, uri);
        share.setAction(Intent.ACTION_SEND);

        // If the share app is installed, start it directly.
        if (hasShare) {
            // Pins the intent to that launcher activity; when the package is absent the system
            // chooses a handler for the implicit send.
            share.setClassName("com.meizu.share", "com.meizu.share.BluetoothOppLauncherActivity");
        }

        startActivity(share);
    }

    private void bindTexts() {
        // Keeps the window title empty so that titleText carries the heading; LinkMovementMethod
        // makes links in the tip text respond to taps.
        setTitle("");
        titleText.setText(getString(R.string.title_install_tip));
        linkText.setText(getString(R.string.install_tip_link));
        linkText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    protected void clearActionBarSubtitle() {
        // Does nothing when the activity has no support action bar.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.q(null);
        }
    }

    @Override
    public void onClick(View v) {
        // The debounce runs before the id test, so a click on any view this listener serves
        // updates lastClickTime.
        if (isRepeatClick()) {
            return;
        }

        if (v.getId() == R.id.transfer_app_button) {
            // The source never emits or completes; subscribing with no observer only runs
            // shareMigrationApk on Schedulers.io(), and an exception inside goes to RxJava's
            // global error handler.
            Observable.create(new ObservableOnSubscribe() {
                @Override
                public void subscribe(ObservableEmitter emitter) {
                    shareMigrationApk();
                }
            }).subscribeOn(Schedulers.io()).subscribe();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Initialize activity
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup_install_tip);

        // When u() yields a callback, the middle state height is the screen height minus 90 dp;
        // e.g. 2340 px at density 3 gives 2340 - 270 = 2070 px.
        LitePopupCallback popupCallback = u();
        if (popupCallback != null) {
            int height = getResources().getDisplayMetrics().heightPixels
                    - UiUtils2.dpToPx(this, 90.0F);
            popupCallback.setMiddleStateHeight(height);
        }

        // Set right after the popup is created so finishActivity can close it from then on.
        sInstance = this;
        qrImageView = findViewById(R.id.qrcode_image);
        titleText = findViewById(R.id.title_text);
        linkText = findViewById(R.id.link_text);
        shareButton = findViewById(R.id.transfer_app_button);

        // Large fonts get 60 px of top and bottom padding (raw pixels, not dp), keeping the
        // current left and right padding.
        if (UiUtils2.isLargeFont(this)) {
            shareButton.setPadding(shareButton.getPaddingLeft(), 60,
                    shareButton.getPaddingRight(), 60);
        }
        shareButton.setOnClickListener(this);
        bindTexts();
        clearActionBarSubtitle();

        // Encode QRCode
        try {
            // An encoding failure is only logged; qrBitmap stays null and the image view is left
            // as the layout defines it.
            QrCodeEncoder encoder = new QrCodeEncoder(960,
                    "http://download.example/datamigration.html");
            qrBitmap = encoder.encode();
        } catch(WriterException e) {
            MzLog.errorMessage(TAG, "Failed to encode download URL");
        }

        if (qrBitmap != null) {
            qrImageView.setImageBitmap(qrBitmap);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Frees the pixel memory, and nulling the field keeps the recycled bitmap from being used
        // again.
        if (qrBitmap != null) {
            qrBitmap.recycle();
            qrBitmap = null;
        }

        // Clears the static handle so it never points at a destroyed activity.
        sInstance = null;
    }
}
