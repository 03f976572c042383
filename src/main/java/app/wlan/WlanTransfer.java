/*
 * Runs one WLAN migration session between two devices over a command channel plus a separate data
 * session. startSession opens a WlanCommandThread, and the protocolListener callbacks drive the
 * handshake: the protocol exchange, capability and continue-transfer checks, then the chain of
 * action headers that sendActionInfo builds and that applyActionHeader unpacks on the partner. A
 * client session starts on onTransferStart, and a listening socket on port 48004 turns each
 * accepted socket into a ServerThread. Results reach the UI only as Handler messages through a
 * weak reference. stopShare tears everything down once per session and posts message 17 with the
 * stored status.
 */
package app.wlan;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.text.TextUtils;

import io.reactivex.functions.Predicate;
import io.reactivex.functions.Consumer;
import transfer.MigrationItem;
import app.migration.BaseSessionHandler;
import app.migration.MigrationConfig;
import app.migration.action.AppTransferAction;
import app.receiver.DbDataSource;
import app.receiver.ReceiverAction;
import app.receiver.ReceiverConnection;
import app.receiver.SenderConnection;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.Observable;

import com.quadato.datamigration.data.ActionBase;
import com.quadato.datamigration.data.ActionManager;
import com.quadato.datamigration.util.BlockingFlag;
import com.quadato.datamigration.util.EnvironmentUtil;
import com.quadato.datamigration.util.MzLog;
import com.quadato.datamigration.util.SystemUtils;

import java.lang.ref.WeakReference;
import java.net.Socket;
import java.util.List;

/**
 * Manage all the items of WLAN transfer.
 */
public class WlanTransfer {
    private static final String TAG = "WlanTransfer";

    private Context context = null;
    /**
     * The data session: an OkioClientSession from startClientSession or a ServerThread for an
     * accepted socket. Only stopTransferThread nulls it.
     */
    private SessionThread sessionThread = null;
    private BlockingFlag blockingFlag = null;
    /**
     * Host received in onUpdateApp and used as the client session's target unless it is null or
     * the wildcard value the code excludes. startSession does not clear it.
     */
    private String remoteHost = null;
    /**
     * Role set by startSession. Mode 0 opens the protocol exchange and sends action info. Mode 1
     * answers it, records session info and listens for data sockets.
     */
    private int mode = 0;
    /**
     * remoteReady and transferStarted are the two gates of sendActionInfo and startClientSession.
     * remoteReady is set in onProtocol and reset by startSession, while transferStarted is set by
     * startTransfer and never cleared here.
     */
    private boolean remoteReady = false;
    private boolean transferStarted = false;
    private WifiManager wifiManager = null;
    private ActionManager actionManager = null;
    private WlanProtocol wlanProtocol = null;
    /**
     * Reported as arg1 of message 17. startSession resets it to 200, and stopTransfer and
     * onStopTransfer overwrite it.
     */
    private int status = 200; // default status
    /**
     * Guards each check-then-use of commandThread against stopSession clearing it from another
     * thread.
     */
    private Object lock = new Object();
    private WlanCommandThread commandThread = null;
    private ServerSocketThread serverThread = null;
    /**
     * Held weakly, so messages are dropped once the handler has been collected.
     */
    private WeakReference<Handler> handlerRef = null;
    /**
     * Set by stopShare so that teardown and message 17 happen once per session. startSession
     * clears it, and sendSync refuses to send while it is set.
     */
    private boolean stopped = false;
    /**
     * Marks that the first protocol header of this session has already updated the adopted
     * capability. startSession resets it.
     */
    private boolean headerReceived = false;
    private BaseSessionHandler callback = null;
    private ConnectivityManager connectivityManager = null;

    /**
     * Each accepted data socket replaces sessionThread with a new ServerThread.
     */
    private ServerSocketThread.AcceptListener acceptListener = new ServerSocketThread.AcceptListener() {
        @Override
        public void onAccept(Socket socket) {
            startServerThread(socket);
        }
    };

    /**
     * Creates the transfer.
     * @param callback The callback of this transfer.
     */
    public WlanTransfer(Context context, WeakReference<Handler> ref, BaseSessionHandler callback) {
        // Only caches services and singletons. No thread or socket starts until startSession.
        this.context = context;
        this.handlerRef = ref;
        blockingFlag = new BlockingFlag();
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        actionManager = ActionManager.getInstance(context);
        wlanProtocol = WlanProtocol.getInstance(context);
        this.callback = callback;
    }

