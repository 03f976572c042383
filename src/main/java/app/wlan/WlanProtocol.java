/*
 * Negotiates transfer capabilities with a peer and answers feature questions from the result. A
 * process-wide instance holds this device's own CapabilityInfo, built from the context, and the
 * adopted one, built from the peer's HeaderSet and merged with the own so it keeps only the shared
 * subset. compareCapability compares the two version codes to decide whether either side should
 * update, and the merge uses that answer for 5 GHz support. isProtocolSupported checks the adopted
 * protocol against a fixed minimum table; isAppSupported and isPackageEnabled answer per package
 * from installed versions and from flags set by updateBandSupport.
 */
package app.wlan;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.quadato.datamigration.util.MzLog;
import com.quadato.datamigration.util.PackageUtils;
import com.quadato.datamigration.util.SystemUtils;
import com.quadato.datamigration.util.WifiManagerUtil;

import java.util.HashMap;
import java.util.Map;

import app.migration.MigrationConfig;

public class WlanProtocol {

    /**
     * Built once under instanceLock by the first getInstance call; contexts passed later are
     * ignored.
     */
    private static WlanProtocol instance;

    private Context context = null;

    /**
     * The peer's capability merged with the own one; written under lock by updateAdoptedCapability
     * and cleared by reset.
     */
    private CapabilityInfo mAdoptedCapability;
    private CapabilityInfo mOwnCapability;
    private boolean mEnterFromBootUpApplication;
    private boolean mRemoteInSetupMode = false;
    private boolean isSupport5Gcountry = false;
    private static Object instanceLock = new Object();

    // <protocol version, min oppsite protocol version>
    private static final Map<Integer, Integer> sMinProtocolVersion = new HashMap<Integer, Integer>();
    private static final Map<String, Integer> sMinPackageVersionName =
            new HashMap<>();
    /**
     * Filled only by updateBandSupport; a package with no entry counts as disabled.
     */
    private Map<String, Boolean> sPackageEnabled = new HashMap<>();
    private Object lock = new Object();

    static {
        // Example: 0x10907 needs 4, so a peer merged down to protocol 3 fails isProtocolSupported
        // for it.
        sMinProtocolVersion.put(0x10103, 2);
        sMinProtocolVersion.put(0x10905, 2);
        sMinProtocolVersion.put(0x10906, 2);
        sMinProtocolVersion.put(0x10907, 4);
        sMinProtocolVersion.put(0x30101, 5);
        sMinProtocolVersion.put(0x10908, 6);
        sMinProtocolVersion.put(0x10909, 6);
        sMinProtocolVersion.put(0x1090A, 6);

        // Lowest installed version code at which isAppSupported passes a package; unlisted
        // packages never pass.
        sMinPackageVersionName.put("com.android.email", 102004011);
        sMinPackageVersionName.put("com.meizu.flyme.input", 6004070);
        sMinPackageVersionName.put("com.meizu.account", 6002008);
    }

    /**
     * Inner, not static, so its methods can call compareCapability and is5GSupported on the
     * enclosing instance. The no-argument form keeps the defaults: version code 10000018, protocol
     * 6, no 5 GHz, no tar stream, system type 0.
     */
    public class CapabilityInfo {
        private int versionCode = 10000018;
        private int protocolVersion = 6;
        private boolean support5G = false;
        private boolean supportTarStream = false;
        private int systemType = 0;
        private boolean remoteFlymeLiteOs = false;

        public CapabilityInfo() {
        }

        public CapabilityInfo(Context context) {
            this();
            initFromContext(context);
        }

        public CapabilityInfo(HeaderSet message) {
            this();
            initFromMessage(message);
        }

        /**
         * Uses the same header keys that initFromMessage reads back.
         */
        public HeaderSet toMessage() {
            HeaderSet reply = new HeaderSet();
            reply.setValue(779, versionCode);
            reply.setValue(774, protocolVersion);
            reply.setValue(258, support5G);
            reply.setValue(259, supportTarStream);
            reply.setValue(780, systemType);
            return reply;
        }

