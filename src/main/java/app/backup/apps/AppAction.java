/*
 * Backs up a list of installed apps into a record directory and reinstalls them from it, tracking
 * per-app outcomes in the inherited counters, with subStepIndex for successes and stepIndex for
 * failures. prepare saves each app's icon as a PNG, copies its APK and zips its data folder.
 * execute installs each APK and then restores its data archive, first extracting both from the
 * record's zip when the record is initialized. When SystemUtils.isPieOrAbove() holds, installs run
 * as sessions whose results arrive on installResultSubject and are awaited on timeoutLock;
 * otherwise an InstallObserver callback wakes the thread waiting on lock.
 */
package app.backup.apps;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.IPackageInstallObserver;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.quadato.datamigration.backup.controll.ActionBase;
import com.quadato.datamigration.backup.data.AppInfo;
import com.quadato.datamigration.backup.data.ItemInfo;
import com.quadato.datamigration.backup.data.RecordItem;
import com.quadato.datamigration.backup.exception.BackupException;
import net.lingala.zip4j.exception.ZipException;
import com.quadato.datamigration.backup.ui.ItemContentViewData;
import com.quadato.datamigration.backup.utils.AppLog;
import com.quadato.datamigration.backup.utils.BackupUtils;
import com.quadato.datamigration.backup.utils.BitmapUtils;
import com.quadato.datamigration.backup.utils.FlagWaiter;
import com.quadato.datamigration.backup.utils.StatsHelper;
import com.quadato.datamigration.backup.utils.StorageUtils;
import com.quadato.datamigration.backup.utils.SystemUtils;

