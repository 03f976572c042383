/*
 * Thin wrappers over android.util.Log for the app's debug and error output. Every method checks
 * the enabled switch and builds its tag as "MzBackupApp-" plus an optional suffix. Plain messages
 * are wrapped in square brackets, while the exception variants pass the message and throwable
 * unchanged so Log prints the stack trace. Info calls go out at debug level.
 */
package com.quadato.datamigration.backup.utils;

import android.util.Log;

public final class AppLog {
    /**
     * Private and never reassigned within this class, so every call logs.
     */
    private static boolean enabled = true;

    /**
     * 调试级别打印
     */
    public static void logDebug(String content) {
        if (enabled) {
            Log.d("MzBackupApp-", "["+ content +"]");
        }
    }

    /**
     * 调试级别打印
     */
    public static void logDebugTagged(String tag, String content) {
        if (enabled) {
            // Example: tag "Zip" with content "done" gives tag "MzBackupApp-Zip" and message
            // "[done]".
            Log.d("MzBackupApp-" + tag, "[" + content + "]");
        }
    }

    /**
     * 错误日志打印
     */
    public static void logError(String content){
        if(enabled){
            Log.e("MzBackupApp-", "["+ content +"]");
        }
    }
    /**
     * 异常打印
     */
    public static void logErrorWithException(String content, Exception e){
        if(enabled){
            Log.e("MzBackupApp-", content, e);
        }
    }
    /**
     * 错误日志打印
     */
    public static void logErrorTagged(String tag, String content){
        if(enabled){
            Log.e("MzBackupApp-" + tag, "["+ content +"]");
        }
    }
    /**
     * 异常打印
     */
    public static void logErrorTaggedWithException(String tag, String content, Exception e){
        if(enabled){
            Log.e("MzBackupApp-" + tag, content, e);
        }
    }

    /**
     * 异常打印
     */
    public static void logThrowableTagged(String tag, Throwable t){
        if(enabled){
            // Logs the fixed text "occur some exception : " followed by the throwable's stack
            // trace.
            Log.e("MzBackupApp-" + tag, "occur some exception : ", t);
        }
    }

    /**
     * 异常打印
     */
    public static void logThrowable(Throwable throwable) {
        if(enabled){
            Log.e("MzBackupApp-", "occur some exception : ", throwable);
        }
    }

    /**
     * 信息日志打印（以调试级别输出）
     */
    public static void logInfo(String content){
        if(enabled){
            Log.d("MzBackupApp-", "["+ content +"]");
        }
    }
    /**
     * 信息日志打印（以调试级别输出）
     */
    public static void logInfoTagged(String tag, String content){
        if(enabled){
            Log.d("MzBackupApp-" + tag, "[" + content + "]");
        }
    }
}
