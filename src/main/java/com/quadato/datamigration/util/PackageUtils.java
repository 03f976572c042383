/*
 * Copies an app's data into a staging directory through a reflected platform backupData call, then
 * wraps it in a FileBackupTask: zipped in backupAppToRemote, as a directory in transferAppData. It
 * also installs and removes packages and blocks the caller until the result arrives. ApkInstaller
 * and PackageCleaner are binder observers whose callbacks reset a BlockingFlag that was set before
 * the request started. When SystemUtils.isSdkAbove25 holds, installs go through a PackageInstaller
 * session, and the (sessionId, code) result reaches ApkInstaller on a caller-supplied
 * PublishSubject; otherwise hidden PackageManager methods are called by reflection. The rest are
 * path, version and directory-fixup helpers.
 */
package com.quadato.datamigration.util;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.IPackageInstallObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.storage.StorageManager;
import android.text.TextUtils;
import android.util.Pair;

import backup.action.AppItem;
import backup.action.FileHelper;
import com.quadato.datamigration.data.ActionBase;
import app.migration.MigrationConfig;
import installer.IInstallerService;
import okio.BufferedSource;
import okio.Okio;
import okio.Sink;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;
import transfer.TransferManager.FileBackupTask;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

/**
 * Appinfo util include appinfo reflection methods etc.
 */

public class PackageUtils {
    static final String LOG_TAG = "AppUtils";

    /**
     * Position of the app-data entry in the app list: it heads the list.
     */
    public static int getDefaultPosition() {
        return 0;
    }

    public static int getEnabledFlag() {
        return PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    }

    public static final String EXTENSION_ZIP = ".zip";

