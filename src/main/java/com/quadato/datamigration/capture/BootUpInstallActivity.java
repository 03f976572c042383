/*
 * Screen that shows a QR code for the download page, a clickable link and a start button. onCreate
 * initialises usage stats, sets up the action bar and views, resets the shared MigrationConfig and
 * marks it connected. It then reports this screen and the boot type, and starts
 * DataMigrationService on an io thread. The start button closes this screen through the static
 * sInstance, sets the config role to 1 and opens the data receiver screen by action. onDestroy
 * recycles the QR bitmap and clears sInstance.
 */
package com.quadato.datamigration.capture;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.WriterException;
import com.quadato.datamigration.R;
import com.quadato.datamigration.share.service.DataMigrationService;
import com.quadato.datamigration.ui.MigrationBaseActivity;
import com.quadato.datamigration.util.MzLog;

import flyme.support.v7.app.ActionBar;
import flyme.support.v7.app.AppCompatActivity;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.schedulers.Schedulers;

import app.migration.MigrationConfig;
import app.migration.MigrationUsageStats;

public class BootUpInstallActivity extends MigrationBaseActivity {
    private final static String TAG = "BootUpInstallActivity";
    private Button actionButton = null;
    private ImageView qrImageView;
    private TextView linkText;
    private Bitmap qrBitmap;
    private Intent serviceIntent;
    private MigrationUsageStats migrationState;
    /**
     * Static handle to the live screen so finishActivity can close it; set in onCreate and cleared
     * on close or destroy.
     */
    private static AppCompatActivity sInstance = null;

    /**
     * Does nothing when no instance is alive.
     */
    public static void finishActivity() {
        if (sInstance != null) {
            sInstance.finish();
            sInstance = null;
        }
    }

    /**
     * Keeps the intent the service was started with.
     */
    private void startMigrationService() {
        startService(serviceIntent = new Intent(this, DataMigrationService.class));
    }
    /**
     * Reads "boot_type" from the launching intent, defaulting to 2 when absent, and reports it;
     * DataMigrationActivity's copy of this method defaults to 0 instead.
     */
    private void initBootType() {
        migrationState = MigrationUsageStats.getInstance(getApplicationContext());
        Intent intent = this.getIntent();
        int type = intent.getIntExtra("boot_type", 2);
        migrationState.reportBootType(type);
        MzLog.debugWithTag(TAG, "bootType : "+type);
    }
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        sInstance = this;
        // Stats are initialised before this screen first reports to them.
        MigrationUsageStats.init(this.getApplication());
        migrationState = MigrationUsageStats.getInstance(this);
        this.setContentView(R.layout.activity_boot_up_install);
        ActionBar actionBar = this.getSupportActionBar();
        if(actionBar != null) {
            actionBar.s(true);
            actionBar.q(null);
            actionBar.u(false);
        }
        this.actionButton = this.findViewById(R.id.start_migration);
        this.qrImageView = this.findViewById(R.id.qrcode_image);
        this.linkText = this.findViewById(R.id.link_text);
        this.actionButton.setText(R.string.title_start_migration);
        this.actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes this screen before the receiver screen starts; finishActivity nulls
                // sInstance, and onDestroy nulls it again.
                BootUpInstallActivity.finishActivity();
                // Role 1 is the same value DataMigrationActivity.openDataReceiver sets before
                // opening the receiver screen.
                MigrationConfig.getInstance(BootUpInstallActivity.this).setRole(1);
                Intent intent = new Intent("com.quadato.datamigration.action.DATA_RECEIVER_ACTIVITY");
                BootUpInstallActivity.this.startActivity(intent);
            }
        });
        this.linkText.setText(this.getString(R.string.install_tip_link));
        this.linkText.setMovementMethod(LinkMovementMethod.getInstance());
        // An encoding failure is only logged; the image view keeps its layout default.
        try {
            QrCodeEncoder qrcodeEncoder = new QrCodeEncoder(960, "http://download.example/datamigration.html");
            this.qrBitmap = qrcodeEncoder.encode();
        }
        catch(WriterException e) {
            MzLog.errorMessage(TAG, "Failed to encode download URL");
        }
        if(this.qrBitmap != null) {
            this.qrImageView.setImageBitmap(this.qrBitmap);
        }

        // setConnected(true) comes after reset(), so the flag is set on the freshly reset config.
        MigrationConfig migrationConfig = MigrationConfig.getInstance(this);
        migrationConfig.reset();
        migrationConfig.setConnected(true);
        migrationState.reportStartActivity("BootUpInstallActivity");
        // Replaces migrationState with the instance obtained from the application context and
        // reports the boot type from the intent.
        initBootType();
        // No observer is given; the subscription only runs startMigrationService on
        // Schedulers.io().
        Observable.create(new ObservableOnSubscribe() {
            @Override
            public void subscribe(ObservableEmitter emitter) {
                startMigrationService();
            }
        }).subscribeOn(Schedulers.io()).subscribe();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Frees the bitmap's pixel memory and drops the reference so it is not reused.
        if(this.qrBitmap != null) {
            this.qrBitmap.recycle();
            this.qrBitmap = null;
        }
        sInstance = null;
    }
}