    /**
     * Builds one link of the action header chain. The new header carries the action's type and
     * total length, plus optional counts, and wraps the previous header under key 2305, so the
     * last action built is the outermost. Key 1538 is set only for a selected count of 0 or more,
     * and key 778 only for a count above 0. applyActionHeader reads a missing key as -1.
     */
    private HeaderSet createActionHeader(ActionBase base, HeaderSet previousHeader) {
        HeaderSet headerSet = new HeaderSet();
        headerSet.setValue(776, 4);
        headerSet.setValue(775, base.getActionType());
        headerSet.setValue(1537, base.getTotalLength());
        headerSet.setValue(2305, previousHeader);

        long numLength = base.getSelectedCount();
        if (numLength >= 0) {
            headerSet.setValue(1538, numLength);
        }

        int numCount = base.getCount();
        if (numCount > 0) {
            headerSet.setValue(778, numCount);
        }

        return headerSet;
    }

    /**
     * Recurses into the wrapped header first, so a chain built from actions A, B, C (C outermost)
     * is applied as A, B, C, in the sender's order. The recursion only follows headers whose key
     * 776 holds 4, as createActionHeader sets. Each applied action is created if unknown, marked
     * selected and added to the action manager.
     */
    private void applyActionHeader(HeaderSet headerSet) {
        HeaderSet previousHeader = (HeaderSet) headerSet.getValue(2305);
        if (previousHeader != null && (Integer) headerSet.getValue(776) == 4) {
            applyActionHeader(previousHeader);
        }

        int id = (Integer) headerSet.getValue(775);
        long size = (Long) headerSet.getValue(1537);
        Long slngs = (Long) headerSet.getValue(1538);
        // Absent counts become -1, mirroring the keys createActionHeader leaves out.
        int numLength = slngs != null ? slngs.intValue() : -1;
        Integer subitems = (Integer) headerSet.getValue(778);
        int numCount = subitems != null ? subitems.intValue() : -1;

        // Only the outermost header carries key 257, added in sendActionInfo, so this mode switch
        // happens while the last action is applied: true selects mode 1, false selects mode 2.
        Boolean fromBootUpApplication = (Boolean) headerSet.getValue(257);
        if (fromBootUpApplication != null) {
            actionManager.setMode(fromBootUpApplication.booleanValue() ? 1 : 2);
        }

        ActionBase action = actionManager.getAction(id);
        if (action == null) {
            action = actionManager.createAction(id);
        }
        action.setTotalLength(size);
        action.setSelectedCount(numLength);
        action.setCount(numCount);
        action.setSelected(true);
        MzLog.debugWithTag(TAG, " addAction " + action);
        actionManager.addAction(action, true);
    }

    /**
     * Does nothing until both remoteReady and transferStarted are true. It is called from
     * startTransfer and from onProtocol, so whichever of the two happens second triggers
     * the send.
     */
    private synchronized void sendActionInfo() {
        MzLog.debugWithTag(TAG, "Send action info ready = " + remoteReady + ", start = " + transferStarted);
        if (remoteReady && transferStarted) {
            // The transfer mode is forced to 1 whenever the capability comparison is nonzero,
            // whatever mode the user chose.
            int userSelectTransMode = actionManager.getMode();
            int getUpdateStatus = WlanProtocol.getInstance(context).compareCapability();
            if (getUpdateStatus != 0) {
                userSelectTransMode = 1;
            }

            // send the selected action info to the remote
            MzLog.debugWithTag(TAG, "userSelectTransMode " + userSelectTransMode
                    + " WlanProtocol getUpdateStatus " + getUpdateStatus);
            // With equal capability (0), mode 1 chains every selected action of list 1, and any
            // other mode chains every action of list 3 whose status is not 4. Otherwise only
            // action 257 is sent, alone, and only if it exists, is selected and the mode is 1.
            int updateStatus = WlanProtocol.getInstance(context).compareCapability();
            HeaderSet headerSet = null;
            if (updateStatus == 0) {
                List<ActionBase> actionList = actionManager.switchActionList(
                        userSelectTransMode == 1 ? 1 : 3);
                for (int i = 0; i < actionList.size(); i++) {
                    ActionBase action = actionList.get(i);
                    MzLog.debugWithTag(TAG, "userSelectTransMode " + userSelectTransMode +
                            " sendSelectedActionInfo " + action);
                    if (userSelectTransMode == 1) {
                        if (action.isSelected()) {
                            headerSet = createActionHeader(action, headerSet);
                        }
                    } else {
                        if (action.getStatus() != 4) {
                            headerSet = createActionHeader(action, headerSet);
                        }
                    }
                }
            } else {
                AppTransferAction updActiontion = (AppTransferAction) actionManager.getAction(257);
                MzLog.debugWithTag(TAG, "sendSelectedActionInfo updateStatus " +
                        updateStatus + " " + updActiontion);
                if (updActiontion != null && userSelectTransMode == 1) {
                    if (updActiontion.isSelected()) {
                        headerSet = createActionHeader(updActiontion, null);
                    }
                }
            }
            if (headerSet != null) {
                // The mode flag goes on the outermost header only, and the receiver applies it
                // when that header is processed.
                headerSet.setValue(257, new Boolean(actionManager.getMode() == 1));
            }
            // When no action qualified, or the command channel is gone, no session info is sent at
            // all.
            if (commandThread == null || headerSet == null) {
                MzLog.debugWithTag(TAG, "value is null. need return, mCommandThread " + commandThread +
                        " header " + headerSet);
                return;
            }
            commandThread.sendSessionInfo(headerSet);
        }
    }

