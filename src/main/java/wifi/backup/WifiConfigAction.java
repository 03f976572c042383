package wifi.backup;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;

import com.quadato.datamigration.R;
import com.quadato.datamigration.util.MzLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.List;

import backup.settings.BaseSettingsAction;
import transfer.ActionEvent;
import transfer.MigrationItem;

/**
 * The Wi-Fi networks sub-type (67845) of the system settings. The sender writes the saved
 * networks (passwords AES-encrypted) to WifiSettings/mz_backup_wifi.xml and sends it. The
 * receiver keeps the received file and adds the networks with restoreConfigs(), which needs Wi-Fi
 * on: right away when it already is, otherwise once SystemSettingsAction has switched it on.
 */
public class WifiConfigAction extends BaseSettingsAction {
    private static final String TAG = "WifiConfigAction";
    private static final String DIR = "WifiSettings";

    private String receivedPath;
    private boolean restored;

    public WifiConfigAction(Context context, WeakReference<Handler> handlerRef) {
        super(context, handlerRef);
        this.cacheKey = this.cacheKey + File.separator + DIR;
        this.backupFilePath = this.cacheKey + File.separator + "mz_backup_wifi.xml";
        this.actionType = 67845;
        this.enabled = false;
        this.hidden = false;
        this.priority = 2131230818;
        this.name = context.getString(R.string.action_name_wlan_password);
        this.nameResId = R.string.action_name_wlan_password;
    }

    /**
     * First call: writes the saved networks; with none, nothing is written and the sub-type stays
     * unprepared, so it sends nothing. Second call: posts the file.
     */
    @Override
    public boolean prepareData() {
        if (this.enabled) {
            if (isBatchAdded()) {
                MzLog.debugWithTag(TAG, " batch is add to wlanclientsession, so pass");
                return true;
            }
            postNotification(this.backupFilePath, "/Download/DataMigration" + File.separator + DIR, 67845);
            return true;
        }
        List<WifiNetworks.Network> networks = WifiNetworks.readConfigured(this.context);
        if (networks.isEmpty() || this.cancelFlag.get()) {
            MzLog.debugWithTag(TAG, "No Wi-Fi network to back up");
            this.totalLength = 0;
            return false;
        }
        OutputStream out = null;
        try {
            ensureDir(this.cacheKey);
            out = new FileOutputStream(this.backupFilePath);
            WifiNetworks.writeXml(out, networks);
        } catch (IOException e) {
            MzLog.errorWithException(TAG, "Failed to back up Wi-Fi networks", e);
            return false;
        } finally {
            closeQuietly(out);
        }
        this.totalLength = new File(this.backupFilePath).length();
        this.enabled = true;
        return true;
    }

    @Override
    public boolean handleTask(ActionEvent event) {
        return false;
    }

    /**
     * Keeps the received file and restores it at once when Wi-Fi is already on.
     */
    @Override
    public boolean handleFile(MigrationItem item) {
        this.receivedPath = buildFilePath(item);
        this.restored = false;
        MzLog.debugWithTag(TAG, "startRecoverImpl wifi settings: " + receivedPath);
        WifiManager manager = (WifiManager) this.context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        if (manager != null && manager.isWifiEnabled()) {
            restoreConfigs();
        }
        return true;
    }

    /**
     * True once a file has been received and its networks are not yet added.
     */
    public boolean isRestorePending() {
        return this.receivedPath != null && !this.restored;
    }

    /**
     * Adds the received networks and reports the sub-type finished. Nothing happens before a file
     * has been received or after it has been restored.
     */
    public void restoreConfigs() {
        if (!isRestorePending()) {
            MzLog.debugWithTag(TAG, "No Wi-Fi networks waiting to be restored");
            return;
        }
        InputStream in = null;
        boolean ok = true;
        try {
            in = new FileInputStream(this.receivedPath);
            int added = WifiNetworks.restore(this.context, WifiNetworks.readXml(in));
            MzLog.debugWithTag(TAG, "Restored Wi-Fi networks: " + added);
        } catch (IOException e) {
            MzLog.errorWithException(TAG, "Failed to restore Wi-Fi networks", e);
            ok = false;
        } finally {
            closeQuietly(in);
        }
        this.restored = true;
        if (this.listener != null) {
            this.listener.notifyFinished(this.actionType, ok);
        }
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                MzLog.errorWithException(TAG, "close", e);
            }
        }
    }

    @Override
    public int getCurrentCount() {
        return 1;
    }

    @Override
    public int getSelectedCount() {
        return 1;
    }
}
