/*
 * Client side of a migration session: transfer-layer callbacks become messages, and the looper
 * thread handles them by driving a WlanTransfer session, the ActionManager and the
 * TransferManager. Message 3 creates the WlanTransfer on first use and starts it. Once the socket
 * connects, a 5-second timer sends sync packets and stops the transfer with status 487 when no
 * sync has arrived for 90 seconds. A message 7 posted without an object refreshes the progress
 * notification and reposts itself every 2 seconds. onQuit disposes the timer, stops the session
 * and posts message 4, which deletes files, drops queued messages, posts a final notification and
 * quits the looper.
 */
package app.migration;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.quadato.datamigration.R;
import com.quadato.datamigration.data.ActionBase;
import com.quadato.datamigration.util.FileUtils;
import com.quadato.datamigration.util.MzLog;
import com.quadato.datamigration.util.ReflectUtils;
import com.quadato.datamigration.util.SystemUtils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import transfer.ActionEvent;
import transfer.MigrationItem;
import transfer.TransferManager;
import app.wlan.HeaderSet;
import app.wlan.WlanTransfer;

public class ClientHandler extends BaseSessionHandler {
    /**
     * Long.MAX_VALUE until onSocketConnected sets it to the current time; onSyncReceived updates
     * it, and the sync timer reads it under this object's monitor.
     */
    private volatile long lastSyncTime = Long.MAX_VALUE;
    private Disposable syncTimer = null;
    /**
     * Null until message 3 creates it; stopTransfer sets it back to null, after which every
     * message that checks it does nothing.
     */
    private WlanTransfer transferSession = null;
    private Object syncLock = null;

    public ClientHandler(Context context, Looper looper, WeakReference<Handler> parentHandler) {
        super(context, looper, parentHandler);
        // The base constructor has already used the passed context for the singletons and the
        // launch intent; from here on the application context is used.
        this.context = context.getApplicationContext();
        this.status = 1;
        this.syncLock = new Object();
    }