    /**
     * Every message of this class goes through here. It posts to the UI handler if it is still
     * reachable and otherwise only logs.
     */
    private void sendDelayedMessage(int what, int arg1, int arg2, Object obj, long delay) {
        Handler handler = handlerRef.get();
        if (handler != null) {
            handler.sendMessageDelayed(handler.obtainMessage(what, arg1, arg2, obj), delay);
        } else {
            MzLog.warn(TAG, "handler is null");
        }
    }

    /**
     * Stop the transfer thread and the session, then send the finished message once.
     */
    private synchronized void stopShare() {
        MzLog.debugWithTag(TAG, "Stop the share. And send the message.");
        if (!stopped) {
            stopTransferThread();
            stopSession();
            // arg1 carries the status field, e.g. 200 after a normal session, or the reason stored
            // by stopTransfer or onStopTransfer.
            sendMessage(17, status, -1, null);
            stopped = true;
        }
    }

    /**
     * Stop the transfer thread.
     */
    private void stopTransferThread() {
        if (sessionThread != null) {
            sessionThread.stopThread();
            sessionThread = null;
        }
    }

    /**
     * Applies a partner's update to an action that already exists here. An unknown action id is
     * ignored and posts no message. Missing counts become -1 as in applyActionHeader, and message
     * 23 tells the UI which action type changed.
     */
    private void updateActionInfo(HeaderSet header) {
        int id = (Integer) header.getValue(775);
        long size = (Long) header.getValue(1537);
        Long slngs = (Long) header.getValue(1538);
        int numLength = slngs != null ? slngs.intValue() : -1;
        Integer subitems = (Integer) header.getValue(778);
        int numCount = subitems != null ? subitems.intValue() : -1;
        ActionBase action = actionManager.getAction(id);
        if (action == null) {
            return;
        }
        action.setTotalLength(size);
        action.setSelectedCount(numLength);
        action.setCount(numCount);
        MzLog.debugWithTag(TAG, "updateActionInfo : " + action.getDisplayName() + ", totalLength : " +
                size);
        sendMessage(23, action.getActionType(), 1, null);
    }

