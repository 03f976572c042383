/*
 * Backs up and restores VPN profiles as one migration item. On backup, prepareData loads each
 * stored profile whose type is in allowedTypes through the VpnKeyStore, copies it into a VpnData
 * with the password encrypted, and Java-serializes the list to backupFilePath. On restore,
 * handleFile deserializes such a list, turns each entry back into a VpnProfile with the password
 * decrypted, and saves it. The keyStore field stays null until init() succeeds, so init must run
 * before loadVpnList or handleFile use it. keyPrefix is put in front of every profile name passed
 * to the key store.
 */
package vpn;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.android.internal.net.VpnProfile;
import com.quadato.datamigration.R;
import com.quadato.datamigration.data.vpn.VpnData;
import com.quadato.datamigration.util.MzLog;
import com.quadato.datamigration.util.ReflectUtils;
import com.quadato.datamigration.util.SystemUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import backup.settings.BaseSettingsAction;

import transfer.ActionEvent;
import transfer.MigrationItem;

import app.crypto.AesCrypto;

public class VpnBackupAction extends BaseSettingsAction
{
    /**
     * cacheKey and backupFilePath are built by appending to the cacheKey the base class set. With
     * a base cacheKey of C, the file lands at C/VpnSettings/mz_backup_vpn.xml. It is written with
     * ObjectOutputStream, so its content is a Java object stream despite the .xml name.
     */
    public VpnBackupAction(final Context context, final WeakReference<Handler> weakReference) {
        super(context, weakReference);
        this.keyPrefix = null;
        this.keyStore = null;
        this.allowedTypes = new int[] { 0, 1, 3 };
        this.context = context;
        this.cacheKey = this.cacheKey + File.separator + "VpnSettings";
        this.backupFilePath = this.cacheKey + File.separator + "mz_backup_vpn.xml";
        this.actionType = 67846;
        // enabled stays false until a backup file has been written; prepareData sets it after a
        // successful write and from then on only posts the existing file.
        this.enabled = false;
        this.hidden = false;
        // priority is the icon getPriority() hands to ImageView.setImageResource, so it must name a
        // drawable; an integer or id resource there showed no icon.
        this.priority = R.drawable.bucket_vpn_settings;
        this.name = context.getString(R.string.vpn_notitle);
        this.nameResId = R.string.vpn_notitle;
        // The prefix is read by reflection from the platform Credentials.VPN constant, with the
        // literal "VPN_" as fallback. Backup and restore must use the same prefix, because
        // VpnKeyStore checks it and strips it before calling the service.
        this.keyPrefix = (String) ReflectUtils.getStaticFieldByName("android.security.Credentials", "VPN");
        if (this.keyPrefix == null) {
            this.keyPrefix = "VPN_";
        }
    }
    
    /**
     * Returns null rather than an empty list on cancellation or on any exception, and prepareData
     * treats null as failure. Since listVpnKeys returns an empty array instead of null when no
     * service is reachable, that case yields an empty list and the backup still proceeds. Keys
     * whose profile fails to decode, or whose type is outside allowedTypes, are skipped.
     */
    private ArrayList<VpnData> loadVpnList() {
        final ArrayList<VpnData> list = new ArrayList<VpnData>();
        try {
            final String[] vpnKeys = this.keyStore.listVpnKeys(this.keyPrefix);
            if (vpnKeys == null) {
                MzLog.errorMessage("VpnAction", "VPN keys is null!");
                return null;
            }
            final String[] keyArray = vpnKeys;
            for (int length = keyArray.length, i = 0; i < length; ++i) {
                final String key = keyArray[i];
                // loadVpnProfile receives prefix+key together with the same prefix, so its prefix
                // check passes and it strips back to the bare key; for example, with prefix "VPN_"
                // and key "abc" it is given "VPN_abc" and queries "abc".
                final VpnProfile profile = VpnProfile.decode(key, this.keyStore.loadVpnProfile(this.keyPrefix + key, this.keyPrefix));
                if (profile != null) {
                    if (SystemUtils.containsInt(this.allowedTypes, profile.type)) {
                        // Cancellation is checked only for profiles that pass the type filter, so
                        // a run of skipped profiles is not interrupted.
                        if (this.cancelFlag.get()) {
                            return null;
                        }
                        list.add(this.toVpnData(profile));
                    }
                }
            }
            return list;
        }
        catch (Exception ex) {
            MzLog.error("VpnAction", ex);
            return null;
        }
    }
    
