/*
 * Runs one TCP command connection on port 48006. Mode 0 connects as a client to the remote
 * address; any other mode listens as a server and accepts one peer. Once connected, the run loop
 * reads HeaderSet messages and dispatches them by the operation code in key 776 to the
 * CommandListener, shutting down after 105 s without a valid message. Outgoing commands either go
 * through a HandlerThread queue, where they are sent in order off the caller's thread, or are
 * written directly on the caller's thread. Code 19 can trigger a reconnect while a transfer is
 * unfinished.
 */
package app.wlan;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import app.migration.MigrationConfig;
import app.receiver.DbDataSource;
import app.receiver.ReceiverAction;
import app.receiver.ReceiverConnection;
import com.quadato.datamigration.data.ActionBase;
import com.quadato.datamigration.data.ActionManager;
import com.quadato.datamigration.util.DeviceIdUtils;
import com.quadato.datamigration.util.EnvironmentUtil;
import com.quadato.datamigration.util.MigrationConstants;
import com.quadato.datamigration.util.MzLog;
import com.quadato.datamigration.util.NetworkUtils;
import com.quadato.datamigration.util.SystemUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class WlanCommandThread extends Thread implements CommandChannel {
    private Context context = null;
    /**
     * 0 makes run connect as a client; any other value makes it listen as a server. reconnect and
     * sendProtocolMessage treat only 1 as the server role.
     */
    private int connectionMode = 0;
    private CommandListener listener = null;
    private String remoteAddress = null;
    private Socket peerSocket = null;
    private ServerSocket serverSocket = null;
    private InputStream inputStream = null;
    private OutputStream outputStream = null;
    private boolean connected = false;
    /**
     * Cleared by stopCommandThread and shutdown. The read loop, every connect retry and the server
     * open all check it.
     */
    private AtomicBoolean running = new AtomicBoolean(true);
    private CommandHandler handler = null;
    private HandlerThread handlerThread = null;
    /**
     * Stays at Long.MAX_VALUE until run connects. Afterwards run and handleHeader refresh it, and
     * the 105 s silence timeout counts from it.
     */
    private long lastReceiveTime = Long.MAX_VALUE;

    /**
     * Pairs an outgoing header with a name that is used only in the debug log.
     */
    class CommandMessage {
        HeaderSet header;
        String commandName;

        CommandMessage(HeaderSet header, String commandName) {
            this.header = header;
            this.commandName = commandName;
        }

        public String toString() {
            String result = "";
            return (result + " cmd: ") + this.commandName;
        }
    }

    class CommandHandler extends Handler {
        CommandHandler(Looper looper) {
            super(looper);
        }

        /**
         * Runs on the HandlerThread's looper and acts only on what == 1 with a payload.
         * outputStream is read at send time, so a queued message goes out on whichever socket is
         * current then, including one opened by a reconnect.
         */
        public void handleMessage(Message msg) {
            if (msg.what == 1 && msg.obj != null) {
                CommandMessage cmdMsg = (CommandMessage) msg.obj;
                MzLog.debugWithTag("WlanCommandThread", cmdMsg.toString());
                WlanHelper.sendRequest(WlanCommandThread.this.outputStream, cmdMsg.header);
            }
        }
    }

    /**
     * Synchronized with the block in openServerSocket, so a stop either comes before the server
     * socket exists, and the open then sees running as false, or it closes the created socket.
     * Closing also ends a blocked accept or read with an exception.
     */
    public synchronized void stopCommandThread() {
        MzLog.debugWithTag("WlanCommandThread", "stop the command thread.");
        this.running.set(false);
        interrupt();
        closeChannels();
    }

    public boolean isConnected() {
        return this.connected;
    }

    public void setRemoteAddress(String remoteAddr) {
        this.remoteAddress = remoteAddr;
    }

    public WlanCommandThread(Context context, int connectionMode, CommandListener listener) {
        this.context = context;
        this.connectionMode = connectionMode;
        this.listener = listener;
        this.connected = false;
    }

    /**
     * Unlike closeSockets, this also quits the send queue. HandlerThread.quit discards queued
     * messages, and with handler set to null every later enqueue becomes a no-op.
     */
    private void closeChannels() {
        MzLog.debugWithTag("WlanCommandThread", "close socket");
        if (this.handlerThread != null) {
            this.handlerThread.quit();
            this.handlerThread = null;
        }
        if (this.handler != null) {
            this.handler = null;
        }
        if (this.peerSocket != null) {
            try {
                this.peerSocket.close();
                MzLog.debugWithTag("WlanCommandThread", "peer socket closed");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (this.serverSocket != null) {
            try {
                this.serverSocket.close();
                MzLog.debugWithTag("WlanCommandThread", "server socket closed");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        this.peerSocket = null;
        this.serverSocket = null;
        this.outputStream = null;
        this.inputStream = null;
    }

    /**
     * Drops the command silently when no handler exists, before run starts or after closeChannels.
     * With removeFormer, every queued and unsent command is discarded first, so this one goes
     * next.
     */
    private void enqueue(CommandMessage cmdMsg, boolean removeFormer) {
        CommandHandler h = this.handler;
        if (h != null) {
            if (removeFormer) {
                h.removeCallbacksAndMessages(null);
            }
            h.obtainMessage(1, cmdMsg).sendToTarget();
        }
    }

    /**
     * Written directly on the caller's thread, bypassing the queue. Device, storage and
     * stored-connection fields are added only in mode 1.
     */
    public void sendProtocolMessage() {
        MzLog.debugWithTag("WlanCommandThread", "Send protocol message");
        WlanProtocol protocol = WlanProtocol.getInstance(this.context);
        HeaderSet headerSet = protocol.getOwnCapability().toMessage();
        headerSet.setValue(257, protocol.isFromBootUpApplication());
        // Operation code 0 in key 776 is the one the peer's handleHeader routes to onProtocol.
        headerSet.setValue(776, Integer.valueOf(0));
        headerSet.setValue(772, Integer.valueOf(1));
        headerSet.setValue(777, Integer.valueOf(SystemUtils.getSpecialFlag(this.connectionMode)));
        headerSet.setValue(1793, DeviceIdUtils.getDeviceId(this.context));
        headerSet.setValue(1795, Build.SERIAL);
        headerSet.setValue(261, SystemUtils.isFlymeOs());
        headerSet.setValue(1027, Integer.valueOf(Build.VERSION.SDK_INT));
        headerSet.setValue(262, SystemUtils.isFlymeLite());
        if (this.connectionMode == 1) {
            headerSet.setValue(1796, Build.MODEL);
            headerSet.setValue(1282, Long.valueOf(EnvironmentUtil.getAvailableSize(this.context)));
            headerSet.setValue(775, Integer.valueOf(getAppFlags(protocol)));
            // 1 when the migration config reports connected, otherwise 0.
            int arg2 = MigrationConfig.getInstance(this.context).isConnected() ? 1 : 0;
            MzLog.debugWithTag("WlanCommandThread", "enterFromSetup arg2 " + Integer.toHexString(arg2));
            headerSet.setValue(778, Integer.valueOf(arg2));
            headerSet.setValue(260, EnvironmentUtil.hasProtectFile());
            // The same timestamp is sent in key 1281 and stored through setTimeout.
            long curTime = System.currentTimeMillis();
            headerSet.setValue(1281, Long.valueOf(curTime));
            MigrationConfig.getInstance(this.context).setTimeout(curTime);
            ReceiverConnection receiverConnection = DbDataSource.getInstance(this.context).findCloudItem(MigrationConfig.getInstance(this.context).getRemoteImei());
            if (receiverConnection != null) {
                String connectionStr = receiverConnection.toJson();
                MzLog.debugWithTag("WlanCommandThread", " server connectionStr " + connectionStr);
                headerSet.setValue(2050, connectionStr);
            }
            List<ReceiverAction> receiverActions = DbDataSource.getInstance(this.context).queryContacts(MigrationConfig.getInstance(this.context).getRemoteImei());
            // Key 2052 is set only when the query returns a list and its JSON conversion is
            // non-null.
            if (receiverActions != null) {
                String actionJsonStr = ReceiverAction.toJsonArray(receiverActions);
                MzLog.debugWithTag("WlanCommandThread", " server actionJsonStr " + actionJsonStr);
                if (actionJsonStr != null) {
                    headerSet.setValue(2052, actionJsonStr);
                }
            }
        }
        MigrationConfig mConfig = MigrationConfig.getInstance(this.context);
        // Depends on the config role, not on connectionMode, so either connection mode can add the
        // session id.
        if (mConfig.getRole() == 0) {
            headerSet.setValue(1794, mConfig.getSessionId());
        }
        MzLog.debugWithTag("WlanCommandThread", " Send protocol message " + headerSet.toString());
        WlanHelper.sendRequest(this.outputStream, headerSet);
    }

    // Bit flags for the companion apps the protocol reports as supported
    private int getAppFlags(WlanProtocol protocol) {
        // Example: email and account supported but input not gives 1 | 4 = 5.
        int appFlag = 0;
        if (protocol.isAppSupported("com.android.email")) {
            appFlag = 0 | 1;
        }
        if (protocol.isAppSupported("com.meizu.flyme.input")) {
            appFlag |= 2;
        }
        if (protocol.isAppSupported("com.meizu.account")) {
            return appFlag | 4;
        }
        return appFlag;
    }

    /**
     * Up to 21 attempts, because the post-increment lets count reach 20. Each attempt rechecks
     * running, uses a 4 s connect timeout and pauses 200 ms after a failure. Returns true only if
     * a socket survived, since closeSockets nulls peerSocket after each failure.
     */
    private boolean connectClient() {
        // The port is fixed at 48006, the same port openServerSocket binds on the other side.
        InetSocketAddress inetSocketaddres = new InetSocketAddress(this.remoteAddress, 48006);
        int count = 0;
        while (count++ <= 20) {
            try {
                if (!this.running.get()) {
                    MzLog.errorMessage("WlanCommandThread", "command thread is stopped, stop connecting!");
                    return false;
                }
                this.peerSocket = SessionThread.createSocket(this.context);
                // Lingers up to 4 s on close, sends small command headers without Nagle delay, and
                // ranks bandwidth above connection time and latency.
                this.peerSocket.setSoLinger(true, 4);
                this.peerSocket.setTcpNoDelay(true);
                this.peerSocket.setPerformancePreferences(0, 0, 1);
                String ipAddr = WlanHelper.getHostIp(this.context);
                // When both addresses are non-null and differ, the target switches to the IP from
                // getHostIp and the socket address is rebuilt for this and later attempts.
                if (!(this.remoteAddress == null || ipAddr == null || this.remoteAddress.equals(ipAddr))) {
                    this.remoteAddress = ipAddr;
                    inetSocketaddres = new InetSocketAddress(this.remoteAddress, 48006);
                }
                this.peerSocket.connect(inetSocketaddres, 4000);
                // Both streams are set before connected becomes true and the loop breaks.
                this.outputStream = this.peerSocket.getOutputStream();
                this.inputStream = this.peerSocket.getInputStream();
                this.connected = true;
                break;
            } catch (Exception e) {
                MzLog.errorMessage("WlanCommandThread", "Failed to connect server: " + e);
                e.printStackTrace();
                closeSockets();
                try {
                    Thread.sleep(200);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        }
        MzLog.verbose("WlanCommandThread", "connectWlanSocket end! mWlanSocket=" + this.peerSocket + ", mInetSocketaddres=" + inetSocketaddres);
        if (this.peerSocket != null) {
            return true;
        }
        return false;
    }

    /**
     * Returns true once a peer is accepted. accept has no timeout, so only a connection or a close
     * of the server socket ends the wait. Any failure, including a busy port, goes through
     * closeChannels, which also stops the send queue for good.
     */
    private boolean openServerSocket() {
        try {
            synchronized (this) {
                if (!this.running.get()) {
                    MzLog.warn("WlanCommandThread", "Thread is not running.");
                    return false;
                }
                MzLog.verbose("WlanCommandThread", "begin openWlanSocket...");
                this.serverSocket = new ServerSocket(48006);
                this.serverSocket.setPerformancePreferences(0, 0, 1);
            }
            // The listening socket stays open after accept until closeSockets or closeChannels
            // runs.
            this.peerSocket = this.serverSocket.accept();
            this.peerSocket.setTcpNoDelay(true);
            this.peerSocket.setSoLinger(true, 4);
            this.peerSocket.setPerformancePreferences(0, 0, 1);
            MzLog.debugWithTag("WlanCommandThread", "accept connect");
            this.inputStream = this.peerSocket.getInputStream();
            this.outputStream = this.peerSocket.getOutputStream();
            this.connected = true;
        } catch (Exception e) {
            e.printStackTrace();
            closeChannels();
            MzLog.errorMessage("WlanCommandThread", "end openWlanSocket fail!");
            return false;
        }
        MzLog.verbose("WlanCommandThread", "end openWlanSocket success!");
        return true;
    }

    /**
     * Same socket teardown as closeChannels, but the send queue keeps running, so the retry and
     * reconnect paths keep their handler.
     */
    public void closeSockets() {
        if (this.peerSocket != null) {
            try {
                this.peerSocket.close();
                MzLog.debugWithTag("WlanCommandThread", "peer socket closed");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (this.serverSocket != null) {
            try {
                this.serverSocket.close();
                MzLog.debugWithTag("WlanCommandThread", "server socket closed");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        this.peerSocket = null;
        this.serverSocket = null;
        this.outputStream = null;
        this.inputStream = null;
    }

    /**
     * Tries only while ActionManager reports an unfinished transfer and running is set. Mode 1
     * waits 500 ms and listens again, refreshing lastReceiveTime on success. Mode 0 waits 2 s and
     * runs the full client retry. Any other mode returns false. Interrupts during the waits are
     * swallowed.
     */
    private Boolean reconnect() {
        boolean isTransfering = false;
        if (!ActionManager.getInstance(this.context).isFinishedStatus()) {
            isTransfering = true;
        }
        if (!isTransfering || !this.running.get()) {
            MzLog.debugWithTag("WlanCommandThread", " tryReconnectSocket " + ActionManager.getInstance(this.context).getStatus() + this.running.get() + " is not transfering or not int running, so retrun");
            return Boolean.valueOf(false);
        }
        // Closing first releases port 48006 so openServerSocket can bind it again.
        closeSockets();
        int role = this.connectionMode;
        if (role == 1) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
            }
            MzLog.debugWithTag("WlanCommandThread", "tryReconnectSocket openWlanSocket ");
            boolean opened = openServerSocket();
            if (opened) {
                this.lastReceiveTime = System.currentTimeMillis();
            }
            return Boolean.valueOf(opened);
        } else if (role != 0) {
            return Boolean.valueOf(false);
        } else {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
            }
            MzLog.debugWithTag("WlanCommandThread", "tryReconnectSocket connectWlanSocket ");
            return Boolean.valueOf(connectClient());
        }
    }

    /**
     * Called from the read thread itself. Clearing running and interrupting end the run loop, and
     * unlike stopCommandThread the listener is notified.
     */
    private void shutdown() {
        closeChannels();
        this.running.set(false);
        interrupt();
        this.listener.onDisconnected();
    }

    /**
     * A header without key 776 is ignored and does not refresh lastReceiveTime, so it still counts
     * toward the 105 s timeout.
     */
    private void handleHeader(HeaderSet header) {
        Integer value = (Integer) header.getValue(776);
        if (value == null) {
            MzLog.debugWithTag("WlanCommandThread", "Operation code is null");
            return;
        }
        this.lastReceiveTime = System.currentTimeMillis();
        int operationCode = value.intValue();
        MzLog.debugWithTag("WlanCommandThread", "Receive code = " + operationCode + " headerset " + header);
        switch (operationCode) {
            case 0:
                this.listener.onProtocol(header);
                return;
            case 4:
                this.listener.onSessionInfo(header);
                return;
            case 5:
                this.listener.onTransferStart(header);
                return;
            case 10:
                this.listener.onStopTransfer(header);
                return;
            case 11:
                this.listener.onTransferStopSynAck(header);
                return;
            case 12:
                this.listener.onTransferStopAck(header);
                return;
            case 13:
                this.listener.onNetworkSync(header);
                return;
            case 14:
                this.listener.onNetworkSyncAck(header);
                return;
            case 15:
                this.listener.onAvailableSize(header);
                return;
            case 16:
                this.listener.onUpdateApp(header);
                return;
            case 17:
                this.listener.onUpdateAction(header);
                return;
            case 18:
                dispatchCommand(header);
                return;
            // In mode 1, any code 19 tries a reconnect. In other modes only failure reason 100 in
            // key 775 does, and any other reason shuts down. A reconnect that returns false shuts
            // down too. When running is already cleared, this only logs.
            case 19:
                if (this.running.get()) {
                    if (this.connectionMode != 1) {
                        // The reply built for an already closed stream has no 775; unboxing it
                        // threw. Such a stream is gone, so the thread shuts down.
                        Integer failure = (Integer) header.getValue(775);
                        if (failure != null && failure.intValue() == 100) {
                            Boolean ret = reconnect();
                            if (ret != null && !ret.booleanValue()) {
                                shutdown();
                                return;
                            }
                            return;
                        }
                        shutdown();
                        return;
                    } else {
                        Boolean ret = reconnect();
                        if (ret != null && !ret.booleanValue()) {
                            shutdown();
                            return;
                        }
                        return;
                    }
                }
                MzLog.debugWithTag("WlanCommandThread", " wlan command is not running");
                return;
            default:
                return;
        }
    }

    /**
     * Returns true even when no handler exists and the message is dropped. Key 1537 carries the
     * size.
     */
    public boolean sendAvailableSize(long available) {
        MzLog.debugWithTag("WlanCommandThread", "Send sdCard avaiable size " + available);
        HeaderSet headerSet = new HeaderSet();
        headerSet.setValue(776, Integer.valueOf(15));
        headerSet.setValue(772, Integer.valueOf(1));
        headerSet.setValue(1537, Long.valueOf(available));
        enqueue(new CommandMessage(headerSet, "sendAvaiableSizeInfo"), false);
        return true;
    }

    /**
     * Sends code 18 with sub-command 1, which the peer's dispatchCommand turns into
     * setContinueState, with key 778 = 1 meaning true.
     */
    public void sendScreenStatus(boolean isUp) {
        MzLog.debugWithTag("WlanCommandThread", " sendScreenStatus " + isUp);
        HeaderSet headerSet = new HeaderSet();
        headerSet.setValue(776, Integer.valueOf(18));
        headerSet.setValue(775, Integer.valueOf(1));
        headerSet.setValue(778, Integer.valueOf(isUp ? 1 : 0));
        headerSet.setValue(772, Integer.valueOf(1));
        enqueue(new CommandMessage(headerSet, "sendScreenStatus"), false);
    }

    public void sendNetworkSync() {
        MzLog.debugWithTag("WlanCommandThread", "Send sync message.");
        HeaderSet headerSet = new HeaderSet();
        headerSet.setValue(776, Integer.valueOf(13));
        headerSet.setValue(772, Integer.valueOf(1));
        enqueue(new CommandMessage(headerSet, "sendNetworkSync"), false);
    }

    /**
     * Written directly rather than queued, so it can overtake commands still waiting in the queue.
     */
    public void sendNetworkSyncAck() {
        MzLog.debugWithTag("WlanCommandThread", "Send sync ack message.");
        HeaderSet headerSet = new HeaderSet();
        headerSet.setValue(776, Integer.valueOf(14));
        headerSet.setValue(772, Integer.valueOf(3));
        WlanHelper.sendRequest(this.outputStream, headerSet);
    }

    /**
     * Key 775 selects the sub-command. 0 starts an async upload for the remote IMEI, in mode 1
     * only. 1 sets the continue state from key 778. Integer values are expected at 775 and, for 1,
     * at 778. Other sub-commands are ignored.
     */
    private void dispatchCommand(HeaderSet headerSet) {
        int arg1 = ((Integer) headerSet.getValue(775)).intValue();
        MzLog.debugWithTag("WlanCommandThread", " dispatchCmd arg1 " + arg1);
        switch (arg1) {
            case 0:
                String imei = MigrationConfig.getInstance(this.context).getRemoteImei();
                if (this.connectionMode == 1) {
                    DbDataSource.getInstance(this.context).uploadFileAsync(imei);
                    return;
                }
                return;
            case 1:
                boolean enterFromSetup;
                int arg2 = ((Integer) headerSet.getValue(778)).intValue();
                if (arg2 == 1) {
                    enterFromSetup = true;
                } else {
                    enterFromSetup = false;
                }
                ActionManager.getInstance(this.context).setContinueState(enterFromSetup);
                return;
            default:
                return;
        }
    }

    /**
     * Code 18 with sub-command 0 makes a peer in mode 1 start its upload for the remote IMEI.
     */
    public void sendDelCurrentReceiver() {
        MzLog.debugWithTag("WlanCommandThread", "Send delete current receiver connection message from client");
        HeaderSet headerSet = new HeaderSet();
        headerSet.setValue(776, Integer.valueOf(18));
        headerSet.setValue(775, Integer.valueOf(0));
        headerSet.setValue(772, Integer.valueOf(1));
        enqueue(new CommandMessage(headerSet, "sendDelCurrentReceiverConnection"), false);
    }

    /**
     * Sets key 772 on the caller's own header object and queues that same object; every other key
     * comes from the caller.
     */
    public void sendSessionInfo(HeaderSet headerSet) {
        headerSet.setValue(772, Integer.valueOf(1));
        enqueue(new CommandMessage(headerSet, "sendSessionInfo"), false);
    }

    /**
     * Creates the send queue before connecting, and onConnected fires once with the result. A null
     * read is tolerated until 105 s after the last valid message. Example: last message at t=0,
     * null at t=60 s only logs, null at t=105 s shuts down. Math.abs counts a clock jump in either
     * direction as elapsed time.
     */
    public void run() {
        if (this.handlerThread == null) {
            this.handlerThread = new HandlerThread(MigrationConstants.withDmPrefix("SendCmdThread"));
            this.handlerThread.start();
        }
        if (this.handler == null) {
            this.handler = new CommandHandler(this.handlerThread.getLooper());
        }
        boolean success;
        if (this.connectionMode == 0) {
            success = connectClient();
        } else {
            success = openServerSocket();
        }
        this.listener.onConnected(success);
        if (success) {
            this.lastReceiveTime = System.currentTimeMillis();
            // Ends when the thread is interrupted or running is cleared, as both shutdown and
            // stopCommandThread do.
            while (!interrupted() && this.running.get()) {
                HeaderSet header = WlanHelper.readResponse(this.inputStream);
                if (header != null) {
                    handleHeader(header);
                } else {
                    long respTimeInterval = Math.abs(System.currentTimeMillis() - this.lastReceiveTime);
                    if (respTimeInterval >= 105000) {
                        MzLog.debugWithTag("WlanCommandThread", " long time no response from remote, so is error status");
                        shutdown();
                    } else {
                        MzLog.debugWithTag("WlanCommandThread", "The header is null, but we pass this header, respTimeInterval " + respTimeInterval);
                    }
                }
            }
            return;
        }
        MzLog.debugWithTag("WlanCommandThread", "Failed when create socket.");
    }

    /**
     * Written directly on the caller's thread with operation code 5, without logging or queueing.
     */
    public void sendTransferStart() {
        HeaderSet headerSet = new HeaderSet();
        headerSet.setValue(776, Integer.valueOf(5));
        headerSet.setValue(772, Integer.valueOf(3));
        WlanHelper.sendRequest(this.outputStream, headerSet);
    }

    /**
     * Here key 1793 carries the local IP address, whereas sendProtocolMessage puts the device id
     * in it.
     */
    public void sendUpdateApp() {
        MzLog.debugWithTag("WlanCommandThread", "Send update app message");
        HeaderSet headerSet = new HeaderSet();
        headerSet.setValue(776, Integer.valueOf(16));
        headerSet.setValue(772, Integer.valueOf(1));
        headerSet.setValue(1793, NetworkUtils.getLocalIpAddress(this.context));
        enqueue(new CommandMessage(headerSet, "sendUpdateAppMsg"), false);
    }

    /**
     * Queued with removeFormer, so every command still waiting is discarded and the stop goes out
     * next. Key 773 carries the current action type.
     */
    public void sendStopTransfer(int currentActionType) {
        MzLog.debugWithTag("WlanCommandThread", "Send transfer stop message.");
        HeaderSet headerSet = new HeaderSet();
        headerSet.setValue(776, Integer.valueOf(10));
        headerSet.setValue(773, Integer.valueOf(currentActionType));
        headerSet.setValue(772, Integer.valueOf(1));
        enqueue(new CommandMessage(headerSet, "sendStopTransfer"), true);
    }

    /**
     * Written directly, with 772 = 3 and the action type in 773.
     */
    public void sendStopTransferAck(int currentActionType) {
        MzLog.debugWithTag("WlanCommandThread", "Send transfer stop ack.");
        HeaderSet headerSet = new HeaderSet();
        headerSet.setValue(776, Integer.valueOf(12));
        headerSet.setValue(773, Integer.valueOf(currentActionType));
        headerSet.setValue(772, Integer.valueOf(3));
        WlanHelper.sendRequest(this.outputStream, headerSet);
    }

    /**
     * Written directly, with 772 = 2 and the action type in 773.
     */
    public void sendStopTransferSynAck(int currentActionType) {
        MzLog.debugWithTag("WlanCommandThread", "Send transfer stop syn ack.");
        HeaderSet headerSet = new HeaderSet();
        headerSet.setValue(776, Integer.valueOf(11));
        headerSet.setValue(773, Integer.valueOf(currentActionType));
        headerSet.setValue(772, Integer.valueOf(2));
        WlanHelper.sendRequest(this.outputStream, headerSet);
    }

    /**
     * Code 17 reaches the peer's onUpdateAction. Key 775 carries the action type, 1537 the total
     * length, 1538 the selected count and 778 the count.
     */
    public void sendUpdateActionInfo(ActionBase action) {
        MzLog.debugWithTag("WlanCommandThread", "send update action info : " + action.getDisplayName());
        HeaderSet headerSet = new HeaderSet();
        headerSet.setValue(776, Integer.valueOf(17));
        headerSet.setValue(775, Integer.valueOf(action.getActionType()));
        headerSet.setValue(1537, Long.valueOf(action.getTotalLength()));
        headerSet.setValue(772, Integer.valueOf(1));
        headerSet.setValue(1538, Long.valueOf((long) action.getSelectedCount()));
        headerSet.setValue(778, Integer.valueOf(action.getCount()));
        enqueue(new CommandMessage(headerSet, "sendUpdateActionInfo"), false);
    }

    /**
     * A null header is only logged. Otherwise the header is queued as given, without adding key
     * 772.
     */
    public void sendRetransModeInfo(HeaderSet headerSet) {
        MzLog.debugWithTag("WlanCommandThread", " sendRetransModeActionInfo " + headerSet);
        if (headerSet != null) {
            enqueue(new CommandMessage(headerSet, "sendRetransModeActionInfo"), false);
        }
    }
}