    /**
     * Used to delete local connection.
     */
    void deleteLocalConnection() {
        String remoteImei = MigrationConfig.getInstance(context).getRemoteImei();
        if (remoteImei == null) {
            MzLog.debugWithTag(TAG, "delLocalConnection remoteImei null, return");
            return;
        }
        // The database lookup and delete run on a new thread, so this method returns before the
        // record is gone. Errors are only logged.
        Observable.just(remoteImei).subscribeOn(Schedulers.newThread()).subscribe(new Consumer<String>() {
            @Override
            public void accept(String imei) throws Exception {
                SenderConnection connection = DbDataSource.getInstance(context)
                        .getFileRecord(imei);
                if (connection != null) {
                    // Deletes by the found record's receiverImei, not by the remote IMEI used for
                    // the lookup.
                    DbDataSource.getInstance(context).deleteFileRecord(connection.receiverImei);
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable e) throws Exception {
                MzLog.debugWithTag(TAG, e.toString());
            }
        });
    }

    /**
     * Shared by onNetworkSync and onNetworkSyncAck. It runs the callback on a computation thread
     * rather than on the caller's thread.
     */
    private Consumer<Integer> syncConsumer = new Consumer<Integer>() {

        @Override
        public void accept(Integer integer) throws Exception {
            if (callback != null) {
                callback.onSyncReceived();
            }

        }
    };

    private CommandListener protocolListener = new CommandListener() {
        @Override
        public void onSessionInfo(HeaderSet header) {
            // The capability comparison is read once here. Photo sync and the receiver-side
            // bookkeeping below run only in mode 1 when it is 0.
            boolean versionUpdate = (WlanProtocol.getInstance(context).compareCapability() == 0);
            if (mode == 1 && versionUpdate) {
                DbDataSource.getInstance(context).syncIcloudPhotos();
            }

            // Applying the header may switch the action manager's mode through key 257, so the
            // getMode check below sees the sender's choice.
            applyActionHeader(header);
            if (mode == 1 && versionUpdate) {
                List<ActionBase> actionList = actionManager.getSenderActionList();
                if (actionList != null && actionList.size() > 0
                        && actionManager.getMode() == 1) {
                    // On a new thread, records each auto-startable sender action that has no
                    // database row yet as a ReceiverAction tied to the remote IMEI. Actions
                    // already stored are left alone.
                    Observable.fromIterable(actionList)
                            .filter(new Predicate<ActionBase>() {
                                @Override
                                public boolean test(ActionBase actionBase) throws Exception {
                                    if (actionBase == null) {
                                        return false;
                                    }
                                    if (!ActionManager.isAutoStartable(actionBase.getActionType())) {
                                        return false;
                                    }
                                    return true;
                                }
                            })
                            .subscribeOn(Schedulers.newThread())
                            .subscribe(new Consumer<ActionBase>() {
                                @Override
                                public void accept(ActionBase actionBase) throws Exception {
                                    if (DbDataSource.getInstance(context).getItemById(
                                            actionBase.getActionType()) == null) {
                                        ReceiverAction entity = new ReceiverAction();
                                        entity.senderImei = MigrationConfig.getInstance(context)
                                                .getRemoteImei();
                                        entity.actionType = actionBase.getActionType();
                                        entity.status = actionBase.getStatus();
                                        DbDataSource.getInstance(context).saveItemAsync(entity);
                                    }
                                }
                            }, new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable throwable) throws Exception {
                                    throwable.printStackTrace();
                                    MzLog.debugWithTag(TAG, " throwable " + throwable.toString());
                                }
                            });
                }
            }
            // The ack is sent whether or not anything was recorded. The lock keeps stopSession
            // from clearing commandThread between the check and the send.
            synchronized (lock) {
                if (commandThread != null) {
                    commandThread.sendTransferStart();
                }
            }
        }

        @Override
        public void onUpdateAction(HeaderSet header) {
            updateActionInfo(header);
        }

        @Override
        public void onAvailableSize(HeaderSet header) {
            // The partner's available size (key 1537) goes to the UI as message 27, the same
            // message onProtocol uses for setup data.
            sendSetupInfo(header.getValue(1537));
        }

        @Override
        public void onTransferStopAck(HeaderSet header) {
            stopShare();
        }

        @Override
        public void onConnected(boolean success) {
            // A failed connection posts message 4 with arg1 1. On success nothing is posted until
            // onProtocol sends message 4 with 0 or 2.
            if (!success) {
                sendMessage(4, 1, -1, null);
            } else {
                // The mode 0 side opens the protocol exchange, and mode 1 answers in
                // onProtocol. The lock keeps stopSession from clearing commandThread
                // between the check and the send.
                if (mode == 0) {
                    synchronized (lock) {
                        if (commandThread != null) {
                            commandThread.sendProtocolMessage();
                        }
                    }
                }
            }
        }

