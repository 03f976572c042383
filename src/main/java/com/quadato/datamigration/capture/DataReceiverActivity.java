/*
 * Runs the receiving side of a migration. onCreate sets the role to 1, draws a four-digit connect
 * code and derives the hotspot credentials from it, then starts the WLAN setup either right away
 * or after privacy consent. startWlan saves the Wi-Fi state and binds DataMigrationService and
 * WlanApService. Callbacks from peerListener and local broadcasts to wlanApReceiver then switch
 * between view modes, error dialogs and ActionReceiveActivity. The code, view mode and saved Wi-Fi
 * state survive recreation through the instance-state bundle. The restoring flag then stops a new
 * code, a new Wi-Fi save and a new server session.
 */
package com.quadato.datamigration.capture;

import android.Manifest;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quadato.datamigration.MigrationApplication;
import com.quadato.datamigration.R;
import com.quadato.datamigration.share.service.DataMigrationService;
import com.quadato.datamigration.share.service.WlanApService;
import com.quadato.datamigration.ui.ActionReceiveActivity;
import com.quadato.datamigration.ui.MigrationBaseActivity;
import com.quadato.datamigration.ui.PrivacyDialog;
import com.quadato.datamigration.ui.SpannedTextView;
import com.quadato.datamigration.ui.UiUtils2;
import com.quadato.datamigration.util.ArrayUtil;
import com.quadato.datamigration.util.MigrationConstants;
import com.quadato.datamigration.util.MzLog;
import com.quadato.datamigration.util.NetworkUtils;
import com.quadato.datamigration.util.PermissionsUtils;
import com.quadato.datamigration.util.SystemUtils;
import com.quadato.datamigration.util.TypefaceHelper;
import com.quadato.datamigration.util.WifiStateUtil;

import interpolator.CubicBezierInterpolator;
import app.migration.MigrationConfig;
import app.migration.SessionCallback;
import transfer.MigrationItem;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableEmitter;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.disposables.Disposable;
import app.wlan.WlanProtocol;

import java.security.SecureRandom;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;

public class DataReceiverActivity extends MigrationBaseActivity implements View.OnClickListener {
    private static final String TAG = "DataReceiverActivity";
    private View loadingView;
    private View pendingView;
    private TextView titleView;
    private SpannedTextView progressView;
    private TextView actionView;
    private TextView tipView;
    private Button startButton;

    /**
     * Set in onServiceConnected and cleared on disconnect or in onDestroy, so every use checks it
     * for null first.
     */
    private DataMigrationService migrationService;
    private ServiceConnection migrationConnection;
    private WlanApService wlanApService;
    private ServiceConnection wlanApConnection;

    /**
     * Taken once in saveWifiState or read back from the bundle, and handed to DataMigrationService
     * when it connects.
     */
    private WifiStateUtil.WifiSaveState wifiSaveState;

    /**
     * Connect code in 1000..9999, which is the source of the SSID and password; 0 until
     * generateConnectCode runs.
     */
    private int code = 0;
    private int socketCode = 0;
    private boolean pendingExit = false;
    // 1: loading, 2: connect code, 3: pending
    private int viewMode = 1;
    /**
     * Credentials built from code; they must be set before WlanApService connects, because its
     * onServiceConnected passes them on.
     */
    private String wlanPassword;
    private String wlanSsid;
    private boolean permissionRequested;
    private Disposable wlanDisposable;
    /**
     * True only after a recreation that happened outside loading mode; a click on start or retry
     * clears it.
     */
    private boolean restoring = false;

