/*
 * Collects the com.tencent.mm app into a single AppItem, made of its installed APK, its private
 * data and any non-empty shared-storage folders, and measures its size. On the sending side it
 * turns that item into transfer tasks. On the receiving side it installs the APK, restores the
 * data archive into the app's data directory and fixes up the received folders. prepareData drives
 * the sender: the first call builds the item list, and later calls enqueue the transfers. Size
 * measurement goes either through StorageStatsManager or through a reflective getPackageSizeInfo
 * callback, and both end by sending the same two messages. restoreAppData judges the install by
 * the installStatus that installApp stored, so the package item has to be handled before the data
 * item.
 */
package app.migration.micromsg;

import android.annotation.TargetApi;
import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.Build;
import android.os.Handler;
import android.os.RemoteException;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.text.TextUtils;

import com.quadato.datamigration.R;
import com.quadato.datamigration.data.ActionBase;
import com.quadato.datamigration.util.EnvironmentUtil;
import com.quadato.datamigration.util.FileUtils;
import com.quadato.datamigration.util.MigrationConstants;
import com.quadato.datamigration.util.MzLog;
import com.quadato.datamigration.util.PackageInstallCodes;
import com.quadato.datamigration.util.PackageUtils;
import com.quadato.datamigration.util.ReflectUtils;
import com.quadato.datamigration.util.SystemUtils;

import app.migration.MigrationConfig;
import app.migration.action.AppTransferAction;
import app.wlan.WlanProtocol;

import backup.action.AppItem;
import backup.action.FileHelper;
import transfer.ActionEvent;
import transfer.MigrationItem;
import transfer.TransferManager;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The item list holds at most one AppItem, and every later step reads it as items.get(0).
 */
public class MicroMsgAction extends ActionBase {

    /**
     * Result code of the last installAndWait call; it starts at the field default 0 and is what
     * restoreAppData checks before copying data.
     */
    private int installStatus;
    private PackageUtils.ApkInstaller packageInstaller;
    private PackageManager packageManager;
    private PackageUtils.PackageCleaner packageCleaner;
    /**
     * Its adopted capability chooses between tar stream and zip for the data task, both when
     * sending in enqueueTransfers and when restoring in restoreAppData.
     */
    private WlanProtocol backupConfig = null;
    /**
     * Set in initHandler; together with an API level above O_MR1 it gates registering and
     * unregistering installReceiver.
     */
    private boolean autoInstall;
    private StorageManager storageManager;
    private StorageStatsManager storageStatsManager;
    public InstallResultReceiver installReceiver = new InstallResultReceiver();
    /**
     * Keeps registerReceiver and unregisterReceiver paired, so the receiver is registered at most
     * once and unregistered only while registered.
     */
    private boolean receiverRegistered = false;

    /**
     * Callback passed to the reflective getPackageSizeInfo call; it fills in the item's sizes when
     * the package statistics arrive.
     */
    private class StatsObserver extends IPackageStatsObserver.Stub {
        private AppItem appInfo;

        public StatsObserver(AppItem appInfo) {
            this.appInfo = appInfo;
        }