    /**
     * Copies the profile field by field. Only the password is transformed, via AesCrypto.encrypt.
     * An encryption failure stores an empty password instead of aborting the backup.
     */
    private VpnData toVpnData(final VpnProfile vpnProfile) {
        final VpnData vpnData = new VpnData(vpnProfile.key);
        vpnData.setName(vpnProfile.name);
        vpnData.setType(vpnProfile.type);
        vpnData.setServer(vpnProfile.server);
        vpnData.setUsername(vpnProfile.username);
        try {
            vpnData.setPassword(AesCrypto.encrypt(vpnProfile.password));
        }
        catch (Exception ex) {
            MzLog.errorWithException("VpnAction", "Error to encrypt vpn password: ", ex);
            vpnData.setPassword("");
        }
        vpnData.setDnsServers(vpnProfile.dnsServers);
        vpnData.setSearchDomains(vpnProfile.searchDomains);
        vpnData.setRoutes(vpnProfile.routes);
        vpnData.setMppe(vpnProfile.mppe);
        vpnData.setL2tpSecret(vpnProfile.l2tpSecret);
        vpnData.setIpsecIdentifier(vpnProfile.ipsecIdentifier);
        vpnData.setIpsecSecret(vpnProfile.ipsecSecret);
        vpnData.setIpsecUserCert(vpnProfile.ipsecUserCert);
        vpnData.setIpsecCaCert(vpnProfile.ipsecCaCert);
        vpnData.setIpsecServerCert(vpnProfile.ipsecServerCert);
        vpnData.setSaveLogin(vpnProfile.saveLogin);
        return vpnData;
    }
    
    /**
     * Mirror of toVpnData. It must set the same fields for a backup and restore round trip to keep
     * a profile intact. A password that fails to decrypt becomes an empty string, and the profile
     * is still restored.
     */
    private VpnProfile toVpnProfile(final VpnData vpnData) {
        final VpnProfile vpnProfile = new VpnProfile(vpnData.getKey());
        vpnProfile.name = vpnData.getName();
        vpnProfile.type = vpnData.getType();
        vpnProfile.server = vpnData.getServer();
        vpnProfile.username = vpnData.getUsername();
        try {
            vpnProfile.password = AesCrypto.decrypt(vpnData.getPassword());
        }
        catch (Exception ex) {
            MzLog.errorWithException("VpnAction", "Error to decrypt vpn password: ", ex);
            vpnProfile.password = "";
        }
        vpnProfile.dnsServers = vpnData.getDnsServers();
        vpnProfile.searchDomains = vpnData.getSearchDomains();
        vpnProfile.routes = vpnData.getRoutes();
        vpnProfile.mppe = vpnData.isMppe();
        vpnProfile.l2tpSecret = vpnData.getL2tpSecret();
        vpnProfile.ipsecIdentifier = vpnData.getIpsecIdentifier();
        vpnProfile.ipsecSecret = vpnData.getIpsecSecret();
        vpnProfile.ipsecUserCert = vpnData.getIpsecUserCert();
        vpnProfile.ipsecCaCert = vpnData.getIpsecCaCert();
        vpnProfile.ipsecServerCert = vpnData.getIpsecServerCert();
        vpnProfile.saveLogin = vpnData.getSaveLogin();
        return vpnProfile;
    }
    