    /**
     * Receives session events from DataMigrationService once bindServices has registered it;
     * onDestroy removes it again.
     */
    private final SessionCallback peerListener = new SessionCallback() {
        @Override
        public void onError(int error) {

            // Error 4 shows a dialog, 2 asks the AP to change channel, and 1 shows a dialog only
            // when pendingExit is set. Error 0 is the peer connect, which is routed by the
            // capability comparison below.
            switch (error) {
                case 4:
                    showErrorDialog(2131820602);
                    break;
                case 2:
                    MzLog.debugWithTag("DataReceiverActivity", " CODE_CHANGE_5G");
                    wlanApService.changeApChannel(true);
                    break;
                case 1:
                    if (pendingExit) {
                        showErrorDialog(2131820601);
                    }
                    break;
                case 0:
                    // Status 1 cancels the session and status 2 forces transfer mode 0. Any other
                    // value opens the receive screen.
                    int status = WlanProtocol.getInstance(getApplicationContext()).compareCapability();
                    MzLog.debugWithTag("DataReceiverActivity", " status " + status);
                    if (status == 1) {
                        stopMigrationService();
                    } else if (status == 2) {
                        MigrationConfig.getInstance(getApplicationContext()).setTransferMode(0);
                    } else {
                        MzLog.debugWithTag("DataReceiverActivity", " onPeerSocketConnect startActionReceive");
                        gotoActionReceive();
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onItemResultCallback(int code, MigrationItem itemInfo) {
            // This code parameter shadows the connect-code field.
            if (code == 0) {
                // Same as the sender: the update download was started.
                showToastTip();
                finish();
            } else if (code == 1) {
                showConfirmDialog(itemInfo);
            }
        }
    };

    private void saveWifiState() {
        // When restoring, wifiSaveState already holds the state read back by restoreState; a fresh
        // save would overwrite it with the hotspot-era state.
        if(restoring) {
            MzLog.infoWithTag(TAG, "No need save wifi state.");
            return;
        }
        wifiSaveState = WifiStateUtil.saveWifiState(this);
    }

    private void stopMigrationService() {
        if (migrationService != null) {
            migrationService.cancelSession();
        }
    }

    private void showAirplaneModeDialog() {
        flyme.support.v7.app.AlertDialog.Builder builder = new flyme.support.v7.app.AlertDialog.Builder(this);
        DialogInterface.OnClickListener positiveClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // The single button starts the migration entry action and closes this screen. The
                // dialog can't be cancelled.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    startMigrationAction();
                    finish();
                }
            }
        };
        builder.x(2131820600);
        builder.u(2131820967, positiveClickListener);
        builder.g(false);

        // Showing a dialog on a finishing activity is skipped and only logged; showErrorDialog
        // uses the same guard.
        if(isFinishing()) {
            MzLog.debugWithTag("DataReceiverActivity", "The activity is finishing when show dialog");
        } else {
            builder.c().show();
        }
    }

    private void showLoadingView() {
        loadingView.setVisibility(View.VISIBLE);
        pendingView.setVisibility(View.GONE);
        progressView.setMode(1);
    }

