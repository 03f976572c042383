/*
 * Runs the sender side of a pairing: the user types a code of `code_input_length` characters,
 * which is turned into a soft AP SSID and pre-shared key, and the activity enables Wi-Fi, joins
 * that network and hands the session to a bound `DataMigrationService`. A single main-thread
 * Handler orders the work: `CMD_CONNECT_NETWORK` polls Wi-Fi and connects, and
 * `CMD_RECONNECT_FAILED` is a 60-second deadline. The `SessionCallback` and `NetworkCallback`
 * cancel or restart those messages as the service reports progress. When the service reports code
 * 0 the screen moves on to `ActionSendActivity` or `RetransSelectedActivity`, and on failure it
 * resets the input or shows an error layout. `onCreate` snapshots Wi-Fi state before binding the
 * service, and `releaseService` tears down timers, listener and binding on back press or destroy.
 */
package com.quadato.datamigration.capture;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;

import app.migration.MigrationConfig;
import app.migration.MigrationUsageStats;
import app.migration.SessionCallback;
import io.reactivex.schedulers.Schedulers;
import app.wlan.WlanHelper;
import app.wlan.WlanProtocol;

import com.quadato.datamigration.R;
import com.quadato.datamigration.data.ActionManager;
import com.quadato.datamigration.share.service.DataMigrationService;
import com.quadato.datamigration.ui.ActionSendActivity;
import com.quadato.datamigration.ui.BaseDialog;
import com.quadato.datamigration.ui.CodeBoxView;
import com.quadato.datamigration.ui.DelSupportEditText;
import com.quadato.datamigration.ui.DotAnimTextView;
import com.quadato.datamigration.ui.MigrationBaseActivity;
import com.quadato.datamigration.ui.RetransSelectedActivity;
import com.quadato.datamigration.ui.UiUtils2;
import com.quadato.datamigration.util.ArrayUtil;
import com.quadato.datamigration.util.CharSpacingSpan;
import com.quadato.datamigration.util.EnvironmentUtil;
import com.quadato.datamigration.util.MzLog;
import com.quadato.datamigration.util.MigrationConstants;
import com.quadato.datamigration.util.NetworkUtils;
import com.quadato.datamigration.util.PermissionsUtils;
import com.quadato.datamigration.util.SystemUtils;
import com.quadato.datamigration.util.TypefaceHelper;
import com.quadato.datamigration.util.WifiManagerUtil;
import com.quadato.datamigration.util.WifiStateUtil;

import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableEmitter;
import io.reactivex.Observable;

import transfer.MigrationItem;

import java.lang.ref.WeakReference;
import java.util.List;

public final class DataSenderActivity extends MigrationBaseActivity implements View.OnClickListener {
    private static final String LOG_TAG = "DataSenderActivity";
    private static final int CMD_CONNECT_NETWORK = 0X00;
    private static final int CMD_RECONNECT_FAILED = 0X02;
    private static final int CMD_CONNECT_SOFT_AP = 0X03;
    private static final int CMD_GET_ERROR_INFO = 0X04;
    private static final int CMD_SHOW_INPUT_METHOD = 0X05;
    private static final int CMD_SHOW_STORAGE_DIALOG = 0X06;
    /**
     * What value the service posts to the handler (passed to it as a weak reference) for Wi-Fi
     * broadcasts, which `onWifiStateChanged` then filters.
     */
    private static final int CB_NETWORK_STATE_EVENT = 200;
    /**
     * Deadline in milliseconds (60 000) after which a pending connection attempt is treated as
     * failed via `CMD_RECONNECT_FAILED`.
     */
    private static final int RECONNECT_WAIT_TIME = 60 * 1000;

    /**
     * Upper bound on 300 ms polls for Wi-Fi to become enabled, giving about 20 × 300 = 6000 ms
     * before giving up.
     */
    private static final int MAX_RETRY_COUNT = 20;

    private Context appContext;
    private TextView helpView;
    private TextView hintView;
    private TextView connectInfoView;
    private TextView errorView;
    private CodeBoxView codeBoxView;
    private DelSupportEditText codeInputField;
    private ObjectAnimator fadeAnimator;
    private DotAnimTextView statusText;

    private View overlayView;
    private Button actionButton;

    private MigrationConfig shareManager;
    private MigrationUsageStats transferController;

    /**
     * Cleared by the first Wi-Fi state event that is not the ignored first `DISABLING`, so that
     * event never raises the Wi-Fi error.
     */
    private boolean skipFirstWifiEvent = true;
    /**
     * Guards `checkPermissions` so it runs only on the first window focus gain, not on every
     * refocus.
     */
    private boolean permissionRequested;

    private WifiManager wifiManager;
    private WifiManagerUtil wifiConnector;
    /**
     * Snapshot of the Wi-Fi state taken in `restoreWifiState`. It also carries the network id of
     * the migration network, which is added, forgotten and handed to the service. It must be
     * non-null before the service connects or a connect attempt fails.
     */
    private WifiStateUtil.WifiSaveState savedWifiState = null;
    private ConnectivityManager connectivityManager;
    /**
     * Target soft AP configuration built from the typed code, or from test values. It is read by
     * the connect loop and passed to the service with `savedWifiState`.
     */
    private WifiConfiguration wifiConfig;
    /**
     * Set only by a back press; it makes `releaseService` stop the transfer and blocks the
     * follow-up screens from launching.
     */
    private boolean transferAborted = false;
    private ServiceConnection serviceConnection;
    private CodeInputWatcher inputWatcher = null;
    private InputMethodManager inputMethodManager;

    /**
     * True when a code was entered before the service bound, so `onServiceConnected` starts the
     * client session that `connectToWifi` had to defer.
     */
    private boolean serviceNotReady = false;
    /**
     * Lets exactly one `WIFI_STATE_DISABLING` event be dropped before `skipFirstWifiEvent` is
     * consulted.
     */
    private boolean firstWifiStateSeen = true;
    /**
     * Number of characters that triggers a connection. It is overwritten from
     * `R.integer.code_input_length` in `onCreate`, so 4 only applies before that.
     */
    private int codeLength = 4;
    private DataMigrationService migrationService;
    /**
     * Skips the `onResume` that follows `onCreate`, so the layout tweak there only runs on later
     * resumes.
     */
    private boolean skipFirstResume = true;
    /**
     * Set when the help page is opened and cleared in `onStop`; `onResume` checks it before moving
     * the input field.
     */
    private boolean returningFromSettings = false;

