/*
 * Process-wide singleton that appends timestamped lines and exception traces to a log file, doing
 * all file I/O on its own HandlerThread. Creating the instance posts message 1, which prunes old
 * files, picks a timestamped file name under the app's external documents directory and writes a
 * header. log and logException format their text on the caller's thread and post it as message 2.
 * The looper handles messages in order, so entries posted after getInstance are written after the
 * header. Both static methods drop their text silently until getInstance has been called once.
 */
package app.migration;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.quadato.datamigration.util.DeviceIdUtils;
import com.quadato.datamigration.util.MzLog;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

public class MigrationLogger {
    private static MigrationLogger instance;
    private static Object lock = new Object();
    /**
     * SimpleDateFormat is not thread-safe, so currentTime is static synchronized and only one
     * thread at a time uses this shared formatter.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yy-MM-dd_HH-mm-ss_SSS", Locale.CHINA);
    private Context context;
    private LogHandler handler;
    private String logFilePath;

    /**
     * Orders files by last-modified time, oldest first, so the pruning loop deletes from the
     * front.
     */
    private class FileTimeComparator implements Comparator<File> {
        @Override
        public int compare(File lhs, File rhs) {
            if (lhs.lastModified() > rhs.lastModified()) {
                return 1;
            }
            if (lhs.lastModified() == rhs.lastModified()) {
                return 0;
            }
            return -1;
        }
    }

    class LogHandler extends Handler {
        public LogHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    MigrationLogger.this.initLogFile();
                    return;
                case 2:
                    MigrationLogger.this.writeToFile((String) msg.obj);
                    return;
                default:
                    return;
            }
        }
    }

    private MigrationLogger(Context context) {
        this.context = context.getApplicationContext();
        HandlerThread logThread = new HandlerThread("ExceptionCatchHandler");
        logThread.start();
        // The thread is started first because getLooper needs a running thread to return its
        // looper.
        this.handler = new LogHandler(logThread.getLooper());
        this.handler.sendEmptyMessage(1);
    }

    public static void log(String msg) {
        if (instance != null) {
            String infoMsg = currentTime() + " : " + msg + "\n";
            instance.postMessage(infoMsg);
        }
    }

    public static void logException(String msg, Exception e) {
        if (instance != null) {
            String infoMsg = "\n" + currentTime() + " : " + msg + "\n" + Log.getStackTraceString(e);
            instance.postMessage(infoMsg);
        }
    }

    private void initLogFile() {
        String dirPath = getLogDirectory();
        cleanOldLogs(dirPath);
        // The start timestamp names the file, so each logger instance writes to a new file.
        this.logFilePath = dirPath + File.separator + "Migration_" + currentTime() + ".log";
        writeToFile(buildHeader());
    }

    private String getLogDirectory() {
        File fileRoot = this.context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        if (fileRoot == null || !fileRoot.exists()) {
            return "";
        }
        return fileRoot.toString();
    }

    private String buildHeader() {
        StringBuilder sb = new StringBuilder();
        sb.append("--------------------- Start Header ------------------------ \n");
        sb.append("time = ").append(currentTime()).append("\n");
        sb.append("model = ").append(Build.MODEL).append("\n");
        sb.append("display = ").append(Build.DISPLAY).append("\n");
        // The device id from DeviceIdUtils is written into every log header.
        sb.append("imei = ").append(DeviceIdUtils.getDeviceId(this.context)).append("\n");
        sb.append("versionName = 10.0.18_u\n");
        sb.append("versionCode = 10000018\n");
        sb.append("--------------------  End Header  ------------------------ \n");
        return sb.toString();
    }

    public static MigrationLogger getInstance(Context context) {
        MigrationLogger migrationLogger;
        // The first caller's context is the one kept; later calls return the same instance and
        // ignore their argument.
        synchronized (lock) {
            if (instance == null) {
                instance = new MigrationLogger(context);
            }
            migrationLogger = instance;
        }
        return migrationLogger;
    }

    // Keeps only the ten most recently modified log files
    private void cleanOldLogs(String path) {
        // Pruning runs only while external storage is mounted. Every file in the directory counts,
        // not only logs. For example, with 13 files, indices 0 to 2 are deleted and 10 remain. It
        // runs before the new file is created, so 11 can exist afterwards.
        if (Environment.getExternalStorageState().equals("mounted")) {
            File file = new File(path);
            if (file.exists()) {
                File[] files = file.listFiles();
                if (files != null && files.length > 10) {
                    Arrays.sort(files, new FileTimeComparator());
                    for (int i = 0; i < files.length - 10; i++) {
                        files[i].delete();
                    }
                }
            }
        }
    }

    /**
     * Opens, appends to and closes the file on every call, creating it if needed and returning
     * quietly if creation fails. Errors are logged, not thrown. The text is encoded with the
     * platform default charset.
     */
    private void writeToFile(String text) {
        File logFile = new File(this.logFilePath);
        FileOutputStream fos = null;
        try {
            if (!logFile.exists() && !logFile.createNewFile()) {
                return;
            }
            fos = new FileOutputStream(logFile, true);
            fos.write(text.getBytes());
            fos.flush();
        } catch (Exception e) {
            MzLog.errorMessage("ExceptionCatchHandler", "saveMessage Exception \uff1a " + e);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                }
            }
        }
    }

    private void postMessage(String msg) {
        if (this.handler != null) {
            this.handler.sendMessage(this.handler.obtainMessage(2, msg));
        }
    }

    private static synchronized String currentTime() {
        return dateFormat.format(Long.valueOf(System.currentTimeMillis()));
    }
}
