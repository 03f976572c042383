/*
 * Bound Android service that runs one data migration session at a time, as server (ServerSession)
 * or client (ClientHandler), each on its own HandlerThread. TransferManager, ActionManager and the
 * session post numbered messages to ServiceHandler on the main looper. The handler updates action
 * status, storage and the receiver database and fans events out to the registered SessionCallback
 * listeners. A Wi-Fi broadcast receiver watches the link or soft AP, calls onWifiReady once the
 * expected network is up, and stops the transfer when the link drops after the peer has connected.
 * Starting a session resets the shared singletons and takes wake and Wi-Fi locks; stopSession,
 * stopService and onDestroy release them, and the saved WLAN state is restored when the share or
 * migration ends.
 */
package com.quadato.datamigration.share.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;

import com.quadato.datamigration.data.ActionBase;
import com.quadato.datamigration.data.ActionManager;
import com.quadato.datamigration.util.FileUtils;
import com.quadato.datamigration.util.MigrationConstants;
import com.quadato.datamigration.util.MzLog;
import com.quadato.datamigration.util.PermissionsUtils;
import com.quadato.datamigration.util.SystemUtils;
import com.quadato.datamigration.util.WifiManagerUtil;
import com.quadato.datamigration.util.WifiStateUtil;

import app.migration.action.AppTransferAction;

import app.receiver.DbDataSource;
import app.receiver.ReceiverAction;
import app.receiver.ReceiverConnection;

import app.migration.BaseSessionHandler;
import app.migration.ClientHandler;
import app.migration.MigrationConfig;
import app.migration.MigrationUsageStats;
import app.migration.ServerSession;
import app.migration.SessionCallback;

import transfer.ActionEvent;
import transfer.MigrationItem;
import transfer.TransferManager;

import app.wlan.CountryCodeObserver;
import app.wlan.HeaderSet;
import app.wlan.WlanHelper;
import app.wlan.WlanProtocol;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Clients get this instance through LocalBinder and call its public methods directly; all message
 * handling goes through serviceHandler.
 */
public class DataMigrationService extends Service {

    private static final String TAG = "DMService";
    /**
     * Log names indexed by msg.what in handleMessage, where entry i names message code i from 0 to
     * 33. A code outside that range throws before the switch is reached, so any new message code
     * needs a name appended here in order.
     */
    private static final String[] MESSAGE_NAMES = {
            "MSG_BACKUP",
            "MSG_BACKUP_SINGLE_FILE",
            "MSG_BACKUP_DIR_COMPLETE",
            "MSG_SHARE",
            "MSG_PEER_SOCKET_CONNECTED",
            "MSG_SOCKET_DATA_TIMEOUT",
            "MSG_ITEM_ADD",
            "MSG_ITEM_START",
            "MSG_ITEM_COMPLETE",
            "MSG_BATCH_ADDED",
            "MSG_BATCH_STARTED",
            "MSG_BATCH_COMPLETE",
            "MSG_SESSION_STARTED",
            "MSG_SESSION_COMPLETED",
            "MSG_START_DATA_MIGRATION",
            "MSG_ON_BACKUP_DATA_READY",
            "MSG_ACTION_ADD",
            "MSG_SHARE_COMPLETE",
            "MSG_SHARE_START",
            "MSG_ACTION_COMPLETE",
            "MSG_MIGRATION_COMPLETE",
            "MSG_ALL_SESSIONS_SHARE_FINISH",
            "MSG_BACKUP_DATA_COMPLETE",
            "MSG_ACTION_INFO_UPDATE",
            "MSG_ACTION_DELETE",
            "MSG_WIFI_5G_TIMEOUT",
            "MSG_ACTION_ADD_SHARES",
            "MSG_AVAILABLE_SIZE_CHANGED",
            "MSG_SEND_UPDATE_APP",
            "MSG_CHANGE_DEFAULT_SMS",
            "MSG_RECEIVER_SAFE_BOX_OPEND",
            "MSG_UPDATE_ACTION_INSERT_DB_STATUS",
            "MSG_UPDATE_RETRANS_MODE_ACTION_INFO",
            "MSG_NOTIFY_CUSTOM_MSG"
    };

    /**
     * TransferManager singleton, given serviceHandler and dataManager in onCreate so that its
     * events arrive as handler messages.
     */
    private TransferManager transferManager = null;
    /**
     * ActionManager singleton holding the migration actions; it also posts to serviceHandler and
     * supplies the counts and statuses used by the completion check.
     */
    private ActionManager dataManager = null;
    /**
     * Optional external handler set by setHandler; every broadcast the Wi-Fi receiver gets is
     * forwarded to it as message 200 with the intent, and clearHandler drops it.
     */
    private WeakReference<Handler> handlerRef;
    /**
     * Current broadcast receiver; registerWifiReceiver replaces it, and stopService and onDestroy
     * unregister it and null it so it is not unregistered twice.
     */
    private WifiStateReceiver wifiReceiver;
    /**
     * MigrationConfig singleton holding role, transfer mode and connection status; transfer mode 1
     * keeps the service alive in stopService, and onDestroy sets it to 2.
     */
    private MigrationConfig storage = null;
    /**
     * WlanProtocol singleton, reset each time a session starts.
     */
    private WlanProtocol connectionManager = null;

    /**
     * Active session handler, or null between sessions; each start method replaces it after
     * stopSession has quit the old one, and the handler branches check it for null before use.
     */
    private BaseSessionHandler migrationSession;
    /**
     * Application context, assigned in onCreate after the CountryCodeObserver is built; wake
     * locks, WLAN restore and database calls use it.
     */
    private Context context;
    /**
     * WLAN state saved before migration; while set, the receiver compares SSIDs, and
     * restoreWlanState consumes it and nulls it, so each saved state is restored at most once.
     */
    protected WifiStateUtil.WifiSaveState savedWifiState;
    /**
     * Network whose SSID the receiver matches against the connected one to decide that Wi-Fi is
     * ready.
     */
    protected WifiConfiguration savedWifiConfiguration;

