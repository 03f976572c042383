/*
 * Entry screen of the migration flow. onCreate checks the launch intent, which may finish the
 * screen, and builds the views with both main buttons unclickable. onResume either shows the
 * privacy dialog or, once the notify flag from MigrationConstants is set, runs startInitialization
 * one time. That step requests runtime permissions, checks usage access, and on an io thread
 * initialises usage stats, reads the boot type, signals a Wi-Fi connection and starts
 * DataMigrationService. Clicks are dropped until that background step sets migrationState; each
 * accepted click restarts the service and routes by view id to the sender, receiver-select,
 * install-tip, backup, about, HTML5 or FAQ screen. Back press and an intent with extra_event 1
 * stop the service.
 */
package com.quadato.datamigration.capture;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Telephony;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.meizu.common.widget.MzImageView;
import com.meizu.update.component.MzUpdateComponentTracker;
import com.quadato.datamigration.MigrationApplication;
import com.quadato.datamigration.R;
import com.quadato.datamigration.backup.mvp.main.MainBackActivity;
import com.quadato.datamigration.capture.about.AboutActivity;
import com.quadato.datamigration.share.service.DataMigrationService;
import com.quadato.datamigration.ui.HeaderAnimView;
import com.quadato.datamigration.ui.Html5Activity;
import com.quadato.datamigration.ui.MigrationBaseActivity;
import com.quadato.datamigration.ui.PrivacyDialog;
import com.quadato.datamigration.ui.UiUtils2;
import com.quadato.datamigration.util.DeviceIdUtils;
import com.quadato.datamigration.util.MigrationConstants;
import com.quadato.datamigration.util.MzLog;
import com.quadato.datamigration.util.NetworkUtils;
import com.quadato.datamigration.util.SystemUtils;
import com.quadato.datamigration.util.UpdateUtils;

import flyme.support.v7.app.ActionBar;
import flyme.support.v7.app.AlertDialog;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;

import app.migration.MigrationConfig;
import app.migration.MigrationLogger;
import app.migration.MigrationUsageStats;

import pub.devrel.easypermissions.EasyPermissions;

import wifi.WifiStateManager;