    /**
     * Created on the thread that constructs the activity, so every message, including those posted
     * from the Rx worker thread and the service, is handled on the main thread.
     */
    private Handler messageHandler = new Handler() {
        private boolean wifiReady = false;
        // Counts polls across `CMD_CONNECT_NETWORK` messages and is reset only when
        // `CMD_RECONNECT_FAILED` is handled.
        private int retryCount = 0;

        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case CMD_CONNECT_NETWORK:
                    // Re-sampled on every message, so a poll that finds Wi-Fi enabled falls
                    // through to connecting.
                    wifiReady = wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED;
                    MzLog.errorMessage(LOG_TAG, "Wait for wifi to be enabled: " + wifiReady + ", mRetryCount : " + retryCount);
                    // Post-increment means retries happen while the count is 0 through 19, so 20
                    // re-posts occur. The 21st check with Wi-Fi still off takes the final `else`
                    // and fails at once.
                    if (!wifiReady && retryCount++ < MAX_RETRY_COUNT) {
                        if (!wifiReady) {
                            wifiManager.setWifiEnabled(true);
                        }
                        sendMessageDelayed(Message.obtain(message), 300L);
                    } else if (wifiReady) {
                        // On this branch the connection goes through a `ConnectivityManager`
                        // network request whose link changes reach `networkCallback`. Otherwise
                        // the configuration is added or enabled through `connectToNetwork`, which
                        // itself re-posts this message every 3 s.
                        if (SystemUtils.isNonFlymeAboveSdk28()) {
                            WifiManagerUtil.getInstance(appContext);
                            WifiManagerUtil.requestWifiNetwork(connectivityManager, wifiConfig.SSID, wifiConfig.preSharedKey, networkCallback);
                        } else {
                            connectToNetwork(wifiConfig);
                        }
                        // Arms the 60 s deadline only once, so the repeated `CMD_CONNECT_NETWORK`
                        // posts from `connectToNetwork` do not keep pushing it back.
                        if (!messageHandler.hasMessages(CMD_RECONNECT_FAILED)) {
                            sendMessageDelayed(
                                    messageHandler.obtainMessage(CMD_RECONNECT_FAILED),
                                    RECONNECT_WAIT_TIME);
                        }
                    } else {
                        // Reached when the retry budget is spent with Wi-Fi still disabled; the
                        // failure is posted immediately rather than waiting for the deadline.
                        MzLog.debugWithTag(LOG_TAG, "wifi enabled = " + wifiReady + ", retry = " + retryCount);
                        messageHandler.obtainMessage(CMD_RECONNECT_FAILED).sendToTarget();
                    }
                    break;
                case CMD_RECONNECT_FAILED:
                    // Resets the poll budget so a new code entry gets another 20 polls.
                    retryCount = 0;
                    onWifiConnectFailed();
                    break;
                case CMD_CONNECT_SOFT_AP:
                    // The text of the completed code input, posted by
                    // `CodeInputWatcher.afterTextChanged`.
                    String receivedCode = (String) message.obj;
                    connectToWifi(receivedCode);
                    break;
                case CB_NETWORK_STATE_EVENT:
                    MzLog.errorMessage(LOG_TAG, "CB_NETWORK_STATE_EVENT");
                    onWifiStateChanged((Intent) message.obj);
                    break;
                case CMD_GET_ERROR_INFO:
                    if (SystemUtils.isFlymeOs()) {
                        Intent intent = new Intent(DataSenderActivity.this, OpenPermissionActivity.class);
                        startActivity(intent);
                        finish();
                    } else {
                        showNoPermissionDialog();
                    }
                    break;
                case CMD_SHOW_INPUT_METHOD:
                    // Keeps the keyboard down while the error layout is shown, since it would
                    // cover the close button.
                    if (errorView.getVisibility() == View.VISIBLE) {
                        return;
                    }
                    MzLog.debugWithTag(LOG_TAG, "CMD_SHOW_INPUT_METHOD");
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                    codeInputField.setFocusable(true);
                    codeInputField.requestFocus();
                    // Toggles rather than shows, so the keyboard opens here after the soft input
                    // mode was set to visible.
                    inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                    break;
                case CMD_SHOW_STORAGE_DIALOG:
                    showExitDialog();
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Receives results from the bound service. `onError` is the main progress signal: code 0 ends
     * the connect loop and moves on, code 2 restarts the connection, and code 4 stops the transfer
     * with an error.
     */
    private SessionCallback serviceListener = new SessionCallback() {
        @Override
        public void onItemResultCallback(int status, MigrationItem itemInfo) {
            // Detaches the handler from the service before either branch, so no further handler
            // messages arrive from it while the activity finishes or the dialog is up.
            migrationService.clearHandler();
            // Status 0 ends the screen with a toast; status 1 asks the user about installing the
            // given item; any other status only clears the handler.
            if (status == 0) {
                showToastTip();
                finish();
            } else if (status == 1) {
                showItemConfirmDialog(itemInfo);
            }
        }

        @Override
        public void onError(int errorCode) {
            switch (errorCode) {
                case 0:
                    // Stops both the Wi-Fi poll/connect loop and the 60 s deadline so the result
                    // of this step is not overridden by a late failure.
                    messageHandler.removeMessages(CMD_CONNECT_NETWORK);
                    messageHandler.removeMessages(CMD_RECONNECT_FAILED);
                    // `compareCapability` picks the path. For example, 1 cancels the session
                    // through `startMigration` and 2 sets transfer mode 0 and stays on this
                    // screen. Any other value continues to the send screens.
                    int transferMode = WlanProtocol.getInstance(getApplicationContext()).compareCapability();
                    MzLog.debugWithTag(LOG_TAG, " status " + transferMode);
                    if (transferMode == 1) {
                        startMigration();
                    } else if (transferMode == 2) {
                        MigrationConfig.getInstance(getApplicationContext()).setTransferMode(0);
                    } else {
                        if (SystemUtils.isSdkAbove29()) {
                            /*
                             * read the network id from the current connection
                             */
                            MzLog.debugWithTag(LOG_TAG, " android r, get network id from getConnectionInfo");
                            // On this path `connectToNetwork` joins via `connectNetwork` without
                            // recording an id, so the id is taken from the live connection;
                            // `onWifiConnectFailed` and the service then have an id to forget.
                            savedWifiState.networkId = wifiConnector.getCurrentNetworkId();
                            if (migrationService != null) {
                                migrationService.saveWifiState(savedWifiState, wifiConfig);
                            }
                        }
                        MzLog.debugWithTag(LOG_TAG, " code = 0 retrans or start a new trans");
                        ActionManager actionManager = ActionManager.getInstance(appContext);
                        // A retransmission screen is opened only when it is both enabled and
                        // ready; otherwise a fresh send starts in mode 1.
                        boolean retransActionAvailable = actionManager.isContinueEnabled();
                        boolean hasPendingTransfer = actionManager.isContinueReady();
                        if (retransActionAvailable && hasPendingTransfer) {
                            startRetransSelected();
                        } else {
                            startActionSend(1);
                        }
                    }
                    break;
                case 1:
                    break;
                case 2:
                    /*
                     * restart the connection and its timeout
                     */
                    MzLog.debugWithTag(LOG_TAG, " code " + errorCode + " reassociate ");
                    // Restart sequence: drop any pending connect, re-arm a full 60 s deadline from
                    // now, disconnect, then post an immediate connect so the poll starts over.
                    if (messageHandler.hasMessages(CMD_CONNECT_NETWORK)) {
                        messageHandler.removeMessages(CMD_CONNECT_NETWORK);
                    }
                    messageHandler.removeMessages(CMD_RECONNECT_FAILED);
                    messageHandler.sendMessageDelayed(
                            messageHandler.obtainMessage(CMD_RECONNECT_FAILED),
                            RECONNECT_WAIT_TIME);
                    wifiManager.disconnect();
                    messageHandler.obtainMessage(CMD_CONNECT_NETWORK).sendToTarget();
                    break;
                case 4:
                    // Stops the transfer before showing the protocol error, which also cancels the
                    // connect loop and deadline inside `showErrorMessage`.
                    if (migrationService != null) {
                        migrationService.stopTransfer(483);
                    }
                    showErrorMessage(R.string.data_migration_transfer_error_protocol);
                    break;
                default:
                    MzLog.debugWithTag(LOG_TAG, " default code is " + errorCode);
                    break;
            }

        }
    };
    /**
     * Used only by the network-request path of the connect loop; tells the service Wi-Fi is ready
     * once the requested network's link properties show the WLAN AP.
     */
    private ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
            super.onLinkPropertiesChanged(network, linkProperties);
            // Both checks must pass: a null network or a link that `isWlanAp` rejects is ignored,
            // and without a bound service the event is dropped.
            if (network != null && WlanHelper.isWlanAp(connectivityManager, linkProperties)) {
                MzLog.debugWithTag(LOG_TAG, " mNetworkCallback linkProperties " + linkProperties);
                if (migrationService != null) {
                    migrationService.onWifiReady();
                }
            }
        }
    };

    /**
     * True when the location mode stored by `saveLocationState` was 0, or when nothing was stored,
     * since the default read is 0.
     */
    private boolean isLocationDisabled() {
        int locationMode = getSharedPreferences("data_migration_preferences", MODE_PRIVATE).getInt("key_location_state", 0);
        return locationMode == 0;
    }

    /**
     * Clears the field background and sets the code font, then attaches the watcher that spaces
     * characters and triggers a connection at full length.
     */
    private void setupInputField() {
        codeInputField.setBackground(null);
        TypefaceHelper.applyTypeface(this, codeInputField, "fonts/SFDIN-Bold.otf");
        // The watcher must exist before `resetInput(false)` in `onCreate`, because clearing the
        // text there fires its callbacks and starts the hint blink.
        inputWatcher = new CodeInputWatcher(this, codeInputField);
        codeInputField.addTextChangedListener(inputWatcher);
    }

    /**
     * Binds with `BIND_AUTO_CREATE`; all service calls elsewhere check `migrationService` for null
     * because binding completes asynchronously.
     */
    private void bindMigrationService() {
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                MzLog.debugWithTag(LOG_TAG, "onServiceConnected");
                DataMigrationService.LocalBinder localBinder = (DataMigrationService.LocalBinder) iBinder;
                migrationService = localBinder.getService();
                migrationService.addListener(serviceListener);
                // Passes a weak reference so the service can post messages, such as Wi-Fi events,
                // to this activity's handler without keeping the activity alive.
                migrationService.setHandler(new WeakReference<>(messageHandler));
                migrationService.registerWifiReceiver(0);
                // Relies on `restoreWifiState` having run first in `onCreate`; `wifiConfig` may
                // still be null if no code has been typed yet.
                migrationService.saveWifiState(savedWifiState, wifiConfig);
                /**
                 * for monkey test
                 */
                if (ActivityManager.isUserAMonkey() || MigrationConstants.isAutoTestEnabled(DataSenderActivity.this)) {
                    connectToDefaultNetwork();
                }
                // Completes a session start that `connectToWifi` deferred because the service was
                // not yet bound.
                if (serviceNotReady) {
                    migrationService.startClientSession();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                // Clearing the field makes every later service call a no-op until the service
                // binds again.
                migrationService = null;
            }
        };
        bindService(new Intent(this, DataMigrationService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Despite its name, this first snapshots the current Wi-Fi state and then forces the
     * conditions the connection needs. Soft AP is switched off when it was on, and the frequency
     * band is set to auto when it was anything else.
     */
    private void restoreWifiState() {
        // The snapshot must be taken before the changes below, so it records the values as they
        // were.
        savedWifiState = WifiStateUtil.saveWifiState(this);
        WifiManagerUtil wifiUtil = WifiManagerUtil.getInstance(this);
        if (savedWifiState.softApEnabled) {
            /**
             * disable softAP here
             */
            wifiUtil.setWifiApEnabled(null, false);
        }
        // Only changes the band when it differs, avoiding a needless driver call.
        if (savedWifiState.wifiMode != WifiManagerUtil.wifiFrequencyBandAuto) {
            wifiUtil.setFrequencyBand(WifiManagerUtil.wifiFrequencyBandAuto, true);
        }
    }

    /**
     * Hands the item to the service for install; silently does nothing when the service is not
     * bound.
     */
    private void sendItemInfo(MigrationItem itemInfo) {
        if (migrationService != null) {
            MzLog.debugWithTag(LOG_TAG, "itemInfo -->> " + itemInfo);
            migrationService.installDataMigrationApp(itemInfo);
        }
    }

    /**
     * for monkey test, connect to default network
     */
    private void connectToDefaultNetwork() {
        // Same flow as `connectToWifi` but with test credentials. It calls `migrationService`
        // directly because it is only reached from `onServiceConnected`, where the service is set.
        wifiConfig = new WifiConfiguration();
        wifiConfig.SSID = quoteSsid(MigrationConstants.getMonkeyTestId(this));
        wifiConfig.preSharedKey = quoteSsid(MigrationConstants.getMonkeyCode(this));
        wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);

        wifiManager.disconnect();
        messageHandler.obtainMessage(CMD_CONNECT_NETWORK).sendToTarget();
        MzLog.debug("connect to netowrk");
        showConnectingState();
        migrationService.startClientSession();
        transferController.reportConnectWifi();
    }

    /**
     * Derives the soft AP SSID and numeric password from the typed code, quotes them as needed and
     * starts the connect loop. It disconnects the current network first so the device does not
     * stay on it.
     */
    private void connectToWifi(String code) {
        wifiConfig = new WifiConfiguration();
        // Both SSID and key come from the code alone, so the receiving side must apply the same
        // `NetworkUtils` derivations.
        String ssid = NetworkUtils.getSoftApSsid(code);
        wifiConfig.SSID = quoteSsid(ssid);
        String password = NetworkUtils.hashToNumericId(code);
        wifiConfig.preSharedKey = quoteSsid(password);
        wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);

        // The immediate `CMD_CONNECT_NETWORK` starts the poll: it waits for Wi-Fi to be enabled
        // and then connects, arming the 60 s deadline.
        wifiManager.disconnect();
        messageHandler.obtainMessage(CMD_CONNECT_NETWORK).sendToTarget();
        MzLog.debugWithTag(LOG_TAG, "connect to netowrk ssid = " + wifiConfig.SSID);
        showConnectingState();
        /*
         * without a bound service the session is started once it binds
         */
        if (migrationService != null) {
            migrationService.startClientSession();
            serviceNotReady = false;
        } else {
            // The flag is consumed in `onServiceConnected`, which starts the session once binding
            // completes.
            serviceNotReady = true;
            MzLog.warn(LOG_TAG, "The service is null.");
        }
        transferController.reportConnectWifi();
    }

    /**
     * Handles Wi-Fi broadcasts forwarded through the handler. It ignores any action other than
     * `WIFI_STATE_CHANGED` and drops the first events that arrive during setup. It shows the Wi-Fi
     * error when Wi-Fi becomes disabled while `MigrationConfig` status is not 2.
     */
    private void onWifiStateChanged(Intent intent) {
        String action = intent.getAction();
        if (!WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
            return;
        }
        // Missing extras read as `WIFI_STATE_UNKNOWN`, which never matches the `DISABLING` or
        // `DISABLED` checks below.
        int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
        /*
         * the first WIFI_STATE_DISABLING event is ignored once
         */
        if (wifiState == WifiManager.WIFI_STATE_DISABLING && firstWifiStateSeen) {
            firstWifiStateSeen = false;
            return;
        }
        // After the optional dropped `DISABLING`, one more event is always swallowed. The sticky
        // broadcast on receiver registration is typically the current state rather than a change.
        if (skipFirstWifiEvent) {
            skipFirstWifiEvent = false;
            return;
        }
        /*
         * Wi-Fi was turned off before the connection was made
         */
        if (wifiState == WifiManager.WIFI_STATE_DISABLED && shareManager != null && shareManager.getStatus() != 2) {
            showErrorMessage(R.string.data_migration_wifi_error);
        }
    }

    /**
     * Forgets the migration network only when an id greater than 0 was stored, then sets the id to
     * `INVALID_NETWORK_ID - 1`, which is -1 - 1 = -2. Because -2 is below 0, the next
     * `connectToNetwork` adds the configuration again instead of reusing a stale id. It then stops
     * the loop and reopens the input with the error text.
     */
    private void onWifiConnectFailed() {
        MzLog.errorMessage(LOG_TAG, "onWifiConnectFailed mNetWorkId" + savedWifiState.networkId);
        // Before API 30 the id is removed through `WifiManager`; from there on the helper forgets
        // it.
        if (savedWifiState.networkId > 0) {
            if (!SystemUtils.isSdkAbove29()) {
                wifiManager.removeNetwork(savedWifiState.networkId);
            } else {
                wifiConnector.forgetNetwork(savedWifiState.networkId);
            }
        }
        /*
         * need clear mNetWorkId
         */
        savedWifiState.networkId = WifiConfiguration.INVALID_NETWORK_ID - 1;
        messageHandler.removeMessages(CMD_CONNECT_NETWORK);
        messageHandler.removeMessages(CMD_RECONNECT_FAILED);
        resetInput(true);
        transferController.reportConnectFailed();
    }

    /**
     * Runs off the main thread through Rx and returns UI work to the handler. The order is:
     * storage check, then turning Wi-Fi on, then requesting denied permissions. Each failure stops
     * the chain with its own message.
     */
    private void checkPermissions() {
        ObservableOnSubscribe connectTask = new ObservableOnSubscribe() {
            @Override
            public void subscribe(ObservableEmitter rxFlow) {
                // With too little free space it shows the exit dialog and stops there, without
                // touching Wi-Fi or permissions.
                if (!hasEnoughStorage()) {
                    messageHandler.sendEmptyMessage(CMD_SHOW_STORAGE_DIALOG);
                    return;
                }
                // Only tries to enable Wi-Fi when it was off at snapshot time. A refusal leads to
                // the permission screen or dialog, depending on the OS.
                if (!savedWifiState.wifiEnabled && !wifiManager.setWifiEnabled(true)) {
                    messageHandler.sendEmptyMessage(CMD_GET_ERROR_INFO);
                    return;
                }
                // Touches the content providers before checking permissions.
                PermissionsUtils.probeContentProviders(getApplicationContext());
                String[] permissions = new String[]{
                        android.Manifest.permission.READ_CONTACTS,
                        android.Manifest.permission.READ_CALL_LOG,
                        android.Manifest.permission.READ_SMS
                };
                // Media location access is added from API 30 on, so it is only requested on those
                // releases.
                if (SystemUtils.isSdkAbove29()) {
                    permissions = ArrayUtil.concat(permissions, new String[]{android.Manifest.permission.ACCESS_MEDIA_LOCATION});
                }
                List<String> permissionList = PermissionsUtils.getDeniedPermissions(appContext, permissions);
                int countDeniedPermissions = permissionList.size();
                // With nothing denied the keyboard is shown at once. Otherwise
                // `onRequestPermissionsResult` with request code 1 shows it after the user
                // answers.
                if (countDeniedPermissions > 0) {
                    ActivityCompat.requestPermissions(DataSenderActivity.this, permissionList.toArray(new String[countDeniedPermissions]), 1);
                } else {
                    messageHandler.sendEmptyMessage(CMD_SHOW_INPUT_METHOD);
                }
            }
        };
        // A new thread per call; since `permissionRequested` limits this to one call, at most one
        // worker runs.
        Observable.create(connectTask).subscribeOn(Schedulers.newThread()).subscribe();
    }

    /**
     * Cancels the current session on the service. It is reached only when capability comparison
     * returns 1, and does nothing when unbound.
     */
    private void startMigration() {
        if (migrationService != null) {
            migrationService.cancelSession();
        }
    }

    /**
     * shows only the error message and the close button
     */
    private void showErrorState() {
        // Hides every input and hint view so only the error text and close button remain;
        // `CMD_SHOW_INPUT_METHOD` then refuses to show the keyboard.
        statusText.setVisibility(View.GONE);
        helpView.setVisibility(View.GONE);
        codeBoxView.setVisibility(View.GONE);
        overlayView.setVisibility(View.GONE);
        codeInputField.setVisibility(View.GONE);
        statusText.setVisibility(View.GONE);
        hintView.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
        actionButton.setVisibility(View.VISIBLE);
    }

    /**
     * Returns the screen to code entry. It clears and re-enables the field, restores full opacity,
     * and stops the status dot animation. The status line shows the input error in red when
     * `needShowError` is true, or the neutral hint otherwise.
     */
    private void resetInput(boolean needShowError) {
        /**
         * reset state
         */
        codeInputField.setEnabled(true);
        // Clearing the text fires `CodeInputWatcher`, so the hint overlay starts blinking again.
        codeInputField.setText("");
        codeInputField.setAlpha(1);
        codeBoxView.setAlpha(1);
        statusText.setState(0);
        // True comes from a failed connection in `onWifiConnectFailed`; false comes from
        // `onCreate`.
        if (needShowError) {
            statusText.setText(R.string.data_migration_input_error);
            statusText.setTextColor(SystemUtils.getColor2(this, R.color.mzf_color_orange_red));
        } else {
            statusText.setText(R.string.data_migration_input_hint);
            statusText.setTextColor(SystemUtils.getColor2(this, R.color.mzf_color_text_tertiary_normal));
        }

        codeInputField.setFocusable(true);
        codeInputField.setFocusableInTouchMode(true);
        codeInputField.requestFocus();
        inputMethodManager.showSoftInput(codeInputField, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * show to user that connecting state
     */
    private void showConnectingState() {
        // Switches to the busy look. It starts the dot animation, dims code and boxes to 0.3,
        // hides the keyboard and disables the field so no new code can be typed until
        // `resetInput`.
        statusText.setText(getString(R.string.data_migration_connecting_hint));
        statusText.setTextColor(SystemUtils.getColor2(this, R.color.mzf_color_text_primary_normal));
        statusText.setState(1);
        statusText.setAlpha(1);
        codeInputField.setAlpha((float) 0.3);
        codeBoxView.setAlpha((float) 0.3);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        inputMethodManager.hideSoftInputFromWindow(codeInputField.getWindowToken(), 0);
        codeInputField.setEnabled(false);
        hintView.setVisibility(View.GONE);
    }

    private void showErrorMessage(int msg) {
        // Does nothing once the activity is finishing, so a late service error cannot redraw a
        // closing screen.
        if (isFinishing()) {
            return;
        }
        // Stops the poll and deadline first; otherwise a later `CMD_RECONNECT_FAILED` would call
        // `resetInput` and bring back the input over the error.
        messageHandler.removeMessages(CMD_CONNECT_NETWORK);
        messageHandler.removeMessages(CMD_RECONNECT_FAILED);
        showErrorState();
        errorView.setText(msg);

        // The close button also finishes `AppInstallTipActivity`, so no help page is left behind.
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                AppInstallTipActivity.finishActivity();
            }
        });
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        codeInputField.setFocusable(false);
        inputMethodManager.hideSoftInputFromWindow(codeInputField.getWindowToken(), 0);
    }

    /**
     * Offers to free space when storage is short. Both buttons close this screen, and the clean-up
     * button is added only on the `isFlymeOs` branch.
     */
    private void showExitDialog() {
        BaseDialog dialog = new BaseDialog(DataSenderActivity.this);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        openJunkClean();
                        finish();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        dialogInterface.dismiss();
                        finish();
                        break;
                    default:
                        break;
                }
            }
        };
        dialog.setMessage(getString(R.string.data_migration_storage_not_enough_dialog_msg));
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.data_migration_storage_not_enough_cancel), onClickListener);
        // Without the positive button the only way out is cancel, since the dialog cannot be
        // dismissed otherwise.
        if (SystemUtils.isFlymeOs()) {
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.data_migration_storage_not_enough_clean), onClickListener);
        }
        // Not cancelable by touch or back, forcing a button choice that always finishes the
        // activity.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Asks before installing the item reported by the service; both answers finish the screen.
     */
    private void showItemConfirmDialog(final MigrationItem itemInfo) {
        showConfirmDialog(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Off the `isFlymeOs` branch the APK at the item's path is installed
                        // locally. On it, the item is sent to the service for install and the
                        // update screen opens.
                        if (!SystemUtils.isFlymeOs()) {
                            String path = itemInfo.path;
                            installApk(path);
                        } else {
                            showMigrationNotification();
                            sendItemInfo(itemInfo);
                            startUpdateActivity();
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
     * Opens the send screen with the given open mode and closes this one and the help page, unless
     * the user already backed out.
     */
    private void startActionSend(int requestMode) {
        // Prevents a service result arriving after a back press from launching a new screen.
        if (transferAborted) {
            MzLog.debugWithTag(LOG_TAG, "startActionSend is transfer abort");
            return;
        }
        Intent intent = new Intent();
        intent.setClass(DataSenderActivity.this, ActionSendActivity.class);
        intent.putExtra("key_openmode_activity", requestMode);
        startActivity(intent);
        finish();
        AppInstallTipActivity.finishActivity();
    }

    /**
     * Loops a blink on the hint overlay. The fade out lasts 260 ms after a 400 ms (20 × 20) delay,
     * its end starts a 100 ms fade in after another 400 ms, and the fade in's end restarts the
     * fade out. The cycle ends once `fadeAnimator` is cancelled and set to null, because the fade
     * in then finds null and does not restart it.
     */
    private void startBlinkAnimation() {
        overlayView.setVisibility(View.VISIBLE);
        fadeAnimator = ObjectAnimator.ofFloat(overlayView, "alpha", 1f, 0);
        fadeAnimator.setDuration(260L);
        fadeAnimator.setRepeatMode(ObjectAnimator.RESTART);

        // Declared final so the fade out's listener can start it again on every cycle.
        final ObjectAnimator fadeIn = ObjectAnimator.ofFloat(overlayView, "alpha", 0, 1f);
        fadeIn.setDuration(100L);
        fadeIn.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (fadeAnimator != null) {
                    fadeAnimator.start();
                }
            }
        });
        fadeAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (fadeIn != null) {
                    fadeIn.setStartDelay(20 * 20);
                    fadeIn.start();
                }
            }
        });
        fadeAnimator.setStartDelay(20 * 20);
        fadeAnimator.start();
    }

    private void openJunkClean() {
        Intent intent = new Intent();
        intent.setAction("com.meizu.safe.junkclean");
        intent.setData(Uri.parse("content://com.meizu.safe.junkclean/source?event=datamigration"));
        startActivity(intent);
    }

    /**
     * Opens the retransmission picker and closes this screen and the help page; it is skipped
     * after a back press, like `startActionSend`.
     */
    private void startRetransSelected() {
        if (transferAborted) {
            MzLog.debugWithTag(LOG_TAG, "startActionSend is transfer abort");
            return;
        }
        Intent intent = new Intent();
        intent.setClass(DataSenderActivity.this, RetransSelectedActivity.class);
        startActivity(intent);
        finish();
        AppInstallTipActivity.finishActivity();
    }

    /**
     * Stores the location mode before `onCreate` changes it; `commit` writes synchronously so the
     * value exists for `onDestroy` even if the process is torn down soon after.
     */
    private void saveLocationState() {
        SharedPreferences.Editor editor = getSharedPreferences("data_migration_preferences", MODE_PRIVATE).edit();
        editor.putInt("key_location_state", SystemUtils.getLocationMode(this));
        editor.commit();
    }

    /**
     * Marks the transfer as aborted before releasing, so `releaseService` stops the transfer and
     * reports a user cancel. `onDestroy` later calls `releaseService` again, and the nulled fields
     * make that second call skip those steps.
     */
    @Override
    public void onBackPressed() {
        MzLog.debugWithTag(LOG_TAG, "onBackPressed");
        transferAborted = true;
        releaseService();
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        MzLog.debugWithTag(LOG_TAG, "onOptionsItemSelected");
        // Every menu item, such as the up button, takes the same path as back.
        onBackPressed();
        return true;
    }

    /**
     * Opens the help page or the connection-info page.
     */
    @Override
    public void onClick(View view) {
        MzLog.debugWithTag(LOG_TAG, "onClick");
        switch (view.getId()) {
            case R.id.help: {
                returningFromSettings = true;
                // The flag is set before the rapid-click check, so even an ignored double tap
                // counts as returning from help.
                if (isRapidClick()) {
                    return;
                }
                Intent intent = new Intent();
                intent.setClass(this, AppInstallTipActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.shrink_fade_in, R.anim.slide_out_down);
                break;
            }
            case R.id.connect_info: {
                Intent intent = new Intent();
                intent.setClass(this, ConnectInfoActivity.class);
                startActivity(intent);
                transferController.reportConnectInfoClicked();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Keeps the code field formatted with a `CharSpacingSpan` and drives the hint blink, the
     * dimmed status text and the connection trigger from text changes.
     */
    private class CodeInputWatcher implements TextWatcher {

        private DelSupportEditText inputField;
        private CharSpacingSpan codeSpan;
        private DelSupportEditText.DelKeyEventListener deleteListener = new DelSupportEditText.DelKeyEventListener() {
            @Override
            public void onDelete() {
                // Handles the delete key itself. It removes only the last character, then
                // reapplies the span to the full remaining text so spacing stays correct.
                if (codeInputField.getText().toString().length() > 0) {
                    Editable inputText = inputField.getText();
                    int textLength = inputText.length();
                    if (textLength > 0) {
                        inputText = inputText.delete(textLength - 1, textLength);
                    }
                    inputText.setSpan(codeSpan, 0, inputText.length(),
                            Editable.SPAN_INCLUSIVE_INCLUSIVE);
                }
            }
        };

        /**
         * Builds the span from the character count, the measured width of "0" and the box width in
         * pixels. This needs `codeInputField` to be laid out with its final font, which
         * `setupInputField` sets before creating the watcher.
         */
        public CodeInputWatcher(Context context, DelSupportEditText inputField) {
            this.inputField = inputField;
            inputField.setDelKeyEventListener(deleteListener);
            CharSpacingSpan.SpacingConfig spacingConfig = new CharSpacingSpan.SpacingConfig();
            spacingConfig.count = context.getResources().getInteger(R.integer.code_input_length);
            spacingConfig.charWidth = codeInputField.getPaint().measureText("0");
            spacingConfig.width = context.getResources().getDimensionPixelOffset(R.dimen.code_box_width);
            codeSpan = new CharSpacingSpan(spacingConfig);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            applyCodeSpan();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // An empty field shows the blinking overlay at full status opacity; any text cancels
            // the blink, hides the overlay and dims the status to 0.35.
            if (s.length() == 0) {
                startBlinkAnimation();
                statusText.setAlpha(1);
            } else {
                // Nulling the field after cancel is what stops the fade in from restarting the
                // loop.
                if (fadeAnimator != null) {
                    fadeAnimator.cancel();
                    fadeAnimator = null;
                }
                overlayView.setVisibility(View.GONE);
                statusText.setAlpha(0.35f);
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Fires only when the length equals `codeLength` exactly. It is skipped in automated
            // tests, which connect through `connectToDefaultNetwork` instead. The 200 ms delay
            // lets the last character render before `showConnectingState` dims the field.
            if (editable.length() == codeLength
                    && !MigrationConstants.isAutomatedTest(DataSenderActivity.this)) {
                messageHandler.sendMessageDelayed(
                        messageHandler.obtainMessage(CMD_CONNECT_SOFT_AP, editable.toString()),
                        200L);
            }
        }

        /**
         * Spans the whole current text with `SPAN_INCLUSIVE_INCLUSIVE`, so characters typed at
         * either end inherit the spacing.
         */
        public void applyCodeSpan() {
            Editable editable = inputField.getText();
            editable.setSpan(codeSpan, 0, editable.length(),
                    Editable.SPAN_INCLUSIVE_INCLUSIVE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Role 0 is set before anything else reads `MigrationConfig`.
        int iDataRole = 0;
        MigrationConfig.getInstance(this).setRole(iDataRole);
        MzLog.debugWithTag(LOG_TAG, "onCreate");
        setContentView(R.layout.activity_data_code_reader);

        appContext = getApplicationContext();
        helpView = (TextView) findViewById(R.id.help);
        hintView = (TextView) findViewById(R.id.input_hint);
        connectInfoView = (TextView) findViewById(R.id.connect_info);
        errorView = (TextView) findViewById(R.id.error_message);

        codeBoxView = (CodeBoxView) findViewById(R.id.code_box);
        codeInputField = (DelSupportEditText) findViewById(R.id.code_input);
        statusText = (DotAnimTextView) findViewById(R.id.status_text);
        overlayView = findViewById(R.id.input_hint_overlay);
        actionButton = (Button) findViewById(R.id.close);

        if (UiUtils2.isLargeFont(this)) {
            helpView.setPadding(helpView.getPaddingLeft(), 30 * 2, helpView.getPaddingRight(), 30 * 2);
        }

        helpView.setOnClickListener(this);
        connectInfoView.setOnClickListener(this);
        errorView.setOnClickListener(this);

        // The resource value replaces the field default and must match the span count used by
        // `CodeInputWatcher`.
        codeLength = getResources().getInteger(R.integer.code_input_length);
        wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
        wifiConnector = WifiManagerUtil.getInstance(this);
        inputMethodManager = (InputMethodManager) appContext.getSystemService(INPUT_METHOD_SERVICE);
        transferController = MigrationUsageStats.getInstance(appContext);
        shareManager = MigrationConfig.getInstance(appContext);
        // An empty session id is set before any connection starts.
        shareManager.setSessionId("");
        permissionRequested = false;
        connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        configureActionBar();
        setupInputField();
        // Must follow `setupInputField`, since it clears the field and relies on the watcher being
        // attached.
        resetInput(false);

        // Must run before `bindMigrationService`, because `onServiceConnected` passes
        // `savedWifiState` to the service.
        restoreWifiState();
        bindMigrationService();

        if (SystemUtils.isFlymeOs()) {
            saveLocationState();
            // Turn location on
            if (SystemUtils.getLocationMode(this) == 0) {
                // Mode 2 is only set when the current mode is 0. The original mode was stored just
                // before by `saveLocationState`, for `onDestroy` to restore.
                SystemUtils.setLocationMode(this, 2);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MzLog.debugWithTag(LOG_TAG, "onDestroy");
        releaseService();
        // Turns location back off only when it is on now, was off before `onCreate` changed it,
        // and the `isFlymeOs` branch applies.
        if (SystemUtils.getLocationMode(this) != 0
                && isLocationDisabled() && SystemUtils.isFlymeOs()) {
            // Restore the location
            SystemUtils.setLocationMode(this, 0);
        }

        if (fadeAnimator != null) {
            fadeAnimator.cancel();
            fadeAnimator = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        MzLog.debugWithTag(LOG_TAG, "onRequestPermissionsResult -> requestCode : " + requestCode);
        // Shows the keyboard 200 ms after the request with code 1 returns, whether or not anything
        // was granted.
        if (requestCode == 1) {
            messageHandler.sendEmptyMessageDelayed(CMD_SHOW_INPUT_METHOD, 200L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restored text would lack the spacing span, so it is reapplied here.
        inputWatcher.applyCodeSpan();
        MzLog.infoWithTag(LOG_TAG, "The activity has been restarted.");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first resume follows `onCreate`, so it is skipped here.
        if (skipFirstResume) {
            skipFirstResume = false;
            return;
        }
        // Only applies when code text exists and the help flag is still set, meaning the activity
        // resumed without `onStop` having cleared it since the click.
        if (codeInputField.getText().toString().length() > 0 && returningFromSettings) {
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) codeInputField.getLayoutParams();
            layoutParams.topMargin = getResources().getDimensionPixelOffset(R.dimen.code_margin_top);
            codeInputField.setLayoutParams(layoutParams);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Clears the help flag so a resume after a full stop leaves the field margin alone.
        returningFromSettings = false;
    }

    /**
     * Callback methods when window focus changed
     *
     * @param hasFocus whether window get focus
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        MzLog.debugWithTag(LOG_TAG, "onWindowFocusChanged : " + hasFocus);
        // Runs the permission and storage chain once, after the window is focused, so requests and
        // dialogs appear over a visible screen.
        if (hasFocus && !permissionRequested) {
            permissionRequested = true;
            checkPermissions();
        }
    }

    private boolean hasEnoughStorage() {
        // The check is strict, so exactly 0x80000000 bytes fails, and so does any size of 0 or
        // less.
        long size = EnvironmentUtil.getAvailableSize(appContext);
        // 0x80000000L, 2 GB, the same room that MicroMsgAction keeps for app data.
        return size > 0x80000000L;
    }

    /**
     * Shows that the needed permission is missing and closes the page.
     */
    protected void showNoPermissionDialog() {
        // Single-button, non-cancelable dialog whose OK closes the screen, since pairing cannot
        // continue.
        BaseDialog dialog = new BaseDialog(DataSenderActivity.this);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    dialogInterface.dismiss();
                    finish();
                    return;
                }
            }
        };
        dialog.setMessage(getString(R.string.data_migration_open_permission_hint));
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), onClickListener);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * The abort path runs only when `transferAborted` was set by a back press. Removing both
     * handler messages first keeps a pending deadline from calling `onWifiConnectFailed` after
     * teardown.
     */
    private void releaseService() {
        messageHandler.removeMessages(CMD_RECONNECT_FAILED);
        messageHandler.removeMessages(CMD_CONNECT_NETWORK);
        // Unbinding happens whenever a connection exists, even before the service connects.
        // Nulling both fields makes a second call, from onBackPressed and then onDestroy, skip
        // these blocks.
        if (migrationService != null) {
            if (transferAborted) {
                migrationService.stopTransfer(483);
                transferController.reportUserCancel();
            }
            migrationService.clearHandler();
            migrationService.removeListener(serviceListener);
            migrationService = null;
        }
        if (serviceConnection != null) {
            unbindService(serviceConnection);
            serviceConnection = null;
        }
        statusText.setState(0);
    }

    private String quoteSsid(String ssid) {
        // A null value becomes an empty string.
        if (ssid == null) {
            return "";
        }
        // On this branch the value goes unquoted to `requestWifiNetwork`, so it is returned as is.
        if (SystemUtils.isNonFlymeAboveSdk28()) {
            return ssid;
        }
        int length = ssid.length();
        // Wraps in double quotes only when the value is longer than one character and neither end
        // is already a quote. For example, `ab` becomes `"ab"`, while `"ab` and the single
        // character `a` are left unchanged.
        if (length > 1
                && ((ssid.charAt(0) != '"') && ssid.charAt(length - 1) != '"')) {
            ssid = '"' + ssid + '"';
        }
        return ssid;
    }

    /**
     * Connects to the given configuration, adding it first on older releases.
     *
     * @param wifiConfig wifi info
     */
    private void connectToNetwork(WifiConfiguration wifiConfig) {
        // Joins `wifiConfig` through the platform APIs and then schedules the next
        // `CMD_CONNECT_NETWORK` in 3 s. The loop keeps going until `onError` code 0 or the 60 s
        // deadline removes the messages.
        if (wifiConfig == null) {
            MzLog.errorMessage(LOG_TAG, "config is null.");
            return;
        }

        // From API 30 on the helper connects with the configuration directly and no network id is
        // tracked here.
        if (SystemUtils.isSdkAbove29()) {
            MzLog.debugWithTag(LOG_TAG, " > r, connect direct to config " + wifiConfig);
            wifiConnector.connectNetwork(wifiConfig);
        } else {
            // A stored id of 0 or more is reused; after a failure it is -2, so the configuration
            // is added again.
            int netId = savedWifiState.networkId;
            if (netId < 0) {
                /*
                 * no saved network id, add the configuration
                 */
                try {
                    // `addNetwork` returns -1 on failure, and a `RuntimeException` is mapped to
                    // the same value so both cases leave through the same return.
                    netId = wifiManager.addNetwork(wifiConfig);
                } catch (RuntimeException e) {
                    MzLog.debugWithTag(LOG_TAG, "add network runtime exception " + e.toString());
                    netId = -1;
                }
                if (netId == -1) {
                    MzLog.errorMessage(LOG_TAG, "We failed to add netowrk or find the saved network, return!!");
                    return;
                }
                // Keeps the new id so later polls reuse it and `onWifiConnectFailed` can remove
                // it.
                savedWifiState.networkId = netId;
                wifiManager.saveConfiguration();
            }
            MzLog.errorMessage(LOG_TAG, "Connect to network: " + netId);
            // Falls back to `enableNetwork` with other networks disabled when the helper cannot
            // connect by id.
            if (!wifiConnector.connectNetworkById(netId)) {
                wifiManager.enableNetwork(netId, true);
            }
        }
        // Without a bound service the loop is not rescheduled; it then relies on the deadline or
        // on a later restart from the service.
        if (migrationService == null) {
            MzLog.errorMessage(LOG_TAG, "The service is null.");
            return;
        }
        migrationService.saveWifiState(savedWifiState, this.wifiConfig);
        // Re-posting every 3 s repeats the poll and connect, so the attempt is retried until the
        // service reports success or the deadline fires.
        messageHandler.sendMessageDelayed(messageHandler.obtainMessage(CMD_CONNECT_NETWORK), 3 * 1000);
    }
}