import net.lingala.zip4j.core.ZipFile;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import net.lingala.zip4j.model.FileHeader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class AppAction extends ActionBase {
    /**
     * Monitor shared with InstallObserver: packageInstalled sets installed under it and calls
     * notifyAll, and restoreApps waits on it until installed is true.
     */
    private final Object lock = new Object();
    private Context callerContext;
    /**
     * Registered for "intent_action_install_app" at the start of restoreApps on the session path,
     * and unregistered either before the failure throw or after the loop.
     */
    public ActionBase.InstallResultReceiver installReceiver = new ActionBase.InstallResultReceiver();

    /**
     * Id returned by installApkViaSession for the app being installed; it is reset to -1 per app
     * so that a stale id never matches a new result.
     */
    private int sessionId = -1;
    /**
     * Reset per app and set once the install is counted as a success, so the catch block can take
     * back that success if a later step throws.
     */
    private boolean installSucceeded = false;
    private FlagWaiter timeoutLock = new FlagWaiter();

    /**
     * Keeps the context for receiver registration, installs, data copies and broadcasts.
     */
    public AppAction(Context context, RecordItem recordItem, ItemInfo itemInfo, ItemContentViewData data) {
        super(context, recordItem, itemInfo, data);
        this.callerContext = context;
        this.totalSteps = 2131820662;
    }

    /**
     * Writes the drawable to path/name.png at PNG quality 100; for example path "/i" and name
     * "com.a" give "/i/com.a.png". I/O errors are only logged, so a missing icon never stops the
     * backup.
     */
    private void saveIconPng(Drawable drawable, String name, String path) {
        File file = new File(new StringBuilder(String.valueOf(path)).append(File.separator).append(name).append(".png").toString());
        OutputStream output = null;
        try {
            output = new FileOutputStream(file);
            BitmapUtils.drawableToBitmap(drawable).compress(Bitmap.CompressFormat.PNG, 100, output);
            output.flush();
            output.close();
        } catch (FileNotFoundException e) {
            AppLog.logErrorWithException("AppAction", e);
        } catch (IOException e) {
            AppLog.logErrorWithException("AppAction", e);
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Processes apps in order until the list ends or stopped is set. Only apps whose copy, data
     * copy, zip and cleanup all succeed are added to the list stored on the record.
     */
    private void backupApps(List<AppInfo> appInfos) throws BackupException {
        AppInfo appInfo;
        String apkPath;
        File file = new File(StorageUtils.APP_ICON_DIR);
        if (!file.exists() || !file.isDirectory()) {
            file.mkdir();
        }
        int max = appInfos.size();
        ArrayList<AppInfo> myAppInfos = new ArrayList<>();
        Iterator<AppInfo> it = appInfos.iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            appInfo = it.next();
            if (this.stopped) {
                AppLog.logDebugTagged("AppAction", "mIsStop is true.");
                break;
            }
            saveIconPng(appInfo.getIcon(), appInfo.getPackageName(), file.getPath());
            apkPath = appInfo.getApkPath();
            AppLog.logDebugTagged("AppAction", appInfo.getInstallPath());
            // Example: record dir "/r" and package "com.a" give the APK at "/r/App/com.a.apk" and
            // a data folder "/r/App/com.a", which is zipped to "/r/App/com.a.zip" and then
            // deleted.
            String targetApkPath = this.recordItem.getRecordDir() + File.separator + "App" + File.separator + appInfo.getPackageName() + ".apk";
            String dataDir = this.recordItem.getRecordDir() + File.separator + "App" + File.separator + appInfo.getPackageName();
            try {
                // Without a configManager, nothing is copied and the app counts as a failure; this
                // path never throws.
                if (this.configManager != null) {
                    this.configManager.copyFileByPath(apkPath, targetApkPath);
                    BackupUtils.copyData(this.callerContext, appInfo.getInstallPath(), dataDir);
                    this.configManager.zipFiles(dataDir, dataDir + ".zip");
                    this.configManager.deleteFilePath(dataDir);
                    // The success is counted only after all four steps have completed.
                    this.subStepIndex++;
                    myAppInfos.add(appInfo);
                    notifyProgress();
                } else {
                    this.stepIndex++;
                }
            } catch (IOException e) {
                AppLog.logErrorTaggedWithException("AppAction", "startBackupApp -> ", e);

                this.stepIndex++;
                // The throw happens once at least one app has failed and every app has been
                // counted. Example: with 3 apps, if the first succeeds and the next two fail, then
                // 2 + 1 == 3 and the backup throws.
                if (this.stepIndex > 0 && this.stepIndex + this.subStepIndex == max) {
                    throw new BackupException(this);
                }
            } finally {
                AppLog.logDebugTagged("AppAction", "StartBackupApp--mFailedCount = " + this.stepIndex + " mSuccessCount= " + this.subStepIndex + ";mIsStop= " + this.stopped);
                // The item count is always the full input size, not the number of successes.
                this.itemInfo.setCount(appInfos.size());
            }
        }
        this.recordItem.setAppInfos(myAppInfos);
    }

    /**
     * Only initialized records have their files extracted by prepareRestoreFile, so only those
     * extracted copies are deleted; otherwise the record's own files stay.
     */
    private void deleteTempFile(File file) {
        if (this.recordItem != null && this.recordItem.isInitialized() && file.exists()) {
            file.delete();
        }
    }

    /**
     * Type 0 selects the APK entry, type 1 the data zip and type 2 launcher_backup.json. Example:
     * name2 "rec" and package "com.a" with type 0 give "rec/App/com.a.apk". Any other type leaves
     * the path ending in the App folder.
     */
    private boolean prepareRestoreFile(AppInfo appInfo, int type) {
        String entryPath = "App" + File.separator;
        // Uninitialized records already hold plain files, so nothing needs extracting.
        if (!this.recordItem.isInitialized()) {
            AppLog.logDebugTagged("AppAction", "only zip record need prepare file");
            return true;
        }
        entryPath = this.recordItem.getName2() + File.separator + entryPath;
        if (type == 0) {
            entryPath = entryPath + appInfo.getPackageName() + ".apk";
        } else if (type == 1) {
            entryPath = entryPath + appInfo.getPackageName() + ".zip";
        } else if (type == 2) {
            entryPath = entryPath + "launcher_backup.json";
        }
        try {
            // The opened archive is cached on the record through setStatus, so it is opened and
            // given its password at most once per record.
            ZipFile zipArchive = this.recordItem.getStatus();
            if (zipArchive == null) {
                zipArchive = new ZipFile(this.recordItem.getRecordDir() + ".zip");
                if (this.recordItem.hasAccountInfo()) {
                    zipArchive.setPassword(this.recordItem.getAccountUserId());
                }
                this.recordItem.setStatus(zipArchive);
            }
            FileHeader entryHeader = zipArchive.getFileHeader(entryPath);
            // A missing entry is not an error: the method still returns true, and the caller then
            // finds the file absent. The entry is extracted under the parent of the record dir,
            // keeping its entry path.
            if (entryHeader != null) {
                zipArchive.extractFile(entryHeader, this.recordItem.getRecordDir().substring(0, this.recordItem.getRecordDir().lastIndexOf(File.separator)));
            }
            return true;
        } catch (ZipException e) {
            AppLog.logErrorWithException("AppAction", e);
            return false;
        }
    }

    public void restoreApps(List<AppInfo> infos) throws BackupException {
        AppLog.logDebugTagged("AppAction", "begin restore appInfo = " + infos);
        if (SystemUtils.isPieOrAbove()) {
            this.callerContext.registerReceiver(this.installReceiver, new IntentFilter("intent_action_install_app"));
        }
        Iterator<AppInfo> iterator = infos.iterator();
        // size is the total that the counters must reach before the final step runs; skipped
        // entries decrement it so the total still matches.
        int size = infos.size();
        while (iterator.hasNext()) {
            String apkPath;
            this.installSucceeded = false;
            this.sessionId = -1;
            try {
                final AppInfo appInfo = iterator.next();
                if (appInfo != null && !appInfo.getPackageName().equals("com.meizu.flyme.alphatravel")) {
                    if (prepareRestoreFile(appInfo, 0)) {
                        // The APK location is read from getLabel. baseName drops the extension:
                        // "/r/App/com.a.apk" becomes "/r/App/com.a", and the data archive is
                        // looked up at "/r/App/com.a.zip".
                        apkPath = appInfo.getLabel();
                        final File apkFile = new File(apkPath);
                        if (apkFile.exists()) {
                            final String baseName = apkPath.substring(0, apkPath.lastIndexOf("."));
                            // Stopping leaves the loop without the final launcher step; the
                            // receiver is still unregistered after the loop.
                            if (this.stopped) {
                                break;
                            } else if (SystemUtils.isPieOrAbove()) {
                                // The flag is set before the session install starts, and the
                                // result callbacks clear it. The session id is stored so onNext
                                // can match the reported result against it.
                                // This app's observer is disposed once its install is over: left
                                // subscribed, every earlier app's observer also counted the later
                                // apps' results.
                                final Disposable[] subscription = new Disposable[1];
                                installResultSubject.subscribe(new Observer<Integer>() {
                                    @Override
                                    public void onSubscribe(Disposable disposable) {
                                        subscription[0] = disposable;
                                        timeoutLock.signal();
                                        try {
                                            sessionId = BackupUtils.installApkViaSession(callerContext, apkFile);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            // An install that throws is routed to onError, which
                                            // counts the failure and clears the flag so the wait
                                            // ends at once.
                                            onError(e);
                                        }
                                    }

                                    @Override
                                    public void onNext(Integer sessionId) {
                                        Log.d("AppAction", "Session " + sessionId);
                                        // A result of -1 or a session id other than the stored one
                                        // fails this app. Example: with stored id 7, a reported 8
                                        // is counted as a failure.
                                        if (sessionId.intValue() == -1 || sessionId.intValue() != AppAction.this.sessionId) {
                                            AppLog.logDebugTagged("AppAction", " install fail ");
                                            AppAction.this.stepIndex++;
                                            appInfo.setCategory(-1);
                                        } else {
                                            AppAction.this.deleteTempFile(apkFile);
                                            AppAction.this.subStepIndex++;
                                            AppAction.this.installSucceeded = true;
                                            appInfo.setCategory(0);
                                        }
                                        // Clearing the flag ends the awaitTimeout wait in
                                        // restoreApps.
                                        if (timeoutLock.isSignaled()) {
                                            timeoutLock.reset();
                                        }
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        AppLog.logDebugTagged("AppAction", " install fail ");
                                        AppAction.this.stepIndex++;
                                        appInfo.setCategory(-1);
                                        if (timeoutLock.isSignaled()) {
                                            timeoutLock.reset();
                                        }
                                    }

                                    @Override
                                    public void onComplete() {
                                    }
                                });
                                // Wait up to 15 minutes for the session install result
                                timeoutLock.awaitTimeout(TimeUnit.MILLISECONDS.convert(15, TimeUnit.MINUTES));
                                if (subscription[0] != null) {
                                    subscription[0].dispose();
                                }
                                // A flag still set here means the wait timed out: the app counts as
                                // a failure and the flag is cleared, so the next app starts with it
                                // cleared.
                                if (this.timeoutLock.isSignaled()) {
                                    this.stepIndex++;
                                    appInfo.setCategory(-1);
                                    this.timeoutLock.reset();
                                }
                                // On this path the data archive is restored whatever the install
                                // outcome, and progress is reported for every app.
                                if (prepareRestoreFile(appInfo, 1)) {
                                    File zipFile = new File(baseName + ".zip");
                                    if (zipFile.exists()) {
                                        // restoreData receives the APK path, not the zip path; the
                                        // zip is removed afterwards only for initialized records.
                                        BackupUtils.restoreData(this.callerContext, apkPath);
                                        deleteTempFile(zipFile);
                                    }
                                    notifyProgress();
                                } else {
                                    throw new Exception("prepare apk failed");
                                }
                            } else {
                                InstallObserver installObserver = new InstallObserver();
                                BackupUtils.installApk(this.callerContext, installObserver, apkFile);
                                synchronized (this.lock) {
                                    // installed is checked under lock before each wait, so a
                                    // callback that fires before the wait starts is not missed.
                                    while (!installObserver.installed) {
                                        try {
                                            this.lock.wait();
                                        } catch (InterruptedException e) {
                                            AppLog.logErrorTaggedWithException("AppAction", "interrupted exception ", e);
                                        }
                                    }
                                    // Result codes 1 and -25 both count as a success, but with -25
                                    // the data archive is not restored.
                                    if (installObserver.resultCode == 1 || installObserver.resultCode == -25) {
                                        deleteTempFile(apkFile);
                                        this.subStepIndex++;
                                        this.installSucceeded = true;
                                        appInfo.setCategory(0);
                                        if (prepareRestoreFile(appInfo, 1)) {
                                            File zipFile = new File(baseName + ".zip");
                                            if (zipFile.exists() && installObserver.resultCode != -25) {
                                                BackupUtils.restoreData(this.callerContext, apkPath);
                                                deleteTempFile(zipFile);
                                            }
                                        } else {
                                            throw new Exception("prepare apk failed");
                                        }
                                    } else {
                                        AppLog.logDebugTagged("AppAction", apkPath + " install fail, result = " + installObserver.resultCode);
                                        this.stepIndex++;
                                        appInfo.setCategory(-1);
                                        // A failed install gets no progress update
                                        continue;
                                    }
                                }
                                notifyProgress();
                            }
                        } else {
                            AppLog.logDebugTagged("AppAction", apkPath + "is not found, install failed");
                            this.stepIndex++;
                            appInfo.setCategory(-1);
                        }
                    } else {
                        throw new Exception("prepare apk failed");
                    }
                } else {
                    // A null entry or the excluded package is neither installed nor counted.
                    size--;
                    continue;
                }
            } catch (Exception e) {
                AppLog.logErrorTaggedWithException("AppAction", "startRestoreApp", e);
                // If the install had already been counted as a success, that count is taken back,
                // so the app is counted once, as a failure. Example: the install succeeds (sub 1),
                // then preparing the data zip fails, leaving step 1 and sub 0.
                this.stepIndex++;
                if (this.installSucceeded) {
                    this.subStepIndex--;
                }
            } finally {
                // Until every app has been counted, go on with the next one
                if (this.subStepIndex + this.stepIndex != size) {
                    continue;
                }
                // Type 2 does not use appInfo, so null is passed. The launcher backup is extracted
                // and announced by the local restore broadcast, with a one-second pause for
                // initialized records.
                if (prepareRestoreFile(null, 2)) {
                    Intent intent = new Intent("com.meizu.flyme.local.restore");
                    intent.putExtra("restorepath", this.itemInfo.getBaseFileDir() + "/launcher_backup.json");
                    this.callerContext.sendBroadcast(intent);
                    if (this.recordItem.isInitialized()) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            AppLog.logErrorWithException("AppAction", e);
                        }
                    }
                }
                // Any failure ends the restore: the failure is reported, the receiver is
                // unregistered and a BackupException is thrown from this finally block.
                if (this.stepIndex > 0) {
                    AppLog.logDebugTagged("AppAction", "failed count = " + this.stepIndex + ", mSuccessCount = " + this.subStepIndex);
                    notifyFailure();
                    if (SystemUtils.isPieOrAbove() && this.installReceiver != null) {
                        this.callerContext.unregisterReceiver(this.installReceiver);
                    }
                    throw new BackupException(this);
                }
                if (this.timeoutLock.isSignaled()) {
                    this.timeoutLock.reset();
                }
            }
        }
        // Reached after all apps, or after a stop, when no failure throw happened.
        if (SystemUtils.isPieOrAbove() && this.installReceiver != null) {
            this.callerContext.unregisterReceiver(this.installReceiver);
        }
    }

    @Override
    public void setFinished(boolean finished) {
        Map<String, String> eventMap = new HashMap<>();
        eventMap.put(StatsHelper.countKey, String.valueOf(this.resultCode));
        eventMap.put(StatsHelper.sizeKey, String.valueOf(this.uiCallback.getSize()));
        if (finished) {
            StatsHelper.onEventWithProperties(StatsHelper.appBackupAction, StatsHelper.backupPage, eventMap);
        } else {
            StatsHelper.onEventWithProperties(StatsHelper.appRecoverAction, StatsHelper.recoverPage, eventMap);
        }
    }

    @Override
    public int backupStep() throws BackupException {
        return uiCallback.getAppDataList().size();
    }

    @Override
    public int recoverStep() throws BackupException {
        return uiCallback.getAppDataList().size();
    }

    @Override
    public void prepare() throws BackupException {
        backupApps(this.uiCallback.getAppDataList());
    }

    @Override
    public void execute() throws BackupException {
        restoreApps(this.uiCallback.getAppDataList());
    }

    /**
     * Pre-session install callback. Its fields are read by restoreApps only while it holds
     * AppAction.this.lock.
     */
    class InstallObserver extends IPackageInstallObserver.Stub {
        private int resultCode;
        private boolean installed = false;

        @Override
        public void packageInstalled(String packageName, int returnCode) {
            synchronized (AppAction.this.lock) {
                AppLog.logDebugTagged("AppAction", packageName + "install finish , status = " + returnCode);
                this.installed = true;
                this.resultCode = returnCode;
                AppAction.this.lock.notifyAll();
            }
        }
    }
}
