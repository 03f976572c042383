package app.wlan;

import android.content.Context;
import android.os.Handler;

import com.quadato.datamigration.data.ActionManager;
import com.quadato.datamigration.util.MigrationConstants;
import com.quadato.datamigration.util.MzLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.Socket;

import transfer.MigrationItem;

/**
 * One data session on TCP 48004: the sender's {@link OkioClientSession} or the receiver's
 * {@link ServerThread}. It runs on its own thread, reports to the service handler and keeps the
 * share status, which holds the first stop status it was given.
 *
 * Every frame the sender writes gets one reply, whose key 773 says what to do with the item:
 * 1 send it, 2 skip it, 4 it is already on the receiver; any other code stops the share. Key 778
 * of the reply names the tar entry kind both sides use for folders (1 plain, 2 UTF-8 names).
 */
public abstract class SessionThread implements Runnable {
    private static final String TAG = "SessionThread";

    protected Context context;
    protected WeakReference<Handler> handlerRef;
    protected ActionManager actionManager;
    protected volatile boolean stopped = false;
    protected Socket socket;
    protected InputStream inputStream;
    protected OutputStream outputStream;
    /** Tar entry kind for folders, as agreed in the replies (see the class comment). */
    protected int bufferSize = 1;
    protected volatile int shareStatus = 200;
    protected int resultCode = 200;
    private Thread thread;

    public SessionThread(Context context, WeakReference<Handler> handlerRef) {
        this.context = context;
        this.handlerRef = handlerRef;
        this.actionManager = ActionManager.getInstance(context);
    }

    /**
     * An unconnected plain socket; callers connect it themselves.
     */
    public static Socket createSocket(Context context) {
        return new Socket();
    }

    public synchronized void start() {
        if (thread == null) {
            thread = new Thread(this, MigrationConstants.withDmPrefix(getClass().getSimpleName()));
            thread.start();
        }
    }

    /**
     * Ends the session: the loop sees stopped and the socket is closed under it.
     */
    public void stop() {
        stopped = true;
        closeSocket();
    }

    public void stopThread() {
        stop();
        Thread current = thread;
        if (current != null) {
            current.interrupt();
        }
    }

    /**
     * A stop status ends the loop after the current item; the share keeps the first one given.
     */
    public void setStatus(int status) {
        MzLog.debugWithTag(TAG, "Set status " + status);
        if (MigrationItem.isStopStatus(status)) {
            if (!MigrationItem.isStopStatus(shareStatus)) {
                shareStatus = status;
            }
            stopped = true;
        }
    }

    protected void sendMessage(int what, int arg1, int arg2, Object obj) {
        Handler handler = handlerRef == null ? null : handlerRef.get();
        if (handler != null) {
            handler.obtainMessage(what, arg1, arg2, obj).sendToTarget();
        } else {
            MzLog.warn(TAG, "The handler is null, message " + what + " dropped.");
        }
    }

    protected void closeSocket() {
        Socket current = socket;
        if (current != null) {
            try {
                current.close();
            } catch (IOException e) {
                MzLog.debugWithTag(TAG, "Close socket failed: " + e);
            }
        }
        socket = null;
        inputStream = null;
        outputStream = null;
    }

    /**
     * A timeout of 0 waits without limit.
     */
    protected void setSocketTimeout(long timeout) {
        Socket current = socket;
        if (current != null) {
            try {
                current.setSoTimeout((int) timeout);
            } catch (IOException e) {
                MzLog.debugWithTag(TAG, "Set timeout failed: " + e);
            }
        }
    }

    protected void flushOutput() {
        OutputStream current = outputStream;
        if (current != null) {
            try {
                current.flush();
            } catch (IOException e) {
                MzLog.debugWithTag(TAG, "Flush failed: " + e);
            }
        }
    }

    /**
     * Clears what the previous item left behind: its result code and the shared tar buffer.
     */
    protected void resetSendState() {
        resultCode = 200;
        BaseTarWriter.buffer.clear();
    }

    /**
     * Returns 1, 2 or 4 as the receiver replied. Any other reply stops the share: a stop status
     * the receiver named (494 when it has no space) is kept, anything else counts as 481.
     */
    protected int handleResponse(HeaderSet reply) {
        Integer entryKind = (Integer) reply.getValue(778);
        if (entryKind != null) {
            bufferSize = entryKind;
        }
        Integer code = (Integer) reply.getValue(773);
        int result = code == null ? 481 : code;
        switch (result) {
            case 1:
            case 2:
            case 4:
                return result;
            default:
                if (!MigrationItem.isStopStatus(shareStatus)) {
                    shareStatus = MigrationItem.isStopStatus(result) ? result : 481;
                }
                MzLog.errorMessage(TAG, "The receiver refused the item: " + result);
                return result;
        }
    }
}