public class DataMigrationActivity extends MigrationBaseActivity implements View.OnClickListener, EasyPermissions.PermissionCallbacks {
    private final static String TAG = "DataMigrationActivity";
    /**
     * Base runtime permissions; requestRuntimePermissions appends notification and storage
     * entries, and the resulting size is what onPermissionsGranted compares against.
     */
    List<String> permissionList = new ArrayList<>(Arrays.asList(
            Manifest.permission.GET_PACKAGE_SIZE,
            Manifest.permission.ACCESS_FINE_LOCATION
    ));
    /**
     * True once startInitialization has run, so later onResume calls do not repeat it.
     */
    private boolean initialized;
    private ActionBar actionBar;
    private Button primaryButton;
    private Button secondaryButton;
    private TextView statusText;
    private HeaderAnimView headerAnimView;
    private Intent serviceIntent;
    private MigrationUsageStats migrationState;
    private Context appContext;
    /**
     * Set true when the privacy dialog is shown and false once it is accepted; while true,
     * onResume does not open another dialog.
     */
    private boolean privacyShown = false;
    private PrivacyDialog privacyDialog;
    private View divider;
    private TextView helpText;
    private MzImageView iconView;
    private CardView cardView;
    private View.OnClickListener installTipClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent("com.meizu.datamigration.action.APP_INSTALL_TIP_ACTIVITY");
            startActivity(intent);
        }
    };

    /**
     * Android 13 split external read access into per-media permissions, so the three READ_MEDIA
     * ones are returned when SystemUtils.isSdkAbove32() is true and READ_EXTERNAL_STORAGE alone
     * otherwise.
     */
    private List<String> getStoragePermissions() {
        List<String> permissionsToRequest = new ArrayList<>();
        if (SystemUtils.isSdkAbove32()) {
            String[] permissions =
                    new String[] {
                            Manifest.permission.READ_MEDIA_VIDEO,
                            Manifest.permission.READ_MEDIA_AUDIO,
                            Manifest.permission.READ_MEDIA_IMAGES
                    };
            permissionsToRequest = new ArrayList<>(Arrays.asList(permissions));
        } else {
            permissionsToRequest =
                    new ArrayList<>(Collections.singletonList(Manifest.permission.READ_EXTERNAL_STORAGE));
        }
        return permissionsToRequest;
    }

    private void handleIntent(Intent intent) {
        // When this activity is not the root of its task and isFlymeOs() is false, the screen
        // closes at once instead of running as a second copy on top of another task's activities.
        if(!isTaskRoot() && !SystemUtils.isFlymeOs()) {
            finish();
            return;
        }

        // Only value 1 is handled, as an exit request; a missing extra reads as 0 and changes
        // nothing.
        int extraEvent = intent.getIntExtra("extra_event", 0);
        if(extraEvent == 1) {
            MzLog.debugWithTag(TAG, "Need exit the activity and service.");
            stopMigrationService();
            finish();
            // Runs only when isFlymeOs() is false and this package is the current default SMS app.
            if (!SystemUtils.isFlymeOs() && getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(getApplicationContext()))) {
                requestDefaultSmsApp(2);
            }
        }
    }

    private void updateStatusText() {
        if (SystemUtils.isFlymeOs()) {
            this.statusText.setText(R.string.data_migration_status_doubt);
        } else {
            this.statusText.setText(R.string.data_migration_flyme_default);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MzLog.debugWithTag(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // handleIntent may call finish(), yet onCreate still builds the views, since finish() does
        // not stop the method.
        handleIntent(getIntent());
        initViews();
        this.appContext = getApplicationContext();
        // Starts false so the first onResume that finds the notify flag set runs
        // startInitialization.
        this.initialized = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.headerAnimView != null) {
            this.headerAnimView.reset();
        }
        MzLog.debugWithTag(TAG, "onDestroy");
        // Reports -1 as the boot type, then drops the reference so onClick ignores later clicks.
        if (this.migrationState != null) {
            this.migrationState.reportBootType(-1);
            this.migrationState = null;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent delivered to the running instance gets the same task-root and exit checks
        // as a fresh launch.
        handleIntent(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions dispatches to onPermissionsGranted and onPermissionsDenied; the switch
        // then acts on the request code. requestRuntimePermissions uses code 2, so that batch is
        // only logged here.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
        switch (requestCode) {
            case 1:
                // Only the first result is checked: when it is denied, OpenPermissionActivity
                // opens with permission_type 1.
                if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(this, OpenPermissionActivity.class);
                    intent.putExtra("permission_type", 1);
                    startActivity(intent);
                    return;
                }
                return;
            case 2:
                MzLog.debugWithTag(TAG, " REQUEST_OTHER_PERMISSION ");
                return;
            case 3:
                // Code 3 is for location: a denied first result shows a dialog whose positive
                // button opens the permission settings page for this package's fine location
                // permission.
                if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    MzLog.debugWithTag(TAG, "REQUEST_LOCATION_PERM grantResults " + grantResults[0]);
                    new AlertDialog.Builder(this)
                            .x(R.string.permission_message_location)
                            .m(R.string.permission_failure_message_location)
                            .u(R.string.to_open, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent("com.meizu.flyme.permissioncontroller.SHOW_APPSEC")
                                            .putExtra("style_full_lite",false)
                                            .putExtra("packageName", getPackageName())
                                            .putExtra("permission", Manifest.permission.ACCESS_FINE_LOCATION);
                                    startActivity(intent);
                                }
                            }).o(android.R.string.cancel, null).c().show();
                    return;
                }
                return;
            default:
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        EasyPermissions.somePermissionPermanentlyDenied(this, perms);
        // A batch that includes a denied fine location permission shows the same settings dialog
        // as request code 3.
        if (perms.contains(Manifest.permission.ACCESS_FINE_LOCATION)) {
            new AlertDialog.Builder(this)
                    .x(R.string.permission_message_location)
                    .m(R.string.permission_failure_message_location)
                    .u(R.string.to_open, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent("com.meizu.flyme.permissioncontroller.SHOW_APPSEC")
                                    .putExtra("style_full_lite", false)
                                    .putExtra("packageName", getPackageName())
                                    .putExtra("permission", Manifest.permission.ACCESS_FINE_LOCATION);
                            startActivity(intent);
                        }
                    }).o(android.R.string.cancel, null).c().show();
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Only counts are compared. Example: with both SDK checks passing, the list holds 2 + 1 +
        // 3 = 6 entries, so a grant callback listing 6 makes both buttons clickable, while a
        // partial grant of 5 leaves them unclickable.
        if (permissionList.size() == perms.size()) {
            this.primaryButton.setClickable(true);
            this.secondaryButton.setClickable(true);
        }
    }

    private void startInitialization() {
        // Set first so that an onResume arriving while the work below runs cannot start it a
        // second time.
        initialized = true;
        MigrationLogger.getInstance(this);
        ((MigrationApplication)getApplication()).setCurrentActivity(this);
        UpdateUtils.checkForUpdates(this);
        requestRuntimePermissions();
        checkUsageStatsPermission();

        // MigrationUsageStats.init runs before initBootType reports to the stats. migrationState
        // only becomes non-null inside this io-thread block, so clicks before it finishes are
        // dropped by onClick.
        Observable.create(new ObservableOnSubscribe() {
            @Override
            public void subscribe(ObservableEmitter emitter) {
                MigrationUsageStats.init(getApplication());
                initBootType();
                connectWifiIfAvailable(appContext);
                DeviceIdUtils.getDeviceId(appContext);
                startMigrationService();
            }
        }).subscribeOn(Schedulers.io()).subscribe();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MzLog.debugWithTag(TAG, "onResume");
        // Stops a header animation still running when the screen comes back to the foreground.
        if (this.headerAnimView != null && this.headerAnimView.isRunning()) {
            this.headerAnimView.stopAnimation();
        }
        // Cases: dialog shown but not yet accepted does nothing; flag set and not initialised
        // starts initialisation; flag set and already initialised does nothing; neither shown nor
        // flagged opens the privacy dialog.
        if (privacyShown || MigrationConstants.isNotifyPermissionGranted(this)) {
            if (!this.initialized && MigrationConstants.isNotifyPermissionGranted(this)) {
                startInitialization();
            }
        } else {
            showPrivacyDialog();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        MzLog.debugWithTag(TAG, "onStart");
        MzUpdateComponentTracker.onStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        MzUpdateComponentTracker.onStop(this);
    }

    /**
     * Replaces serviceIntent on each call; startService on a running service only delivers another
     * start command, so onClick can call this on every click.
     */
    private void startMigrationService() {
        startService(this.serviceIntent = new Intent(this, DataMigrationService.class));
    }

    @Override
    protected void configureActionBar() {
        this.actionBar = getSupportActionBar();
        if (this.actionBar != null) {
            this.actionBar.l();
        }
    }

    /**
     * Both main buttons start unclickable; requestRuntimePermissions or onPermissionsGranted make
     * them clickable once every listed permission is held.
     */
    private void initViews() {
        setContentView(R.layout.data_migration_layout);
        this.primaryButton = findViewById(R.id.primary_button);
        this.secondaryButton = findViewById(R.id.secondary_button);
        this.divider = (View) findViewById(R.id.divider_view);
        UiUtils2.scaleText(1.06f, this.primaryButton);
        UiUtils2.scaleText(1.06f, this.secondaryButton);
        // The secondary (receiver) button is hidden when isFlymeOs() is false.
        if (!SystemUtils.isFlymeOs()) {
            this.secondaryButton.setVisibility(View.GONE);
        }

        if (isNightMode()) {
            this.secondaryButton.setTextColor(Color.WHITE);
        }
        this.statusText = findViewById(R.id.status_text);
        this.headerAnimView = findViewById(R.id.header_anim_view);
        this.helpText = findViewById(R.id.help_text);
        this.iconView = findViewById(R.id.icon_view);
        this.cardView = findViewById(R.id.risk_profile_card);
        // The risk profile card is hidden when getFlymeVersion() is above 8 and isFlymeLite() is
        // false.
        if (SystemUtils.getFlymeVersion() > 8 && !SystemUtils.isFlymeLite()) {
            this.cardView.setVisibility(View.GONE);
        }
        // When isFlymeLite() is true, the layout swaps in first_button and second_button, which
        // onClick routes like the primary and secondary buttons, and hides the card.
        if (SystemUtils.isFlymeLite()) {
            primaryButton.setVisibility(View.GONE);
            secondaryButton.setVisibility(View.GONE);
            divider.setVisibility(View.VISIBLE);
            cardView.setVisibility(View.GONE);
            Button firstButton = (Button) findViewById(R.id.first_button);
            Button secondButton = (Button) findViewById(R.id.second_button);
            firstButton.setOnClickListener(this);
            secondButton.setOnClickListener(this);
            if (isNightMode()) {
                secondButton.setTextColor(Color.WHITE);
            }
        }
        // Listeners are attached even to hidden buttons; setClickable(false) blocks clicks until
        // the permissions are granted.
        this.primaryButton.setOnClickListener(this);
        this.secondaryButton.setOnClickListener(this);
        this.primaryButton.setClickable(false);
        this.secondaryButton.setClickable(false);
        // The backup help link is hidden when isSdkAbove28() is true or isFlymeOs() is false.
        if (SystemUtils.isSdkAbove28() || !SystemUtils.isFlymeOs()) {
            this.helpText.setVisibility(View.GONE);
        }
        this.iconView.setOnClickListener(this);
        this.helpText.setOnClickListener(this);
        this.cardView.setOnClickListener(this);
        // onClick routes these two as well; without listeners the FAQ and install tip pages
        // could not be opened.
        findViewById(R.id.faq_card).setOnClickListener(this);
        findViewById(R.id.install_tip_button).setOnClickListener(this);
        configureActionBar();
        updateStatusText();
    }

    private Unit onPrivacyAccepted() {
        // Storing the flag makes later onResume calls skip the dialog; privacyShown is reset
        // before initialisation starts.
        MigrationConstants.setNotifyPermission(this, true);
        this.privacyDialog.dismiss();
        this.privacyShown = false;
        startInitialization();
        // The callback is typed to return Unit, so null is returned.
        return null;
    }

    /**
     * Skipped when isFlymeOs() is true. In MODE_DEFAULT access falls back to the
     * PACKAGE_USAGE_STATS permission check, and otherwise only MODE_ALLOWED counts; e.g.
     * MODE_IGNORED is treated as denied and the dialog leads to the usage access settings.
     */
    private void checkUsageStatsPermission() {
        if (SystemUtils.isFlymeOs()) {
            return;
        }

        int mode = ((AppOpsManager) this.appContext.getSystemService(Context.APP_OPS_SERVICE)).checkOpNoThrow("android:get_usage_stats", android.os.Process.myUid(), this.appContext.getPackageName());
        // In default mode the usage access is decided by the permission itself.
        boolean granted;
        if (mode == AppOpsManager.MODE_DEFAULT) {
            granted = this.appContext.checkCallingOrSelfPermission("android.permission.PACKAGE_USAGE_STATS") == PackageManager.PERMISSION_GRANTED;
        } else {
            granted = mode == AppOpsManager.MODE_ALLOWED;
        }
        if (!granted) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, 2131886829);
            builder.m(R.string.usage_stats_permission_message);
            builder.v(getText(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startActivity(new Intent("android.settings.USAGE_ACCESS_SETTINGS"));
                }
            });
            builder.g(false);
            builder.A();
        }
    }

    private void requestRuntimePermissions() {
        // Appends to the field list, so the batch holds the base permissions plus notification and
        // storage ones; startInitialization, guarded by initialized, calls this once per instance.
        if (SystemUtils.isSdkAtLeast33()) {
            permissionList.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        permissionList.addAll(getStoragePermissions());
        int size = permissionList.size();

        // When every permission is held the buttons become clickable at once; otherwise the
        // request uses code 2, and the results arrive through onRequestPermissionsResult and
        // EasyPermissions.
        if (EasyPermissions.hasPermissions(this, permissionList.toArray(new String[size]))) {
            this.primaryButton.setClickable(true);
            this.secondaryButton.setClickable(true);
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.need_request_permissions), 2, permissionList.toArray(new String[size]));
        }
    }

    /**
     * Shows the network disconnected warning with an OK button; onClick uses it when the risk
     * profile card is tapped without Wi-Fi.
     */
    private void showPermissionDeniedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, 2131886829);
        builder.m(R.string.network_disconnected_warning);
        builder.v(getText(R.string.ok), null);
        builder.g(false);
        builder.A();
    }

    private Unit onPrivacyDeclined() {
        finish();
        return null;
    }

    private void showPrivacyDialog() {
        MzLog.debugWithTag(TAG, "showPrivacyDialog");
        this.privacyDialog = new PrivacyDialog(this);
        this.privacyDialog.setPositiveCallback(() -> onPrivacyDeclined());
        this.privacyDialog.setNegativeCallback(() -> onPrivacyAccepted());
        privacyDialog.show();
        // Marked as shown so onResume does not open a second dialog while this one is up.
        privacyShown = true;
    }

    private void openAboutPage() {
        Intent intent = new Intent();
        intent.setClass(this, AboutActivity.class);
        startActivity(intent);
    }

    private void openAppInstallTip() {
        // Role 2 is stored in the shared config before the install tip popup opens with the
        // drop-over animation.
        MigrationConfig.getInstance(this).setRole(2);
        Intent intent = new Intent();
        intent.setClass(this, AppInstallTipActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.appear_drop_over, R.anim.zero_appear);
    }

    private void openFaqPage() {
        startActivity(new Intent(this, FaqActivity.class));
    }

    /**
     * Used only under a monkey test: opens the receiver when isFlymeOs() is true and the stored
     * migration role is not 0, and the sender otherwise.
     */
    private void startDefaultRole() {
        if (SystemUtils.isFlymeOs() && MigrationConstants.getMigrationRole(this) != 0) {
            openDataReceiver();
        } else {
            openDataSender();
        }
    }

    private void openBackupRestore() {
        Intent intent = new Intent();
        intent.setAction("flyme.intent.action.BACKUP_RESTORE");
        intent.setClass(this, MainBackActivity.class);
        intent.putExtra("enterFromDataMigration", true);
        startActivity(intent);
    }

    private void openHtml5Page() {
        Intent intent = new Intent();
        intent.setClass(this, Html5Activity.class);
        startActivity(intent);
    }

    private void openDataReceiver() {
        migrationState.reportStartActivity("DataReceiverActivity");
        MigrationConfig.getInstance(this).setRole(1);
        // Unlike BootUpInstallActivity, which marks the config connected, this path sets connected
        // to false before opening the receiver screen.
        MigrationConfig.getInstance(this).setConnected(false);
        startActivity(new Intent("com.quadato.datamigration.action.DATA_RECEIVER_ACTIVITY"));
    }

    private void openReceiverSelect() {
        migrationState.reportStartActivity("ReceiverSelectActivity");
        Intent intent = new Intent();
        intent.setClass(this, ReceiverSelectActivity.class);
        startActivity(intent);
    }

    private void openDataSender() {
        migrationState.reportStartActivity("DataSenderActivity");
        // Role 0 marks this device as the sender.
        MigrationConfig.getInstance(this).setRole(0);
        startActivity(new Intent("com.quadato.datamigration.action.DATA_SENDER_ACTIVITY"));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The service is stopped after the base class handles back, so leaving this screen also
        // ends the service this instance started.
        this.stopMigrationService();
    }

    private void stopMigrationService() {
        // Stops only the service started by this instance; nulling the intent makes a second call
        // a no-op.
        if (serviceIntent != null) {
            stopService(serviceIntent);
            serviceIntent = null;
        }
    }

    @Override
    public void onClick(View v) {
        MzLog.debugWithTag(TAG, "onClick");

        // Drops rapid repeat clicks, and all clicks while migrationState is null, which covers
        // both before background initialisation and after onDestroy.
        if (isRapidClick() || migrationState == null) {
            return;
        }

        // Every accepted click starts the service again before routing.
        startMigrationService();

        // Under a monkey test the clicked view is ignored and the default role flow runs instead.
        if (ActivityManager.isUserAMonkey()) {
            startDefaultRole();
            return;
        }

        switch (v.getId()) {
            case R.id.primary_button:
            case R.id.first_button:
                this.openDataSender();
                break;
            case R.id.secondary_button:
            case R.id.second_button:
                this.openReceiverSelect();
                break;
            case R.id.install_tip_button:
                this.openAppInstallTip();
                break;
            case R.id.help_text:
                this.openBackupRestore();
                break;
            case R.id.icon_view:
                this.openAboutPage();
                break;
            case R.id.risk_profile_card:
                // The risk profile page opens only on Wi-Fi and is reported to the usage stats;
                // without Wi-Fi a warning is shown instead.
                if (NetworkUtils.isWifiConnected(this)) {
                    MigrationUsageStats.getInstance(this).reportPhoneRecycle();
                    this.openHtml5Page();
                } else {
                    this.showPermissionDeniedDialog();
                }
                break;
            case R.id.faq_card:
                this.openFaqPage();
                break;
        }
    }

    private void connectWifiIfAvailable(Context context) {
        // Notifies WifiStateManager only when Wi-Fi is already connected; otherwise it does
        // nothing.
        if (NetworkUtils.isWifiNetworkConnected(context)) {
            MzLog.debugWithTag(TAG, "Wifi network is connected.");
            WifiStateManager.getInstance(context).onWifiConnected();
        }
    }

    /**
     * Runs on the io thread and sets the migrationState field that onClick reads on the main
     * thread. The boot type defaults to 0 when the intent has no "boot_type".
     */
    private void initBootType() {
        migrationState = MigrationUsageStats.getInstance(getApplicationContext());
        Intent intent = this.getIntent();
        int type = intent.getIntExtra("boot_type", 0);
        migrationState.reportBootType(type);
        MzLog.debugWithTag(TAG, "bootType : " + type);
    }
}
