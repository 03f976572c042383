/*
 * Collects usage statistics for a migration session and sends them as named events through
 * StatsReporter, and as a batch through StatsUploader. As a SessionCallback it follows the
 * session: onRetry stamps the start time, onCount updates the transfer speed and failure flag,
 * onError resets the per-session parameters and reports a connect result, and onPauseCallback
 * sends the final session reports once per start time. The report methods send single events from
 * elsewhere in the app. Session ids come from MigrationConfig and per-action counts from
 * ActionManager. When SystemUtils.isCta() is true, nothing is reported.
 */
package app.migration;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import app.migration.action.AppTransferAction;
import app.wlan.WlanProtocol;
import com.meizu.statsapp.v3.PkgType;
import com.quadato.datamigration.data.ActionBase;
import com.quadato.datamigration.data.ActionManager;
import com.quadato.datamigration.util.MzLog;
import com.quadato.datamigration.util.PackageInstallCodes;
import com.quadato.datamigration.util.SystemUtils;
import stats.StatsConfig;
import stats.StatsReporter;
import transfer.MigrationItem;
import upload.StatsUploader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MigrationUsageStats extends SessionCallback {
    private static MigrationUsageStats instance = null;
    private static Object lock = new Object();
    private Context context;
    /**
     * Per-session flags (wait, transfer, recover) plus session id, IMEI and role. resetEventParams
     * refills it, and it is sent as status_detail.
     */
    private Map<String, String> eventParams;
    private MigrationConfig config = null;
    private ActionManager migrationData = null;
    /**
     * Copied from MigrationConfig only in onError and 0 until then. It picks success or current
     * counts in buildActionDetails; only role 1 gets the recover flag and the install details.
     */
    private int role = 0;
    /**
     * Transfer rate in bytes per second, computed in onCount.
     */
    private long speed;
    private StatsReporter statsClient = null;
    /**
     * -1 means no session is being timed. onPauseCallback sends nothing while this is not
     * positive, and sets it back to -1 after reporting.
     */
    private long startTime = -1;
    private StatsUploader uploader = null;

    public MigrationUsageStats(Context ctx) {
        context = ctx;
        config = MigrationConfig.getInstance(ctx);
        migrationData = ActionManager.getInstance(ctx);
        eventParams = new HashMap();
        // statsClient and uploader stay null when isCta is true, which is why each report and
        // callback method checks isCta before using them.
        if (!SystemUtils.isCta()) {
            MzLog.debugWithTag("MigrationUsageStats", " is not cta version");
            statsClient = StatsReporter.getInstance();
            uploader = StatsUploader.getInstance(ctx);
        }
    }

    /**
     * Maps the name of each selected sender action to a count: successes when role is 0, the
     * current count otherwise. For example, a selected image action with 40 successes on role 0
     * yields "image" -> "40".
     */
    private Map<String, String> buildActionDetails() {
        if (SystemUtils.isCta()) {
            MzLog.debugWithTag("MigrationUsageStats", " isCta so return");
            return null;
        }
        Map<String, String> details = new HashMap();
        List<ActionBase> actions = migrationData.getSenderActionList();
        int count = actions.size();
        for (int i = 0; i < count; i++) {
            ActionBase action = actions.get(i);
            if (action.isSelected()) {
                String key = actionName(action.getActionType());
                int totalCount = this.role == 0 ? action.getSuccessCount() : action.getCurrentCount();
                details.put(key, String.valueOf(totalCount));
            }
        }
        details.put("migration_session_id", this.config.getSessionId());
        details.put("remote_imei", this.config.getRemoteImei());
        return details;
    }

    /**
     * Returns the shared eventParams map itself, so the recover flag written here stays in it
     * until resetEventParams. Role 1 gets recover 1 only when no action failed.
     */
    private Map<String, String> buildStatusDetail() {
        if (SystemUtils.isCta()) {
            MzLog.debugWithTag("MigrationUsageStats", " isCta so return");
            return null;
        }
        if (this.role == 1) {
            if (this.migrationData.countFailedActions() == 0) {
                this.eventParams.put("recover", "1");
            } else {
                this.eventParams.put("recover", "0");
            }
        }
        return this.eventParams;
    }

    /**
     * Works only for role 1, and only when the action registered under type 257 is an
     * AppTransferAction; otherwise it returns null. Each install result with a non-null code gives
     * one map.
     */
    private List<Map<String, String>> buildInstalledAppList() {
        if (SystemUtils.isCta()) {
            MzLog.debugWithTag("MigrationUsageStats", " isCta so return");
            return null;
        }
        MzLog.debugWithTag("MigrationUsageStats", "getInstallAppMapList");
        List<Map<String, String>> resultList = null;
        if (this.role != 1) {
            return null;
        }
        ActionBase action = this.migrationData.getAction(257);
        if (action == null || !(action instanceof AppTransferAction)) {
            return null;
        }
        resultList = new ArrayList();
        Map<String, Integer> installResult = ((AppTransferAction) action).getInstallResults();
        PackageManager pm = this.context.getPackageManager();
        for (Map.Entry<String, Integer> appResult : installResult.entrySet()) {
            Integer resultCode = appResult.getValue();
            if (resultCode != null) {
                String packageName = appResult.getKey();
                Map<String, String> stringResultMap = new HashMap();
                stringResultMap.put("package_name", packageName);
                stringResultMap.put("install_status", String.valueOf(resultCode));
                // Name and version are looked up only for apps that installed. A failed lookup is
                // logged, and the map is still added with just the package name and status.
                if (resultCode.intValue() == PackageInstallCodes.installSucceeded) {
                    try {
                        ApplicationInfo info = pm.getApplicationInfo(packageName, 128);
                        PackageInfo packageInfo = pm.getPackageInfo(packageName, 1);
                        String versionName = packageInfo.versionName;
                        String appName = pm.getApplicationLabel(info).toString();
                        int versionCode = packageInfo.versionCode;
                        stringResultMap.put("app_name", appName);
                        stringResultMap.put("version_name", versionName);
                        stringResultMap.put("version_code", String.valueOf(versionCode));
                    } catch (Exception e) {
                        MzLog.errorMessage("MigrationUsageStats", packageName + " get Info Exception : " + e);
                    }
                }
                resultList.add(stringResultMap);
            }
        }
        return resultList;
    }

    /**
     * Takes the lock on every call; the context given first builds the single instance.
     */
    public static MigrationUsageStats getInstance(Context context) {
        MigrationUsageStats migrationUsageStats;
        synchronized (lock) {
            if (instance == null) {
                instance = new MigrationUsageStats(context);
            }
            migrationUsageStats = instance;
        }
        return migrationUsageStats;
    }

    /**
     * start_time is the value set by onRetry and finish_time is now, both in milliseconds.
     */
    private Map<String, String> buildServiceParams() {
        if (SystemUtils.isCta()) {
            MzLog.debugWithTag("MigrationUsageStats", " isCta so return");
            return null;
        }
        Map<String, String> details = new HashMap();
        details.put("start_time", String.valueOf(this.startTime));
        details.put("finish_time", String.valueOf(System.currentTimeMillis()));
        details.put("remote_imei", this.config.getRemoteImei());
        details.put("migration_session_id", this.config.getSessionId());
        return details;
    }

    private Map<String, String> buildSummaryParams() {
        if (SystemUtils.isCta()) {
            MzLog.debugWithTag("MigrationUsageStats", " isCta so return");
            return null;
        }
        Map<String, String> params = new HashMap();
        params.put("product_model", Build.MODEL);
        params.put("sdk_int", String.valueOf(Build.VERSION.SDK_INT));
        params.put("system_display", Build.DISPLAY);
        params.put("role", String.valueOf(this.role));
        params.put("speed", String.valueOf(this.speed));
        params.put("total_length", String.valueOf(this.migrationData.getTotalLength()));
        params.put("status", String.valueOf(this.migrationData.getStatusReason()));
        params.put("fail_count", String.valueOf(this.migrationData.countFailedActions()));
        params.put("use_5g", String.valueOf(WlanProtocol.getInstance(this.context).getAdoptedCapability().isSupport5G()));
        params.put("migration_session_id", this.config.getSessionId());
        params.put("remote_imei", this.config.getRemoteImei());
        // The auto retry flag is sent as 1 or 0 under this key.
        params.put("remote_meizu", this.config.isAutoRetry() ? String.valueOf(1) : String.valueOf(0));
        // 1 when the ActionManager mode is 2, otherwise 0.
        params.put("key_is_retrans", String.valueOf(this.migrationData.getMode() == 2 ? 1 : 0));
        List<ActionBase> actions = this.migrationData.getSenderActionList();
        int count = actions.size();
        for (int i = 0; i < count; i++) {
            ActionBase action = actions.get(i);
            // Each selected action with status 5 adds a key such as fail_image with the value -1.
            if (action.isSelected() && action.getStatus() == 5) {
                params.put("fail_" + actionName(action.getActionType()), "-1");
            }
        }
        return params;
    }

    /**
     * Sets up the reporting library once for the application: debug off, the platform flag taken
     * from SystemUtils, then StatsReporter.init.
     */
    public static void init(Application application) {
        if (SystemUtils.isCta()) {
            MzLog.debugWithTag("MigrationUsageStats", " isCta so return");
            return;
        }
        StatsConfig statsConfig = new StatsConfig();
        statsConfig.setDebug(false);
        if (SystemUtils.isFlymeOs()) {
            statsConfig.setFlymeEnabled(true);
        } else {
            statsConfig.setFlymeEnabled(false);
        }
        StatsReporter.init(application, PkgType.APP, "YOUR_STATS_APP_KEY", statsConfig);
    }

    /**
     * Starts a fresh set of session flags, with wait and transfer at 0, and the session id, IMEI
     * and role taken from the config and the role field.
     */
    private void resetEventParams() {
        this.eventParams.clear();
        this.eventParams.put("migration_session_id", this.config.getSessionId());
        this.eventParams.put("remote_imei", this.config.getRemoteImei());
        this.eventParams.put("role", String.valueOf(this.role));
        this.eventParams.put("wait", "0");
        this.eventParams.put("transfer", "0");
    }

    public void reportConnectInfoClicked() {
        if (SystemUtils.isCta()) {
            MzLog.debugWithTag("MigrationUsageStats", " isCta so return");
            return;
        }
        this.statsClient.onEvent("event_connectinfo_clicked", "migration_event", null);
    }

    /**
     * Only statuses 0 and 1 produce an event; any other value, including an error code passed in
     * by onError, is dropped.
     */
    public void reportConnect(int connectRole, int connectStatus) {
        if (SystemUtils.isCta()) {
            MzLog.debugWithTag("MigrationUsageStats", " isCta so return");
        } else if (connectStatus == 0 || connectStatus == 1) {
            Map<String, String> params = new HashMap<>();
            params.put("migration_session_id", this.config.getSessionId());
            params.put("role", String.valueOf(connectRole));
            params.put("connect_status", String.valueOf(connectStatus));
            params.put("connect_end", String.valueOf(System.currentTimeMillis()));
            this.statsClient.onEvent("event_connect", "migration_event", params);
        }
    }

    public void reportConnectWifi() {
        if (SystemUtils.isCta()) {
            MzLog.debugWithTag("MigrationUsageStats", " isCta so return");
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("migration_session_id", this.config.getSessionId());
        this.statsClient.onEvent("event_connect_wifi", "migration_event", params);
    }

    public void reportDisconnected(int wifiState) {
        if (SystemUtils.isCta()) {
            MzLog.debugWithTag("MigrationUsageStats", " isCta so return");
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("migration_session_id", this.config.getSessionId());
        // Role here is read from the config directly, not from the role field that onError sets.
        params.put("role", String.valueOf(this.config.getRole()));
        params.put("wifi_state", String.valueOf(wifiState));
        this.statsClient.onEvent("event_disconnected", "migration_event", params);
    }

    public void reportPhoneRecycle() {
        if (SystemUtils.isCta()) {
            MzLog.debugWithTag("MigrationUsageStats", " isCta so return");
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("key_phone_recycle", String.valueOf(1));
        this.statsClient.onEvent("event_phone_recycle", "migration_event", params);
    }

    public void reportClient(Map<String, String> clientModelMap, String SessionId) {
        if (SystemUtils.isCta()) {
            MzLog.debugWithTag("MigrationUsageStats", " isCta so return");
            return;
        }
        // Writes the session id into the caller's own map, which is then sent as is.
        clientModelMap.put("migration_session_id", SessionId);
        this.statsClient.onEvent("migration_client", "migration_event", clientModelMap);
    }

    public void reportClientModel(Map<String, String> clientModelMap, String SessionId) {
        if (SystemUtils.isCta()) {
            MzLog.debugWithTag("MigrationUsageStats", " isCta so return");
            return;
        }
        clientModelMap.put("migration_session_id", SessionId);
        this.statsClient.onEvent("migration_client_model", "migration_event", clientModelMap);
    }

    public void reportStartActivity(String activityClassName) {
        if (SystemUtils.isCta()) {
            MzLog.debugWithTag("MigrationUsageStats", " isCta so return");
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("start_activity", activityClassName);
        this.statsClient.onEvent("start_activity", "migration_event", params);
    }

    public void reportUserCancel() {
        if (SystemUtils.isCta()) {
            MzLog.debugWithTag("MigrationUsageStats", " isCta so return");
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("migration_session_id", this.config.getSessionId());
        this.statsClient.onEvent("event_user_cancel", "migration_event", params);
    }

    /**
     * Sends service, summary, action detail and status detail events, then one install_app_detail
     * event per installed app. Only the first three are also batched to the uploader. Resetting
     * startTime to -1 at the end makes a repeated pause send nothing until onRetry sets a new
     * start.
     */
    @Override
    public void onPauseCallback() {
        if (SystemUtils.isCta()) {
            MzLog.debugWithTag("MigrationUsageStats", " isCta so return");
        } else if (this.startTime <= 0) {
            MzLog.debugWithTag("MigrationUsageStats", "The start time is invalid.");
        } else {
            String sessionId = this.config.getSessionId();
            ArrayList<StatsUploader.Entry> entries = new ArrayList<>();
            Map<String, String> details = buildServiceParams();
            this.statsClient.onEvent("migration_service", "migration_event", details);
            entries.add(new StatsUploader.Entry("migration_service", sessionId, details));
            Map<String, String> summary = buildSummaryParams();
            this.statsClient.onEvent("migration_summery", "migration_event", summary);
            entries.add(new StatsUploader.Entry("migration_summery", sessionId, summary));
            Map<String, String> actions = buildActionDetails();
            this.statsClient.onEvent("action_detail", "migration_event", actions);
            entries.add(new StatsUploader.Entry("action_detail", sessionId, actions));
            Map<String, String> status = buildStatusDetail();
            this.statsClient.onEvent("status_detail", "migration_event", status);
            List<Map<String, String>> installApps = buildInstalledAppList();
            // Null when role is not 1 or no AppTransferAction is registered, so no install events
            // are sent then.
            if (installApps != null) {
                for (Map<String, String> app : installApps) {
                    this.statsClient.onEvent("install_app_detail" , "migration_event", app);
                }
            }
            this.uploader.upload(entries);
            this.startTime = -1;
        }
    }

    @Override
    public void onError(int errorCode) {
        if (SystemUtils.isCta()) {
            MzLog.debugWithTag("MigrationUsageStats", " isCta so return");
            return;
        }
        // The only place where the role field is refreshed from the config.
        int currentRole = this.config.getRole();
        this.role = currentRole;
        resetEventParams();
        // The error code doubles as the connect status, so only codes 0 and 1 lead to an event.
        reportConnect(currentRole, errorCode);
    }

    @Override
    public void onCount(int count) {
        if (SystemUtils.isCta()) {
            MzLog.debugWithTag("MigrationUsageStats", " isCta so return");
            return;
        }
        // Speed is transferred bytes times 1000 over elapsed milliseconds: 50,000,000 bytes in
        // 10,000 ms gives 5,000,000 bytes per second. A zero interval uses the byte count itself,
        // to avoid dividing by zero.
        long now = System.currentTimeMillis();
        long dur = now - this.startTime;
        if (dur == 0) {
            this.speed = this.migrationData.getTransferredBytes();
        } else {
            this.speed = (this.migrationData.getTransferredBytes() * 1000L) / dur;
        }
        MzLog.debugWithTag("MigrationUsageStats", "onShareComplete mSpeed : " + this.speed);
        // Any count that MigrationItem does not treat as success marks the session with transfer
        // 1.
        if (!MigrationItem.isSuccess(count)) {
            this.eventParams.put("transfer", "1");
        }
    }

    @Override
    public void onRetry() {
        if (SystemUtils.isCta()) {
            MzLog.debugWithTag("MigrationUsageStats", " isCta so return");
            return;
        }
        // Starts timing the session and marks that it had to wait.
        this.startTime = System.currentTimeMillis();
        this.eventParams.put("wait", "1");
    }

    public void reportAppCreate() {
        if (SystemUtils.isCta()) {
            MzLog.debugWithTag("MigrationUsageStats", " isCta so return");
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("application_create", String.valueOf(1));
        // Sent with the package name as its category rather than migration_event.
        this.statsClient.onEvent("migration_event_app", this.context.getPackageName(), params);
    }

    public void reportBootType(int state) {
        if (SystemUtils.isCta()) {
            MzLog.debugWithTag("MigrationUsageStats", " isCta so return");
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("boot_type", String.valueOf(state));
        this.statsClient.onEvent("boot_type", "migration_event", params);
    }

    public void reportConnectFailed() {
        if (SystemUtils.isCta()) {
            MzLog.debugWithTag("MigrationUsageStats", " isCta so return");
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("migration_session_id", this.config.getSessionId());
        this.statsClient.onEvent("event_connect_failed", "migration_event", params);
    }

    /**
     * Names used as map keys and as fail_ suffixes. For example 519 gives "movie", 258 gives
     * "sms", and any code not listed, such as 261, gives "unknown".
     */
    private String actionName(int type) {
        switch (type) {
            case 265:
                return "settings";
            case 518:
                return "image";
            case 519:
                return "movie";
            case 520:
                return "music";
            case 522:
                return "file";
            case 523:
                return "micromsg";
            default:
                switch (type) {
                    case 257:
                        return "app";
                    case 258:
                        return "sms";
                    case 259:
                        return "contact";
                    case 260:
                        return "calllog";
                    default:
                        return "unknown";
                }
        }
    }
}
