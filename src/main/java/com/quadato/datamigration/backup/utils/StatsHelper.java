/*
 * Forwards backup and restore analytics to the StatsReporter singleton, each call also writing
 * what it sends to the debug log. Events can carry no properties, one key/value pair, or a
 * caller's map, and pages report start and stop separately. init must run first: it initializes
 * StatsReporter with the app key and an enabled, non-debug config, and sets the flag that every
 * report method checks. The reporter client is fetched lazily on the first report after that and
 * kept in a static field. The public static strings are the action, page, event and key names that
 * callers pass in.
 */
package com.quadato.datamigration.backup.utils;

import android.app.Application;
import android.util.Log;

import com.meizu.statsapp.v3.PkgType;
import com.quadato.datamigration.util.SystemUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import stats.StatsConfig;
import stats.StatsReporter;

/**
 * Every report method below is a no-op when SystemUtils.isCta() is true or init() has not
 * completed. Reporter failures are logged and never reach the caller.
 */
public class StatsHelper {
    /**
     * Action names come in backup/recover pairs per data type and are passed as the actionName
     * argument.
     */
    public static String wifiBackupAction = "backupWifi";
    public static String wifiRecoverAction = "recoverWifi";
    public static String alarmBackupAction = "backupAlarmClock";
    public static String alarmRecoverAction = "recoverAlarmClock";
    public static String appBackupAction = "backupApp";
    public static String appRecoverAction = "recoverApp";
    public static String welvoZaAction = "backupGallery";
    public static String galleryRecoverAction = "RecoverGallery";
    public static String applicationCreateEvent = "event_opp_application_create";
    /**
     * Used as the log tag for every debug line this class writes.
     */
    public static String usageStatsTag = "MzBackupUsageStats";
    /**
     * Page names are passed as currentPage, both for events and for onPageStart/onPageStop.
     */
    public static String mainBackupPage = "MainBackupAct";
    public static String backupPage = "BackupActivity";
    public static String recoverPage = "RecoverActivity";

    public static String systemSettingPage = "SystemSettingAct";

    public static String appAndDataListPage = "AppAndDataListAct";
    /**
     * Start, stop and done names exist for both the backup and the restore flow.
     */
    public static String backupStartEvent = "backup_start";
    public static String backupStopEvent = "backup_stop";
    public static String backupDoneEvent = "backup_done";
    public static String restoreStartEvent = "restore_start";
    public static String restoreStopEvent = "restore_stop";
    public static String restoreDoneEvent = "restore_done";

    public static String backupDelPageEvent = "backup_del_page";

    /**
     * 删除备份的事件.
     */
    public static String backupDelEvent = "backup_del";

    /**
     * 删除备份的文件数量
     */
    public static String backupDelCountEvent = "backup_del_count";
    /**
     * Passed to StatsReporter.init as the app identifier; it is not read anywhere else here.
     */
    private static String appKey = "YOUR_STATS_APP_KEY";

    //参数key
    public static String countKey = "count";
    public static String sizeKey = "size";

    public static String backupContactAction = "backupContact";
    public static String recoverContactAction = "recoverContact";
    public static String backupCallLogAction = "backupCallLog";
    public static String recoverCallLogAction = "recoverCallLog";
    public static String backupSmsAction = "backupSms";
    public static String recoverSmsAction = "recoverSms";

    /**
     * Set only at the end of init, so it stays false if init returned early for CTA or if
     * StatsReporter.init threw.
     */
    private static boolean usageStatsInited;
    /**
     * Null until the first report after init, which fills it from StatsReporter.getInstance; later
     * calls reuse it.
     */
    private static StatsReporter usageStatsClient; // usage stats client

    /**
     * Renders the map for logging only, e.g. {count=3} gives "[count,3;\n]"; an empty map gives
     * "[]". Entry order follows the map's iteration order.
     */
    private static String formatProperties(Map<String, String> properties) {
        StringBuilder builder = new StringBuilder();
        builder.append("[");
        Set<Map.Entry<String, String>> entries = properties.entrySet();
        if (entries != null && !entries.isEmpty()) {
            for (Map.Entry<String, String> entry : entries) {
                builder.append(entry.getKey());
                builder.append(",");
                builder.append(entry.getValue());
                builder.append(";\n");
            }
        }
        builder.append("]");
        return builder.toString();
    }

    /**
     * Initializes usage stats with the application.
     */
    public static void init(Application application) {
        // Returning here leaves usageStatsInited false, so every later report also stops at its
        // init check.
        if (SystemUtils.isCta()) {
            AppLog.logDebugTagged(usageStatsTag, "init is cta ");
            return;
        }
        StatsConfig config = new StatsConfig();

        config.setEnabled(true);
        config.setDebug(false);

        // The config is passed on, as MigrationUsageStats does (it was built and then dropped).
        StatsReporter.init(application, PkgType.APP, appKey, config);
        // Reached only when StatsReporter.init returns normally.
        usageStatsInited = true;
    }

