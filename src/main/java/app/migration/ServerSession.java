package app.migration;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.quadato.datamigration.data.ActionBase;
import com.quadato.datamigration.util.MzLog;

import java.lang.ref.WeakReference;

import transfer.ActionEvent;
import transfer.MigrationItem;

/**
 * Receiver side of a migration session. It keeps the command, keepalive and notification work of
 * ClientHandler, but opens the command channel as the server (it waits on TCP 48006), and hands
 * what arrives to the actions: each finished item to its action's handleFile, each finished batch
 * to handleTask, and the end of an action's transfer to its final restore step.
 */
public class ServerSession extends ClientHandler {
    private static final String TAG = "ServerSession";

    public ServerSession(Context context, Looper looper, WeakReference<Handler> parentHandler) {
        super(context, looper, parentHandler);
    }

    @Override
    protected int getSessionMode() {
        return 1;
    }

    /**
     * The receiving screen is up: the sender is told through the command channel.
     */
    public void onServerReady() {
        setAutoSync(true);
    }

    /**
     * Transfer mode 2 is the normal migration, in which this side receives. In the app-update
     * modes this side may send, and then behaves as the client.
     */
    private boolean isReceiving() {
        return MigrationConfig.getInstance(context).getTransferMode() == 2;
    }

    @Override
    public void onItemComplete(MigrationItem item) {
        if (!isReceiving()) {
            super.onItemComplete(item);
            return;
        }
        ActionBase action = dataManager.getActionByTypeOrDefault(item.type);
        if (action == null) {
            MzLog.debugWithTag(TAG, "No action for the received item " + item);
            return;
        }
        if (MigrationItem.isSuccess(item.status)) {
            action.postFile(item);
        } else {
            MzLog.debugWithTag(TAG, "The item did not arrive: " + item);
        }
    }

    @Override
    public void onItemResult(ActionEvent event) {
        if (!isReceiving()) {
            super.onItemResult(event);
            return;
        }
        ActionBase action = dataManager.getActionByTypeOrDefault(event.actionType);
        if (action != null) {
            action.postTask(event);
        }
    }

    /**
     * Runs after the action's queued files on its own thread, then reports the action's result.
     */
    @Override
    public void onSessionComplete(ActionBase action) {
        if (isReceiving() && action != null) {
            action.requestPreRun();
        }
    }
}
