package app.wlan;

import android.content.Context;

import com.quadato.datamigration.util.MigrationConstants;
import com.quadato.datamigration.util.MzLog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Listens on one port on every interface and hands each accepted socket to the listener, on this
 * thread, until stopListening closes the server socket.
 */
public class ServerSocketThread extends Thread {
    private static final String TAG = "ServerSocketThread";

    /**
     * Told about every accepted connection.
     */
    public interface AcceptListener {
        void onAccept(Socket socket);
    }

    private final Context context;
    private final AcceptListener listener;
    private final int port;
    private volatile boolean listening = false;
    private ServerSocket serverSocket;

    public ServerSocketThread(Context context, AcceptListener listener, int port) {
        super(MigrationConstants.withDmPrefix("Listen" + port));
        this.context = context;
        this.listener = listener;
        this.port = port;
    }

    public synchronized void startListening() {
        if (listening) {
            return;
        }
        listening = true;
        start();
    }

    public void stopListening() {
        listening = false;
        ServerSocket current;
        synchronized (this) {
            current = serverSocket;
            serverSocket = null;
        }
        if (current != null) {
            try {
                current.close();
            } catch (IOException e) {
                MzLog.debugWithTag(TAG, "Close server socket failed: " + e);
            }
        }
        interrupt();
    }

    @Override
    public void run() {
        ServerSocket server;
        try {
            server = new ServerSocket();
            server.setReuseAddress(true);
            server.setPerformancePreferences(0, 0, 1);
            server.bind(new InetSocketAddress(port));
        } catch (IOException e) {
            MzLog.errorMessage(TAG, "Failed to listen on " + port + ": " + e);
            listening = false;
            return;
        }
        synchronized (this) {
            if (!listening) {
                closeQuietly(server);
                return;
            }
            serverSocket = server;
        }
        MzLog.debugWithTag(TAG, "Listening on " + port);
        while (listening) {
            try {
                Socket socket = server.accept();
                socket.setTcpNoDelay(true);
                socket.setSoLinger(true, 4);
                MzLog.debugWithTag(TAG, "Accepted " + socket.getRemoteSocketAddress());
                listener.onAccept(socket);
            } catch (IOException e) {
                if (listening) {
                    MzLog.errorMessage(TAG, "Accept failed: " + e);
                }
                break;
            }
        }
        closeQuietly(server);
        MzLog.debugWithTag(TAG, "Stopped listening on " + port);
    }

    private static void closeQuietly(ServerSocket server) {
        try {
            server.close();
        } catch (IOException e) {
            MzLog.debugWithTag(TAG, "Close failed: " + e);
        }
    }
}