        /**
         * Example: protocol 6 here and 4 there give 4. When called from updateAdoptedCapability,
         * the compareCapability call already sees this object as the adopted capability.
         */
        public void mergeCapability(CapabilityInfo ci) {
            // protocol version: use the smaller.
            // support 5g: only if both support it and no apk update is pending.
            protocolVersion = protocolVersion > ci.protocolVersion ? ci.protocolVersion : protocolVersion;
            support5G = support5G && ci.support5G && compareCapability() == 0;

            // support tar stream: use smaller.
            supportTarStream = supportTarStream && ci.supportTarStream;
        }

        /**
         * Resets protocol to 6 and tar stream to true, recomputes 5 GHz from the device, and picks
         * system type 1 or 2 from a SystemUtils check; the version code keeps its default.
         */
        public final void initFromContext(Context context) {
            protocolVersion = 6;
            support5G = is5GSupported(context);
            supportTarStream = true;
            if (!SystemUtils.isFlymeOs()) {
                systemType = 2;
            } else {
                systemType = 1;
            }
        }

        /**
         * Missing keys keep the defaults, except version code and system type, which fall to 0; a
         * version code of 0 makes compareCapability return 0. A value of another type than the
         * cast throws ClassCastException.
         */
        public final void initFromMessage(HeaderSet message) {
            Integer versionCodeInteger = (Integer) message.getValue(779);
            if (versionCodeInteger != null) {
                versionCode = versionCodeInteger;
            } else {
                // if no versionCode, it's an another type device
                // set it to 0, let the support5g set to false.
                versionCode = 0;
            }

            Integer protocolVersionInteger =
                    (Integer) message.getValue(774);
            if (protocolVersionInteger != null) {
                protocolVersion = protocolVersionInteger;
            }

            Boolean supper5GBoolean = (Boolean) message.getValue(258);
            if (supper5GBoolean != null) {
                support5G = supper5GBoolean;
            }

            Boolean supportTarStreamBoolean =
                    (Boolean) message.getValue(259);
            if (supportTarStreamBoolean != null) {
                supportTarStream = supportTarStreamBoolean;
            }

            Integer flymeType = (Integer) message.getValue(780);
            if (flymeType != null) {
                systemType = flymeType;
            } else {
                // if no system type, it's an another type device
                systemType = 0;
            }

            Boolean remoteFlymeLiteOs = (Boolean) message.getValue(262);
            if (remoteFlymeLiteOs != null) {
                this.remoteFlymeLiteOs = remoteFlymeLiteOs;
            }
        }

        public int getProtocolVersion() {
            return protocolVersion;
        }

        public int getSystemType() {
            return systemType;
        }

        public int getVersionCode() {
            return versionCode;
        }

        public boolean isSupport5G() {
            return support5G;
        }

        public boolean isSupportTarStream() {
            return supportTarStream;
        }

        public boolean isRemoteFlymeLiteOs() {
            return remoteFlymeLiteOs;
        }

        @Override
        public String toString() {
            return " versionCode = " + versionCode +
                    "; protocolVersion = " + protocolVersion +
                    "; support5G = " + support5G +
                    "; supportTarStream = " + supportTarStream +
                    "; mSystemType = " + systemType +
                    "; mRemoteFlymeLiteOs = " + remoteFlymeLiteOs + ";";
        }
    }

    public WlanProtocol(Context context) {
        this.context = context.getApplicationContext();

        mOwnCapability = new CapabilityInfo(context);
    }

    public static WlanProtocol getInstance(Context context) {
        synchronized (instanceLock) {
            if (instance == null) {
                instance = new WlanProtocol(context);
            }
        }

        return instance;
    }

    /**
     * Never returns null: with nothing adopted, a default is stored and returned, and later calls
     * get that same object until reset or updateAdoptedCapability.
     */
    public CapabilityInfo getAdoptedCapability() {
        synchronized (lock) {
            if (mAdoptedCapability == null) {
                MzLog.verbose("WlanProtocol", "error. the adopted capability is null, create a new one.");
                mAdoptedCapability = new CapabilityInfo();
            }
            return mAdoptedCapability;
        }
    }