    private void showErrorDialog(int messageId) {
        flyme.support.v7.app.AlertDialog.Builder builder = new flyme.support.v7.app.AlertDialog.Builder(this);
        DialogInterface.OnClickListener buttonClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // Confirming gives the WLAN state back to the service before this screen closes.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    if (migrationService != null) {
                        migrationService.restoreWlanState();
                    }
                    finish();
                }
            }
        };
        builder.u(2131820724, buttonClickListener);
        builder.x(messageId);
        builder.g(false);

        if(isFinishing()) {
            MzLog.debugWithTag("DataReceiverActivity", "The activity is finishing when show dialog");
        } else {
            builder.c().show();
        }
    }

    private void showProgressView() {
        // The progress mode depends on the previous viewMode, because setViewMode stores the new
        // mode only after this runs. Going from loading (1) to code (2) uses mode 2, and from
        // pending (3) it uses mode 0. After a restart with viewMode 2, old and new are both 2, so
        // mode 0 is used.
        pendingView.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
        progressView.setText(String.valueOf(code));
        if (viewMode == 1) {
            progressView.setMode(2);
        } else {
            progressView.setMode(0);
        }
    }

    private void showPendingView() {
        pendingView.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);
    }

    /**
     * Valid modes are 1 loading, 2 code and 3 pending; any other value changes no view but is
     * still stored.
     */
    private void setViewMode(int newMode) {
        switch (newMode) {
            case 1:
                showLoadingView();
                break;
            case 3:
                showPendingView();
                break;
            case 2:
                showProgressView();
                break;
            default:
                break;
        }
        viewMode = newMode;
    }

    private void showPrivacyDialog() {
        MzLog.debugWithTag(TAG, "showPrivacyDialog");
        privacyDialog = new PrivacyDialog(this);
        // The positive callback closes the screen. The negative callback is the path that records
        // consent and starts the WLAN.
        privacyDialog.setPositiveCallback(this::finishActivity);

        privacyDialog.setNegativeCallback(this::onPrivacyAgreed);
        privacyDialog.show();
    }

    private void playShakeAnimation() {
        // Five x-only translations run at start offsets 0, 128, 256, 416 and 586 ms, so the whole
        // shake lasts 586 + 176 = 762 ms. Because fill-after is off, the title ends where it
        // began.
        CubicBezierInterpolator cubicBezierInterpolator = new CubicBezierInterpolator(0.33F, 0.0F, 0.66F, 1.0F);
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.setFillAfter(false);
        TranslateAnimation translateAnimation1 = new TranslateAnimation(Animation.ABSOLUTE, 0.0F, Animation.ABSOLUTE, 24.0F, Animation.ABSOLUTE, 0.0F, Animation.ABSOLUTE, 0.0F);
        translateAnimation1.setInterpolator(cubicBezierInterpolator);
        translateAnimation1.setDuration(128L);
        TranslateAnimation translateAnimation2 = new TranslateAnimation(Animation.ABSOLUTE, 0.0F, Animation.ABSOLUTE, -41.0F, Animation.ABSOLUTE, 0.0F, Animation.ABSOLUTE, 0.0F);
        translateAnimation2.setInterpolator(cubicBezierInterpolator);
        translateAnimation2.setStartOffset(128L);
        translateAnimation2.setDuration(128L);
        TranslateAnimation translateAnimation3 = new TranslateAnimation(Animation.ABSOLUTE, 0.0F, Animation.ABSOLUTE, 22.0F, Animation.ABSOLUTE, 0.0F, Animation.ABSOLUTE, 0.0F);
        translateAnimation3.setInterpolator(cubicBezierInterpolator);
        translateAnimation3.setStartOffset(256L);
        translateAnimation3.setDuration(160L);
        TranslateAnimation translateAnimation4 = new TranslateAnimation(Animation.ABSOLUTE, 0.0F, Animation.ABSOLUTE, -12.0F, Animation.ABSOLUTE, 0.0F, Animation.ABSOLUTE, 0.0F);
        translateAnimation4.setInterpolator(cubicBezierInterpolator);
        translateAnimation4.setStartOffset(416L);
        translateAnimation4.setDuration(160L);
        TranslateAnimation translateAnimation5 = new TranslateAnimation(Animation.ABSOLUTE, 0.0F, Animation.ABSOLUTE, 6.0F, Animation.ABSOLUTE, 0.0F, Animation.ABSOLUTE, 0.0F);
        translateAnimation5.setInterpolator(cubicBezierInterpolator);
        translateAnimation5.setStartOffset(586L);
        translateAnimation5.setDuration(176L);
        animationSet.addAnimation(translateAnimation1);
        animationSet.addAnimation(translateAnimation2);
        animationSet.addAnimation(translateAnimation3);
        animationSet.addAnimation(translateAnimation4);
        animationSet.addAnimation(translateAnimation5);
        titleView.startAnimation(animationSet);
    }

    private void showConfirmDialog(MigrationItem item) {
        showConfirmDialog(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // On the positive branch, when the SystemUtils OS check passes, the item goes to
                // the service and the update screen opens; otherwise the APK at item.path is
                // installed directly. Both buttons end by closing this screen.
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        if(SystemUtils.isFlymeOs()) {
                            showMigrationNotification();
                            sendItemInfo(item);
                            startUpdateActivity();
                        } else {
                            String path = item.path;
                            installApk(path);
                        }
                        finish();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        finish();
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Besides leaving this screen, this also closes the install-tip popup if it is open.
     */
    private void gotoActionReceive() {
        Intent intent = new Intent();
        intent.setClass(this, ActionReceiveActivity.class);
        startActivity(intent);
        finish();
        AppInstallTipActivity.finishActivity();
    }

    private String buildSsid(int code) {
        // Under a monkey run or auto-test, a fixed value from MigrationConstants replaces the
        // code-derived one, so test peers can join without reading the code; buildPassword does
        // the same.
        if (ActivityManager.isUserAMonkey() || MigrationConstants.isAutoTestEnabled(this)) {
            return MigrationConstants.getMonkeyCode(this);
        } else {
            return NetworkUtils.hashToNumericId(String.valueOf(code));
        }
    }

    private String buildPassword(int code) {
        if (ActivityManager.isUserAMonkey() || MigrationConstants.isAutoTestEnabled(this)) {
            return MigrationConstants.getMonkeyTestId(this);
        } else {
            return NetworkUtils.getSoftApSsid(String.valueOf(code));
        }
    }

    private void handleExitIntent(Intent intent) {
        if (intent == null) {
            MzLog.debugWithTag(TAG, " intent is null");
            return;
        }
        // Extra value 1 closes and removes every task of this app. The same path is reached
        // through onNewIntent when the instance already exists.
        boolean needExit = intent.getIntExtra("extra_event", 0) == 1;
        if (needExit) {
            MzLog.debugWithTag(TAG, "Need exit the activity and service.");
            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.AppTask> taskList = am.getAppTasks();
            for (ActivityManager.AppTask task : taskList) {
                MzLog.debugWithTag(TAG, " appTask " + task.toString() + " taskInfo " + task.getTaskInfo().toString());
                task.finishAndRemoveTask();
            }
        }
    }


    private void bindServices() {
        migrationConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The cast holds only because this service is bound in-process and returns its
                // LocalBinder.
                DataMigrationService.LocalBinder binder = (DataMigrationService.LocalBinder) service;
                migrationService = binder.getService();
                migrationService.addListener(peerListener);
                migrationService.setSavedWifiState(wifiSaveState);
                // After a restore the session and Wi-Fi receiver are left as they are. Only
                // listener and saved state are re-attached.
                if(!DataReceiverActivity.this.restoring) {
                    migrationService.startServerSession();
                    migrationService.registerWifiReceiver(1);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                MzLog.debugWithTag(TAG, "onServiceDisconnected");
                migrationService = null;
            }
        };

        Intent dataMigrationIntent = new Intent(this, DataMigrationService.class);
        bindService(dataMigrationIntent, migrationConnection, BIND_AUTO_CREATE);

        wlanApConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The receiver is registered before the service reference is taken, so a status
                // the service sends during setup is not missed.
                IntentFilter filter = new IntentFilter();
                filter.addAction("local_action_wlan_ap");
                LocalBroadcastManager.getInstance(DataReceiverActivity.this).registerReceiver(wlanApReceiver, filter);
                WlanApService.LocalBinder binder = (WlanApService.LocalBinder) service;
                wlanApService = binder.getService();
                // Reads the credentials from generateConnectCode; onCreate calls that before
                // startWlan, so they are set by this point.
                wlanApService.setCredentials(wlanPassword, wlanSsid);
                wlanApService.registerStateReceiver();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // The receiver is nulled here, so onDestroy skips unregistering it a second time.
                if (wlanApReceiver != null) {
                    LocalBroadcastManager.getInstance(wlanApService).unregisterReceiver(wlanApReceiver);
                }
                wlanApReceiver = null;
                wlanApService = null;
            }
        };

        Intent wlanApIntent = new Intent(this, WlanApService.class);
        bindService(wlanApIntent, wlanApConnection, BIND_AUTO_CREATE);
    }

    private void generateConnectCode() {
        // nextInt(9000) gives 0..8999, so code spans 1000..9999; for example 234 gives 1234. When
        // restoring, the restored code is kept and only the credentials are rebuilt from it.
        if(!restoring) {
            code = new SecureRandom().nextInt(9000) + 1000;
        }
        wlanPassword = buildPassword(code);
        wlanSsid = buildSsid(code);
    }

    private void startWlan() {
        MzLog.debugWithTag(TAG, "initWlan");

        // saveWifiState and bindServices run in the subscribe body on an io scheduler thread.
        // Nothing is emitted, and the Disposable is kept so onDestroy can dispose it.
        wlanDisposable = Observable.create(new ObservableOnSubscribe<Object>() {
            @Override
            public void subscribe(ObservableEmitter<Object> emitter) {
                saveWifiState();
                bindServices();
            }
        }).delay(1L, TimeUnit.SECONDS).subscribeOn(Schedulers.io()).subscribe();
    }

    private void sendItemInfo(MigrationItem item) {
        if (migrationService != null) {
            MzLog.debugWithTag(TAG, "itemInfo -->> " + item);
            migrationService.installDataMigrationApp(item);
        }
    }

    private BroadcastReceiver wlanApReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String statusAction = intent.getAction();
            // The status uses the action string as its extra key, with -1 when it is missing,
            // which no case matches. Status 1 opens receive, 2 shows pending (3), 3 shows the code
            // (2) and 4 shows an error.
            if (!TextUtils.isEmpty(statusAction) && statusAction.equals("local_action_wlan_ap")) {
                int status = intent.getIntExtra("local_action_wlan_ap", -1);
                switch (status) {
                    case 1:
                        MzLog.debugWithTag(TAG, " LOCAL_ACTION_GOTO_ACTION_RECEIVE startActionReceive");
                        gotoActionReceive();
                        break;
                    case 2:
                        setViewMode(3);
                        break;
                    case 4:
                        showErrorDialog(2131821384);
                        break;
                    case 3:
                        setViewMode(2);
                        break;
                    default:
                        break;
                }
            }
        }
    };

    private boolean isAirplaneModeOn() {
        int airplaneMode = 0;
        try {
            // If the setting is missing, the exception leaves 0, which reads as airplane mode off.
            airplaneMode = Settings.Global.getInt(getContentResolver(), Settings.Global.AIRPLANE_MODE_ON);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return (airplaneMode == 1);
    }

    private PrivacyDialog privacyDialog;

    /**
     * Returns Unit so it fits PrivacyDialog's Kotlin callback type.
     */
    private Unit finishActivity() {
        finish();
        return null;
    }

    private Unit onPrivacyAgreed() {
        // Consent is recorded before startWlan, then the dialog is dismissed and the WLAN setup
        // begins.
        MigrationConstants.setNotifyPermission(this, true);
        privacyDialog.dismiss();
        startWlan();
        return null;
    }

    /**
     * Requests the permissions that are not granted yet.
     */
    private void requestPermissions() {
        // The check and the request run on a computation thread. Request code 1 is what
        // onRequestPermissionsResult checks for.
        Observable.create(new ObservableOnSubscribe() {
            @Override
            public void subscribe(ObservableEmitter asyn) {
                String[] permissions = new String[]{Manifest.permission.WRITE_CONTACTS, Manifest.permission.WRITE_CALL_LOG,
                        Manifest.permission.WRITE_SETTINGS, Manifest.permission.READ_CONTACTS,
                        Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_SMS};

                // Access media location on newer systems
                if (SystemUtils.isSdkAbove29()) {
                    String[] mFileTransferPermission = new String[]{Manifest.permission.ACCESS_MEDIA_LOCATION};
                    permissions = ArrayUtil.concat(permissions, mFileTransferPermission);

                }
                // Only denied permissions are requested. When all are granted, the list is empty
                // and no request is made.
                List<String> notGrantedPermissions = PermissionsUtils.getDeniedPermissions(getApplicationContext(), permissions);
                int size = notGrantedPermissions.size();
                if (size > 0) {
                    ActivityCompat.requestPermissions(DataReceiverActivity.this, notGrantedPermissions.toArray(new String[size]), 1);
                }
            }
        }).subscribeOn(Schedulers.computation()).subscribe();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MzLog.debugWithTag(TAG, "onCreate : " + this);

        // Handled first, so an exit intent clears the app's tasks before any service work starts.
        handleExitIntent(getIntent());

        MigrationConfig.getInstance(this).setRole(1);

        setContentView(2131493024);

        loadingView = findViewById(R.id.network_loading_root);
        pendingView = findViewById(R.id.pending_root);
        titleView = (TextView) findViewById(R.id.title_text);
        progressView = (SpannedTextView) findViewById(R.id.loading_text);
        TypefaceHelper.applyTypeface(this, progressView, "fonts/SFDIN-Bold.otf");
        progressView.setOnModeChangeListener(modeChangeListener);
        startButton = (Button) findViewById(R.id.start_button);
        tipView = (TextView) findViewById(R.id.btn_migration_tip);
        actionView = (TextView) findViewById(R.id.btn_try_migration);
        startButton.setOnClickListener(this);
        tipView.setOnClickListener(this);
        actionView.setOnClickListener(this);

        permissionRequested = false;

        // A restart while still loading (mode 1) does not set restoring, so a new code is drawn as
        // on a fresh start.
        if (savedInstanceState != null) {
            MzLog.debugWithTag(TAG, "The activity is restarted.");
            restoreState(savedInstanceState);
            if (viewMode != 1) {
                restoring = true;
            }
        }

        // With large fonts, the two text buttons get a fixed top and bottom padding of 60 px.
        if (UiUtils2.isLargeFont(this)) {
            tipView.setPadding(tipView.getPaddingLeft(), 60, tipView.getPaddingRight(), 60);
            actionView.setPadding(actionView.getPaddingLeft(), 60, actionView.getPaddingRight(), 60);
        }

        configureActionBar();
        // Must follow restoreState so the restored mode picks the view.
        setViewMode(viewMode);

        // Must come before startWlan so the credentials exist when WlanApService connects.
        generateConnectCode();

        // The airplane dialog doesn't block setup; the WLAN start or privacy dialog below still
        // runs.
        if (isAirplaneModeOn()) {
            showAirplaneModeDialog();
        }
        // An existing connection or earlier consent skips the privacy dialog; otherwise WLAN
        // starts only from onPrivacyAgreed.
        if (MigrationConfig.getInstance(this).isConnected() || MigrationConstants.isNotifyPermissionGranted(this)) {
            startWlan();
        } else {
            MzLog.debugWithTag(TAG, " is Cta and need permission");
            showPrivacyDialog();
        }
    }

    private void restoreState(Bundle savedInstanceState) {
        // Called from onCreate with the same bundle that onSaveInstanceState filled; socket_code
        // falls back to its current value if missing.
        super.onRestoreInstanceState(savedInstanceState);
        code = savedInstanceState.getInt("code");
        socketCode = savedInstanceState.getInt("socket_code", socketCode);
        viewMode = savedInstanceState.getInt("network_view_mode");
        wifiSaveState = savedInstanceState.getParcelable("wifi_state");
    }

    @Override
    public void onClick(View v) {
        MzLog.debugWithTag(TAG, "onClick");
        switch (v.getId()) {
            case R.id.start_button:
            case R.id.btn_try_migration:
                // Retrying returns to loading, drops the restore state and pushes fresh
                // credentials to the AP. This relies on WlanApService having already connected.
                setViewMode(1);
                restoring = false;
                generateConnectCode();
                wlanApService.setCredentials(wlanPassword, wlanSsid);
                wlanApService.changeApChannel(false);
                break;
            case R.id.btn_migration_tip:
                // isRapidClick drops repeated taps so the tip screen opens once.
                if (isRapidClick()) {
                    return;
                }
                Intent intent = new Intent();
                intent.setClass(this, AppInstallTipActivity.class);
                startActivity(intent);
                // The literal anim ids (0x7f01...) fall in aapt's attr type; the entry screen's pair
                // for the same popup is used.
                overridePendingTransition(R.anim.appear_drop_over, R.anim.zero_appear);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        MzLog.debugWithTag("DataReceiverActivity", "onActivityResult requestCode : " + requestCode + ", resultCode : " + resultCode);

        // Result 1 on request 1 gives the WLAN state back and closes without passing the result to
        // super.
        if (requestCode == 1 && resultCode == 1) {
            if(migrationService != null) {
                migrationService.restoreWlanState();
            }
            finish();
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        MzLog.debugWithTag(TAG, "onDestroy : " + this);
        // Teardown runs in order: stop the pending bind work, detach from the migration service,
        // unbind both services, drop the receiver, then reset the progress mode.
        if (wlanDisposable != null) {
            wlanDisposable.dispose();
        }
        if (migrationService != null) {
            migrationService.clearHandler();
            migrationService.removeListener(peerListener);
            migrationService = null;
        }
        if (migrationConnection != null) {
            unbindService(migrationConnection);
            migrationConnection = null;
        }
        if (wlanApConnection != null) {
            unbindService(wlanApConnection);
            wlanApConnection = null;
        }
        wlanApService = null;
        // The AP status receiver was registered on connect; unbinding does not call
        // onServiceDisconnected, so it is unregistered here.
        if (wlanApReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(wlanApReceiver);
            wlanApReceiver = null;
        }
        progressView.setMode(0);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        MzLog.debugWithTag(TAG, "onBackPressed");
        // In loading mode back is refused with a shake. In every other mode the WLAN state is
        // restored, then the screen either finishes or returns to the migration entry, and super
        // still runs.
        if (viewMode == 1) {
            MzLog.debugWithTag(TAG, "Network is loading, just return");
            playShakeAnimation();
            return;
        }
        if(migrationService != null) {
            migrationService.restoreWlanState();
        }
        if (MigrationConfig.getInstance(this).isConnected()) {
            MzLog.debugWithTag(TAG, " come from setup app, then finish");
            finish();
        } else if (!((MigrationApplication) (getApplication())).hasDataMigrationActivity(false)) {
            MzLog.debugWithTag(TAG, " come from shortcut, then finish ");
            finish();
        } else {
            startMigrationAction();
        }
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only on API 23 exactly: if system settings can't be written, a separate screen asks for
        // that right and this one closes.
        if (requestCode == 1 && Build.VERSION.SDK_INT == Build.VERSION_CODES.M && !Settings.System.canWrite(this)) {
            Intent intent = new Intent(this, OpenPermissionActivity.class);
            intent.putExtra("permission_type", 2);
            startActivity(intent);
            finish();
        }
    }

    private SpannedTextView.OnModeChangeListener modeChangeListener = new SpannedTextView.OnModeChangeListener() {
        @Override
        public void onModeChanged(int mode) {
            // Modes 1 and 2 disable the retry action and dim it to 25% alpha; mode 0 enables it
            // again at full opacity.
            switch (mode) {
                case 1:
                case 2:
                    titleView.setText(2131820720);
                    actionView.setClickable(false);
                    actionView.setAlpha(0.25F);
                    break;
                case 0:
                    titleView.setText(2131820723);
                    actionView.setClickable(true);
                    actionView.setAlpha(1F);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read in restoreState.
        outState.putInt("code", code);
        outState.putInt("socket_code", socketCode);
        outState.putInt("network_view_mode", viewMode);
        outState.putParcelable("wifi_state", wifiSaveState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleExitIntent(intent);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        MzLog.debugWithTag(TAG, "onWindowFocusChanged : " + hasFocus);
        // permissionRequested is reset in each onCreate, so the request runs once per instance, on
        // first focus.
        if (hasFocus && !permissionRequested) {
            permissionRequested = true;
            this.requestPermissions();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        MzLog.debugWithTag(TAG, "onOptionsItemSelected");
        // Any menu item acts as back, except during a monkey run, and the event is always
        // consumed.
        if (!ActivityManager.isUserAMonkey()) {
            onBackPressed();
        }
        return true;
    }
}
