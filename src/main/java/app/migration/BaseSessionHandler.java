/*
 * Abstract session handler that runs on a caller-supplied Looper and holds the state that
 * migration sessions share: the context, the TransferManager and ActionManager singletons, the
 * notification manager and its default channel, a launch intent, and weak references to a parent
 * handler and a Service. Construction removes any earlier migration notification, builds the
 * launch intent and then makes sure the default channel exists. Entry points such as start,
 * prepareContinue, startTransfer and setAutoSync post message codes to this handler, so a
 * subclass's handleMessage does the work on the handler's thread. The base handleMessage only
 * knows code 100, which it routes to onSyncReceived.
 */
package app.migration;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.quadato.datamigration.capture.DataMigrationActivity;
import com.quadato.datamigration.data.ActionBase;
import com.quadato.datamigration.data.ActionManager;
import com.quadato.datamigration.util.MigrationConstants;
import com.quadato.datamigration.util.MzLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import transfer.ActionEvent;
import transfer.MigrationItem;
import transfer.TransferManager;

public abstract class BaseSessionHandler extends Handler {
    protected boolean connected = false;
    protected Context context = null;
    protected ActionManager dataManager = null;
    protected boolean foreground = false;
    protected Bitmap largeIcon = null;
    protected Intent launchIntent = null;
    /**
     * Monitor shared with subclasses: setService swaps serviceRef under it, and ClientHandler
     * builds and posts its notification under it, so the service reference cannot change while a
     * notification is being posted.
     */
    protected Object lock = new Object();
    protected Notification.Builder notificationBuilder;
    protected NotificationManager notificationManager;
    /**
     * Weak references, so this handler does not keep the parent handler or the Service reachable;
     * every use must check get() for null.
     */
    protected WeakReference<Handler> parentHandler = null;
    protected int retryCount = 0;
    protected WeakReference<Service> serviceRef = null;
    protected boolean stopped = false;
    /**
     * Stays -1 until a subclass constructor sets it; ClientHandler sets 1.
     */
    public int status = -1;
    protected TransferManager transferManager = null;
    /**
     * Gates notification rebuilding in ClientHandler.updateNotification; startTransfer clears it
     * and ClientHandler.onSocketConnected sets it again.
     */
    protected boolean updateNeeded = false;
    protected WifiManager wifiManager;
    protected NotificationChannel channel;

    public BaseSessionHandler(Context context, Looper looper, WeakReference<Handler> parentHandler) {
        super(looper);
        this.context = context;
        this.parentHandler = parentHandler;
        this.transferManager = TransferManager.getInstance(context);
        this.dataManager = ActionManager.getInstance(this.context);
        this.retryCount = 0;
        this.wifiManager = (WifiManager) context.getSystemService("wifi");
        this.notificationManager = (NotificationManager) context.getSystemService("notification");
        // On API 26 and later this deletes the default channel, so the block below always finds it
        // missing and creates it fresh; on older releases it cancels the notification posted under
        // the tag and id 1.
        clearNotification();
        createLaunchIntent();
        // Create the default notification channel if it does not exist yet
        NotificationManager manager = (NotificationManager) context.getSystemService("notification");
        // Notification channels exist only from API 26, so below that channel stays null.
        if (Build.VERSION.SDK_INT >= 26) {
            this.channel = manager.getNotificationChannel("Migration default");
            if (this.channel == null) {
                this.channel = new NotificationChannel("Migration default", MigrationConstants.getDefaultName(context), 2);
                this.channel.setDescription("this is default Migration channel");
                try {
                    manager.createNotificationChannel(this.channel);
                } catch (NullPointerException e) {
                    MzLog.debugWithTag("BaseSessionHandler", " e " + e.toString());
                    this.channel = null;
                }
            }
        }
    }

    private void clearNotification() {
        if (Build.VERSION.SDK_INT >= 26) {
            this.notificationManager.deleteNotificationChannel("Migration default");
        } else {
            this.notificationManager.cancel("MzDataMigration", 1);
        }
    }

    /**
     * Static form of clearNotification for callers that hold no handler; it uses the same channel
     * id and the same tag and id 1 that ClientHandler.updateNotification posts with.
     */
    public static void removeNotification(Context ctx) {
        NotificationManager manager = (NotificationManager) ctx.getSystemService("notification");
        if (Build.VERSION.SDK_INT >= 26) {
            manager.deleteNotificationChannel("Migration default");
        } else {
            manager.cancel("MzDataMigration", 1);
        }
    }