    /**
     * Observer registered in onCreate with serviceHandler and unregistered as a content observer
     * in onDestroy.
     */
    private CountryCodeObserver migrationRole;
    /**
     * Thread that runs the current session's looper; a new one is created for each session.
     */
    private HandlerThread workerThread;
    /**
     * True once onWifiReady has started the transfer; it blocks a second start and is cleared when
     * a session starts or when the peer reports code 2.
     */
    private boolean wifiReady;
    /**
     * Set by the start-data message and cleared by stopSession; until it is set, backup-ready
     * events are logged but not sent.
     */
    private boolean sendingData;

    /**
     * Monitor for the check-and-set of wifiReady in onWifiReady, which repeated broadcasts can
     * reach many times.
     */
    private Object sessionLock = new Object();

    /**
     * True between the share-start and share-complete messages; while it is true, the
     * migration-complete message is held back.
     */
    private boolean shareRunning = false;
    /**
     * Makes sure the migration-complete message is posted once per session; only the start methods
     * clear it.
     */
    private boolean migrationCompleteSent = false;
    /**
     * Set when the peer socket connects with code 0 and cleared by stopSession; only while it is
     * set does a lost Wi-Fi or soft AP count as a failure.
     */
    private boolean peerConnected;
    /**
     * Main-looper handler for all service messages; it holds the service weakly.
     */
    private ServiceHandler serviceHandler;
    /**
     * Callbacks the handler notifies in registration order; wifiStateMonitor is added first, in
     * onCreate.
     */
    private List<SessionCallback> listeners;
    private ConnectivityManager connectivityManager = null;
    private WifiManager wifiManager = null;

    /**
     * Usage stats object, registered as a listener and also given the Wi-Fi state when the link
     * fails.
     */
    private MigrationUsageStats wifiStateMonitor;

    /**
     * Partial wake lock and high-performance Wi-Fi lock held during a session; both are guarded by
     * wakeLockMonitor.
     */
    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;

    private Object wakeLockMonitor = new Object();

    /**
     * Notifies listeners only when the item belongs to an AppTransferAction and its file name ends
     * in .apk and contains this app's package name, so only this app's own APK raises the update
     * tip. Every other item is dropped without a callback.
     */
    private void notifyUpdateAppTip(int transferRole, MigrationItem item) {
        MzLog.debugWithTag(TAG, "onShowUpdateAppTip " + "transferRole : " + transferRole
                + ", " + "mItemType : " + item.type);
        ActionBase action = dataManager.getActionByType(item.type);
        if (action != null && action instanceof AppTransferAction) {
            String apkFileName = item.fileName;
            MzLog.debugWithTag(TAG, "apkFileName : " + apkFileName);
            if (!TextUtils.isEmpty(apkFileName) && apkFileName.contains(getPackageName())
                    && apkFileName.endsWith(".apk")) {
                for (int i = 0; i < listeners.size(); i++) {
                    listeners.get(i).onItemResultCallback(transferRole, item);
                }
            }
        }
    }

