package app.crypto;

import android.content.Context;
import com.quadato.datamigration.backup.utils.ZipUtils;
import android.net.wifi.WifiManager;

import com.quadato.datamigration.backup.controll.ActionBase;
import com.quadato.datamigration.backup.data.ItemInfo;
import com.quadato.datamigration.backup.data.RecordItem;
import com.quadato.datamigration.backup.exception.BackupException;
import com.quadato.datamigration.backup.ui.ItemContentViewData;
import com.quadato.datamigration.backup.utils.AppLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import wifi.backup.WifiNetworks;

/**
 * The Wi-Fi passwords item (code 7) of the local backup: prepare() writes the saved networks, with
 * their passwords AES-encrypted, to WlanPwd/wifi_config.xml in the record; execute() switches
 * Wi-Fi on if needed and adds back the networks the device does not have yet.
 */
public class WifiAction extends ActionBase {
    private static final String TAG = "WifiAction";
    private static final String DIR = "WlanPwd";
    private static final String FILE = "wifi_config.xml";

    public WifiAction(Context context, RecordItem recordItem, ItemInfo itemInfo, ItemContentViewData viewData) {
        super(context, recordItem, itemInfo, viewData);
    }

    @Override
    public void prepare() throws BackupException {
        List<WifiNetworks.Network> networks = WifiNetworks.readConfigured(context);
        String dir = recordItem.getRecordDir() + File.separator + DIR;
        ensureDirectory(dir);
        if (stopped) {
            return;
        }
        OutputStream out = null;
        try {
            out = new FileOutputStream(dir + File.separator + FILE);
            WifiNetworks.writeXml(out, networks);
        } catch (IOException e) {
            AppLog.logErrorTaggedWithException(TAG, "Wi-Fi backup failed", e);
            throw new BackupException(this);
        } finally {
            close(out);
        }
        itemInfo.setCount(networks.size());
        notifyProgress();
    }

    @Override
    @SuppressWarnings("deprecation")
    public void execute() throws BackupException {
        // A zipped record's WlanPwd folder is unpacked into the record's directory first: the
        // restore reads that folder, which zipping the record removed.
        ZipUtils.extractRecordFolder(recordItem, "WlanPwd");
        File file = new File(recordItem.getRecordDir() + File.separator + DIR + File.separator + FILE);
        if (!file.exists()) {
            AppLog.logErrorTagged(TAG, "No Wi-Fi backup in " + file);
            throw new BackupException(this);
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            List<WifiNetworks.Network> networks = WifiNetworks.readXml(in);
            // WifiManager takes networks only while Wi-Fi is on.
            WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (!manager.isWifiEnabled()) {
                manager.setWifiEnabled(true);
            }
            int added = WifiNetworks.restore(context, networks);
            AppLog.logDebugTagged(TAG, "restored Wi-Fi networks: " + added + " of " + networks.size());
        } catch (IOException e) {
            AppLog.logErrorTaggedWithException(TAG, "Wi-Fi restore failed", e);
            throw new BackupException(this);
        } finally {
            close(in);
        }
        notifyProgress();
    }

    private static void close(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                AppLog.logErrorTaggedWithException(TAG, "close", e);
            }
        }
    }

    @Override
    public void setFinished(boolean finished) {
    }

    /**
     * Backup and restore each report a single step.
     */
    @Override
    public int backupStep() throws BackupException {
        return 1;
    }

    @Override
    public int recoverStep() throws BackupException {
        return 1;
    }
}
