/*
 * Sets up process-wide services when the app starts. In onCreate, logging and usage statistics
 * start only after the notification-permission check passes. Then come the database open hook, the
 * backup context and environment, the storage listener, the RxJava error handler, the policy SDK
 * and a power-save whitelist entry. The storage listener registered in initComponents is the one
 * onTerminate removes. setCurrentActivity stores a weak reference that hasDataMigrationActivity
 * later reads to tell whether the last activity stored was a DataMigrationActivity.
 */
package com.quadato.datamigration;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import com.meizu.flyme.policy.sdk.PolicySdk;
import com.quadato.datamigration.backup.utils.StorageHelper;
import com.quadato.datamigration.capture.DataMigrationActivity;
import com.quadato.datamigration.persistence.MigrationDataBase;
import com.quadato.datamigration.util.MigrationConstants;
import com.quadato.datamigration.util.MzLog;
import com.quadato.datamigration.util.SystemCompatUtils;
import com.quadato.datamigration.util.SystemUtils;

import io.reactivex.exceptions.UndeliverableException;
import io.reactivex.functions.Consumer;
import io.reactivex.plugins.RxJavaPlugins;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.SocketException;
import java.util.HashMap;

import app.backup.BackupConfig;
import app.backup.BackupEnvironment;

import app.migration.MigrationLogger;
import app.migration.MigrationUsageStats;

public class MigrationApplication extends Application {

    /**
     * Weak, so the Application, which outlives every activity, does not keep a finished activity
     * from being collected; null until setCurrentActivity receives a non-null activity.
     */
    private WeakReference<Activity> currentActivity = null;

    /**
     * Called from onCreate after the database hook; the context is handed to BackupConfig before
     * BackupEnvironment.init and the storage listener are set up.
     */
    private void initComponents() {
        BackupConfig.setAppContext(this);
        BackupEnvironment.init();
        StorageHelper.getInstance().registerStorageListener();
        initRxErrorHandler();
    }

    private void initPolicySdk() {
        // Maps four keys to HTML pages bundled in the app's assets; the map goes to
        // PolicySdk.initSDK together with the ids and the version string.
        HashMap<String, String> tempMap = new HashMap<String, String>();
        tempMap.put("up", "file:////android_asset/up_0.html");
        tempMap.put("pp", "file:////android_asset/pp_0.html");
        tempMap.put("pcpi", "file:////android_asset/pcpi_0.html");
        tempMap.put("tisl", "file:////android_asset/tisi_0.html");
        PolicySdk.initSDK(this, "YOUR_POLICY_APP_ID", "YOUR_POLICY_APP_KEY", "10.0.18_u", tempMap);
    }

    /**
     * True only when an activity was stored, is still reachable and is a DataMigrationActivity; a
     * never-set or collected reference gives false, as instanceof on null is false. With clear
     * true the reference is emptied after the check, so a second call returns false until
     * setCurrentActivity runs again.
     */
    public boolean hasDataMigrationActivity(boolean clear) {
        Activity activity = null;
        boolean result = false;
        if (currentActivity != null) {
            activity = currentActivity.get();
            result = activity instanceof DataMigrationActivity;
            if (clear) {
                currentActivity.clear();
            }
        }
        MzLog.debugWithTag("MigrationApplication", " hasDataMigrationActivity result " + result + " clear " + clear);
        return result;
    }

    @Override
    public void onCreate() {
        MzLog.debugWithTag("MigrationApplication", "onCreate");
        super.onCreate();

        // Logging and statistics start only when this check passes, and statistics are also
        // skipped when SystemUtils.isCta() returns true.
        if (MigrationConstants.isNotifyPermissionGranted(this)) {
            MzLog.debugWithTag("MigrationApplication", "MigrationApplication onCreate hasAgreePrivacy");
            MigrationLogger.getInstance(this);
            if (!SystemUtils.isCta()) {
                MigrationUsageStats.init(this);
                if (isPrivacyAgreed()) {
                    MigrationUsageStats.getInstance(this).reportAppCreate();
                }
            }
        }
        // The database hook and the remaining setup run whatever the permission check returned.
        MigrationDataBase.getInstance(this).onOpenHook();
        initComponents();
        initPolicySdk();
        SystemCompatUtils.addPowerSaveWhitelist("com.meizu.datamigration");
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Removes the listener registered in initComponents; the platform calls onTerminate only
        // in emulated process environments.
        StorageHelper.getInstance().unregisterStorageListener();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Trim levels rise with memory pressure, so this clears the cache from MODERATE (60)
        // upward, including COMPLETE (80); for example BACKGROUND (40) keeps it.
        if (level >= TRIM_MEMORY_MODERATE) {
            SystemCompatUtils.clearPinyinCache();
        }
    }

    private boolean isPrivacyAgreed() {
        return MigrationConstants.isNotifyPermissionGranted(this);
    }

    // Global RxJava error handler: ignores I/O errors and interrupts, forwards programming errors
    private void initRxErrorHandler() {
        RxJavaPlugins.setErrorHandler(new Consumer<Throwable>() {
            @Override
            public void accept(Throwable e) throws Exception {
                // RxJava wraps errors that arrive after a stream has ended in
                // UndeliverableException; unwrapping lets the checks below see the real cause.
                if (e instanceof UndeliverableException) {
                    e = e.getCause();
                }
                // Network and file errors, and interrupts from cancelled blocking work, are
                // dropped without logging.
                if ((e instanceof IOException) || (e instanceof SocketException)) {
                    return;
                }
                if (e instanceof InterruptedException) {
                    return;
                }
                // Programming errors go to the current thread's uncaught-exception handler, the
                // same path an uncaught throw takes, so they still surface instead of vanishing.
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
                // Anything not matched above, such as a checked exception that is not an
                // IOException, is only logged as a warning.
                Log.w("MigrationApplication", "Undeliverable exception received", e);
            }
        });
    }

    public void setCurrentActivity(Activity activity) {
        if (activity != null) {
            this.currentActivity = new WeakReference<>(activity);
        }
    }
}