    /**
     * Codes absent from the table need protocol 1.
     */
    public int getMinProtocolVersion(int protocolVersion) {
        int min_protocol_version = 1;
        Integer tmp = sMinProtocolVersion.get(protocolVersion);
        if (tmp != null) {
            min_protocol_version = tmp;
        }
        return min_protocol_version;
    }

    /**
     * Returns 1 when the own version code is lower than the peer's, 2 when higher, 0 when no
     * update applies. Checks run in order: no peer, a peer code of 0 or equal codes; system type 2
     * on either side; a lite flag that differs between sides; a local SystemUtils check with a
     * lite peer. Example: own 10000018, peer 10000020 gives 1 unless role is 1 and connected.
     * mAdoptedCapability is read without taking lock.
     */
    public int compareCapability() {
        MzLog.debugWithTag("WlanProtocol", "mAdoptedCapability : " + mAdoptedCapability + ", mOwnCapability : " + mOwnCapability);
        if (mAdoptedCapability == null
                || mOwnCapability == null
                || mAdoptedCapability.versionCode == 0
                || mAdoptedCapability.versionCode == mOwnCapability.versionCode) {
            return 0;
        } else if (mAdoptedCapability != null && mOwnCapability != null
                && (mAdoptedCapability.getSystemType() == 2
                || mOwnCapability.getSystemType() == 2)) {
            MzLog.debugWithTag("WlanProtocol", "if one peer is not meizu system, we don't update datamigration");
            return 0;
        } else if (mAdoptedCapability != null && SystemUtils.isFlymeLite() != mAdoptedCapability.isRemoteFlymeLiteOs()) { // flymelite(包括unisoc和mblue)不能和非flymelite升级
            MzLog.debugWithTag("WlanProtocol", "if one peer is flymelite os(unisoc or mblue), we don't update datamigration");
            MzLog.debugWithTag("WlanProtocol", "local isFlymeLiteOs=" + SystemUtils.isFlymeLite() + " remote isFlymeLiteOs=" + mAdoptedCapability.isRemoteFlymeLiteOs());

            return 0;
        } else if (mAdoptedCapability != null && SystemUtils.isUnisoc() && mAdoptedCapability.isRemoteFlymeLiteOs()) {
            MzLog.debugWithTag("WlanProtocol", " unisoc and (mblue or unisoc), we don't update datamigration");
            return 0;
        } else if (mOwnCapability.versionCode < mAdoptedCapability.versionCode) {
            if (MigrationConfig.getInstance(context).getRole()
                    == 1 && MigrationConfig.getInstance(context).isConnected()) {
                MzLog.debugWithTag("WlanProtocol", " role server and mEnterFromBootUpApplication = true");
                return 0;
            }else{
                return 1;
            }
        } else {
            if (MigrationConfig.getInstance(context).getRole()
                    == 0 && mRemoteInSetupMode) {
                MzLog.debugWithTag("WlanProtocol", " role client and mRemoteInSetupMode = " + mRemoteInSetupMode);
                return 0;
            } else {
                return 2;
            }
        }
    }

    /**
     * Afterwards getAdoptedCapability hands out a fresh default, while isProtocolSupported returns
     * false because it reads the field directly.
     */
    public void reset() {
        synchronized (lock) {
            mAdoptedCapability = null;
            mRemoteInSetupMode = false;
        }
    }

    public boolean isProtocolSupported(int protocol) {
        CapabilityInfo adopted = mAdoptedCapability;
        if(adopted == null){
            MzLog.errorMessage("WlanProtocol", "The adopted is null!");
            return false;
        }

        return adopted.protocolVersion >= getMinProtocolVersion(protocol);
    }

    public boolean isAppSupported(String pkg) {
        Integer minVersionName = sMinPackageVersionName.get(pkg);
        if (minVersionName != null) {
            int version = PackageUtils.getVersionCode(context, pkg);
            // Example: for the entry whose minimum is 6004070, an installed 6004070 or higher
            // passes.
            boolean surpported = version >= minVersionName;
            return surpported;
        } else {
            return false;
        }
    }