    /**
     * Stages the app's data under externalDir plus the download backup path and the package name.
     * It zips that directory to the same path plus ".zip", deletes the directory, and returns a
     * task that sends the zip to an AppData folder on the remote side. For package a.b the zip is
     * <staging root>/a.b.zip.
     */
    public static FileBackupTask backupAppToRemote(Context mContext, AppItem appItem, int tranferType,
                                                   FileHelper fileHelper) {
        String appName = appItem.getPackageName();
        String dlBackupName = MigrationConstants.getDownloadBackupPath() + File.separator + appName;
        String bkPathName = ActionBase.externalDir + dlBackupName;
        String pathName;
        // The remote folder is picked from the protocol version held by MigrationConfig; the two
        // paths differ only in their top-level folder.
        if (SystemUtils.isLevelAbove29(MigrationConfig.getInstance(mContext).getProtocolVersion())) {
            pathName = "/Download/DataMigration/AppData";
        } else {
            pathName = "/backup/DataMigration/AppData";
        }
        FileBackupTask fileTask = null;
        try {
            FileUtils.createDirectory(bkPathName);
            MzLog.debug("Transfer data from:" + appItem.getDataPath() + ", to: " + bkPathName);
            // copyData reports no failure, so if the reflected copy does nothing, the zip is built
            // from the empty directory created just above.
            copyData(mContext, appItem.getDataPath(), bkPathName);

            String zipName = appendZipSuffix(bkPathName);
            fileHelper.zipFiles(bkPathName, zipName);

            // delete dir ,only keep ZIP file
            FileUtils.deletePath(bkPathName);

            MzLog.debugWithTag(LOG_TAG, "send to remote dir : " + pathName);
            // The task is assigned before the total size is computed, so an exception while sizing
            // still returns it, while an exception in any earlier step returns null. File.length()
            // gives 0 for a missing file, so an absent cache file adds nothing to the total.
            fileTask = new FileBackupTask(zipName, pathName, tranferType, true);
            // put cache file into total file size
            appItem.setTotalSize(new File(appItem.getCachePath()).length() +
                    new File(appendZipSuffix(bkPathName)).length() + appItem.sumFileSizes());
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return fileTask;
    }

    /**
     * Works like backupAppToRemote but without a zip. The task sends the whole <staging>/<pkg>
     * directory to a per-package remote folder with the MIME type set below. The staging directory
     * is left in place here; any exception is printed and yields null.
     */
    public static FileBackupTask transferAppData(Context mContext, AppItem appItem, int tranferType) {
        String appName = appItem.getPackageName();
        String cacheAppDataPath = MigrationConstants.getCacheBackupPath() + File.separator + appName;
        String bkPathName = ActionBase.externalDir + cacheAppDataPath;
        String pathName = "/Android/data/com.meizu.datamigration/cache/DataMigration" + File.separator +
                "AppData" + File.separator + appName;
        FileBackupTask fileTask = null;
        try {
            FileUtils.createDirectory(bkPathName);
            MzLog.debugWithTag(LOG_TAG, "Transfer data from:" + appItem.getDataPath() + ", to: " + bkPathName);
            // The copy goes one level below the directory being sent, so the sent directory
            // contains a single subfolder named after the package.
            String targetPath = bkPathName + File.separator + appItem.getPackageName();
            copyData(mContext, appItem.getDataPath(), targetPath);
            MzLog.debugWithTag(LOG_TAG, "send to remote dir targetPath : " + pathName);
            fileTask = new FileBackupTask(bkPathName, pathName, tranferType, true);
            fileTask.setMimeType("meizu_stream/tar");
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return fileTask;
    }

    /**
     * Removes one trailing ".zip", case-sensitively: "a.b.zip" becomes "a.b", while "a.b.ZIP" and
     * "a.b" are returned as given.
     */
    public static String stripZipSuffix(String fileName) {
        if (fileName.endsWith(EXTENSION_ZIP)) {
            return fileName.substring(0, fileName.length() - EXTENSION_ZIP.length());
        }
        return fileName;
    }

    /**
     * Appends with no check: "a.zip" becomes "a.zip.zip". backupAppToRemote calls it twice on the
     * same path and gets the same name both times.
     */
    public static String appendZipSuffix(String fileStr) {
        String fileName;
        fileName = fileStr + EXTENSION_ZIP;
        return fileName;
    }

    /**
     * get the application which package name is packagename version code
     */
    public static int getVersionCode(Context context, String pkgName) {
        if (TextUtils.isEmpty(pkgName)) {
            return -1;
        }
        // Scans every installed package for an exact name match and reads the int versionCode
        // field. -1 covers both an empty name and a package that is not installed, so callers
        // cannot tell the two apart.
        List<PackageInfo> pkgList = context.getPackageManager().getInstalledPackages(0);
        for (PackageInfo info : pkgList) {
            if (pkgName.equals(info.packageName)) {
                return info.versionCode;
            }
        }
        return -1;
    }

    /**
     * Times a reflected backupData(srcPath, destPath) call on an instance obtained from a static
     * getInstance(Context) of a platform class looked up by name. The result object is only
     * logged, and a missing class or instance makes the method return after a log line, so callers
     * learn nothing about success.
     */
    public static void copyData(Context mContext, String srcPath, String destPath) {
        MzLog.debugWithTag(LOG_TAG, "DMRCrash copyData  srcFile = " + srcPath + ",  destFile = " + destPath);
        long startTime = System.currentTimeMillis();
        Object pmInstance = ReflectUtils.invokeStaticMethodWithArgsReturn("android.content.pm.FlymePackageManager",
                "getInstance", new Class[]{Context.class}, mContext);
        if (pmInstance == null) {
            MzLog.debugWithTag(LOG_TAG, "Can't find FlymePackageManager");
            return;
        }

        Object result = ReflectUtils.invokeDeclaredMethodWithReturn(pmInstance,
                "backupData", new Class[]{String.class, String.class}, srcPath, destPath);
        long interval = (System.currentTimeMillis() - startTime);
        MzLog.debugWithTag(LOG_TAG, "DMRCrash Copy complete. destFile = " + destPath + " result " + result + " interval " + interval);
    }

    /**
     * Same linear scan as getVersionCode; an empty name counts as not installed.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        List<PackageInfo> pkgList = context.getPackageManager().getInstalledPackages(0);
        for (PackageInfo info : pkgList) {
            if (packageName.equals(info.packageName)) {
                return true;
            }
        }
        return false;
    }

    public static String getBackupTmpPath(Context mContext) {
        String sdPath = StorageUtils.getSdcardRootPath(mContext);
        String restoreStagePath;
        MzLog.debugWithTag(LOG_TAG, "storagePath = " + sdPath);
        // The root path is joined to "backupTmp" with no separator, so it must end in one:
        // "/storage/x/" gives "/storage/x/backupTmp".
        restoreStagePath = sdPath + "backupTmp";
        return restoreStagePath;
    }

    /**
     * Walks the tree depth first and calls the hidden StorageManager.fixupAppDir on each directory
     * after all of its subdirectories, so the deepest folders are handled first and plain files
     * are not passed on their own. The cancel flag is checked on entry and before each child, so
     * once it is set no new directory is entered.
     */
    public static void fixupAppDir(StorageManager mStorageManager, File dir, AtomicBoolean cancelled) {
        if (cancelled.get()) {
            MzLog.debugWithTag(LOG_TAG, "fixupAppDir stop");
            return;
        }
        // A null manager, or a path that is missing or not a directory, is a no-op.
        if (dir == null || mStorageManager == null || !dir.exists() || !dir.isDirectory()) {
            return;
        }
        // listFiles returns null on an I/O error; that case skips the children but still fixes
        // this directory.
        File[] files = dir.listFiles();
        if (files != null && files.length > 0) {
            for (File f : files) {
                if (cancelled.get()) {
                    MzLog.debugWithTag(LOG_TAG, "fixupAppDir dir sub stop");
                    return;
                }
                if (f.isDirectory()) {
                    fixupAppDir(mStorageManager, f, cancelled);
                }
            }
        }
        ReflectUtils.invokeDeclaredMethodWithReturn(mStorageManager,
                "fixupAppDir", new Class<?>[]{File.class}, dir);
        MzLog.debugWithTag(LOG_TAG, "fixupAppDir dir = " + dir.getAbsolutePath());
    }

    /**
     * Blocks installAndWait until an install result arrives. When isSdkAbove25 holds, the result
     * comes as a (sessionId, code) pair on resultSubject and is matched against the session
     * installApk created. Otherwise the hidden installPackage calls packageInstalled on this
     * binder directly.
     */
    public static class ApkInstaller extends IPackageInstallObserver.Stub {
        /**
         * Set by packageInstalled, by InstallResultObserver.onError, or from a matching session
         * pair; it keeps its previous value when a wait ends with none of these.
         */
        private int resultCode;
        /**
         * signal() arms the flag before a request; reset() from a callback releases the waiting
         * thread.
         */
        private BlockingFlag waiter;
        private Context context;
        private PublishSubject<Pair<Integer, Integer>> resultSubject = null;
        /**
         * Session id of the install in progress. It is -1 outside the locked section, and also
         * when installApk failed or threw.
         */
        private int pendingSessionId = -1;
        /**
         * Volatile because onNext writes it on whatever thread emits to the subject, while
         * installAndWait reads it after the wait.
         */
        private volatile Pair<Integer, Integer> installResult = null;

        public ApkInstaller(Context context, PublishSubject<Pair<Integer, Integer>> resultSubject) {
            this.context = context;
            this.waiter = new BlockingFlag();
            this.resultSubject = resultSubject;
        }

        @Override
        public void packageInstalled(String packageName, int returnCode) {
            // The code is stored before reset() releases the waiting thread, which then returns
            // it.
            MzLog.debugWithTag(LOG_TAG, "package = " + packageName + " installed , status = " + returnCode);
            this.resultCode = returnCode;
            waiter.reset();
        }

        public int installAndWait(String packageName, File apk,
                                  ActionBase actionBase) throws Exception {
            // Only picks the broadcast action commitSession uses; otherwise the package name is
            // used just for logging.
            final boolean isMicroMsg = ("com.tencent.mm".equals(packageName));

            if (SystemUtils.isSdkAbove25()) {
                MzLog.debugWithTag(LOG_TAG, "Try to install package " + packageName + " isMicroMsg " + isMicroMsg);

                // Locking on the object MigrationConfig.getInstance returns makes installs that
                // share it run one at a time, so one pendingSessionId and installResult per
                // instance are enough.
                synchronized (MigrationConfig.getInstance(context)) {
                    // The flag is set before installApk starts, so a result that calls reset()
                    // early cannot be lost. The observer is subscribed before the install starts
                    // too: the subject drops results nobody listens to, and the install used to
                    // run in doOnSubscribe, before the observer was added, so a quick result was
                    // lost and the wait ran its full three minutes.
                    installResult = null;
                    waiter.signal();
                    resultSubject.subscribe(new InstallResultObserver());
                    try {
                        pendingSessionId = PackageUtils.installApk(actionBase, context, apk, null, isMicroMsg);
                    } catch (Exception e) {
                        e.printStackTrace();
                        MzLog.debugWithTag(LOG_TAG, e.toString());
                    }
                    // Three minutes convert to 180000 ms; onNext or onError resetting the flag
                    // ends the wait early.
                    waiter.waitForSignalTimeout(TimeUnit.MILLISECONDS.convert(3, TimeUnit.MINUTES));
                    MzLog.debugWithTag(LOG_TAG, "Try to install package " + packageName + " waitForResult");
                    // A flag that is still set means the wait timed out with no result. Resetting
                    // it leaves the flag in the same state as after a delivered result, ready for
                    // the next signal().
                    if (waiter.isSignaled()) {
                        waiter.reset();
                    }
                    Pair<Integer, Integer> result = installResult;
                    // A null pair means no onNext arrived, so resultCode keeps what onError or an
                    // earlier call left.
                    if (result != null) {
                        // A result for another session is treated as failed (-116).
                        resultCode = (result.first == pendingSessionId) ? result.second : -116;
                    }
                    // Cleared after the wait. A result that arrives later is not applied:
                    // installResult is reset before the next install.
                    pendingSessionId = -1;
                }
                return resultCode;
            }
            // Older path: this object is the binder observer and the wait has no timeout. The
            // finally reset clears the flag even when installApk throws.
            try {
                MzLog.debugWithTag(LOG_TAG, "Try to install package " + packageName);
                waiter.signal();
                installApk(actionBase, context, apk, this, isMicroMsg);
                waiter.waitForSignal();
                return resultCode;
            } finally {
                waiter.reset();
            }
        }

        /**
         * Records each (sessionId, code) pair, or turns an error into resultCode, and releases the waiting
         * thread. It disposes after the first event, so each install reads exactly one result.
         */
        class InstallResultObserver implements Observer<Pair<Integer, Integer>> {
            private Disposable disposable = null;

            @Override
            public void onNext(Pair<Integer, Integer> resultPair) {
                MzLog.debugWithTag(LOG_TAG, " resultPair " + resultPair);
                // matched against pendingSessionId in installAndWait once installApk has returned
                installResult = resultPair;
                waiter.reset();
                if (disposable != null) {
                    disposable.dispose();
                }
            }

            @Override
            public void onError(Throwable e) {
                MzLog.debugWithTag(LOG_TAG, " install e " + e.toString());
                // Uses the same -116 that installAndWait assigns to a result for another session.
                resultCode = -116;
                waiter.reset();
                if (disposable != null) {
                    disposable.dispose();
                }
            }

            @Override
            public void onComplete() {
            }

            @Override
            public void onSubscribe(Disposable disposable) {
                // Kept so onNext or onError can dispose this subscription; installAndWait
                // subscribes a new observer for each install.
                this.disposable = disposable;
            }
        }
    }

    /**
     * Blocks deletePackageAndWait until packageDeleted is called by the hidden deletePackage, by
     * the installer service or by notifyDeleteFailed.
     */
    public static class PackageCleaner extends IPackageDeleteObserver.Stub {
        private BlockingFlag waiter;
        private Context context;
        /**
         * Keeps its previous value (0 at first) when the capped wait ends with no callback.
         */
        private int resultCode;

        public PackageCleaner(Context context) {
            this.context = context;
            waiter = new BlockingFlag();
        }

        @Override
        public void packageDeleted(String packageName, int returnCode)
                throws RemoteException {
            MzLog.debugWithTag(LOG_TAG, "package = " + packageName + " deleted , returnCode = " + returnCode);
            // Stored before reset() so the released thread returns this code.
            resultCode = returnCode;
            waiter.reset();
        }

        public int deletePackageAndWait(String packageName) throws Exception {
            MzLog.debugWithTag(LOG_TAG, "try to delete package " + packageName);
            // Armed before deletePackage, so a callback made synchronously, such as
            // notifyDeleteFailed when bindService fails, still ends the wait.
            waiter.signal();
            try {
                deletePackage(context, packageName, this);
                // Below 26 the wait is capped at 5000 ms. From 26 on it has no timeout and depends
                // on packageDeleted, from the service or from deletePackage when the service fails.
                if (Build.VERSION.SDK_INT < 26) {
                    waiter.waitForSignalTimeout(5000L);
                } else {
                    waiter.waitForSignal();
                }
                return resultCode;
            } finally {
                // Clears the flag after a timeout too, so the next call starts from the same
                // state.
                waiter.reset();
            }
        }
    }

    public static void deleteAppTempFile(String tmpFolder, String pkgName) {
        // tmpFolder and pkgName are joined with no separator, so tmpFolder must end in one.
        String dleteTmpPath = tmpFolder + pkgName;
        MzLog.debugWithTag(LOG_TAG, "DMRCrash deleteAppTempFile : " + dleteTmpPath);
        long startTime = System.currentTimeMillis();
        FileUtils.deletePath(dleteTmpPath);

        MzLog.debugWithTag(LOG_TAG, "DMRCrash deleteAppTempFile : " + dleteTmpPath + " interval " + (System.currentTimeMillis() - startTime));
    }

    /**
     * Below O, the hidden PackageManager.deletePackage is called by reflection, and reflection
     * errors are only printed. From O on, the installer service is bound and this method returns
     * before it connects; the result then reaches only the given observer, which is told -1 when
     * the service cannot be bound or called.
     */
    public static void deletePackage(Context context, final String packageName, final IPackageDeleteObserver observer) throws Exception {
        // This branch lines up with the one deletePackageAndWait caps at 5000 ms, so a reflection
        // failure that never calls the observer still ends the caller's wait.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            MzLog.debugWithTag(LOG_TAG, "deletePackage use package manager interface");
            try {
                PackageManager pm = context.getPackageManager();
                // The hidden method is looked up on the runtime PackageManager class by its
                // (String, IPackageDeleteObserver, int) signature and called with flags 0.
                Method m = pm.getClass().getMethod("deletePackage",
                        String.class, IPackageDeleteObserver.class,
                        int.class);
                m.invoke(pm, packageName, observer, 0);
            } catch (NoSuchMethodException nsme) {
                nsme.printStackTrace();
            } catch (InvocationTargetException it) {
                it.printStackTrace();
            } catch (IllegalAccessException iae) {
                iae.printStackTrace();
            }
        } else {
            MzLog.debugWithTag(LOG_TAG, "deletePackage use bind service");
            Intent intent = new Intent();
            intent.setComponent(new ComponentName("com.android.packageinstaller", "com.meizu.FlymeInstallerService"));
            // BIND_AUTO_CREATE starts the service if needed. A false return means nothing will
            // connect, which is reported to the observer at once below.
            boolean bound = context.bindService(intent, new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    MzLog.debugWithTag(LOG_TAG, "onServiceConnected");
                    IInstallerService mService = IInstallerService.Stub.asInterface(service);
                    boolean called = false;
                    if (mService != null) {
                        try {
                            mService.deletePackage(packageName, observer, 2, 0);
                            called = true;
                        } catch (RemoteException e) {
                            MzLog.debugWithTag(LOG_TAG,
                                    e.toString());
                        }
                    }
                    // Unbinds right after the single call; the delete result still reaches the
                    // observer through the service.
                    context.unbindService(this);
                    // Covers a null interface and a RemoteException alike.
                    if (!called) {
                        notifyDeleteFailed(observer, packageName);
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    MzLog.debugWithTag(LOG_TAG, "onServiceDisconnected");
                }
            }, Context.BIND_AUTO_CREATE);
            if (!bound) {
                notifyDeleteFailed(observer, packageName);
            }
        }
    }