        // Compares both sides' continue flags. If only this side has a saved connection, it is
        // deleted locally. If only the partner has one, reconnectCommand sends the
        // delete-current-receiver command. Matching flags change nothing.
        private void logContinueState() {
            MzLog.debugWithTag(TAG, " getClientHasActionContinue " +
                    actionManager.isContinueEnabled() + " getServerHasActionContinue " +
                    actionManager.isContinueReady());

            boolean clientHasContinueAction = actionManager.isContinueEnabled();
            boolean serverHasContinueAction = actionManager.isContinueReady();
            if (clientHasContinueAction && !serverHasContinueAction) {
                //says client has create-continue action, but server not found
                deleteLocalConnection();
            } else if (!clientHasContinueAction && serverHasContinueAction) {
                //says server has create-continue action, but not found in client
                reconnectCommand();
            }
        }

        // Continue is enabled only on SDK levels above 25 and only when the database holds a file
        // record for the remote IMEI. The lookup runs synchronously on the calling thread.
        private void checkContinueInfo() {
            if (!SystemUtils.isSdkAbove25()) {
                MzLog.debugWithTag(TAG, "tryGetClientContinueInfo, continue " +
                        "transfer is not support under android o");
                actionManager.setContinueEnabled(false);
                return;
            }

            SenderConnection conn = DbDataSource.getInstance(context).getFileRecord(
                    MigrationConfig.getInstance(context).getRemoteImei());
            if (conn != null) {
                actionManager.setContinueEnabled(true);
            } else {
                actionManager.setContinueEnabled(false);
            }
        }

        // Decides whether the partner can continue. An active connection in key 2050 sets ready,
        // while an expired one clears it and makes both sides forget it. A non-empty action list
        // in key 2052 becomes the extra configs. The last check clears ready whenever no extra
        // configs exist, and an absent key 2050 leaves the flag otherwise unchanged.
        private void restoreContinueInfo(MigrationConfig migrationManager, HeaderSet headerSet) {
            if (migrationManager == null || headerSet == null) {
                MzLog.debugWithTag(TAG, "tryGetServerContinueInfo, migrationManager " +
                        migrationManager + " headerSet " + headerSet);
                return;
            }

            if (!SystemUtils.isSdkAbove25()) {
                MzLog.debugWithTag(TAG, " continue transfer is not support under android o");
                actionManager.setContinueReady(false);
                return;
            }

            // Key 1281, when present, overrides the timeout kept in MigrationConfig.
            Long timeout = (Long) headerSet.getValue(1281);
            if (timeout != null) {
                migrationManager.setTimeout(timeout.longValue());
            }

            String connJsonStr = (String) headerSet.getValue(2050);
            MzLog.debugWithTag(TAG, " tryGetServerContinueInfo connJsonStr " + connJsonStr);
            if (connJsonStr != null) {
                ReceiverConnection receiverConnection = ReceiverConnection.parse(
                        connJsonStr);
                MzLog.debugWithTag(TAG, " tryGetServerContinueInfo ReceiverConnection " +
                        receiverConnection);
                if (receiverConnection != null) {
                    long nowTime = System.currentTimeMillis();
                    // Activity is judged against the current wall-clock time.
                    if (receiverConnection.isActiveAt(nowTime)) {
                        //server got a unfinished continue connection.
                        MzLog.debugWithTag(TAG, "UnCompleted connection " +
                                receiverConnection);
                        actionManager.setContinueReady(true);
                    } else {
                        //it is over 1 day, server cannot do create continue.
                        actionManager.setContinueReady(false);
                        MzLog.debugWithTag(TAG, " connection from server is out of date," +
                                " our date is over 1 day");
                        // An expired connection is dropped on both sides: on the partner through
                        // reconnectCommand, and on this side through deleteLocalConnection.
                        reconnectCommand();
                        deleteLocalConnection();
                    }
                } else {
                    //no existed continue connection between two devices.
                    actionManager.setContinueReady(false);
                }
            }

            String actionJsonStr = (String) headerSet.getValue(2052);
            MzLog.debugWithTag(TAG, " tryGetServerContinueInfo actionJsonStr " + actionJsonStr);
            if (actionJsonStr != null) {
                List<ReceiverAction> actionList = ReceiverAction.fromJsonArray(actionJsonStr);
                if (actionList != null && actionList.size() > 0) {
                    for (ReceiverAction action : actionList) {
                        MzLog.debugWithTag(TAG, "Unfinished action " + action);
                    }
                    actionManager.setExtraConfigs(actionList);
                }
            }
            // Without unfinished action configs the partner is never continue-ready, even if its
            // connection was still active.
            if (!actionManager.hasExtraConfigs()) {
                actionManager.setContinueReady(false);
            }
        }