    public boolean isPackageEnabled(String pkg) {
        Boolean enabled = sPackageEnabled.get(pkg);
        return enabled != null ? enabled : false;
    }

    /**
     * The first failing check returns false: system type, a SystemUtils platform check, the
     * country flag before API 26, a null country code from API 26 on. Then dual-band support
     * decides; when it is false and SDK is above 29, WifiManager.is5GHzBandSupported answers
     * instead.
     */
    public boolean is5GSupported(Context context) {
        if (!SystemUtils.isFlymeOs()) {
            MzLog.debugWithTag("WlanProtocol", "Support 5G = false for not made by MEIZU");
            return false;
        }

        if (SystemUtils.isUnisoc()) {
            MzLog.debugWithTag("WlanProtocol", "Support 5G = false for quadato");
            return false;
        }

        if (!isSupport5Gcountry && (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)) {
            MzLog.debugWithTag("WlanProtocol", "Country unsupport 5G = false and (SDK_INT < O)");
            return false;
        }

        WifiManagerUtil wifiManagerUtil = WifiManagerUtil.getInstance(context);
        MzLog.debugWithTag("WlanProtocol", " wifimanager country code " + wifiManagerUtil.getCountryCode());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && wifiManagerUtil.getCountryCode() == null) {
            MzLog.debugWithTag("WlanProtocol", "unsupport 5G = false and (SDK_INT >= O)");
            return false;
        }

        boolean mSupportDualBand = wifiManagerUtil.isDualBandSupported();

        MzLog.debugWithTag("WlanProtocol", "Dual band support 5G = " + mSupportDualBand);

        if (!mSupportDualBand && SystemUtils.isSdkAbove29()) {
            WifiManager mWifiManager = (WifiManager) context.getSystemService(android.content.Context.WIFI_SERVICE);
            boolean is5GHzBandSupported = mWifiManager.is5GHzBandSupported();
            MzLog.debugWithTag("WlanProtocol", " is5GHzBandSupported " + is5GHzBandSupported);
            return is5GHzBandSupported;
        } else {
            return mSupportDualBand;
        }
    }

    /**
     * Assigning before merging lets mergeCapability's compareCapability call see the new peer; the
     * own capability is not changed.
     */
    public void updateAdoptedCapability(HeaderSet capability) {
        synchronized (lock) {
            mAdoptedCapability = new CapabilityInfo(capability);
            mAdoptedCapability.mergeCapability(mOwnCapability);
        }
    }

    /**
     * Only the own capability is recomputed; an adopted one keeps its 5 GHz value until the next
     * updateAdoptedCapability.
     */
    public void setCountry5GSupported(boolean is5GSupported) {
        isSupport5Gcountry = is5GSupported;
        mOwnCapability.initFromContext(context);
    }

    /**
     * Header 775 must hold an Integer; bits 0x01, 0x02 and 0x04 enable the three packages in table
     * order, so 5 enables the first and third. Without the header, earlier entries stay, and reset
     * does not clear them.
     */
    public void updateBandSupport(HeaderSet response) {
        Object flags = response.getValue(775);
        if (flags == null) {
            return;
        }

        int flag = (int)flags;
        sPackageEnabled.put("com.android.email", (flag & 0x01) == 0x01);
        sPackageEnabled.put("com.meizu.flyme.input", (flag & 0x02) == 0x02);
        sPackageEnabled.put("com.meizu.account", (flag & 0x04) == 0x04);

    }

    public boolean isFromBootUpApplication() {
        return mEnterFromBootUpApplication;
    }

    public void setFromBootUpApplication(boolean mEnterFromBootUpApplication) {
        this.mEnterFromBootUpApplication = mEnterFromBootUpApplication;
    }

    public CapabilityInfo getOwnCapability() {
        return mOwnCapability;
    }

    /**
     * Read by compareCapability only when role is 0.
     */
    public void setRemoteInSetupMode(boolean removeInSetupMode) {
        mRemoteInSetupMode = removeInSetupMode;
    }
}