    private void createLaunchIntent() {
        this.launchIntent = new Intent("android.intent.action.MAIN");
        // The flag value is passed as given; setClass makes the intent explicit for
        // DataMigrationActivity, and ClientHandler wraps it in the notification's PendingIntent.
        this.launchIntent.setFlags(270532608);
        this.launchIntent.addCategory("android.intent.category.LAUNCHER");
        this.launchIntent.setClass(this.context, DataMigrationActivity.class);
    }

    /**
     * Same lookup-or-create logic as the constructor, but for any context and with the result
     * returned; ClientHandler calls it before each notification build because clearNotification or
     * removeNotification may have deleted the channel since. Below API 26 it returns whatever the
     * field already holds.
     */
    public NotificationChannel createChannel(Context ctx) {
        NotificationManager manager = (NotificationManager) ctx.getSystemService("notification");
        if (Build.VERSION.SDK_INT >= 26) {
            this.channel = manager.getNotificationChannel("Migration default");
            if (this.channel == null) {
                this.channel = new NotificationChannel("Migration default", MigrationConstants.getDefaultName(ctx), 2);
                this.channel.setDescription("this is default Migration channel");
                try {
                    manager.createNotificationChannel(this.channel);
                } catch (NullPointerException e) {
                    MzLog.debugWithTag("BaseSessionHandler", " e " + e.toString());
                    this.channel = null;
                }
            }
        }
        return this.channel;
    }

    @Override
    public void handleMessage(Message msg) {
        MzLog.debugWithTag("BaseSessionHandler", "Receive message " + msg.what);
        // Subclasses handle their own codes first and pass the rest here; anything other than 100
        // is logged and dropped.
        switch (msg.what) {
            case 100:
                onSyncReceived();
                return;
            default:
                MzLog.debugWithTag("BaseSessionHandler", "unkown msg !");
                return;
        }
    }

    public abstract void onActionUpdate(ActionBase actionBase);

    public void onActionRemoved(int type) {
    }

    public void onCustomMessage(int messageId) {
    }

    public abstract void onItemComplete(MigrationItem migrationItem);

    public abstract void onItemResult(ActionEvent actionEvent);

    public abstract void sendReconnectCommand();

    public abstract void onPause();

    public abstract void onQuit();

    public abstract void onStart();

    public abstract void onStartTransfer();

    public abstract void onStatusChanged(int newStatus);

    public abstract void onSyncReceived();

    public abstract void onTaskChanged(TransferManager.FileBackupTask fileBackupTask);

    public abstract void onTasksChanged(ArrayList<TransferManager.FileBackupTask> tasks);

    public abstract void refreshNotification();

    public abstract void stopTransfer(int reasonStatus, boolean needSync);

    public void setUpdateNeeded(boolean isNeeded) {
        this.updateNeeded = isNeeded;
    }

    /**
     * Notification updates stay off until the socket connects again. The transfer mode is stored
     * before message 109 is posted, so it is already in place when the handler thread processes
     * that message.
     */
    public void startTransfer() {
        setUpdateNeeded(false);
        MigrationConfig.getInstance(this.context).setTransferMode(1);
        obtainMessage(109).sendToTarget();
    }

    /**
     * Lets the session prepare on its own looper (message 101) once it is built.
     */
    public void start() {
        obtainMessage(101).sendToTarget();
    }

    /**
     * Before a retransmission starts, the session clears up on its own looper (message 102).
     */
    public void prepareContinue() {
        obtainMessage(102).sendToTarget();
    }

    /**
     * The transfer of one action is over. The receiver finishes the action's restore here.
     */
    public void onSessionComplete(ActionBase action) {
    }

    /**
     * While suspended the progress notification is not rebuilt.
     */
    public void setSuspended(boolean suspended) {
        setUpdateNeeded(!suspended);
    }

    public void setAutoSync(boolean isAuto) {
        // arg1 carries the flag as 1 or 0; arg2 is unused and set to -1.
        obtainMessage(103, isAuto ? 1 : 0, -1).sendToTarget();
    }

    public abstract void onSocketConnected();

    public void setService(Service service) {
        // Passing null clears the reference, which makes ClientHandler post a plain notification
        // instead of calling startForeground.
        synchronized (this.lock) {
            if (service != null) {
                this.serviceRef = new WeakReference<>(service);
            } else {
                this.serviceRef = null;
            }
        }
    }
}