    /**
     * Releases the wake lock once and nulls it, so the next acquire builds a new one. The Wi-Fi
     * lock is released only inside this branch, together with a held wake lock, and its object is
     * kept for reuse.
     */
    private void releaseWakeLock() {
        synchronized (wakeLockMonitor) {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
                wakeLock = null;
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
                MzLog.debugWithTag(TAG, "Release wake lock");
            }
        }
    }

    /**
     * Clears the sending and peer flags before quitting the session, so that later messages see no
     * running migration, then drops the session and the locks. With no session, only the flags and
     * locks change.
     */
    private void stopSession() {
        MzLog.debugWithTag(TAG, "stopSession");
        sendingData = false;
        peerConnected = false;
        if (migrationSession != null) {
            migrationSession.onQuit();
            migrationSession = null;
        }
        releaseWakeLock();
    }

    /**
     * Creates each lock on first use and acquires both; the Wi-Fi lock is skipped when there is no
     * WifiManager. Both start methods call stopSession, and so releaseWakeLock, before this, which
     * keeps one acquire outstanding at a time.
     */
    private void acquireWakeLock() {
        synchronized (wakeLockMonitor) {
            PowerManager pm = (PowerManager) context.getSystemService(POWER_SERVICE);
            if (wakeLock == null) {
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "datamigration:DataMigration-lock");
            }
            wakeLock.acquire();
            if (wifiManager != null) {
                if (this.wifiLock == null) {
                    this.wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "DataMigration-lock");
                }
                this.wifiLock.acquire();
            }
            MzLog.debugWithTag(TAG, "Acquire wake lock");
        }
    }

    /**
     * On the receiver (role 1), records a finished action with status 4 or 5 in the database under
     * the sender's IMEI. Type 769, and types that ActionManager does not report as auto-startable,
     * are skipped.
     */
    private void markActionStatus(ActionBase action) {
        if (action != null && MigrationConfig.getInstance(context).getRole() == 1) {
            if (action.getStatus() == 4 || action.getStatus() == 5) {
                if (action.getActionType() != 769
                        && ActionManager.isAutoStartable(action.getActionType())) {
                    ReceiverAction receiverAction = new ReceiverAction();
                    receiverAction.senderImei = MigrationConfig.getInstance(context).getRemoteImei();
                    receiverAction.actionType = action.getActionType();
                    receiverAction.status = action.getStatus();
                    DbDataSource.getInstance(context).saveItemAsync(receiverAction);
                }
            }
        }
    }

    /**
     * Only action type 265, after MigrationItem.toActionType, goes on. On role 1 a batch status of
     * 2 is saved as 4 and a status of 3 as 5; any other status saves nothing. Example: a type 265
     * batch ending with status 3 stores a ReceiverAction with status 5.
     */
    private void markSettingActionComplete(ActionEvent actionInfo) {
        int actionType = MigrationItem.toActionType(actionInfo.actionType);
        switch (actionType) {
            case 265:
                MzLog.debugWithTag(TAG, "markSettingActionComplete " + actionInfo);
                break;
            default:
                return;
        }
        if (MigrationConfig.getInstance(context).getRole() == 1 &&
                (actionInfo.status == 2 || actionInfo.status == 3)) {
            ReceiverAction receiverAction = new ReceiverAction();
            receiverAction.senderImei = MigrationConfig.getInstance(context).getRemoteImei();
            receiverAction.actionType = actionType;
            receiverAction.status = actionInfo.status == 2 ? 4 : 5;
            DbDataSource.getInstance(context).saveItemAsync(receiverAction);
        }
    }

    /**
     * Runs on the main looper, so every branch below executes on the UI thread. Messages come from
     * TransferManager, ActionManager, the session and the service itself.
     */
    private class ServiceHandler extends Handler {
        private WeakReference<DataMigrationService> serviceRef;

        ServiceHandler(WeakReference<DataMigrationService> ref) {
            super(Looper.getMainLooper());
            this.serviceRef = ref;
        }

        @SuppressLint("NewApi")
        @Override
        public void handleMessage(Message msg) {
            // The weak reference lets a queued message outlive the service without keeping it
            // alive; such messages are logged and ignored.
            DataMigrationService service = serviceRef.get();
            if (service == null) {
                MzLog.debugWithTag(TAG, "DataMigrationService may be destroyed already!");
                return;
            }
            MzLog.debugWithTag(TAG, "Receive message: " + MESSAGE_NAMES[msg.what] +
                    ", SessionHandler : " + service.migrationSession);
            switch (msg.what) {
                case 4: // MSG_PEER_SOCKET_CONNECTED
                    // arg1 is the connection code; it is stored, and any pending timeout message
                    // 25 is cancelled whatever the code.
                    int code = msg.arg1;
                    MzLog.errorMessage(TAG, "MSG_PEER_SOCKET_CONNECTED code: " + code);
                    service.storage.setStatus(code);
                    removeMessages(25);
                    // Code 2 clears wifiReady, so a later ready event can start the transfer
                    // again.
                    if (code == 2) {
                        service.wifiReady = false;
                    }

                    // Code 0 sets the peer flag that arms the receiver's failure checks, tells the
                    // session, and launches the actions not yet started.
                    if (code == 0) {
                        service.peerConnected = true;
                        if (service.migrationSession != null) {
                            service.migrationSession.onSocketConnected();
                        }
                        service.dataManager.startUnstartedActions();
                    }

                    // Every listener gets the code through onError, including code 0.
                    int count = service.listeners.size();
                    for (int i = 0; i < count; i++) {
                        service.listeners.get(i).onError(code);
                    }
                    break;
                case 8: // MSG_ITEM_COMPLETE
                    MigrationItem itemInfo = (MigrationItem) msg.obj;
                    MzLog.debugWithTag(TAG, "DMRCrash MSG_ITEM_COMPLETE itemInfo " + itemInfo);
                    // The transfer mode picks the path. Mode 1 only checks for the app's own APK,
                    // mode 0 hands the item to every listener, and any other value (onDestroy sets
                    // 2) fixes file times on the receiver and tells the session.
                    int role = service.storage.getTransferMode();
                    if (role == 1) {
                        service.notifyUpdateAppTip(role, itemInfo);
                    } else if (role == 0) {
                        int tranferRole = role;
                        int listSize = service.listeners.size();
                        for (int j = 0; j < listSize; j++) {
                            service.listeners.get(j).onItemResultCallback(tranferRole, itemInfo);
                        }
                    } else {
                        // On role 1, when FileUtils.isKnownErrorCode accepts the item type, the
                        // received file gets the item's modification time. Only existing regular
                        // files are touched, links are not followed, and an IOException is printed
                        // and ignored.
                        if (MigrationConfig.getInstance(DataMigrationService.this.context).getRole() == 1
                                && FileUtils.isKnownErrorCode(itemInfo.type)) {
                            FileTime time = FileTime.fromMillis(itemInfo.modifiedTime);
                            Path path = FileSystems.getDefault().getPath(Uri.parse(itemInfo.path).getPath());
                            if (time != null && path != null) {
                                try {
                                    if (Files.exists(path, LinkOption.NOFOLLOW_LINKS) && Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) {
                                        Files.setLastModifiedTime(path, time);
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        if (service.migrationSession != null) {
                            service.migrationSession.onItemComplete(itemInfo);
                        }
                    }
                    break;
                case 11: // MSG_BATCH_COMPLETE
                    // The batch is removed from ActionManager only after the session, the type-265
                    // record and TransferManager have handled it.
                    ActionEvent batchInfo = (ActionEvent) msg.obj;
                    MzLog.debugWithTag(TAG, "DMRCrash MSG_BATCH_COMPLETE batchInfo " + batchInfo);
                    if (service.migrationSession != null) {
                        service.migrationSession.onItemResult(batchInfo);
                    }

                    markSettingActionComplete(batchInfo);
                    service.transferManager.handleActionEvent(batchInfo);
                    service.dataManager.removeBatchAction(batchInfo);

                    break;
                case 12: // MSG_SESSION_STARTED
                    ActionBase action = (ActionBase) msg.obj;
                    // Status 2 is set before listeners hear onActionBegin, so they read the
                    // started status.
                    action.setStatus(2);
                    MzLog.debugWithTag(TAG, " MSG_SESSION_STARTED actoin type " + action.getDisplayName() + " " + action.getActionType());
                    int size = service.listeners.size();
                    for (int i = 0; i < size; i++) {
                        service.listeners.get(i).onActionBegin(action);
                    }
                    break;

                case 15: // MSG_ON_BACKUP_DATA_READY
                    MzLog.debugWithTag(TAG, "DMRCrash MSG_ON_BACKUP_DATA_READY " + msg.arg1);
                    // The total length is recomputed for every ready event. The action is sent
                    // only after the start-data message has set sendingData: in mode 1 for any
                    // type, otherwise only for types in the continue list. Listeners hear about
                    // every event either way.
                    service.dataManager.updateTotalLength();
                    if (service.sendingData) {
                        if (DataMigrationService.this.dataManager.getMode() == 1) {
                            MzLog.debugWithTag(TAG, "Backup data ready. type = " + msg.arg1);
                            service.dataManager.sendAction(msg.arg1);
                        } else if (DataMigrationService.this.dataManager.isInContinueList(msg.arg1)) {
                            MzLog.debugWithTag(TAG, "Backup data ready. type = " + msg.arg1);
                            service.dataManager.sendAction(msg.arg1);
                        }
                    } else {
                        MzLog.debugWithTag(TAG, "Migration is not started, ignore data ready event, type = "
                                + msg.arg1);
                    }

                    int listSize = service.listeners.size();
                    for (int j = 0; j < listSize; j++) {
                        service.listeners.get(j).onBackupDataReady(msg.arg1);
                    }
                    break;
                case 16: // MSG_ACTION_ADD
                    service.dataManager.updateTotalLength();
                    // The total is recomputed before listeners see the new action.
                    ActionBase actionItem = (ActionBase) msg.obj;
                    int addListenerCount = service.listeners.size();
                    for (int i = 0; i < addListenerCount; i++) {
                        service.listeners.get(i).onActionAdded(actionItem);
                    }
                    break;

                case 17: // MSG_SHARE_COMPLETE
                    MzLog.debugWithTag(TAG, "DMRCrash MSG_SHARE_COMPLETE " + msg.arg1);

                    // On the server, a share that stops, however it ends, with Wi-Fi networks still
                    // to add goes on with them (continueApk) instead of restoring the WLAN state.
                    boolean isContinue = false;
                    if (service.migrationSession instanceof ServerSession) { // server side: check is continue action
                        isContinue = service.dataManager.continueApkAction();
                    }
                    if (!isContinue) {
                        service.restoreWlanState();
                    }

                    // recordPauseTime(false) closes the pause window that share start opened with
                    // true; arg1 is then applied as the status of every action and as the status
                    // reason.
                    service.dataManager.recordPauseTime(false);
                    service.dataManager.setStatusAll(msg.arg1);
                    service.dataManager.notifyStatus(msg.arg1);
                    service.dataManager.updateMigrationStatus();
                    service.dataManager.setStatusReason(msg.arg1);
                    // A receiver whose result is 200 keeps the migration files; in every other
                    // case they are deleted in the background.
                    if (MigrationConfig.getInstance(context).getRole() == 1 &&
                            (msg.arg1 == 200)) {
                        MzLog.debugWithTag(TAG, " migration success and is server, wait for recover");
                    } else {
                        MzLog.debugWithTag(TAG, " MSG_SHARE_COMPLETE deleteFilesAsync now");
                        service.dataManager.deleteFilesAsync();
                    }
                    int listenerSize = service.listeners.size();
                    for (int i = 0; i < listenerSize; i++) {
                        service.listeners.get(i).onCount(msg.arg1);
                    }

                    // Clearing shareRunning before the check lets a share that ended with no
                    // unfinished actions post the migration-complete message.
                    service.shareRunning = false;
                    service.notifyMigrationCompleteIfNeeded();
                    break;

                case 13: // MSG_SESSION_COMPLETED
                    ActionBase sessionAction = (ActionBase) msg.obj;
                    // The session hears of completion before the status is rewritten below.
                    if (service.migrationSession != null) {
                        service.migrationSession.onSessionComplete(sessionAction);
                    }

                    // A real status of 4 or 5 is shown as 4, anything else as 3. Example: real
                    // status 5 becomes 4 before listeners get onActionEnd.
                    int status = sessionAction.getRealStatus();
                    if (status == 4 || status == 5) {
                        sessionAction.setStatus(4);
                    } else {
                        sessionAction.setStatus(3);
                    }

                    MzLog.debugWithTag(TAG, "Session complete name = " + sessionAction.getDisplayName()
                            + ", status = " + sessionAction.getStatus());

                    int sessionListenerCount = service.listeners.size();
                    for (int i = 0; i < sessionListenerCount; i++) {
                        service.listeners.get(i).onActionEnd(sessionAction);
                    }
                    break;

                case 23: // MSG_ACTION_INFO_UPDATE
                    MzLog.debugWithTag(TAG, "DMRCrash MSG_ACTION_INFO_UPDATE " + msg.arg1 + " arg2 " + msg.arg2);
                    // arg2 of 1 recomputes the total and tells listeners the size changed; arg2 of
                    // 2 also removes action arg1 from the session. arg1 is always passed on to
                    // onStop.
                    boolean recordSize = msg.arg2 == 1;
                    if (recordSize) {
                        service.dataManager.updateTotalLength();
                    }

                    if (msg.arg2 == 2 && null != service.migrationSession) {
                        service.migrationSession.onActionRemoved(msg.arg1);
                    }
                    int listenerCount = service.listeners.size();
                    for (int i = 0; i < listenerCount; i++) {
                        service.listeners.get(i).onStop(msg.arg1, recordSize);
                    }
                    break;

                case 14: // MSG_START_DATA_MIGRATION
                    // sendingData is set first so that later backup-ready messages are forwarded.
                    // Mode 2 prepares a continued transfer and blocks the main thread for 300 ms
                    // before onStart. Unselected actions are cancelled after the session has
                    // started.
                    int mode = msg.arg1;
                    service.sendingData = true;
                    MzLog.debugWithTag(TAG, "start send data");
                    service.dataManager.sendData();
                    if (null != service.migrationSession) {
                        if (mode == 2) {
                            service.migrationSession.prepareContinue();

                            try {
                                Thread.sleep(300);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        service.migrationSession.onStart();
                    }

                    service.dataManager.cancelUnselectedActions();
                    break;

                case 22: // MSG_BACKUP_DATA_COMPLETE
                    MzLog.debugWithTag(TAG, "Backup date complete. type = " + msg.arg1);
                    // Only forwarded to the session as a status change for type arg1.
                    if (service.migrationSession != null) {
                        service.migrationSession.onStatusChanged(msg.arg1);
                    }
                    break;
                case 18: // MSG_SHARE_START
                    MzLog.debugWithTag(TAG, "DMRCrash MSG_SHARE_START ");
                    // shareRunning holds back the completion message until share complete. The
                    // session gets the service back, after migration complete cleared it, before
                    // its notification is refreshed, and the pause window opens.
                    service.shareRunning = true;
                    service.dataManager.setStatus(2);
                    if (null != service.migrationSession) {
                        service.migrationSession.setService(service);
                        service.migrationSession.refreshNotification();
                    }

                    service.dataManager.recordPauseTime(true);
                    int startListenerCount = service.listeners.size();
                    for (int i = 0; i < startListenerCount; i++) {
                        service.listeners.get(i).onRetry();
                    }
                    break;

                case 19: // MSG_ACTION_COMPLETE
                    ActionBase completedAction = (ActionBase) msg.obj;
                    // On the receiver, the WLAN state is restored as soon as ActionManager reports
                    // the migration finished with this action. Status 3 is replaced by the real
                    // status before listeners see it, and then come the database record and the
                    // completion check.
                    if (service.storage.getRole() == 1 && service.dataManager.isMigrationFinished(completedAction)) {
                        service.restoreWlanState();
                    }
                    if (completedAction.getStatus() == 3) {
                        completedAction.setStatus(completedAction.getRealStatus());
                    }
                    service.dataManager.updateMigrationStatus();
                    MzLog.debugWithTag(TAG, "Action complete, name = " + completedAction);
                    for (int i = 0; i < service.listeners.size(); i++) {
                        service.listeners.get(i).onActionComplete(completedAction);
                    }
                    markActionStatus(completedAction);
                    service.notifyMigrationCompleteIfNeeded();
                    break;

                case 20: // MSG_MIGRATION_COMPLETE
                    // Posted once per session by notifyMigrationCompleteIfNeeded. Listeners are
                    // told first; then all actions are cancelled, the session is detached from the
                    // service and the mode is reset to 1.
                    int completeListenerCount = service.listeners.size();
                    for (int i = 0; i < completeListenerCount; i++) {
                        service.listeners.get(i).onPauseCallback();
                    }
                    service.dataManager.cancelAllActions();
                    if (service.migrationSession != null) {
                        service.migrationSession.setService(null);
                    }
                    service.dataManager.setMode(1);
                    int statusReason = service.dataManager.getStatusReason();
                    int curRole = MigrationConfig.getInstance(context).getRole();
                    // Only a role 1 migration whose status reason is 200 clears the stored
                    // connection.
                    if (200 == statusReason && curRole == 1) {
                        MzLog.debugWithTag(TAG, " MSG_MIGRATION_COMPLETE " + statusReason + " ready to clear database connection");
                        // The stored connection is keyed by the sender's IMEI alone; the table has no
                        // AES key, and uploadCloudItem is the delete of that row.
                        ReceiverConnection connection = new ReceiverConnection();
                        connection.senderImei = MigrationConfig.getInstance(serviceRef.get()).getRemoteImei();
                        DbDataSource.getInstance(serviceRef.get()).uploadCloudItem(connection);
                    }
                    // Restores WLAN only for a server session that still holds a saved state.
                    // stopService then tears everything down unless the transfer mode is 1.
                    if (service.migrationSession != null && service.migrationSession instanceof ServerSession && service.savedWifiState != null) {
                        service.restoreWlanState();
                    }

                    service.stopService();
                    break;

                case 21: // MSG_ALL_SESSIONS_SHARE_FINISH
                    if (service.migrationSession != null) {
                        // Passes false as the second argument, where the public stopTransfer
                        // passes true.
                        service.migrationSession.stopTransfer(msg.arg1, false);
                    }
                    break;

                case 26: // MSG_ACTION_ADD_SHARES
                    if (service.migrationSession != null) {
                        // arg1 of 1 means obj is a list of tasks for onTasksChanged; otherwise obj
                        // is a single FileBackupTask.
                        boolean isClient = msg.arg1 == 1;
                        if (isClient) {
                            service.migrationSession.onTasksChanged((ArrayList) msg.obj);
                        } else {
                            service.migrationSession.onTaskChanged((TransferManager.FileBackupTask) msg.obj);
                        }
                    }
                    break;

                case 25: // MSG_WIFI_5G_TIMEOUT
                    // Fires 60 s after the soft AP comes up while storage status is 2, unless a
                    // socket-connect message or onWifiReady has removed it; status 3 is stored and
                    // reported to listeners.
                    service.storage.setStatus(3);

                    int timeoutListenerCount = service.listeners.size();
                    for (int i = 0; i < timeoutListenerCount; i++) {
                        service.listeners.get(i).onError(3);
                    }
                    break;

                case 27: // MSG_AVAILABLE_SIZE_CHANGED
                    // Any arg1 other than 1 requires obj to be a Long time.
                    if (msg.arg1 != 1) {
                        service.dataManager.setLastUpdateTime((Long) msg.obj);
                    }

                    for (int i = 0; i < service.listeners.size(); i++) {
                        service.listeners.get(i).onAvailableSizeChanged();
                    }
                    break;
                case 28: // MSG_SEND_UPDATE_APP
                    // Starts sending this app's APK from a background thread.
                    service.sendDataMigrationApp();
                    break;
                case 29: // MSG_CHANGE_DEFAULT_SMS
                    for (int i = 0; i < service.listeners.size(); i++) {
                        service.listeners.get(i).onChangeDefaultSms(msg.arg1);
                    }
                    break;
                case 30: // MSG_RECEIVER_SAFE_BOX_OPEND
                    // When present, obj must be a Boolean.
                    if (msg.obj != null) {
                        service.dataManager.setReceiverOpenSoftBox((Boolean) msg.obj);
                    }
                    break;

                case 31: // MSG_UPDATE_ACTION_INSERT_DB_STATUS
                    if (service.dataManager != null) {
                        // Listeners hear onAllInsertedToDb only once ActionManager reports every
                        // action inserted.
                        service.dataManager.updateInsertToDbStatus();
                        if (service.dataManager.isAllInsertedToDb()) {
                            for (int i = 0; i < service.listeners.size(); i++) {
                                service.listeners.get(i).onAllInsertedToDb();
                            }
                        }
                    }
                    break;
                case 32: // MSG_UPDATE_RETRANS_MODE_ACTION_INFO
                    // Action info for type arg1 goes to the session as the session's own message
                    // 14, which belongs to the session handler's code space, not this handler's.
                    HeaderSet actionInfo = service.dataManager.buildActionInfo(msg.arg1);
                    MzLog.debugWithTag(TAG, " MSG_UPDATE_RETRANS_MODE_ACTION_INFO " + actionInfo);
                    if (actionInfo != null && service.migrationSession != null) {
                        service.migrationSession.sendMessage(service.migrationSession.obtainMessage(14, actionInfo));
                    }
                    break;
                case 33: // MSG_NOTIFY_CUSTOM_MSG
                    // obj must be an Integer.
                    if (service.migrationSession != null && msg.obj != null) {
                        service.migrationSession.onCustomMessage((Integer) msg.obj);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Binder that hands back this service instance, so it only serves clients in the same process.
     */
    public class LocalBinder extends Binder {
        public DataMigrationService getService() {
            return DataMigrationService.this;
        }
    }

    class WifiStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Every intent is forwarded to the external handler as message 200 before this
            // receiver acts on it. That includes WIFI_STATE_CHANGED_ACTION intents, which no
            // branch below handles.
            Handler hander = handlerRef == null ? null : handlerRef.get();
            if (hander != null) {
                hander.obtainMessage(200, intent)
                        .sendToTarget();
            }

            String action = intent.getAction();
            boolean failed = false;

            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                NetworkInfo networkInfo = intent.getParcelableExtra(
                        WifiManager.EXTRA_NETWORK_INFO);
                MzLog.debugWithTag(TAG, "onReceive CONNECTIVITY_ACTION, networkInfo = " + networkInfo);
                if (networkInfo == null) {
                    return;
                }
                int type = networkInfo.getType();
                NetworkInfo.State state = networkInfo.getState();

                // Only Wi-Fi connectivity counts. With a saved state and a live connection, the
                // connected SSID is checked; otherwise a DISCONNECTED state after the peer
                // connected is a failure.
                if (type == ConnectivityManager.TYPE_WIFI) {
                    if (savedWifiState != null && networkInfo.isConnected()) {
                        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                        MzLog.debugWithTag(TAG, "WifiInfo: " + wifiInfo);
                        if (savedWifiState == null || wifiInfo == null) {
                            MzLog.debugWithTag(TAG, " mWifiState " + savedWifiState);
                            return;
                        }
                        String ssid = "";
                        int networkId = wifiInfo.getNetworkId();
                        // A positive network id is matched by SSID only. Above SDK 27 the SSID is
                        // read from WifiInfo, on older versions from the network extra info. Both
                        // sides have their quotes swapped for NUL characters before the
                        // comparison, so "\"Lab\"" matches a saved "\"Lab\"".
                        if (networkId > 0) {
                            if (SystemUtils.isSdkAbove27()) {
                                ssid = wifiInfo.getSSID();
                            } else {
                                if (!TextUtils.isEmpty(networkInfo.getExtraInfo())) {
                                    ssid = networkInfo.getExtraInfo();
                                }
                            }
                            MzLog.debugWithTag(TAG, " ssid " + ssid + " networkId " + wifiInfo.getNetworkId() + " mWifiConfiguration " + savedWifiConfiguration);
                            if (savedWifiConfiguration != null && !TextUtils.isEmpty(savedWifiConfiguration.SSID)) {
                                if (ssid != null && !TextUtils.isEmpty(ssid) && ssid.replace('"',
                                        '\0').equals(savedWifiConfiguration.SSID.replace('"', '\0'))) {
                                    MzLog.debugWithTag(TAG, "ssid equal" + ",so " + " connected.");
                                    onWifiReady();
                                }
                            }
                        } else {
                            // For a network id of zero or less, an empty SSID or one containing
                            // "unknown" falls back to the host IP, and an address starting with
                            // 192.168 counts as ready. Any other SSID must match the saved one.
                            if (SystemUtils.isSdkAbove27()) {
                                ssid = wifiInfo.getSSID();
                            } else {
                                if (!TextUtils.isEmpty(networkInfo.getExtraInfo())) {
                                    ssid = networkInfo.getExtraInfo();
                                }
                            }
                            MzLog.debugWithTag(TAG, " ssid " + ssid);
                            if (savedWifiConfiguration != null && !TextUtils.isEmpty(savedWifiConfiguration.SSID)) {
                                if (TextUtils.isEmpty(ssid) || ssid.contains("unknown")) {
                                    String apIp = WlanHelper.getHostIp(DataMigrationService.this.context);
                                    MzLog.debugWithTag(TAG, " apIp " + apIp);
                                    if (!TextUtils.isEmpty(apIp) && apIp.startsWith("192.168")) {
                                        onWifiReady();
                                    }
                                } else {
                                    if (ssid.replace('"', '\0').equals(savedWifiConfiguration.SSID.replace('"', '\0'))) {
                                        MzLog.debugWithTag(TAG, "ssid equal" + ",so " + " connected.");
                                        onWifiReady();
                                    }
                                }
                            }
                        }
                    } else if (peerConnected && state == NetworkInfo.State.DISCONNECTED) {
                        failed = true;
                    }
                }

            } else if (WifiManagerUtil.wifiApStateChangedAction.equals(action)) {
                // When the AP is enabled, Wi-Fi is ready and, if storage status is 2, the 60 s
                // timeout 25 restarts. An AP disabled after the peer connected is a failure.
                int softApState = intent.getIntExtra(WifiManagerUtil.extraWifiState, -1);
                MzLog.debugWithTag(TAG, "onReceive soft ap state = " + softApState);
                if (softApState == WifiManagerUtil.wifiApStateEnabled) {
                    onWifiReady();
                    PermissionsUtils.insertEmptyRecords(getApplicationContext());
                    if (storage.getStatus() == 2) {
                        MzLog.debugWithTag(TAG, "Resend the message.");
                        serviceHandler.removeMessages(25);
                        serviceHandler.sendMessageDelayed(
                                serviceHandler.obtainMessage(25),
                                60000L);
                    }
                } else if (peerConnected && softApState == WifiManagerUtil.wifiApStateDisabled) {
                    failed = true;
                }
            }

            // A failure reports the current Wi-Fi state to the usage stats and stops the session
            // with status 481, passing false where the public stopTransfer passes true.
            if (failed) {
                wifiStateMonitor.reportDisconnected(wifiManager.getWifiState());
                migrationSession.stopTransfer(481, false);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        MzLog.debugWithTag(TAG, "onCreate");
        // The handler is created first because the managers and the observer below are given it;
        // the observer is built with this before the context field is set.
        serviceHandler = new ServiceHandler(new WeakReference<DataMigrationService>(this));

        storage = MigrationConfig.getInstance(this);
        connectionManager = WlanProtocol.getInstance(this);

        transferManager = TransferManager.getInstance(this);
        transferManager.setHandler(new WeakReference<>(serviceHandler));

        dataManager = ActionManager.getInstance(this);
        dataManager.setHandler(new WeakReference<>(serviceHandler));
        // ActionManager and TransferManager are wired to each other in both directions.
        dataManager.setSessionInfo(transferManager);

        transferManager.setDataManager(dataManager);

        listeners = new ArrayList<>();
        migrationRole = new CountryCodeObserver(this, serviceHandler);
        migrationRole.register();

        context = getApplicationContext();
        wifiManager = (WifiManager) context.getSystemService(WIFI_SERVICE);
        connectivityManager = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);

        // init runs before getInstance, and the stats object becomes the first listener.
        MigrationUsageStats.init(getApplication());
        wifiStateMonitor = MigrationUsageStats.getInstance(context);
        addListener(wifiStateMonitor);
        BaseSessionHandler.removeNotification(this);
        MzLog.init(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MzLog.debugWithTag(TAG, "onDestroy");
        // Pending messages are removed first. Transfer mode is then set to 2, and the session,
        // listener, receiver, observer and locks are released.
        serviceHandler.removeCallbacksAndMessages(null);
        storage.setTransferMode(2);
        stopSession();

        if (null != wifiStateMonitor) {
            removeListener(wifiStateMonitor);
            wifiStateMonitor = null;
        }

        if (null != wifiReceiver) {
            unregisterReceiver(wifiReceiver);
            wifiReceiver = null;
        }
        context.getContentResolver().unregisterContentObserver(migrationRole);
        releaseWakeLock();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Start intents are ignored, and the system does not restart the service after killing it;
        // the service is used through binding.
        return START_NOT_STICKY;
    }

    /**
     * Status 0 watches Wi-Fi connectivity for the client; any other value watches the soft AP
     * state. A previous receiver is unregistered first, so only one stays registered.
     */
    public void registerWifiReceiver(int status) {
        if (null != this.wifiReceiver) {
            unregisterReceiver(this.wifiReceiver);
        }

        this.wifiReceiver = new WifiStateReceiver();
        IntentFilter filter = new IntentFilter();
        if (status == 0) {
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        } else {
            filter.addAction(WifiManagerUtil.wifiApStateChangedAction);
        }
        registerReceiver(this.wifiReceiver, filter);
    }

    public void setHandler(WeakReference<Handler> ref) {
        handlerRef = ref;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    public void clearHandler() {
        handlerRef = null;
    }

    /**
     * Resets the flags and shared singletons, then creates the server session on a new worker
     * thread at priority 5. File cleanup runs on an IO thread without waiting for it, and the
     * locks are taken last.
     */
    public void startServerSession() {
        stopSession();
        wifiReady = false;
        migrationCompleteSent = false;

        storage.reset();
        dataManager.resetState();
        dataManager.resetActions();

        transferManager.reset();
        connectionManager.reset();

        workerThread = new HandlerThread(MigrationConstants.withDmPrefix("server"), 5);
        workerThread.start();

        migrationSession = new ServerSession(this, workerThread.getLooper(),
                new WeakReference<>(serviceHandler));
        migrationSession.start();
        MzLog.debugWithTag(TAG, "Server session started");

        Observable.create(new ObservableOnSubscribe() {
            @Override
            public void subscribe(ObservableEmitter flow) {
                dataManager.cleanMigrationFiles();
            }
        })
                .subscribeOn(Schedulers.io())
                .subscribe();

        acquireWakeLock();
    }

    /**
     * Follows the server path, except that the session starts before storage is reset and gets a
     * fresh random session id. After the files are cleaned on an IO thread, actions are reset on
     * the main thread; errors are only logged.
     */
    public void startClientSession() {
        stopSession();
        wifiReady = false;
        migrationCompleteSent = false;

        workerThread = new HandlerThread(MigrationConstants.withDmPrefix("client"), 5);
        workerThread.start();

        migrationSession = new ClientHandler(this, workerThread.getLooper(),
                new WeakReference<>(serviceHandler));
        migrationSession.start();

        MzLog.debugWithTag(TAG, "Client session started");
        storage.reset();
        storage.setSessionId(UUID.randomUUID().toString());

        dataManager.resetState();

        transferManager.reset();
        connectionManager.reset();

        Observable.create(new ObservableOnSubscribe<Object>() {
            @Override
            public void subscribe(ObservableEmitter<Object> flow) {
                dataManager.cleanMigrationFiles();
                flow.onNext(1);
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object o) throws Exception {
                        DataMigrationService.this.dataManager.resetAllActions();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(final Throwable throwable) throws Exception {
                        throwable.printStackTrace();
                        MzLog.debugWithTag(TAG, throwable.toString());
                    }
                });

        acquireWakeLock();
    }

    public void onServerReady() {
        // Forwarded only to a server session.
        if (migrationSession != null && migrationSession instanceof ServerSession) {
            ((ServerSession) migrationSession).onServerReady();
        }
    }

    /**
     * The receiver and queued messages are always cleared. With transfer mode 1 the session and
     * service stay up; otherwise the session is stopped and the service stops itself.
     */
    public void stopService() {
        MzLog.debugWithTag(TAG, "Stop the service.");
        if (wifiReceiver != null) {
            unregisterReceiver(wifiReceiver);
            wifiReceiver = null;
        }
        serviceHandler.removeCallbacksAndMessages(null);
        if (storage.getTransferMode() == 1) {
            return;
        }
        stopSession();
        stopSelf();
    }

    public void stopTransfer(int status) {
        MzLog.debugWithTag(TAG, "Stop transfer reason = " + status);

        // With no session only the saved WLAN state is restored.
        if (migrationSession == null) {
            restoreWlanState();
            return;
        }

        migrationSession.stopTransfer(status, true);
    }

    public void addListener(SessionCallback listener) {
        listeners.add(listener);
    }

    public void removeListener(SessionCallback listener) {
        listeners.remove(listener);
    }

    /**
     * The null check sits outside the lock. Inside it, the first call starts the transfer, sets
     * wifiReady and cancels timeout 25; later calls return until wifiReady is cleared.
     */
    public void onWifiReady() {
        if (migrationSession == null) {
            MzLog.debugWithTag(TAG, "Session handler is null.");
            return;
        }
        synchronized (sessionLock) {
            if (wifiReady) {
                MzLog.debugWithTag(TAG, "The wifi has been ready.");
                return;
            }
            migrationSession.onStartTransfer();
            wifiReady = true;
            serviceHandler.removeMessages(25);
        }
    }

    public void setSessionSuspended(boolean suspend) {
        if (migrationSession != null) {
            migrationSession.setSuspended(suspend);
        }
    }

    public void sendDataMigrationApp() {
        // The update flag is cleared on the calling thread before the worker starts.
        migrationSession.setUpdateNeeded(false);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // After the wait the thread proceeds whether or not it got the lock, and releases
                // it at once when it did.
                synchronized (AppTransferAction.backupLock) {
                    try {
                        // Waits up to 100 s for the backup lock when the lock is busy.
                        if (AppTransferAction.backupLock.tryLock(100, TimeUnit.SECONDS)) {
                            AppTransferAction.backupLock.unlock();
                        }
                        // Action type 257 is reused or added. All actions are paused and the
                        // action scans only this app; then the byte count is reset to zero, the
                        // total recomputed and mode 1 set before the start notice. Any exception,
                        // including a failed cast, is only logged.
                        AppTransferAction action = (AppTransferAction) dataManager.getAction(257);
                        if (action == null) {
                            action = (AppTransferAction) dataManager.addActionByType(257, false);
                        }
                        dataManager.pauseAllActions();
                        action.scanSelfOnly(DataMigrationService.this.context);
                        action.waitItemIndex(true);
                        action.sendPrepare();
                        dataManager.setTransferredBytes(0L);
                        dataManager.updateTotalLength();
                        dataManager.setMode(1);
                        dataManager.notifyMigrationStarted(0);
                    } catch (Exception e) {
                        MzLog.debugWithTag(TAG, "sendDataMigrationApp : " + e);
                    }
                }
            }
        });
        thread.start();
    }

    public void installDataMigrationApp(final MigrationItem item) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on a new thread; only an AppTransferAction for the item's type handles the
                // file, and anything else is logged.
                ActionBase action = dataManager.getActionByType(item.type);
                if (action != null && action instanceof AppTransferAction) {
                    MzLog.debugWithTag(TAG, "installDataMigrationApp");
                    action.handleFile(item);
                } else {
                    MzLog.debugWithTag(TAG, "Action is null with item type " + item.type);
                }
            }
        });
        thread.start();
    }

    public void notifyMigrationCompleteIfNeeded() {
        // Posts message 20 only when no action is unfinished, no share is running and the message
        // was not posted yet. Example: when the last action completes during a share, the check
        // fails on shareRunning and passes later, at share complete.
        int uncomplete = dataManager.countUncompletedActions();
        MzLog.debugWithTag(TAG, " notifyMigrationCompleteIfNeeded " + uncomplete
                + " mShareRunning " + shareRunning
                + " mMigrationCompleteMsgSent " + migrationCompleteSent);

        if (uncomplete == 0 && !shareRunning && !migrationCompleteSent) {
            serviceHandler.obtainMessage(20).sendToTarget();
            migrationCompleteSent = true;
        }
    }

    /**
     * Called when the partner runs a newer app: this side stops the migration and asks for the
     * partner's app (startTransfer sends the update request and listens for it).
     */
    public void cancelSession() {
        if (migrationSession != null) {
            migrationSession.startTransfer();
        }
    }

    /**
     * Leaves the saved configuration as it was.
     */
    public void setSavedWifiState(WifiStateUtil.WifiSaveState wifiState) {
        this.savedWifiState = wifiState;
    }

    /**
     * Both values drive the receiver's SSID check; restoreWlanState later consumes the state.
     */
    public void saveWifiState(WifiStateUtil.WifiSaveState wifiState, WifiConfiguration mWifiConfiguration) {
        this.savedWifiState = wifiState;
        this.savedWifiConfiguration = mWifiConfiguration;
    }

    /**
     * Does nothing when no state was saved. Role 0 restores the client WLAN state and any other
     * role restores the server state. The saved state is taken and cleared before the restore runs.
     */
    public void restoreWlanState() {
        MzLog.debugWithTag(TAG, "restoreWlanState mWifiState " + this.savedWifiState);
        // Locking on the service means two callers cannot both take the same saved state.
        synchronized (this) {
            if (this.savedWifiState == null) {
                return;
            }
            final WifiStateUtil.WifiSaveState stateToRestore = this.savedWifiState;
            this.savedWifiState = null;
            // The network callback is unregistered on the calling thread. The restore runs on an
            // IO thread when the empty Observable completes, and reads the role at that moment;
            // the empty handlers ignore any error.
            if (null != connectivityManager) {
                WifiManagerUtil.getInstance(context).unregisterNetworkCallback(connectivityManager);
            }
            Observable.empty()
                    .observeOn(Schedulers.io())
                    .subscribe(new Observer<Object>() {
                        @Override
                        public void onComplete() {
                            if (storage.getRole() == 0) {
                                WifiStateUtil.restoreWifiState(context, stateToRestore);
                            } else {
                                WifiStateUtil.restoreServerState(context, stateToRestore);
                            }
                        }

                        @Override
                        public void onError(Throwable e) {

                        }

                        @Override
                        public void onSubscribe(Disposable disposable) {

                        }

                        @Override
                        public void onNext(Object o) {

                        }
                    });
        }
    }
}