    /**
     * A delete that never reaches the installer service is reported to the observer as failed
     * (-1, the internal error code), so a caller waiting on it goes on.
     */
    private static void notifyDeleteFailed(IPackageDeleteObserver observer, String packageName) {
        try {
            observer.packageDeleted(packageName, -1);
        } catch (RemoteException e) {
            MzLog.debugWithTag(LOG_TAG, e.toString());
        }
    }

    /**
     * install the app using either a PackageInstaller session or the hidden installPackage interface
     */
    public static int installApk(ActionBase actionBase, Context context, File apk,
                                 IPackageInstallObserver observer, boolean isMicroMsg) throws Exception {
        PackageManager pm = context.getPackageManager();
        // Stays 0 on the hidden installPackage path, where the real result reaches the observer
        // instead of the return value.
        int retCode = 0;

        // if app has split APK files, we have to use all the files to do
        // installation
        String apkDir = apk.getParent();
        MzLog.debugWithTag(LOG_TAG, " installApk apkDir " + apkDir);
        ArrayList<File> files = new ArrayList();

        // A single APK is installed when isSdkAbove25 does not hold or the parent path is missing
        // or not a directory. Otherwise every file in the parent folder that passes isApkFile is
        // written, so split APKs install together with the base.
        if (!SystemUtils.isSdkAbove25() || apkDir == null || !new File(apkDir).isDirectory()) {
            files.add(apk);
        } else {
            if (new File(apkDir).exists()) {
                Stream.of(new File(apkDir).listFiles(f -> isApkFile(f)))
                        .forEach(f -> addApkFile(files, f));
            }
        }

        if (SystemUtils.isSdkAbove25()) {
            PackageInstaller packageInstaller = pm.getPackageInstaller();
            PackageInstaller.SessionParams sessionParams =
                    new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            sessionParams.setSize(apk.length());
            // createSession turns an IOException into -1, which is checked below together with the
            // write result.
            final int sessionId = createSession(packageInstaller, sessionParams);
            if (sessionId != -1 && writeFilesToSession(packageInstaller, sessionId, files)) {
                commitSession(packageInstaller, sessionId, context, isMicroMsg);
                // The session id is returned so installAndWait can match it against the pair from
                // resultSubject.
                return sessionId;
            } else {
                // -1 means nothing was committed for this install.
                return -1;
            }
        } else {
            // INSTALL_REPLACE_EXISTING allows replacing an installed version of the package; the
            // result is delivered to observer.packageInstalled.
            ReflectUtils.invokeMethodOrThrow(pm,
                    "installPackage",
                    new Class<?>[]{Uri.class, IPackageInstallObserver.class, int.class, String.class},
                    Uri.fromFile(apk), observer, PackageManager.INSTALL_REPLACE_EXISTING, "test");
        }
        return retCode;
    }

