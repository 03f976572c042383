package com.quadato.datamigration.util;

import android.content.Context;
import android.os.Environment;
import android.os.Process;
import android.util.Log;

import app.migration.MigrationLogger;

import b2.c_2;
import c2.b_2;
import m1.e_2;

import java.io.File;

/**
 * Logging facade. Each call writes to logcat under "MzDataMigration-" plus an optional tag and the
 * thread id. Once init has enabled file logging, it also copies the message to the file log.
 */
public final class MzLog {

    private static final boolean DEBUG = true;
    private static final String TAG = "MzDataMigration-";
    /**
     * Starts true through DEBUG, and nothing in this class assigns it afterwards.
     */
    private static boolean enabled = DEBUG;

    private static boolean fileLogEnabled;

    private static m1.a_2 logConfig = new m1.a_2.a_3().A(Integer.MIN_VALUE).D(TAG).w()
        .q();
    private static boolean debugEnabled;

    private static long getThreadId() {
        return Process.myTid();
    }

    /**
     * With no tag the logcat tag reads like "MzDataMigration- tid=1234".
     */
    public static void debug(String message) {

        if (enabled) {
            Log.d(TAG + " tid=" + getThreadId(), message);
            if (fileLogEnabled) {
                e_2.b(message);
            }
        }

    }

    public static void debugWithTag(String tag, String message) {
        if (enabled) {
            Log.d(TAG + tag + " tid=" + getThreadId(), message);
            if (fileLogEnabled) {
                e_2.f(TAG + tag).u(message);
            }
        }
    }

    /**
     * Gated by debugEnabled rather than enabled. It carries no thread id and never reaches the
     * file log.
     */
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

    public static void error(String message, Exception e) {
        if (enabled) {
            Log.e(TAG + " tid=" + getThreadId(), message, e);
            if (fileLogEnabled) {
                e_2.c(message, e);
            }
            // Errors also go to MigrationLogger, whether or not file logging is on.
            MigrationLogger.logException(message, e);
        }

    }

    public static void errorWithException(String tag, String message, Exception e) {
        if (enabled) {
            Log.e(TAG + tag + " tid=" + getThreadId(), message, e);
            if (fileLogEnabled) {
                e_2.f(TAG + tag).w(message, e);
            }
            MigrationLogger.logException(message, e);
        }

    }

    public static void errorMessage(String tag, String message) {
        if (enabled) {
            Log.e(TAG + tag + " tid=" + getThreadId(), "10.0.18_u : " + message);
            if (fileLogEnabled) {
                e_2.f(TAG + tag).v("10.0.18_u : " + message);
            }
        }
    }

    public static void info(String message) {
        if (enabled) {
            Log.i(TAG + " tid=" + getThreadId(), message);
            if (fileLogEnabled) {
                e_2.d(message);
            }
        }
    }

    public static void infoWithTag(String tag, String message) {
        if (enabled) {
            Log.i(TAG + tag + " tid=" + getThreadId(), message);
            if (fileLogEnabled) {
                e_2.f(TAG + tag).x(message);
            }
        }
    }

    public static void verbose(String tag, String message) {
        if (enabled) {
            Log.v(TAG + tag + " tid=" + getThreadId(), message);
            if (fileLogEnabled) {
                e_2.f(TAG + tag).z(message);
            }
        }
    }

    public static void warn(String tag, String message) {
        if (enabled) {
            Log.w(TAG + tag + " tid=" + getThreadId(), message);
            if (fileLogEnabled) {
                e_2.f(TAG + tag).A(message);
            }
        }
    }

    public static void exception(String tag, Throwable e) {
        if (enabled) {
            Log.e(TAG + tag + " tid=" + getThreadId(), "occur some exception : ", e);
            if (fileLogEnabled) {
                e_2.f(TAG + tag).w("occur some exception : ", e);
            }
        }
    }

    public static void debugTrace(String msg) {
        if (enabled) {
            Log.d(TAG + " tid=" + getThreadId(), msg);
            if (fileLogEnabled) {
                e_2.g(msg);
            }
        }
    }

    public static void init(Context context) {
        String version = SystemUtils.getPackageVersion(context);
        // File logging is switched on only for package versions containing "debug". A null version
        // leaves it off.
        if (version != null && version.contains("debug")) {
            // Log files go under Downloads/datamigration-log on the storage root that
            // EnvironmentUtil reports.
            String tmpLogPath = EnvironmentUtil.getExternalStorageDirectory(context) + File.separator + Environment.DIRECTORY_DOWNLOADS + File.separator + "datamigration-log";
            // 3 * 24 * 60 * 60 * 1000 = 259,200,000 ms, which is three days and still fits in an
            // int.
            a2.a_2 logFileConfig = new a2.a_2.b_2(tmpLogPath).d(new d2.b_2())
                    .a(new c_2()).c(new b_2(
                            3 * 24 * 60 * 60 * 1000)).f(new n1.a_2()).b();

            e_2.e(logConfig, logFileConfig);
            fileLogEnabled = true;
        }
    }
}
