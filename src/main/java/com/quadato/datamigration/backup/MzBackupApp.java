/*
 * Prepares the backup side of the app at process start. It sets the app context in BackupConfig,
 * initializes BackupEnvironment, registers the storage listener and installs a global RxJava error
 * handler. It then starts statistics and reports an app-create event only when
 * PermissionPrefs.isAlwaysAllow returns true. onTerminate removes the storage listener, and
 * onTrimMemory drops the pinyin cache under memory pressure.
 */
package com.quadato.datamigration.backup;

import android.app.Application;
import android.util.Log;

import com.quadato.datamigration.backup.utils.SimUtils;
import com.quadato.datamigration.backup.utils.StorageHelper;
import com.quadato.datamigration.backup.utils.StatsHelper;

import io.reactivex.exceptions.UndeliverableException;
import io.reactivex.functions.Consumer;
import io.reactivex.plugins.RxJavaPlugins;

import java.io.IOException;
import java.net.SocketException;

import app.backup.BackupConfig;
import app.backup.BackupEnvironment;
import app.backup.PermissionPrefs;

public class MzBackupApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        // Set before BackupEnvironment.init and the storage listener run.
        BackupConfig.setAppContext(this);

        BackupEnvironment.init();

        StorageHelper.getInstance().registerStorageListener();

        initRxErrorHandler();

        // Statistics stay uninitialized unless this returns true, so the event is only sent after
        // StatsHelper.init.
        if (PermissionPrefs.isAlwaysAllow(getApplicationContext())) {
            StatsHelper.init(this);
            StatsHelper.onEventWithKeyValue(StatsHelper.applicationCreateEvent,
                    getPackageName(), "opp_application_create", "1");
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();

        StorageHelper.getInstance().unregisterStorageListener();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Clears the cache from TRIM_MEMORY_MODERATE (60) upward; lighter levels such as
        // BACKGROUND (40) keep it.
        if (level >= TRIM_MEMORY_MODERATE) {
            SimUtils.clearPinyinCache();
        }
    }

    // Global RxJava error handler: ignores I/O errors and interrupts, forwards programming errors
    private void initRxErrorHandler() {
        RxJavaPlugins.setErrorHandler(new Consumer<Throwable>() {
            @Override
            public void accept(Throwable e) throws Exception {
                // Unwraps so the type checks below test the cause rather than the wrapper.
                if (e instanceof UndeliverableException) {
                    e = e.getCause();
                }
                if ((e instanceof IOException) || (e instanceof SocketException)) {
                    return;
                }
                if (e instanceof InterruptedException) {
                    return;
                }
                // Programming errors are passed to the thread's uncaught-exception handler;
                // anything not matched falls through to the warning log.
                if ((e instanceof NullPointerException) || (e instanceof IllegalArgumentException)) {
                    Thread.currentThread().getUncaughtExceptionHandler()
                            .uncaughtException(Thread.currentThread(), e);
                    return;
                }
                if (e instanceof IllegalStateException) {
                    Thread.currentThread().getUncaughtExceptionHandler()
                            .uncaughtException(Thread.currentThread(), e);
                    return;
                }
                Log.w("MzBackupApp", "Undeliverable exception received", e);
            }
        });
    }
}