        @Override
        public void onUpdateApp(HeaderSet headerSet) {
            // Key 1793 here holds the host for the client session, while in onProtocol the same
            // key holds the remote IMEI.
            remoteHost = (String) headerSet.getValue(1793);
            MzLog.debugWithTag(TAG, "onRecvUpdateAppMsg mHost -----> " + remoteHost);
            sendMessageNow(28);
        }

        @Override
        public void onNetworkSync(HeaderSet headerSet) {
            MzLog.debugWithTag(TAG, " onRecvSyncNetwork ");
            // The sync is acknowledged at once, and the callback runs later on a computation
            // thread.
            Observable.just(1).subscribeOn(Schedulers.computation()).subscribe(syncConsumer);
            if (commandThread != null) {
                commandThread.sendNetworkSyncAck();
            }
        }

        @Override
        public void onNetworkSyncAck(HeaderSet headerSet) {
            MzLog.debugWithTag(TAG, " onRecvSyncNetworkAck ");
            // An ack only notifies the callback and sends nothing back.
            Observable.just(1).subscribeOn(Schedulers.computation()).subscribe(syncConsumer);
        }

        /**
         * Operation 10: the partner asks to stop. Its reason becomes this side's status, the
         * running session takes it, and the syn-ack (11) carries it back.
         */
        @Override
        public void onStopTransfer(HeaderSet header) {
            status = MigrationItem.toTransferStatus((Integer) header.getValue(773));
            if (sessionThread != null) {
                sessionThread.setStatus(status);
            }
            if (commandThread != null) {
                commandThread.sendStopTransferSynAck(status);
            }
        }

        @Override
        public void onTransferStart(HeaderSet header) {
            // Starts the client session only if remoteReady and transferStarted are both set and
            // no session runs yet.
            startClientSession();
        }

        @Override
        public void onDisconnected() {
            // Stops only the command and listening threads. The data session and message 17 are
            // left to stopShare.
            stopSession();
        }

        /**
         * Operation 11: the partner took this side's stop request. The ack (12) goes out with
         * this side's own status and the share ends here; the partner ends its share on the ack.
         */
        @Override
        public void onTransferStopSynAck(HeaderSet headerSet) {
            if (commandThread != null) {
                commandThread.sendStopTransferAck(status);
            }
            stopShare();
        }