    /**
     * Posts a one-off, auto-cancelling notification whose text is the given string resource, under
     * id 10 with no tag, so it does not replace the progress notification posted under the tag and
     * id 1.
     */
    private void notifyCustomMessage(int resId) {
        MzLog.debugWithTag("ClientHandler", " notifyCustomMsgInter");
        // The channel may have been deleted by clearNotification or removeNotification, so it is
        // looked up or recreated before each build.
        createChannel(this.context);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            builder = new Notification.Builder(this.context, "Migration default");
        } else {
            builder = new Notification.Builder(this.context);
        }
        builder.setContentText(this.context.getString(resId));
        builder.setAutoCancel(true);
        builder.setSmallIcon(R.drawable.mz_ic_stat_notify_transfer);
        Notification notification = builder.build();
        ((NotificationManager) this.context.getSystemService("notification")).notify(10, notification);
    }

    protected void updateNotification() {
        String contentText;
        String text;
        int progress = 0;
        boolean indeterminate = false;
        if (!this.updateNeeded) {
            MzLog.debugWithTag("ClientHandler", "No need update notification.");
            return;
        }
        // A dataManager status of 1 is skipped here. Of the others, only 2 (running), 4 (complete)
        // and 5 (error) produce a notification; any other value is logged and nothing is posted.
        int currentStatus = this.dataManager.getStatus();
        if (currentStatus == 1) {
            MzLog.debugWithTag("ClientHandler", "The status is waiting, no need update the notification.");
            return;
        }
        createChannel(this.context);
        int smallIcon = -1;
        switch (currentStatus) {
            case 2:
                smallIcon = R.drawable.mz_ic_stat_notify_transfer;
                contentText = this.context.getString(R.string.notification_title_running);
                text = this.dataManager.getRemainingTime();
                // With no remaining-time text nothing is posted at all. Otherwise the progress
                // comes from FileUtils.getPercent on transferred and total bytes and is shown
                // against a maximum of 100.
                if (text != null) {
                    // Despite its name, this flag marks the running case: the notification becomes
                    // ongoing, shows a bar with a maximum of 100 and does not auto-cancel.
                    indeterminate = true;
                    progress = FileUtils.getPercent(this.dataManager.getTransferredBytes(), this.dataManager.getTotalLength());
                    MzLog.debugWithTag("ClientHandler", " updateNotification " + progress + " getCurrentLength " + this.dataManager.getTransferredBytes() + " getTotalLength " + this.dataManager.getTotalLength());
                    break;
                } else {
                    MzLog.debugWithTag("ClientHandler", "The tips is null.");
                    return;
                }
            case 4:
                smallIcon = R.drawable.mz_ic_stat_notify_congratulation;
                contentText = this.context.getString(R.string.notification_title_complete);
                // The completion text embeds the total length, formatted by FileUtils.formatSize.
                FileUtils.FileSizeInfo size = FileUtils.formatSize(this.dataManager.getTotalLength());
                text = this.context.getString(R.string.notification_text_complete, size.toString());
                break;
            case 5:
                smallIcon = R.drawable.mz_ic_stat_notify_fail;
                contentText = this.context.getString(R.string.notification_title_error);
                // Status reason 494 selects the insufficient-memory text; every other reason gets
                // the generic error text.
                if (this.dataManager.getStatusReason() != 494) {
                    text = this.context.getString(R.string.notification_text_error);
                    break;
                } else {
                    text = this.context.getString(R.string.notification_insufficient_memory_error);
                    break;
                }
            default:
                MzLog.debugWithTag("ClientHandler", "Status = " + currentStatus);
                return;
        }
        // Wraps the launch intent built in the base class, with request code 1 and the flag value
        // passed as given.
        PendingIntent contentIntent = PendingIntent.getActivity(this.context, 1, this.launchIntent, 134217728);
        synchronized (this.lock) {
            // The large icon is decoded once and cached for later calls.
            if (this.largeIcon == null) {
                this.largeIcon = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.migration_status_icon_interactive);
            }
            // The builder is created and set up once, then reused; later calls only change the
            // fields set below.
            if (this.notificationBuilder == null) {
                if (Build.VERSION.SDK_INT >= 26) {
                    this.notificationBuilder = new Notification.Builder(this.context, "Migration default");
                } else {
                    this.notificationBuilder = new Notification.Builder(this.context);
                }
                // On the system variant that SystemUtils detects, nested int fields of the builder
                // are set through ReflectUtils instead of setting a large icon.
                if (SystemUtils.isFlymeOs()) {
                    ReflectUtils.setNestedIntFields(Notification.Builder.class, this.notificationBuilder, "mFlymeNotificationBuilder", "mNotificationIcon", "mInternalApp", R.drawable.migration_status_icon_interactive, 1);
                } else {
                    this.notificationBuilder.setLargeIcon(this.largeIcon);
                }
                // Uses reflection to switch on a circle progress bar through a nested builder
                // field. Where the field or the method does not exist, the exception is logged and
                // the builder is used as it is.
                try {
                    Field field = Notification.Builder.class.getField("mFlymeNotificationBuilder");
                    Object flymeBuilder = field.get(this.notificationBuilder);
                    field.getType().getDeclaredMethod("setCircleProgressBar", boolean.class).invoke(flymeBuilder, Boolean.TRUE);
                } catch (Exception e) {
                    MzLog.errorMessage("ClientHandler", "error when show notificaiton");
                    e.printStackTrace();
                }
            }
            this.notificationBuilder.setSmallIcon(smallIcon);
            this.notificationBuilder.setContentTitle(contentText);
            this.notificationBuilder.setContentText(text);
            this.notificationBuilder.setContentIntent(contentIntent);
            this.notificationBuilder.setShowWhen(false);
            this.notificationBuilder.setNumber(0);
            this.notificationBuilder.setOngoing(indeterminate);
            if (indeterminate) {
                this.notificationBuilder.setProgress(100, progress, false);
                this.notificationBuilder.setAutoCancel(false);
            } else {
                // In the non-running cases the progress is still 0, and a maximum of 0 hides the
                // bar; auto-cancel lets a tap dismiss the final notification.
                this.notificationBuilder.setProgress(0, progress, false);
                this.notificationBuilder.setAutoCancel(true);
            }
            Notification notification = this.notificationBuilder.build();
            // startForeground is used only when message 3 set foreground and the service is still
            // alive; otherwise the notification goes out under the tag and id 1, the same pair
            // that clearNotification and removeNotification cancel.
            if (!this.foreground || this.serviceRef == null || this.serviceRef.get() == null) {
                this.notificationManager.notify("MzDataMigration", 1, notification);
            } else {
                this.serviceRef.get().startForeground(1, notification);
            }
        }
    }

    @Override
    public void handleMessage(Message msg) {
        MzLog.debugWithTag("ClientHandler", "Receive message " + msg.what);
        switch (msg.what) {
            case 1:
                if (this.transferSession != null) {
                    this.transferSession.startTransfer();
                    return;
                }
                return;
            case 109:
                if (this.transferSession != null) {
                    this.transferSession.startListening();
                    return;
                }
                return;
            // Repeated starts reuse the existing session. The foreground choice is made again on
            // each start, from SystemUtils.isAlwaysFinishActivities.
            case 3:
                if (this.transferSession == null) {
                    this.transferSession = new WlanTransfer(this.context, this.parentHandler, this);
                }
                this.transferSession.startSession(getSessionMode());
                this.foreground = SystemUtils.isAlwaysFinishActivities(this.context);
                return;
            // removeCallbacksAndMessages runs before the final update, so the self-reposting
            // message 7 chain cannot post again. The last notification is built before the looper
            // stops taking messages.
            case 4:
                this.dataManager.deleteFilesAsync();
                removeCallbacksAndMessages(null);
                updateNotification();
                getLooper().quit();
                return;
            // Each message 7 without an object starts its own 2-second chain, so calling
            // refreshNotification twice runs two chains; only message 4 ends them. With an object,
            // the Integer is a string resource id for notifyCustomMessage, and nothing is
            // reposted.
            case 7:
                if (msg.obj == null) {
                    updateNotification();
                    sendMessageDelayed(obtainMessage(7), 2000);
                    return;
                }
                notifyCustomMessage((Integer) msg.obj);
                return;
            // arg1 is 1 when onTasksChanged sent a list, and 0 when onTaskChanged sent a single
            // task.
            case 8:
                if (msg.arg1 == 1) {
                    this.transferManager.addTasks((ArrayList) msg.obj);
                    return;
                } else {
                    this.transferManager.addTask((TransferManager.FileBackupTask) msg.obj);
                    return;
                }
            // arg1 carries the status passed to onStatusChanged.
            case 10:
                this.dataManager.selectAction(msg.arg1);
                return;
            case 11:
                MigrationItem item = (MigrationItem) msg.obj;
                ActionBase action = this.dataManager.getActionByType(item.type);
                if (action == null) {
                    MzLog.debugWithTag("ClientHandler", "Action is null with item type " + item.type);
                    return;
                } else if (item.type == 65794) {
                    Observable.just(1).subscribeOn(Schedulers.io()).subscribe(new Consumer<Integer>() {
                        @Override
                        public void accept(Integer t) throws Exception {
                            MzLog.debugWithTag("ClientHandler", " App data onSendComplete " + String.valueOf(item));
                            action.onFileDone(item);
                        }
                    });
                    return;
                } else {
                    action.onFileDone(item);
                    return;
                }
            case 12:
                ActionEvent event = (ActionEvent) msg.obj;
                ActionBase eventAction = this.dataManager.getActionByType(event.actionType);
                if (eventAction != null) {
                    eventAction.onTaskAdded(event);
                    return;
                }
                return;
            case 13:
                if (this.transferSession != null) {
                    this.transferSession.reconnectCommand();
                    return;
                }
                return;
            case 14:
                Object obj = msg.obj;
                MzLog.debugWithTag("ClientHandler", " EVENT_UPDATE_RETRANS_MODE_ACTION_INFO " + obj);
                // The HeaderSet is forwarded only when the message carries one and a session
                // exists.
                if (obj != null) {
                    HeaderSet header = (HeaderSet) obj;
                    if (this.transferSession != null) {
                        this.transferSession.sendHeader(header);
                        return;
                    }
                    return;
                }
                return;
            case 101:
                onPrepare();
                return;
            case 102:
                onCleanup();
                return;
            case 103:
                boolean isAuto = msg.arg1 == 1;
                if (this.transferSession != null) {
                    this.transferSession.setRemoteOpened(isAuto);
                    return;
                }
                return;
            // Anything not matched here goes to the base class, which handles only code 100 (sync
            // received).
            default:
                super.handleMessage(msg);
                return;
        }
    }

    /**
     * 0: this side connects out on the command channel. The receiver overrides it.
     */
    protected int getSessionMode() {
        return 0;
    }

    /**
     * Empty hooks that run on the looper thread, for messages 101 and 102.
     */
    public void onPrepare() {
    }

    public void onCleanup() {
    }

    @Override
    public void onStatusChanged(int newStatus) {
        obtainMessage(10, newStatus, -1).sendToTarget();
    }

    @Override
    public void onTaskChanged(TransferManager.FileBackupTask task) {
        obtainMessage(8, 0, -1, task).sendToTarget();
    }

    @Override
    public void onTasksChanged(ArrayList<TransferManager.FileBackupTask> list) {
        obtainMessage(8, 1, -1, list).sendToTarget();
    }

    @Override
    public void onActionUpdate(ActionBase action) {
    }

    @Override
    public void onItemResult(ActionEvent event) {
        obtainMessage(12, event).sendToTarget();
    }

    /**
     * TransferManager is updated right away on the calling thread; the matching ActionBase hears
     * of the item later, through message 11 on the looper thread.
     */
    @Override
    public void onItemComplete(MigrationItem item) {
        MzLog.debugWithTag("ClientHandler", "onItemComplete " + item);
        if (this.transferManager != null && item != null) {
            this.transferManager.completeItem(item);
        }
        obtainMessage(11, item).sendToTarget();
    }

    @Override
    public void onCustomMessage(int msg) {
        obtainMessage(7, Integer.valueOf(msg)).sendToTarget();
    }

    @Override
    public void refreshNotification() {
        obtainMessage(7).sendToTarget();
    }

    @Override
    public void onStart() {
        obtainMessage(1).sendToTarget();
    }

    @Override
    public void onStartTransfer() {
        obtainMessage(3).sendToTarget();
    }

    @Override
    public void sendReconnectCommand() {
        sendEmptyMessage(13);
    }

    @Override
    public void onPause() {
    }

    /**
     * Uses the same monitor the timer uses to read lastSyncTime, and the same one stopTransfer
     * holds, so an incoming sync waits while a stop is in progress.
     */
    @Override
    public void onSyncReceived() {
        synchronized (this) {
            this.lastSyncTime = System.currentTimeMillis();
        }
        MzLog.debugWithTag("ClientHandler", " onRecvSyncNetwork mLastSyncTime " + this.lastSyncTime);
    }

    @Override
    public void onSocketConnected() {
        if (this.transferSession == null) {
            MzLog.debugWithTag("ClientHandler", "Transfer is null. May has been stopped.");
            return;
        }
        MzLog.debugWithTag("ClientHandler", " onSocketConnected ");
        this.connected = true;
        this.updateNeeded = true;
        this.lastSyncTime = System.currentTimeMillis();
        // doOnSubscribe sends one sync as soon as the timer starts, and then each tick 5000 ms
        // apart sends another. For example, if no sync ever arrives, the measured gap reaches
        // about 90000 ms near the 18th tick, and the transfer is stopped.
        this.syncTimer = Observable.interval(5000L, TimeUnit.MILLISECONDS, Schedulers.single()).doOnSubscribe(new Consumer<Disposable>() {
            @Override
            public void accept(Disposable t) throws Exception {
                MzLog.debugWithTag("ClientHandler", "doOnSubscribe sendNetworkSync ");
                if (ClientHandler.this.transferSession != null && ClientHandler.this.connected) {
                    ClientHandler.this.transferSession.sendSync();
                }
            }
        }).subscribe(new Consumer<Long>() {
            @Override
            public void accept(Long t) throws Exception {
                MzLog.debugWithTag("ClientHandler", " sendNetworkSync ");
                long syncInteral = 0;
                synchronized (ClientHandler.this) {
                    // Math.abs keeps the gap positive even if the system clock moves backward.
                    syncInteral = Math.abs(System.currentTimeMillis() - ClientHandler.this.lastSyncTime);
                }
                MzLog.debugWithTag("ClientHandler", " syncInteral " + syncInteral + " MILLISECONDS ");
                if (syncInteral <= 0 || syncInteral < 90000L) {
                    if (ClientHandler.this.transferSession != null && ClientHandler.this.connected) {
                        ClientHandler.this.transferSession.sendSync();
                    }
                    return;
                }
                MzLog.debugWithTag("ClientHandler", " syncInteral timeout , to dispose");
                if (ClientHandler.this.transferSession != null) {
                    // After a sync timeout the session is stopped with reason 487 and false, and
                    // the timer then disposes itself so no further ticks run.
                    ClientHandler.this.transferSession.stopTransfer(487, false);
                }
                if (ClientHandler.this.syncTimer != null && !ClientHandler.this.syncTimer.isDisposed()) {
                    ClientHandler.this.syncTimer.dispose();
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable t) throws Exception {
                t.printStackTrace();
            }
        });
    }

    @Override
    public void onQuit() {
        MzLog.debugWithTag("ClientHandler", "The client handler will quit.");
        if (this.syncTimer != null && !this.syncTimer.isDisposed()) {
            this.syncTimer.dispose();
        }
        this.syncTimer = null;
        // The command channel and the data listener close with the session, so the next session
        // can listen on their ports; left open, the receiver's next command channel failed to bind
        // and its stop never reached the sender.
        WlanTransfer transfer = this.transferSession;
        if (transfer != null) {
            transfer.stopSession();
        }
        // Message 4 joins the end of the queue, so messages already posted are handled before
        // cleanup and the looper quit.
        obtainMessage(4).sendToTarget();
    }

    @Override
    public void onActionRemoved(int actionType) {
        // The action is looked up by type and sent through the session; without a session, or if
        // no action matches, nothing happens.
        if (this.transferSession != null) {
            ActionBase actionBase = this.dataManager.getAction(actionType);
            if (actionBase != null) {
                this.transferSession.sendAction(actionBase);
            }
        }
    }

    @Override
    public synchronized void stopTransfer(int reasonStatus, boolean isLocal) {
        if (!this.stopped) {
            this.connected = false;
            MzLog.debugWithTag("ClientHandler", " stopTransfer reasonStatus " + reasonStatus + " needSync " + isLocal);
            if (this.syncTimer != null && !this.syncTimer.isDisposed()) {
                this.syncTimer.dispose();
            }
            if (this.transferSession != null) {
                this.transferSession.stopTransfer(reasonStatus, isLocal);
                // Clearing the session turns later session-dependent messages into no-ops.
                this.transferSession = null;
            } else if (this.parentHandler.get() != null) {
                this.parentHandler.get().obtainMessage(17, reasonStatus, -1).sendToTarget();
            }
            this.stopped = true;
        }
    }
}