    private static void commitSession(PackageInstaller packageInstaller, int sessionId,
                                      Context context, boolean isMicroMsg) {
        MzLog.debugWithTag(LOG_TAG, " execInstallCommand sessionId " + sessionId);
        PackageInstaller.Session session = null;
        try {
            // An IOException from openSession or commit is only printed. The finally closes the
            // local handle, which does not cancel a session already committed.
            session = packageInstaller.openSession(sessionId);

            // Using the session id as the request code gives each session its own PendingIntent.
            // The action separates that one package's result from other installs. It must be
            // mutable: the installer adds the session id and status as extras, which an immutable
            // intent (the default from Android 12) drops, so every result read as a failure.
            Intent intent = new Intent(isMicroMsg ?
                    "intent_action_install_micromsg" : "intent_action_install_app");
            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    context, sessionId, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_MUTABLE);

            // commit hands the session to the system; the outcome arrives later through the
            // PendingIntent, not from this call.
            session.commit(pendingIntent.getIntentSender());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (session != null) {
                session.close();
            }
        }
    }

    /**
     * Streams each file into the session under its own name, with its full length declared up
     * front, then fsyncs it before closing. Any IOException returns false; a null or empty list
     * returns true without writing.
     */
    private static boolean writeFilesToSession(PackageInstaller packageInstaller, int sessionId, ArrayList<File> files) {
        PackageInstaller.Session session = null;
        OutputStream out = null;
        try {
            session = packageInstaller.openSession(sessionId);
            if (files != null && files.size() > 0) {
                for (File file : files) {
                    MzLog.debugWithTag(LOG_TAG, " copyInstallFile open write " + file.getAbsolutePath());
                    out = session.openWrite(file.getName(), 0, file.length());

                    BufferedSource bufferedSource = Okio.buffer(Okio.source(file));
                    Sink bufferedSink = Okio.sink(out);

                    long oneTimeBytes = 0;
                    // readAll drains the whole source in one call, so for a non-empty file the
                    // body runs once and the next call returns 0 and ends the loop.
                    while ((oneTimeBytes = bufferedSource.readAll(bufferedSink)) > 0) {
                        MzLog.debugWithTag(LOG_TAG, file.getName() + " oneTimeBytes " + oneTimeBytes);
                    }

                    bufferedSink.flush();
                    bufferedSource.close();
                    // fsync takes the open stream, so it has to run before out.close().
                    session.fsync(out);
                    out.close();
                }
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (session != null) {
                session.close();
            }
        }
        return false;
    }

    /**
     * Returns -1 when the installer throws IOException; installApk checks for that value.
     */
    private static int createSession(PackageInstaller packageInstaller, PackageInstaller.SessionParams sessionParams) {
        int sessionId = -1;
        try {
            sessionId = packageInstaller.createSession(sessionParams);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sessionId;
    }

    private static void addApkFile(ArrayList apkFiles, File file) {
        // Logs each collected path as it joins the install list.
        MzLog.debugWithTag(LOG_TAG, " installApk apk " + file.getAbsolutePath());
        apkFiles.add(file);
    }

    private static boolean isApkFile(File file) {
        // Regular files whose name ends in "apk": "base.apk" and "split_config.apk" both qualify,
        // while directories never do.
        return (file.isFile() && file.getName().endsWith("apk"));
    }


}