        @Override
        public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) throws RemoteException {
            // After a cancel the item keeps the partial size that measureSizeLegacy set, and no
            // progress messages are sent.
            if (cancelFlag.get()) {
                return;
            }
            long size = 0;
            // Internal size stays -1 if anything in the try throws, and size keeps whatever had
            // been summed before the throw.
            long internalSize = -1;
            try {
                // Total is APK length + data + cache + folder sizes. For example, a 100 MB APK,
                // 400 MB data, 50 MB cache and 1 GB of folders give 1.55 GB, while internal size
                // is data + cache = 450 MB.
                File apkFile = new File(appInfo.getCachePath());
                size = apkFile.length();
                size += pStats.dataSize;
                size += pStats.cacheSize;
                size += appInfo.sumFileSizes();
                internalSize = pStats.dataSize + pStats.cacheSize;
                MzLog.debugWithTag("MicroMsgAction", "data = " + pStats.dataSize + ", cache = " + pStats.cacheSize + ", code = " + pStats.codeSize);
            } catch (Exception e) {
                e.printStackTrace();
                MzLog.debug("has some exception!!! + " + e.getMessage());
            }
            // Replaces the partial size stored by measureSizeLegacy, and makes size and total size
            // equal.
            appInfo.setSize(size);
            appInfo.setTotalSize(size);
            appInfo.setInternalSize(internalSize);
            // The same pair of messages that measureSizeQuery sends, so both measuring paths
            // report completion alike.
            sendMessage(23, actionType, 2, null);
            sendMessage(27, 1, -1, null);
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    public MicroMsgAction(Context context, WeakReference<Handler> uiHandler) {
        super(context, uiHandler);
        // priority is the icon getPriority() hands to ImageView.setImageResource, so it must name a
        // drawable; an integer or id resource there showed no icon.
        priority = R.drawable.migration_priority_micromsg;
        actionType = 523;
        name = context.getString(2131820643);
        nameResId = 2131820643;
        // enabled starts false so that the first prepareData call builds the item list instead of
        // enqueuing transfers.
        enabled = false;
        skipped = false;
        selected = false;
        systemOnly = true;
        extra = context.getString(2131821402);
        retryCount = 2;
        skipCount = 519;
        this.fileHelper = new FileHelper();
        this.packageManager = this.context.getPackageManager();
        this.packageInstaller = new PackageUtils.ApkInstaller(this.context, micromsgInstallSubject);
        this.packageCleaner = new PackageUtils.PackageCleaner(this.context);
        this.backupConfig = WlanProtocol.getInstance(this.context);
        receiverRegistered = false;
        // StorageStatsManager exists only from API 26; below that the field stays null, and
        // queueMicroMsgData then uses only the legacy measurement.
        if (SystemUtils.isSdkAtLeast26()) {
            storageStatsManager = (StorageStatsManager) this.context.getSystemService(Context.STORAGE_STATS_SERVICE);
        }
        storageManager = (StorageManager) this.context.getSystemService(Context.STORAGE_SERVICE);
    }


    @Override
    public void initHandler() {
        super.initHandler();
        // Only role 1 turns on the install-receiver handling in handleFile and stopAction.
        autoInstall = MigrationConfig.getInstance(context)
                .getRole() == 1;
    }

    /**
     * Adds the name to the app transfer action's skipped app names; it does nothing if that action
     * or its list is null.
     */
    private void addOversizedApp(String appName) {
        AppTransferAction appTransferAction = (AppTransferAction) dataManager.getAction(257);
        if (appTransferAction == null) {
            return;
        }
        List<String> skippedAppNames = appTransferAction.getSkippedAppNames();
        if (skippedAppNames != null) {
            skippedAppNames.add(appName);
        }
    }

    /**
     * Builds the WeChat item with its package, data and shared storage folders
     * and measures its size.
     */
    private void queueMicroMsgData() {
        // If the package is not installed, no item is added, items stays empty and
        // enqueueTransfers later returns false.
        PackageInfo packageInfo = null;
        try {
            packageInfo = packageManager.getPackageInfo("com.tencent.mm", 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (packageInfo != null) {
            AppItem microinfo = new AppItem(context);
            microinfo.setInfo(packageInfo.applicationInfo);
            microinfo.name = packageManager.getApplicationLabel(packageInfo.applicationInfo).toString();
            microinfo.initial = Character.toUpperCase(microinfo.initialOf(microinfo.name));
            microinfo.setPackageName(packageInfo.applicationInfo.packageName);
            microinfo.setApkPath(packageInfo.versionName);
            microinfo.setDataPath(packageInfo.applicationInfo.dataDir);
            // The APK path (sourceDir) is stored as the cache path; later code reads
            // getCachePath() as the APK file, both for sizing and for the package transfer task.
            microinfo.setCachePath(packageInfo.applicationInfo.sourceDir);

            // When either this device or the peer's protocol version is above 29, the
            // /tencent/MicroMsg folder is left out.
            if (SystemUtils.isSdkAbove29()
                    || SystemUtils.isLevelAbove29(MigrationConfig.getInstance(context).getProtocolVersion())) {
                MzLog.debugWithTag("MicroMsgAction", " don't send path /tencent/MicroMsg");
            } else {
                // getExternalStorageDirectory gives a File; the folder is built on its path.
                String deviceRootPath = EnvironmentUtil.getExternalStorageDirectory(context).getPath();
                File microPath = new File(deviceRootPath + "/tencent/MicroMsg");
                // Only non-empty folders are added, so an empty folder creates no transfer task;
                // this folder gets type 133891 and the others 133892, which handleFile treats
                // alike.
                if (!FileUtils.isFolderEmpty(microPath)) {
                    microinfo.addFile("/tencent/MicroMsg", 133891, cancelFlag);
                }
            }

            File microExtPath = new File(EnvironmentUtil.getExternalStorageDirectory(context) + "/Android/data/com.tencent.mm");
            if (!FileUtils.isFolderEmpty(microExtPath)) {
                microinfo.addFile("/Android/data/com.tencent.mm", 133892, cancelFlag);
            }
            File microWeixinImagePath = new File(EnvironmentUtil.getExternalStorageDirectory(context) + "/Pictures/WeiXin");
            if (!FileUtils.isFolderEmpty(microWeixinImagePath)) {
                microinfo.addFile("/Pictures/WeiXin", 133892, cancelFlag);
            }
            File microDownloadPath = new File(EnvironmentUtil.getExternalStorageDirectory(context) + "/Download/WeiXin");
            if (!FileUtils.isFolderEmpty(microDownloadPath)) {
                microinfo.addFile("/Download/WeiXin", 133892, cancelFlag);
            }

            // Below API 26, or without usage-stats permission, the reflective path is used; it
            // sets a partial size now and completes asynchronously through StatsObserver.
            if (Build.VERSION.SDK_INT < 26) {
                measureSizeLegacy(microinfo);
            } else {
                boolean hasStatsPermission = context.checkSelfPermission(
                        android.Manifest.permission.PACKAGE_USAGE_STATS)
                        == PackageManager.PERMISSION_GRANTED;
                if (hasStatsPermission) {
                    measureSizeQuery(microinfo);
                } else {
                    measureSizeLegacy(microinfo);
                }
            }
            addItemSorted(microinfo, true);
        }
    }

    /**
     * Builds the sender's task list in order: the APK task, then the data task, then one
     * tar-stream task per extra folder. It returns false when there is no item, when the space
     * check fails, or when the data task can't be built.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private boolean enqueueTransfers() {
        int count = items.size();
        if (count <= 0) {
            MzLog.debugWithTag("MicroMsgAction", "mItemInfoList is 0, then return");
            return false;
        }
        ArrayList<TransferManager.FileBackupTask> transferList = new ArrayList<>(1);
        AppItem microMsgInfo = (AppItem) items.get(0);
        // The APK is sent to /Download/DataMigration/apk/<package name> on the peer as type
        // 133889, which handleFile routes to installApp.
        TransferManager.FileBackupTask pkgTask = new TransferManager.FileBackupTask(microMsgInfo.getCachePath(),
                "/Download/DataMigration" + File.separator
                        + "apk" + File.separator
                        + microMsgInfo.getPackageName()
                , 133889, true);
        pkgTask.setSelected(true);
        transferList.add(pkgTask);
        long availableExternalStorage = EnvironmentUtil.getAvailableSize(context);
        // data size plus an estimated 2 GB of extra room
        long microMsgGuessSize = microMsgInfo.getInternalSize() + 2147483648L;
        MzLog.debugWithTag("MicroMsgAction", " microMsgGuessSize " + microMsgGuessSize
                + " availableSize " + availableExternalStorage);
        if (microMsgGuessSize > availableExternalStorage) {
            MzLog.debugWithTag("MicroMsgAction", microMsgInfo.getName()
                    + " data is too large!");
            addOversizedApp(microMsgInfo.getName());
            // Only the APK task is posted here, so the package still transfers without its data,
            // yet false is returned.
            postList(transferList);
            sendMessage(33, 1
                    , -1, 2131821147);
            return false;
        }
        // Runs before the data task is built, so totalLength already holds the item's total size.
        updateSelectedCount(true);
        // This tar-or-zip choice must match the same check in restoreAppData on the receiving
        // side.
        if (backupConfig.getAdoptedCapability().isSupportTarStream()) {
            pkgTask = PackageUtils.transferAppData(context, microMsgInfo, 133890);
        } else {
            pkgTask = PackageUtils.backupAppToRemote(context, microMsgInfo, 133890, fileHelper);
        }

        // If the data task can't be built the list is cleared, so not even the APK task is posted.
        if (pkgTask == null) {
            MzLog.errorMessage("MicroMsgAction", "The element is null.");
            transferList.clear();
            return false;
        }
        pkgTask.setSelected(true);
        transferList.add(pkgTask);

        ArrayList<AppItem.AppEntry> fileList = microMsgInfo.getFiles();
        for (int index = 0; index < fileList.size(); index++) {
            AppItem.AppEntry item = fileList.get(index);
            // The local source is externalDir plus the relative folder name, and the relative name
            // doubles as the remote path.
            String localPath = ActionBase.externalDir + item.name;
            TransferManager.FileBackupTask task =
                    new TransferManager.FileBackupTask(localPath, item.name, item.type, true);
            task.setMimeType("meizu_stream/tar");

            task.setSelected(true);
            transferList.add(task);
        }
        if (transferList.size() > 0) {
            postList(transferList);
        }
        return true;
    }

    /**
     * Reads the package name from the received APK, removes any installed copy, then installs and
     * waits, retrying once on installFailedUidChanged. Failures are only logged.
     */
    private void installApp(MigrationItem migrationitem) {
        String path = migrationitem.path;
        MzLog.debugWithTag("MicroMsgAction", "Start recover app: " + path);
        try {
            File apkFile = new File(path);
            if (apkFile.exists()) {
                PackageInfo pkgInfo = packageManager.
                        getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
                if (pkgInfo == null) {
                    MzLog.errorMessage("MicroMsgAction", "Can't get the package information form file " + apkFile);
                    return;
                }
                if (PackageUtils.isPackageInstalled(context, pkgInfo.packageName)) {
                    // Uninstalling first removes the existing app and its data before the
                    // transferred data is restored.
                    packageCleaner.deletePackageAndWait(pkgInfo.packageName);
                }
                installStatus = packageInstaller.installAndWait(pkgInfo.packageName, apkFile, this);
                MzLog.debugWithTag("MicroMsgAction", " mInstallStatus " + installStatus);
                if (installStatus == PackageInstallCodes.installFailedUidChanged) {
                    installStatus = packageInstaller.installAndWait(pkgInfo.packageName, apkFile, this);
                }
                // The APK is deleted whatever the install result.
                apkFile.delete();
            } else {
                MzLog.debugWithTag("MicroMsgAction", "apk file " + path + "is not found, install failed");
            }
        } catch (Exception e) {
            MzLog.errorWithException("MicroMsgAction", "tryToInstallApp", e);
        }
    }


    /**
     * Copies the received data into the installed app's dataDir once the install is judged
     * successful; otherwise it only logs installStatus.
     */
    private void restoreAppData(MigrationItem migrationItem) {
        ApplicationInfo microAppInfo = null;
        try {
            microAppInfo = context.getPackageManager().
                    getApplicationInfo("com.tencent.mm", 0);
        } catch (PackageManager.NameNotFoundException e) {
            MzLog.debugWithTag("MicroMsgAction", e.toString());
        }
        boolean apkInstalled = true;
        // Above API 25 the install fails only when the status is nonzero and the package is also
        // absent, so a nonzero status with the app present still proceeds. Lower levels accept
        // only succeeded or already-exists.
        if (SystemUtils.isSdkAbove25()) {
            if (installStatus != 0 && microAppInfo == null) {
                apkInstalled = false;
            }
        } else {
            if (installStatus != PackageInstallCodes.installSucceeded
                    && installStatus != PackageInstallCodes.installFailedAlreadyExists) {
                apkInstalled = false;
            }
        }
        MzLog.debug("Try to restore data for app: "
                + migrationItem.name + (" apkInstalled ") + apkInstalled
                + " microAppInfo " + microAppInfo);
        if (apkInstalled) {
            MzLog.debug("---restore data = " + migrationItem.path);
            String dataZipFileName = "";
            PackageManager packageManager = context.getPackageManager();
            try {
                // A tar stream is copied from the received path itself; a zip is first unpacked
                // into a temp folder, and the zip is then deleted.
                if (backupConfig.getAdoptedCapability().isSupportTarStream()) {
                    dataZipFileName = migrationItem.path;
                } else {
                    // unpack the received data archive into a temp folder
                    dataZipFileName = PackageUtils.getBackupTmpPath(context);
                    fileHelper.unzipFile(migrationItem.path, dataZipFileName);
                    FileUtils.deleteFile(migrationItem.path);
                    // The return runs the finally block, so the temp folder is still removed on
                    // cancel.
                    if (cancelFlag.get()) {
                        MzLog.debugWithTag("MicroMsgAction", "Do not need backup the data.");
                        return;
                    }
                }
                ApplicationInfo appInfo = packageManager.getApplicationInfo("com.tencent.mm", 0);
                PackageUtils.copyData(context, dataZipFileName,
                        appInfo.dataDir);
            } catch (Exception e) {
                MzLog.error("copyData exception ", e);
                e.printStackTrace();
            } finally {
                // In both modes the restore source is deleted afterwards, including the received
                // tar path.
                if (!TextUtils.isEmpty(dataZipFileName)) {
                    FileUtils.deletePath(dataZipFileName);
                }
            }
        } else {
            MzLog.errorMessage("MicroMsgAction", "App is not restored as expected, please check the " +
                    "isntall result before restore data" +
                    " status = " + installStatus);
        }
    }

    /**
     * Stores APK length plus folder sizes at once, then calls the hidden getPackageSizeInfo
     * through reflection; StatsObserver later overwrites size with the full total.
     */
    private void measureSizeLegacy(AppItem appinfo) {
        File mainFile = new File(appinfo.getCachePath());
        long size = mainFile.length();
        size += appinfo.sumFileSizes();
        appinfo.setSize(size);
        ReflectUtils.invokeMethod(packageManager, "getPackageSizeInfo",
                new Class[]{String.class, IPackageStatsObserver.class}, appinfo.getPackageName(),
                new StatsObserver(appinfo));
    }

    @TargetApi(Build.VERSION_CODES.O)
    public void measureSizeQuery(AppItem appinfo) {
        // A null UUID on the primary volume is mapped to StorageManager.UUID_DEFAULT before
        // querying the package stats.
        StorageVolume primaryVol = storageManager.getPrimaryStorageVolume();
        UserHandle userHandle = android.os.Process.myUserHandle();
        File mainFile = new File(appinfo.getCachePath());
        appinfo.setApkSize(mainFile.length());
        String uuidStr = primaryVol.getUuid();
        UUID uuid = StorageManager.UUID_DEFAULT;
        if (uuidStr != null) {
            uuid = UUID.fromString(uuidStr);
        }
        MzLog.debugWithTag("MicroMsgAction", " primaryStorageVolume " + primaryVol + " uuid " + uuid);
        try {
            StorageStats stats = storageStatsManager.queryStatsForPackage(uuid, appinfo.getPackageName(), userHandle);

            long extraDataLength = appinfo.sumFileSizes();
            long internalSize;
            // Folder sizes are taken out of data bytes only when data bytes exceed them. For
            // example, 5 GB data with 3 GB of folders gives 2 GB, but 1 GB data with 3 GB of
            // folders keeps the full 1 GB.
            if (stats.getDataBytes() > extraDataLength) {
                internalSize = stats.getDataBytes() - extraDataLength;
            } else {
                internalSize = stats.getDataBytes();
            }
            MzLog.debugWithTag("MicroMsgAction", " internalSize " + internalSize + ", getDataBytes = " + stats.getDataBytes()
                    + " getExtraDataLength = " + extraDataLength);
            // Total is app bytes + data bytes; unlike the legacy path, folder sizes are not added
            // separately.
            appinfo.setTotalSize(stats.getAppBytes() + stats.getDataBytes());
            appinfo.setSize(appinfo.getTotalSize());
            appinfo.setInternalSize(internalSize);
            MzLog.debugWithTag("MicroMsgAction", " size " + appinfo.size + " internal size " + appinfo.getInternalSize());
        } catch (PackageManager.NameNotFoundException | IOException e) {
            e.printStackTrace();
        }
        MzLog.debugWithTag("MicroMsgAction", "MicroMsg appinfo " + appinfo + " size " + appinfo.size
                + " internal size " + appinfo.getInternalSize());
        sendMessage(23, actionType, 2, null);
        sendMessage(27, 1, -1, null);
    }

    @Override
    public void onFileDone(MigrationItem item) {

    }

    @Override
    protected void stopAction() {
        super.stopAction();
        // These are the same conditions handleFile uses to register, so unregistering mirrors
        // registration.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1 && autoInstall) {
            if (installReceiver != null && receiverRegistered) {
                context.unregisterReceiver(installReceiver);
                receiverRegistered = false;
            }
        }
    }

    @Override
    public void updateSelectedCount(boolean update) {
        // In mode 2 the single item is forced selected and totalLength becomes its total size,
        // which getProgress divides by; other modes use the base logic.
        if (dataManager.getMode() == 2) {
            if (items != null) {
                selectedCount = 0;
                totalLength = 0;
                AppItem item = (AppItem) items.get(0);
                if (item != null) {
                    totalLength = item.getTotalSize();
                    item.selected = true;
                    selectedCount++;
                }
                if (selectedCount == 0) {
                    selected = false;
                }
            }
            if (update) {
                sendMessage(23, actionType, 1, null);
            }
        } else {
            super.updateSelectedCount(update);
        }
    }

    /**
     * Resets items before refilling it, so repeated calls don't stack items.
     */
    public void initItemList() {
        items = new ArrayList<>();
        queueMicroMsgData();
    }

    @Override
    public boolean handleFile(MigrationItem migrationItem) {
        if (!SystemUtils.isFlymeOs()) {
            return false;
        }
        //Android 9.0优化提示-微信安装特殊处理
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1 && autoInstall && !receiverRegistered) {
            // Registered lazily on the first received file, and only while autoInstall holds on an
            // API level above O_MR1.
            context.registerReceiver(installReceiver, new IntentFilter("intent_action_install_micromsg"));
            receiverRegistered = true;
        }
        switch (migrationItem.type) {
            case 133889:
                MzLog.debugWithTag("MicroMsgAction", "Receive app package = " + migrationItem.path);
                installApp(migrationItem);
                // currentCount counts only APK items, not data or folder items.
                currentCount++;
                break;
            case 133890:
                MzLog.errorMessage("MicroMsgAction", "Received data for package: " + migrationItem.path);
                restoreAppData(migrationItem);
                break;
            case 133891:
            case 133892:
                // Received folders are fixed up only above API 29; at lower levels nothing is done
                // with them here.
                if (SystemUtils.isSdkAbove29()) {
                    MzLog.debugWithTag("MicroMsgAction", " ITEM_TYPE_MICROMSG_SDCARD_DATA or ITEM_TYPE_MICROMSG_FILE " + migrationItem);
                    PackageUtils.fixupAppDir(storageManager, new File(migrationItem.path), cancelFlag);
                }
                break;
        }
        return true;
    }

    @Override
    public boolean handleTask(ActionEvent msg) {
        return false;
    }

    @Override
    public boolean prepareData() {
        if (!enabled) {
            initItemList();
            enabled = true;
            onCheckFinished(actionType);
        } else {
            if (enabled && isBatchAdded()) {
                MzLog.debugWithTag("MicroMsgAction", " batch is add to wlanclientsession, so pass");
            } else if (enabled) {
                return enqueueTransfers();
            }
        }
        return true;
    }

    @Override
    public void onTaskAdded(ActionEvent msg) {
        // An added APK task counts as a success; an added data task removes the package's temp
        // backup files under externalDir's cache backup path.
        int code = msg.code;
        if (code == 133889) {
            successCount++;
        }
        if (code == 133890) {
            String dataBackupFolder = ActionBase.externalDir + MigrationConstants.getCacheBackupPath() + File.separator;
            SystemUtils.isSdkAbove29();
            PackageUtils.deleteAppTempFile(dataBackupFolder, "com.tencent.mm");
        }
    }

    @Override
    public int getCurrentCount() {
        return currentCount;
    }

    @Override
    public int getProgress() {
        // Percent of transferredBytes over totalLength, with 0 passed as the fallback value.
        return FileUtils.getPercentWithDefault(transferredBytes, totalLength, 0);
    }

}