    /**
     * Reports an event on a page.
     */
    public static void onEvent(String actionName, String currentPage) {
        if (SystemUtils.isCta()) {
            AppLog.logDebugTagged(usageStatsTag, "  onEvent is cta ");
            return;
        }
        if (!usageStatsInited) {
            AppLog.logDebugTagged(usageStatsTag, "onEvent mUsageStatsInited " + usageStatsInited);
            return;
        }
        // The client is fetched after the guards, so it is never requested before
        // StatsReporter.init has run.
        if (usageStatsClient == null) {
            usageStatsClient = StatsReporter.getInstance();
        }
        try {
            Log.d(usageStatsTag, "One Event : actionName = " + actionName + " page = " + currentPage);
            // Null properties means the event is sent with no key/value data.
            usageStatsClient.onEvent(actionName, currentPage, null);
        } catch (Exception e) {
            AppLog.logError("onEvent -> " + e);
        }
    }

    /**
     * Wraps one key/value pair into a new single-entry map and reports it like
     * onEventWithProperties, e.g. key "count", value "5" sends {count=5}.
     */
    public static void onEventWithKeyValue(String actionName, String currentPage, String key, String value) {
        if (SystemUtils.isCta()) {
            AppLog.logDebugTagged(usageStatsTag, "  onEvent is cta ");
            return;
        }
        if (!usageStatsInited) {
            AppLog.logDebugTagged(usageStatsTag, "onEvent mUsageStatsInited " + usageStatsInited);
            return;
        }
        if (usageStatsClient == null) {
            usageStatsClient = StatsReporter.getInstance();
        }
        // A fresh map per call, so nothing is shared between reports.
        Map<String, String> property = new HashMap<String, String>();
        property.put(key, value);

        try {
            Log.d(usageStatsTag, "One Event : actionName = " + actionName + " page = " + currentPage +
                    " property = [ key = " + key + " value = " + value + "]");
            usageStatsClient.onEvent(actionName, currentPage, property);
        } catch (Exception e) {
            AppLog.logError("onEvent -> " + e);
        }
    }

    /**
     * Reports an event with properties on a page.
     */
    public static void onEventWithProperties(String actionName, String currentPage, Map<String, String> properties) {
        if (SystemUtils.isCta()) {
            AppLog.logDebugTagged(usageStatsTag, "  onEvent is cta ");
            return;
        }
        if (!usageStatsInited) {
            AppLog.logDebugTagged(usageStatsTag, "onEvent mUsageStatsInited " + usageStatsInited);
            return;
        }
        if (usageStatsClient == null) {
            usageStatsClient = StatsReporter.getInstance();
        }
        try {
            Log.d(usageStatsTag, "One Event : actionName = " + actionName + " page = " + currentPage +
                    " property = " + formatProperties(properties));
            // The caller's map is passed straight to the reporter, not copied.
            usageStatsClient.onEvent(actionName, currentPage, properties);
        } catch (Exception e) {
            AppLog.logError("onEvent -> " + e);
        }
    }

    /**
     * Reports that a page started.
     */
    public static void onPageStart(String currentPage) {
        if (SystemUtils.isCta()) {
            AppLog.logDebugTagged(usageStatsTag, "  onStart is cta ");
            return;
        }
        if (!usageStatsInited) {
            AppLog.logDebugTagged(usageStatsTag, "onStart mUsageStatsInited " + usageStatsInited);
            return;
        }
        if (usageStatsClient == null) {
            usageStatsClient = StatsReporter.getInstance();
        }

        try {
            Log.d(usageStatsTag, "page " + currentPage + " onStart()");
            // onPageStart and onPageStop are separate calls; pairing them for one page is left to
            // the caller.
            usageStatsClient.onPageStart(currentPage);
        } catch (Exception e) {
            AppLog.logError("onStart -> " + e);
        }
    }

    /**
     * Reports that a page stopped.
     */
    public static void onPageStop(String currentPage) {
        if (SystemUtils.isCta()) {
            AppLog.logDebugTagged(usageStatsTag, "  onStop is cta ");
            return;
        }
        if (!usageStatsInited) {
            AppLog.logDebugTagged(usageStatsTag, "onStop mUsageStatsInited " + usageStatsInited);
            return;
        }
        if (usageStatsClient == null) {
            usageStatsClient = StatsReporter.getInstance();
        }

        try {
            Log.d(usageStatsTag, "page " + currentPage + " onStop()");
            usageStatsClient.onPageStop(currentPage);
        } catch (Exception e) {
            AppLog.logError("onStop -> " + e);
        }
    }

}