    /**
     * Returns null for a missing or unreadable file, for a stream naming any class other than
     * ArrayList or VpnData, or when the top-level object is not an ArrayList. In the second case,
     * the InvalidClassException thrown by resolveClass lands in the catch below. The cast to
     * ArrayList<VpnData> is unchecked.
     */
    private ArrayList<VpnData> readVpnListFromFile(final String path) {
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(path);
            // Only the list and its VPN entries may be read from a received file.
            final Object object = new ObjectInputStream(fileInputStream) {
                @Override
                protected Class<?> resolveClass(final ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    if (!desc.getName().equals(ArrayList.class.getName()) && !desc.getName().equals(VpnData.class.getName())) {
                        throw new InvalidClassException(desc.getName(), "not a VPN list");
                    }
                    return super.resolveClass(desc);
                }
            }.readObject();
            if (object instanceof ArrayList) {
                return (ArrayList<VpnData>) object;
            }
            MzLog.errorMessage("VpnAction", "The instance is not arraylist.");
            return null;
        }
        catch (Exception ex) {
            MzLog.errorWithException("VpnAction", "readFromFile Exception : ", ex);
            return null;
        }
        finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                }
                catch (IOException ex) {
                    MzLog.error("VpnAction", ex);
                }
            }
        }
    }
    
    /**
     * Returns the file length in bytes, or -1 on an I/O failure; prepareData treats -1 as the
     * failure marker. An existing file is truncated by FileOutputStream. The length is read after
     * flush, which pushes the serialized bytes into the unbuffered file stream, so it counts the
     * full content.
     */
    private long writeVpnListToFile(final ArrayList<VpnData> list) {
        final File file = new File(this.backupFilePath);
        FileOutputStream fileOutputStream = null;
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
            fileOutputStream = new FileOutputStream(file);
            final ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream);
            objectOutputStream.writeObject(list);
            objectOutputStream.flush();
            return file.length();
        }
        catch (FileNotFoundException ex) {
            MzLog.error("VpnAction", ex);
        }
        catch (IOException ex) {
            MzLog.error("VpnAction", ex);
        }
        finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                }
                catch (IOException ex) {
                    MzLog.error("VpnAction", ex);
                }
            }
        }
        return -1L;
    }
    
    /**
     * Works in two phases. The first successful call builds the backup file and sets enabled.
     * Later calls only post a notification for that file, with a destination under
     * /Download/DataMigration/VpnSettings. A load failure, cancellation or failed write returns
     * false and leaves enabled false, so the next call builds the file again.
     */
    @Override
    public boolean prepareData() {
        if (this.enabled) {
            this.postNotification(this.backupFilePath, "/Download/DataMigration" + File.separator + "VpnSettings", 67846);
        }
        else {
            MzLog.debugWithTag("VpnAction", "startBackupImpl vpn config");
            final ArrayList<VpnData> vpnList = this.loadVpnList();
            if (vpnList == null) {
                return false;
            }
            try {
                // A failure to create the cache directory is only printed; the write below reports
                // any failure that results from it.
                this.ensureDir(this.cacheKey);
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
            if (this.cancelFlag.get()) {
                return false;
            }
            this.totalLength = this.writeVpnListToFile(vpnList);
            if (this.totalLength == -1L) {
                // Reset so that a failed backup reports 0 bytes rather than the -1 marker.
                this.totalLength = 0L;
                return false;
            }
            this.enabled = true;
        }
        return true;
    }
    
    @Override
    public boolean handleTask(final ActionEvent actionEvent) {
        // Restore goes through handleFile; this entry point always reports failure.
        MzLog.errorMessage("VpnAction", "Should not call this method when restoring vpn settings!");
        return false;
    }
    
    @Override
    public boolean handleFile(final MigrationItem migrationItem) {
        try {
            if (this.keyPrefix == null) {
                return false;
            }
            final String filePath = this.buildFilePath(migrationItem);
            MzLog.debugWithTag("VpnAction", "startRecoverImpl vpn settings : " + filePath);
            final ArrayList<VpnData> vpnListFromFile = this.readVpnListFromFile(filePath);
            if (vpnListFromFile == null) {
                MzLog.debugWithTag("VpnAction", "vpnList is null.");
                return false;
            }
            for (final VpnData vpnData : vpnListFromFile) {
                final VpnProfile vpnProfile = this.toVpnProfile(vpnData);
                this.keyStore.saveVpnProfile(this.keyPrefix + vpnProfile.key, vpnProfile.encode(), this.keyPrefix);
            }
            this.listener.notifyFinished(this.actionType, true);
        }
        catch (Exception ex) {
            MzLog.error("VpnAction", ex);
            return false;
        }
        return true;
    }
    
    @Override
    protected boolean init() {
        try {
            this.keyStore = VpnKeyStore.getInstance();
            return true;
        }
        catch (Throwable t) {
            MzLog.errorMessage("VpnAction", "init VPN Action Exception : " + Log.getStackTraceString(t));
            return false;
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
    
    /**
     * Profile type codes accepted for backup; profiles of other types are left out of the file.
     */
    private int[] allowedTypes;
    private String keyPrefix;
    private VpnKeyStore keyStore;
}
