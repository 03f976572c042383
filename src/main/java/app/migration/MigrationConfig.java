/*
 * Holds the state of the current migration session in one process-wide instance: the peer's name,
 * device id and IMEI, this phone's role, the session id, status, timeout, transfer mode, retry
 * flag and protocol version. Other classes, such as MigrationUsageStats, read it through
 * getInstance and the getters, while the setters overwrite single fields with no validation. reset
 * clears only some per-session fields. getTransferState is the one value computed on demand rather
 * than stored.
 */
package app.migration;

import android.content.Context;

import app.wlan.WlanProtocol;

public final class MigrationConfig {
    /**
     * volatile so that the double-checked null test in getInstance sees a fully built object when
     * another thread created it.
     */
    private static volatile MigrationConfig instance = null;
    private static Object lock = new Object();
    private Context appContext;
    private boolean autoRetry;
    private boolean connected;
    private int flags;
    private String remoteDeviceId;
    private String remoteImei;
    private String remoteName;
    private String remoteVersion;
    private int role;
    private String sessionId;
    private int status;
    private long timeout;
    private int transferMode;
    private int protocolVersion;

    /**
     * Defaults are role 0, transfer mode 2, status and flags 0, timeout Long.MAX_VALUE, auto retry
     * on and protocol version 21. Only the application context is kept, so the singleton does not
     * hold on to an activity.
     */
    private MigrationConfig(Context context) {
        appContext = null;
        sessionId = null;
        remoteImei = null;
        remoteDeviceId = null;
        role = 0;
        transferMode = 2;
        status = 0;
        flags = 0;
        timeout = Long.MAX_VALUE;
        autoRetry = true;
        protocolVersion = 21;
        appContext = context.getApplicationContext();
    }

    /**
     * The context of the first call builds the instance; contexts passed on later calls are
     * ignored.
     */
    public static MigrationConfig getInstance(Context context) {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new MigrationConfig(context);
                }
            }
        }
        return instance;
    }

    /**
     * Clears the session id, the IMEI and the remote version, and restores transfer mode 2. Role,
     * remote name, device id, connected flag, status and timeout keep their values.
     */
    public void reset() {
        sessionId = null;
        remoteImei = null;
        transferMode = 2;
        remoteVersion = "";
    }

    public long getTimeout() {
        return timeout;
    }

    public String getRemoteName() {
        return remoteName;
    }

    public boolean isConnected() {
        return connected;
    }

    public String getRemoteImei() {
        return remoteImei;
    }

    public boolean isAutoRetry() {
        return autoRetry;
    }

    public String getRemoteDeviceId() {
        return remoteDeviceId;
    }

    public int getRole() {
        return role;
    }

    public String getSessionId() {
        return sessionId;
    }

    public int getStatus() {
        return status;
    }

    public int getTransferMode() {
        return transferMode;
    }

    /**
     * The side this phone takes in the migration: 0 the old phone that sends, 1 the new phone that
     * receives. The same value as getRole.
     */
    public int getMigrationType() {
        return role;
    }

    /**
     * Where the exchange of the app itself stands: 0 none, 1 the partner's newer app comes here,
     * 2 this phone's newer app goes to the partner.
     */
    public int getTransferState() {
        // Computed on each call from WlanProtocol's capability comparison, not read from a field.
        return WlanProtocol.getInstance(appContext).compareCapability();
    }

    public int getProtocolVersion() {
        return protocolVersion;
    }

    public void setTimeout(long timeout2) {
        timeout = timeout2;
    }

    public void setRemoteName(String remoteName2) {
        remoteName = remoteName2;
    }

    public void setConnected(boolean connected2) {
        connected = connected2;
    }

    public void setRemoteVersion(String remoteVersion2) {
        remoteVersion = remoteVersion2;
    }

    public void setRemoteImei(String remoteImei2) {
        remoteImei = remoteImei2;
    }

    public void setAutoRetry(boolean autoRetry2) {
        autoRetry = autoRetry2;
    }

    public void setRemoteDeviceId(String remoteDeviceId2) {
        remoteDeviceId = remoteDeviceId2;
    }

    public void setRole(int role2) {
        role = role2;
    }

    public void setSessionId(String sessionId2) {
        sessionId = sessionId2;
    }

    public void setStatus(int status2) {
        status = status2;
    }

    public void setTransferMode(int transferMode2) {
        transferMode = transferMode2;
    }

    public void setProtocolVersion(int version) {
        protocolVersion = version;
    }
}