        @Override
        public void onProtocol(HeaderSet headerSet) {
            MzLog.debugWithTag(TAG, " onRecvProtocolMsg headerSet " + headerSet);
            // Stores the partner's identity and optional settings before any mode-specific step.
            // Keys 261 and 1027 are applied only when present.
            MigrationConfig config = MigrationConfig.getInstance(context);
            config.setRemoteImei((String) headerSet.getValue(1793));
            config.setRemoteDeviceId(
                    (String) headerSet.getValue(1795));

            Object autoRetry = headerSet.getValue(261);
            if (autoRetry != null) {
                config.setAutoRetry((Boolean) autoRetry);
            }
            Object scanVersion = headerSet.getValue(1027);
            if (scanVersion != null) {
                config.setProtocolVersion((Integer) scanVersion);
            }

            // Mode 1 answers the protocol message here, while mode 0 sent its own in onConnected.
            if (mode == 1) {
                commandThread.sendProtocolMessage();
            }
            int result = 0;
            if (mode == 0) {
                Object remoteSetupMode = headerSet.getValue(778);
                if (remoteSetupMode != null) {
                    int setupMode = (Integer) remoteSetupMode;
                    MzLog.debugWithTag(TAG, " remoteSetupMode " + Integer.toHexString(setupMode));

                    WlanProtocol.getInstance(context).setRemoteInSetupMode(
                            setupMode == 1);
                }
            }
            // Only the first protocol header of a session sets the adopted capability and, in mode
            // 0, the band support, action pruning and send mode. Later headers skip this block.
            if (!headerReceived) {
                wlanProtocol.updateAdoptedCapability(headerSet);
                headerReceived = true;
                if (mode == 0) {
                    wlanProtocol.updateBandSupport(headerSet);
                    actionManager.removeUnsupportedActions();
                    actionManager.setSendMode(1);
                }
            }

            // Setup data goes to the UI as message 27 and the safe-box state as message 30, each
            // only when its key is present.
            if (mode == 0) {
                Object setupData = headerSet.getValue(1282);
                if (setupData != null) {
                    sendSetupInfo(setupData);
                }

                Object safeBox = headerSet.getValue(260);
                if (safeBox != null) {
                    MzLog.debugWithTag(TAG, " receiverOpenedSafeBox " + (Boolean) safeBox);
                    sendSafeBoxInfo(safeBox);
                }
            }
            // In mode 0, key 257 sets the boot-up flag. In mode 1, the session id comes from key
            // 1794 instead.
            if (mode == 0) {
                Boolean isUp = (Boolean) headerSet.getValue(257);
                if (isUp != null) {
                    wlanProtocol.setFromBootUpApplication(isUp);
                }
            } else {
                String id = (String) headerSet.getValue(1794);
                config.setSessionId(id);
            }

            // This local status is the capability comparison and shadows the transfer status field
            // inside this method.
            int status = WlanProtocol.getInstance(context).compareCapability();
            // When the adopted capability supports 5G and the session did not come from the
            // boot-up application, the command session stops and result 2 is reported. remoteReady
            // then stays false, so neither action info nor a client session follows.
            if (!wlanProtocol.isFromBootUpApplication() &&
                    wlanProtocol.getAdoptedCapability().isSupport5G()) {
                MzLog.debugWithTag(TAG, "Need change to 5G.");
                stopSession();
                result = 2;
            } else {
                remoteReady = true;
                // In mode 0 with equal capability, the continue state is worked out first. With
                // unequal capability, the action info goes out directly.
                if (mode == 0) {
                    if (status == 0) {
                        restoreContinueInfo(config, headerSet);
                        checkContinueInfo();
                        logContinueState();
                        // Both sides have unfinished continue tasks
                        if (actionManager.isContinueEnabled() &&
                                actionManager.isContinueReady()) {
                            // When both sides can continue, the continue action list is announced
                            // instead of sending action info. The remote version defaults to
                            // "unKnown" when key 1796 is empty.
                            actionManager.notifyCreateContinueActionList();
                            String receiverVersion = (String) headerSet.getValue(1796);
                            if (TextUtils.isEmpty(receiverVersion)) {
                                receiverVersion = "unKnown";
                            }
                            config.setRemoteVersion(receiverVersion);
                        } else {
                            // Otherwise the mode is forced to 1 before sending, so sendActionInfo
                            // chains the selected actions of list 1.
                            actionManager.setMode(1);
                            sendActionInfo();
                        }
                    } else {
                        sendActionInfo();
                    }
                } else {
                    // Mode 1 opens the data listening socket on port 48004, and each accepted
                    // socket starts a ServerThread.
                    serverThread = new ServerSocketThread(context, acceptListener, 48004);
                    serverThread.startListening();
                }
            }
            // Result is 0 after a normal handshake and 2 when a 5G switch was needed.
            sendMessage(4, result, -1, null);
        }
    };

    /**
     * Sends the free storage size only when it differs from the value stored as the last update
     * time, and stores it only when sendAvailableSize reports success, so a failed send is retried
     * on the next call. Example: with 1000 stored, a measured 1000 returns at once, while a
     * measured 900 is sent and stored if the send succeeds.
     */
    public synchronized void refreshNetwork() {
        long availableSize = EnvironmentUtil.getAvailableSize(context);
        if (actionManager.getLastUpdateTime() == availableSize) {
            return;
        }
        if (commandThread != null && commandThread.sendAvailableSize(availableSize)) {
            actionManager.setLastUpdateTime(availableSize);
        }
    }

    /**
     * Sends the delete-current-receiver command when a command channel exists. It is used when the
     * two sides disagree about the continue state.
     */
    public void reconnectCommand() {
        if (commandThread != null) {
            commandThread.sendDelCurrentReceiver();
        }
    }

    /**
     * Send the SYNC to the remote unless the session is stopped.
     */
    public void sendSync() {
        if (!stopped && commandThread != null) {
            commandThread.sendNetworkSync();
        } else {
            MzLog.errorMessage(TAG, "Session stopped! No SYNC will be sent!");
        }
    }

    /**
     * Sends nothing when the header or the command channel is missing.
     */
    public void sendHeader(HeaderSet header) {
        if (commandThread != null && header != null) {
            commandThread.sendRetransModeInfo(header);
        }
    }

    /**
     * Send the screen on/off info by command thread.
     * @param isOpened The screen status.
     */
    public void setRemoteOpened(boolean isOpened) {
        if (commandThread != null) {
            commandThread.sendScreenStatus(isOpened);
        }
    }

    /**
     * Reports an action change to the partner, which handles it in onUpdateAction.
     */
    public synchronized void sendAction(ActionBase action) {
        if (commandThread != null) {
            commandThread.sendUpdateActionInfo(action);
        }
    }

    /**
     * Send the update message, then start the listening thread if needed.
     */
    public synchronized void startListening() {
        if (commandThread != null) {
            commandThread.sendUpdateApp();
        }
        if (serverThread == null && mode == 0) {
            serverThread = new ServerSocketThread(context, acceptListener, 48004);
            serverThread.startListening();
        }
    }

    /**
     * Replaces any previous command and listening threads, then resets the per-session flags;
     * transferStarted and remoteHost keep their values. The target falls back to a fixed default
     * when no hotspot address is found, and the handshake continues in onConnected.
     */
    public void startSession(int mode) {
        this.mode = mode;
        stopSession();

        stopped = false;
        status = 200;
        headerReceived = false;
        remoteReady = false;
        String host = WlanHelper.getHotspotAddress(context);

        commandThread = new WlanCommandThread(context, mode, protocolListener);
        commandThread.setRemoteAddress(host == null ? "192.168.43.1" : host);
        commandThread.start();
    }

    /**
     * Needs remoteReady, transferStarted and no running session, so a second call does nothing.
     * The host from onUpdateApp is used unless it is null or the excluded wildcard value.
     */
    public synchronized void startClientSession() {
        MzLog.debugWithTag(TAG, "Start client session. socket = " + remoteReady +
                ", startTransfer = " + transferStarted);
        if (sessionThread == null && remoteReady && transferStarted) {
            sessionThread = new OkioClientSession(context, handlerRef, commandThread);
            if (remoteHost != null && !"0.0.0.0".equals(remoteHost)) {
                ((OkioClientSession) sessionThread).setHost(remoteHost);
            }
            sessionThread.start();
        }
    }

    /**
     * Called for each socket the listening thread accepts. The new ServerThread gets the handler
     * reference and the command thread.
     */
    public void startServerThread(Socket socket) {
        sessionThread = new ServerThread(context, socket, handlerRef, commandThread);
        sessionThread.start();
    }

    /**
     * Marks the local side ready. If onProtocol already set remoteReady, the action info goes out
     * now; otherwise onProtocol sends it later.
     */
    public void startTransfer() {
        transferStarted = true;
        sendActionInfo();
    }

    /**
     * Stops the command thread under the lock the listener callbacks use, then the listening
     * thread. The data session is stopped only by stopShare.
     */
    public void stopSession() {
        synchronized (lock) {
            if (commandThread != null) {
                commandThread.stopCommandThread();
                commandThread = null;
            }
        }
        if (serverThread != null) {
            serverThread.stopListening();
            serverThread = null;
        }
    }

    public void stopTransfer(int status, boolean sync) {
        MzLog.debugWithTag(TAG, "Stop transfer. status = " + status + ", sync = " + sync);
        // Stored first so the stop request, the ack in onStopTransfer and message 17 all carry
        // this status.
        this.status = status;
        if (sessionThread != null) {
            sessionThread.setStatus(status);
        }
        // With sync and a connected command channel, the stop request goes to the partner, and the
        // handshake ends in onTransferStopSynAck. Message 17 is also posted after 5000 ms, so the
        // UI hears of the stop even if no reply arrives. Otherwise the share stops at once.
        if (sync && commandThread != null && commandThread.isConnected()) {
            commandThread.sendStopTransfer(status);
            sendDelayedMessage(17,
                    status, 0, null, 5000);
        } else {
            stopShare();
        }
    }

    /**
     * Posts an immediate message with zero arguments and no object.
     */
    private void sendMessageNow(int what) {
        sendDelayedMessage(what, 0, 0, null, 0);
    }

    private void sendMessage(int what, int arg1, int arg2, Object obj) {
        sendDelayedMessage(what, arg1, arg2, obj, 0);
    }

    /**
     * Forwards the value as the object of message 27. sendSafeBoxInfo does the same with message
     * 30.
     */
    private void sendSetupInfo(Object totalLength) {
        sendMessage(27, -1, -1, totalLength);
    }

    private void sendSafeBoxInfo(Object info) {
        sendMessage(30, -1, -1, info);
    }

}
