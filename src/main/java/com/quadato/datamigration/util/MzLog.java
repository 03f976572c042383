/*
 * Static logging facade that writes each message to Android logcat and, once init has configured
 * it, also to a dated log file through the xLog library. Most methods first check the enabled
 * flag. They then build a tag from the "MzDataMigration-" prefix, an optional caller tag and the
 * calling thread's id, and mirror the message to XLog only when fileLogEnabled is set. The two
 * error methods that take an Exception also forward it to MigrationLogger. Calls made before init
 * go to logcat only.
 */
package com.quadato.datamigration.util;

import android.content.Context;
import android.os.Environment;
import android.os.Process;
import android.util.Log;

import app.migration.MigrationLogger;

import com.elvishew.xlog.LogConfiguration;
import com.elvishew.xlog.LogLevel;
import com.elvishew.xlog.XLog;
import com.elvishew.xlog.flattener.ClassicFlattener;
import com.elvishew.xlog.printer.file.FilePrinter;
import com.elvishew.xlog.printer.file.backup.NeverBackupStrategy;
import com.elvishew.xlog.printer.file.clean.FileLastModifiedCleanStrategy;
import com.elvishew.xlog.printer.file.naming.DateFileNameGenerator;

import java.io.File;

public final class MzLog {

    /**
     * enabled takes its starting value from this constant, so logcat output is on unless enabled
     * is changed.
     */
    private static final boolean DEBUG = true;
    private static final String TAG = "MzDataMigration-";
    private static boolean enabled = DEBUG;

    /**
     * Set only by init, and only after XLog.init has run, so the XLog calls it guards never reach
     * an unconfigured XLog.
     */
    private static boolean fileLogEnabled;

    /**
     * Accepts every level with the prefix as default tag. init hands this configuration to XLog
     * together with the file printer.
     */
    private static LogConfiguration logConfig = new LogConfiguration.Builder().logLevel(LogLevel.ALL).tag(TAG).nb()
        .build();
    /**
     * Gates only the two debugSimple methods, which leave out the thread id and never write to the
     * file.
     */
    private static boolean debugEnabled;

    private static long getThreadId() {
        return Process.myTid();
    }

    /**
     * The logcat tag looks like "MzDataMigration- tid=1234". The file entry uses XLog's configured
     * tag instead and carries no thread id.
     */
    public static void debug(String message) {

        if (enabled) {
            Log.d(TAG + " tid=" + getThreadId(), message);
            if (fileLogEnabled) {
                XLog.d(message);
            }
        }

    }

    /**
     * With tag "Net", logcat gets "MzDataMigration-Net tid=1234", while the file entry is tagged
     * "MzDataMigration-Net" without the thread id.
     */
    public static void debugWithTag(String tag, String message) {
        if (enabled) {
            Log.d(TAG + tag + " tid=" + getThreadId(), message);
            if (fileLogEnabled) {
                XLog.tag(TAG + tag).d(message);
            }
        }
    }

    public static void debugSimple(String message) {
        if (debugEnabled) {
            Log.d(TAG, message);
        }
    }

    public static void debugSimpleWithTag(String tag, String message) {
        if (debugEnabled) {
            Log.d(TAG + tag, message);
        }
    }

    /**
     * Besides logcat and the file, hands the message and exception to
     * MigrationLogger.logException. That happens only while enabled is true.
     */
    public static void error(String message, Exception e) {
        if (enabled) {
            Log.e(TAG + " tid=" + getThreadId(), message, e);
            if (fileLogEnabled) {
                XLog.e(message, e);
            }
            MigrationLogger.logException(message, e);
        }

    }

    public static void errorWithException(String tag, String message, Exception e) {
        if (enabled) {
            Log.e(TAG + tag + " tid=" + getThreadId(), message, e);
            if (fileLogEnabled) {
                XLog.tag(TAG + tag).e(message, e);
            }
            MigrationLogger.logException(message, e);
        }

    }

    /**
     * Both outputs put the same fixed string in front of the message.
     */
    public static void errorMessage(String tag, String message) {
        if (enabled) {
            Log.e(TAG + tag + " tid=" + getThreadId(), "10.0.18_u : " + message);
            if (fileLogEnabled) {
                XLog.tag(TAG + tag).e("10.0.18_u : " + message);
            }
        }
    }

    public static void info(String message) {
        if (enabled) {
            Log.i(TAG + " tid=" + getThreadId(), message);
            if (fileLogEnabled) {
                XLog.i(message);
            }
        }
    }

    public static void infoWithTag(String tag, String message) {
        if (enabled) {
            Log.i(TAG + tag + " tid=" + getThreadId(), message);
            if (fileLogEnabled) {
                XLog.tag(TAG + tag).i(message);
            }
        }
    }

    public static void verbose(String tag, String message) {
        if (enabled) {
            Log.v(TAG + tag + " tid=" + getThreadId(), message);
            if (fileLogEnabled) {
                XLog.tag(TAG + tag).v(message);
            }
        }
    }

    public static void warn(String tag, String message) {
        if (enabled) {
            Log.w(TAG + tag + " tid=" + getThreadId(), message);
            if (fileLogEnabled) {
                XLog.tag(TAG + tag).w(message);
            }
        }
    }

    /**
     * Logs a fixed message with the throwable's stack trace. Unlike the error methods, it does not
     * forward to MigrationLogger.
     */
    public static void exception(String tag, Throwable e) {
        if (enabled) {
            Log.e(TAG + tag + " tid=" + getThreadId(), "occur some exception : ", e);
            if (fileLogEnabled) {
                XLog.tag(TAG + tag).e("occur some exception : ", e);
            }
        }
    }

    /**
     * Logs at debug level in logcat but at verbose level in the file.
     */
    public static void debugTrace(String msg) {
        if (enabled) {
            Log.d(TAG + " tid=" + getThreadId(), msg);
            if (fileLogEnabled) {
                XLog.v(msg);
            }
        }
    }

    /**
     * File logging is switched on only when the package version name contains "debug"; a null
     * version leaves it off. Files go to external storage/Download/datamigration-log and are named
     * by date. They are never backed up. They are cleaned once last modified more than 3 days ago:
     * 3*24*60*60*1000 = 259,200,000 ms.
     */
    public static void init(Context context) {
        String version = SystemUtils.getPackageVersion(context);
        if (version != null && version.contains("debug")) {
            String tmpLogPath = EnvironmentUtil.getExternalStorageDirectory(context) + File.separator + Environment.DIRECTORY_DOWNLOADS + File.separator + "datamigration-log";
            FilePrinter logFileConfig = new FilePrinter.Builder(tmpLogPath).fileNameGenerator(new DateFileNameGenerator())
                    .backupStrategy(new NeverBackupStrategy()).cleanStrategy(new FileLastModifiedCleanStrategy(
                            3 * 24 * 60 * 60 * 1000)).flattener(new ClassicFlattener()).build();

            XLog.init(logConfig, logFileConfig);
            fileLogEnabled = true;
        }
    }
}
