/*
 * Scans installed third-party apps into a list of items and sends each selected app's apk, split
 * apks, private data and external files to a paired device. On the receiving side it installs
 * apks, restores data and passes a launcher layout file to the launcher by broadcast. On the
 * sender, start() runs prepareData(), which lists apps and fetches their sizes asynchronously.
 * sendData() then runs prepareBackup(), which either queues apks directly or sorts apps by data
 * size and drives triggerCopyingEvent(). That loop walks the items with the static cursor
 * waitItemIndex and keeps at most four data copies in flight in copyingApps.
 */
package app.migration.action;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.text.TextUtils;

import com.quadato.datamigration.data.ActionBase;
import com.quadato.datamigration.data.ActionManager;
import com.quadato.datamigration.data.app.launcher.LauncherReceiver;
import com.quadato.datamigration.util.BlockingFlag;
import com.quadato.datamigration.util.EnvironmentUtil;
import com.quadato.datamigration.util.FileUtils;
import com.quadato.datamigration.util.FileUtils2;
import com.quadato.datamigration.util.MigrationConstants;
import com.quadato.datamigration.util.MzLog;
import com.quadato.datamigration.util.PackageInstallCodes;
import com.quadato.datamigration.util.PackageUtils;
import com.quadato.datamigration.util.PermissionsUtils;
import com.quadato.datamigration.util.ReflectUtils;
import com.quadato.datamigration.util.SystemUtils;

import backup.action.AppItem;
import backup.action.FileHelper;
import backup.action.ScanItem;

import app.blacklist.BlackListHelper;
import app.migration.MigrationConfig;
import app.receiver.DbDataSource;
import app.receiver.SenderMusicRecord;
import app.wlan.WlanProtocol;

import launcher.backup.LauncherFileObserver;

import transfer.ActionEvent;
import transfer.MigrationItem;
import transfer.TransferManager.FileBackupTask;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

/**
 * Item types decide how each entry is sent and received: 65793 apk, 65794 app data, 65795 launcher
 * layout, 65796 split apk, 65797 external data directory, 65798 data-select marker. Transfer mode
 * 1 follows the user's selection, and mode 2 follows what DbDataSource recorded for the remote
 * device. "Vendor OS" below means the OS that the SystemUtils OS check detects.
 */
public class AppTransferAction extends ActionBase {
   /**
    * Relative to the external storage root: cleanupBackupFiles prefixes externalDir, and the
    * data-select marker is sent with this as its remote relative path.
    */
   public static final String launcherDirPath = "/Download/DataMigration" + File.separator + "launcher";
   /**
    * Both static paths are reassigned by every constructor call, so the last instance built
    * decides them; handleFile copies a received layout to one of them depending on SDK level.
    */
   private static String oldLauncherBackupPath = null;
   private static String cacheLauncherPath = null;
   /**
    * Shared by every instance: prepareData holds its monitor for the whole scan and calls
    * notifyAll on it when the scan ends.
    */
   public static final ReentrantLock backupLock = new ReentrantLock();
   /**
    * Set by prepareBackup from the peer's tar-stream capability; true makes addAppDataToShare use
    * transferAppData instead of backupAppToRemote.
    */
   private static boolean fullBackupMode;
   /**
    * Snapshot of isAppDataSelected taken by prepareBackup; onBackupComplete reads it to decide
    * whether completion must wait for the copy loop.
    */
   private static boolean appDataSelected;
   /**
    * Static cursor into items for triggerCopyingEvent, shared by all instances; Integer.MAX_VALUE
    * means the loop finished or was marked done, and every later pass then returns at once.
    */
   private static int waitItemIndex = 0;
   /**
    * Cleared by removeLauncherItem when the peer lacks type 65795; sendLauncherItem then skips its
    * selection checks and onFileDone stops counting launcher successes.
    */
   private boolean launcherSelected;
   private WlanProtocol migrationState = null;
   /**
    * Apps whose private data is queued but not yet reported done, guarded by its own monitor.
    * triggerCopyingEvent is the only place that adds, and it adds only while the size is at most
    * 3, so the queue never holds more than four apps.
    */
   private final ArrayDeque<AppItem> copyingApps;
   /**
    * Set by handleFile when the configured role is 1; stopAction unregisters installResultReceiver
    * only while this is set.
    */
   private boolean installReceiverNeeded;
   public InstallResultReceiver installResultReceiver;
   private boolean installReceiverRegistered;
   private BroadcastReceiver restoreFinishedReceiver;
   private PackageManager packageManager = null;
   /**
    * Install result code per package name, written by installApp and read by restoreAppData to
    * decide whether data may be restored.
    */
   private Map<String, Integer> installResults;
   /**
    * Source apk path to app for every apk queued by addApkToShare; onFileDone maps a finished apk
    * back to its app, and getResultApps reports those never confirmed.
    */
   private Map<String, AppItem> appsByApkPath;
   /**
    * Apps whose apk transfer ended with result code 200; null until startBackup creates it.
    */
   private List<ScanItem> successItems;
   private Context appContext;
   /**
    * Blacklisted package names, loaded on the handler thread; these apps have only their apk sent
    * and get no data restored.
    */
   private Set<String> blackListPackages;
   private String backupDirPath;
   private PackageUtils.ApkInstaller apkInstaller;
   /**
    * Lets handleFile's launcher case wait with a timeout; restoreFinishedReceiver resets it when
    * the restore-finished broadcast arrives.
    */
   private BlockingFlag launcherWaitLock;
   /**
    * Names of apps sent without private data because it did not fit with the 2 GiB margin; exposed
    * by getSkippedAppNames and cleared by prepareBackup.
    */
   private List<String> largeAppNames;
   private Comparator<ScanItem> appSizeComparator;
   /**
    * Size queries still running. Each load method increments it, and the query that brings it back
    * to zero calls notifyNextAction, but only if the scan has already finished.
    */
   private AtomicInteger pendingStatsCount;
   /**
    * Set at the end of scanInstalledApps, so a late size result can tell whether the list itself
    * is complete.
    */
   private boolean installedScanDone;
   private LauncherFileObserver launcherFileObserver;
   /**
    * Set by scanSelfOnly; it stops scanInstalledApps early and makes prepareBackup and
    * onBackupComplete take the apk-only path.
    */
   private AtomicBoolean needSendUpdateApp;
   private ActionManager transferSettings;
   private DbDataSource senderAppDao;
   private StorageStatsManager storageStatsManager;
   private StorageManager storageManager;
   /**
    * Re-enters triggerCopyingEvent from a delayed observable; it is only scheduled with TRUE, so
    * every delayed pass can schedule the next one.
    */
   private Consumer<Boolean> delayedTriggerConsumer;

   /**
    * Builds the receivers, the comparator and the helpers, and sets the static launcher paths.
    * storageStatsManager is fetched only when SystemUtils.isSdkAtLeast26() holds, and addAppItem
    * calls loadStorageStats only when SDK_INT is 26 or more.
    */
   @TargetApi(26)
   public AppTransferAction(Context context, WeakReference<Handler> weakHandler) {
      super(context, weakHandler);
      this.backupDirPath = externalDir + MigrationConstants.getDownloadBackupPath() + File.separator;
      this.installedScanDone = false;
      this.launcherSelected = true;
      this.migrationState = null;
      this.installResultReceiver = new InstallResultReceiver();
      this.copyingApps = new ArrayDeque<>();
      // Listens only for the restore-finished broadcast; handleFile registers it just around its
      // timed wait and unregisters it afterwards.
      this.restoreFinishedReceiver = new BroadcastReceiver() {
         @Override
         public void onReceive(Context context, Intent intent) {
            if (intent != null) {
               String action = intent.getAction();
               MzLog.debugWithTag("AppAction", "mBroadcastReceiver action " + action);
               if ("com.meizu.flyme.local.restore.finished".equals(action)) {
                  MzLog.debugWithTag("AppAction", "mBroadcastWaitLock unlock ");
                  // The log names this reset the unlock that releases the timed wait in handleFile
                  // before its timeout.
                  AppTransferAction.this.launcherWaitLock.reset();
               }
            }

         }
      };
      // Orders apps by internal (private data) size, largest first, so the copy loop starts with
      // the biggest data; for example, sizes 10, 300 and 50 MB sort to 300, 50, 10. Any pair that
      // includes a non-app item compares equal.
      this.appSizeComparator = new Comparator<ScanItem>() {
         @Override
         public int compare(ScanItem o1, ScanItem o2) {
            if (!(o1 instanceof AppItem) || !(o2 instanceof AppItem)) {
               MzLog.debugWithTag("AppAction", " o1 " + o1.getName() + " o2 " + o2.getName());
               return 0;
            } else {
               AppItem firstApp = (AppItem)o1;
               AppItem secondApp = (AppItem)o2;
               if (firstApp != null && secondApp != null) {
                  if (firstApp.getInternalSize() == secondApp.getInternalSize()) {
                     return 0;
                  } else {
                     return firstApp.getInternalSize() > secondApp.getInternalSize() ? -1 : 1;
                  }
               } else {
                  return 0;
               }
            }
         }
      };
      this.delayedTriggerConsumer = new Consumer<Boolean>() {
         @Override
         public void accept(Boolean delayTrigger) throws Exception {
            AppTransferAction.this.triggerCopyingEvent(delayTrigger);
         }
      };
      this.appContext = context;
      // Appends the App segment to the cache key inherited from ActionBase.
      this.cacheKey = this.cacheKey + File.separator + "App";
      this.fileHelper = new FileHelper();
      this.packageManager = this.appContext.getPackageManager();
      this.apkInstaller = new PackageUtils.ApkInstaller(this.appContext, installStatusSubject);
      this.installResults = new HashMap<>();
      this.appsByApkPath = new HashMap<>();
      this.blackListPackages = Collections.synchronizedSet(new HashSet<>());
      this.pendingStatsCount = new AtomicInteger();
      this.migrationState = WlanProtocol.getInstance(this.appContext);
      this.launcherWaitLock = new BlockingFlag();
      this.largeAppNames = new ArrayList<>();
      this.installReceiverRegistered = false;
      this.enabled = true;
      this.priority = 2131230805;
      this.actionType = 257;
      this.name = context.getString(2131820631);
      this.nameResId = 2131820631;
      this.hidden = false;
      this.skipCount = 523;
      this.needSendUpdateApp = new AtomicBoolean(false);
      this.transferSettings = ActionManager.getInstance(this.appContext);
      this.senderAppDao = DbDataSource.getInstance(this.appContext);
      if (SystemUtils.isSdkAtLeast26()) {
         this.storageStatsManager = (StorageStatsManager)this.appContext.getSystemService("storagestats");
      }

      this.storageManager = (StorageManager)this.appContext.getSystemService("storage");
      // Two layout copy targets: the Downloads one is used when isSdkAbove29 holds, the one under
      // the app cache directory otherwise.
      cacheLauncherPath = EnvironmentUtil.getExternalStorageDirectory(this.appContext) + File.separator + Environment.DIRECTORY_DOWNLOADS + File.separator + "launcher_backup.json";
      oldLauncherBackupPath = EnvironmentUtil.getExternalStorageDirectory(this.appContext) + "/Android/data/com.meizu.datamigration/cache" + File.separator + "launcher_backup.json";
   }

   /**
    * Runs on the handler looper when a data file finishes sending. The item name minus its zip
    * suffix is the package name, and the first queued app with that package leaves copyingApps.
    */
   private void removeCopyingItem(MigrationItem item) {
      if (item != null) {
         String packageName = PackageUtils.stripZipSuffix(item.name);
         synchronized(this.copyingApps) {
            if (this.copyingApps.size() > 0 && !TextUtils.isEmpty(packageName)) {
               AppItem copyingApp = null;
               Iterator<AppItem> iterator = this.copyingApps.iterator();

               while(iterator.hasNext()) {
                  AppItem app = iterator.next();
                  if (app.getPackageName().equals(packageName)) {
                     copyingApp = app;
                     break;
                  }
               }

               if (copyingApp != null) {
                  MzLog.debugWithTag("AppAction", " deleteCopyingItem remove " + copyingApp);
                  this.copyingApps.remove(copyingApp);
               }
            }
         }

         MzLog.debugWithTag("AppAction", " deleteCopyingItem tiggerCopyingEvent,mCopyingAppsDeque size = " + this.copyingApps.size());
         if (this.copyingApps.size() <= 2 && this.copyingApps.size() > 0) {
            StringBuilder builder = new StringBuilder();
            builder.append("[ ");
            Iterator<AppItem> iterator = this.copyingApps.iterator();

            while(iterator.hasNext()) {
               builder.append(iterator.next().toString() + " \n ");
            }

            builder.append(" ]");
            MzLog.debugWithTag("AppAction", " deleteCopyingItem " + builder.toString());
         }

         // Runs even when no queued app matched, so every finished data file lets the loop move
         // on; passing false means no further delayed pass or finishing step comes from this call.
         this.triggerCopyingEvent(false);
      }

   }

   /**
    * Runs once on the handler at init: makes sure the launcher directory exists, then deletes
    * leftover launcher_backup.json copies from all three places.
    */
   private void cleanupBackupFiles() {
      String launcherDir = externalDir + launcherDirPath;

      try {
         this.ensureDir(launcherDir);
      } catch (IOException e) {
         e.printStackTrace();
      }

      File launcherFile = new File(launcherDir + File.separator + "launcher_backup.json");
      if (launcherFile.exists()) {
         launcherFile.delete();
      }

      File backupFile = new File(cacheLauncherPath);
      if (backupFile.exists()) {
         backupFile.delete();
      }

      backupFile = new File(oldLauncherBackupPath);
      if (backupFile.exists()) {
         backupFile.delete();
      }

   }

   /**
    * Sends the layout file only if it exists and its text contains "screen". Otherwise it starts a
    * LauncherFileObserver on the launcher's external data directory, asks the launcher by
    * broadcast to copy its layout out, blocks this thread for 2 s and returns without sending.
    */
   private void restoreLauncherBackup(File backupFile) {
      if (!backupFile.exists()) {
         MzLog.debugWithTag("AppAction", "Not send desktop layout!");
      } else {
         String content = "";
         FileInputStream stream = null;

         try {
            stream = new FileInputStream(backupFile);
            // The whole file is read in one call sized by available(); a read or decode failure
            // leaves content empty, which takes the re-request path below.
            byte[] bytes = new byte[stream.available()];
            stream.read(bytes);
            content = new String(bytes, "UTF-8");
         } catch (Exception e) {
            MzLog.errorMessage("AppAction", "File read Exception : " + e);
         } finally {
            if (stream != null) {
               try {
                  stream.close();
               } catch (Exception e) {
                  MzLog.errorMessage("AppAction", "File close Exception : " + e);
               }
            }

         }

         if (TextUtils.isEmpty(content) || !content.contains("screen")) {
            // Let the launcher dump its layout again and wait for it
            this.launcherFileObserver = new LauncherFileObserver(this.appContext, externalDir + "/Android/data/com.meizu.flyme.launcher", backupFile.getAbsolutePath(), this.handler);
            this.launcherFileObserver.startWatching();
            MzLog.debugWithTag("AppAction", "Launcher backup file is error, than copy launcher db");
            this.appContext.sendBroadcast(new Intent("com.meizu.launcher.copytosdcard"));

            try {
               Thread.sleep(2000L);
            } catch (Exception e) {
            }

            return;
         }

         MzLog.debugWithTag("AppAction", "Launcher backup file is perfect");
         // The remote relative path is the same cache directory that oldLauncherBackupPath points
         // into.
         this.sendShareItem(new FileBackupTask(backupFile.getAbsolutePath(), "/Android/data/com.meizu.datamigration/cache", 65795, true));
      }

   }

   /**
    * Hands the batch to postList on a computation thread so the caller does not block; null or
    * empty lists are dropped and errors are only logged.
    */
   private void sendShareItems(final ArrayList<FileBackupTask> tasks) {
      if (tasks != null && tasks.size() > 0) {
         Observable.just(tasks).subscribeOn(Schedulers.computation()).subscribe(new Consumer<ArrayList<FileBackupTask>>() {
            @Override
            public void accept(ArrayList<FileBackupTask> list) throws Exception {
               AppTransferAction.this.postList(list);
            }
         }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable error) throws Exception {
               error.printStackTrace();
               MzLog.debugWithTag("AppAction", error.toString());
            }
         });
      }

   }

   /**
    * In mode 1 this is true only if a data-select item (type 65798) exists and is selected; a
    * missing item gives false. In other modes it is true when DbDataSource holds a file record for
    * the remote device.
    */
   private boolean isAppDataSelected() {
      if (this.transferSettings.getMode() == 1) {
         ScanItem selectInfo = null;
         Iterator<ScanItem> iterator = this.items.iterator();

         while(iterator.hasNext()) {
            ScanItem item = iterator.next();
            if (item.itemType == 65798) {
               selectInfo = item;
               break;
            }
         }

         MzLog.debugWithTag("AppAction", " selectInfo " + selectInfo);
         if (selectInfo != null && !selectInfo.selected) {
            return false;
         }

         if (selectInfo == null) {
            MzLog.debugWithTag("AppAction", "no ITEM_TYPE_APP_DATA_SELECT to be selected ");
            return false;
         }

         return true;
      } else {
         String remoteImei = MigrationConfig.getInstance(this.appContext).getRemoteImei();
         boolean selected = this.senderAppDao.existsFileRecord(remoteImei);
         MzLog.debugWithTag("AppAction", "retrans mode  isAppDataSelect " + selected);
         return selected;
      }
   }

   /**
    * Whether private data goes with the apk: always in mode 1, in mode 2 only if a file record
    * exists for this package, and never in any other mode.
    */
   private boolean needsAppDataTransfer(AppItem app) {
      int mode = this.transferSettings.getMode();
      if (mode == 1) {
         return true;
      } else {
         String remoteImei = MigrationConfig.getInstance(this.appContext).getRemoteImei();
         int count = this.senderAppDao.countFileMatches(remoteImei, app.getPackageName());
         MzLog.debugWithTag("AppAction", " isNeededToTransData querySenderApp packageName " + app + " count " + count);
         return mode == 2 && count > 0;
      }
   }

   /**
    * Same rule for the launcher package: always in mode 1, in mode 2 only with a recorded gallery
    * entry, never in other modes.
    */
   private boolean isLauncherTransferValid() {
      int mode = this.transferSettings.getMode();
      if (mode == 1) {
         return true;
      } else {
         String remoteImei = MigrationConfig.getInstance(this.appContext).getRemoteImei();
         int count = this.senderAppDao.countGalleryItems(remoteImei, "com.meizu.flyme.launcher");
         MzLog.debugWithTag("AppAction", " isValidToTrans querySenderApp packageName com.meizu.flyme.launcher count " + count);
         return mode == 2 && count > 0;
      }
   }

   /**
    * Same rule per app, keyed on its package name; the copy loop, the apk-only path and the
    * counters skip apps that fail it.
    */
   private boolean isAppTransferValid(AppItem app) {
      int mode = this.transferSettings.getMode();
      if (mode == 1) {
         return true;
      } else {
         String remoteImei = MigrationConfig.getInstance(this.appContext).getRemoteImei();
         int count = this.senderAppDao.countGalleryItems(remoteImei, app.getPackageName());
         MzLog.debugWithTag("AppAction", " isValidToTrans querySenderApp packageName " + app + " count " + count);
         return mode == 2 && count > 0;
      }
   }

   /**
    * Queues an app's split apks, then its base apk, under one remote directory: the app's own
    * files directory for this package, otherwise an apk folder named after the package. Each
    * task's internal flag comes from isInternalSizeValid.
    */
   private void addApkToShare(AppItem app, ArrayList<FileBackupTask> tasks) {
      String packageName = app.getPackageName();
      StringBuilder builder = new StringBuilder();
      if (packageName.equals(this.appContext.getPackageName())) {
         builder.append("/Android/data/com.meizu.datamigration/files");
         MzLog.debugWithTag("AppAction", " is migration self, " + builder);
      } else {
         builder.append("/Download/DataMigration" + File.separator + "apk" + File.separator + app.getPackageName());
      }

      String relativePath = builder.toString();
      MzLog.debugWithTag("AppAction", " startBackupAppApk relativePath " + relativePath);
      boolean internal = this.isInternalSizeValid(app);
      // Split paths are only read when isSdkAbove25 holds, the same condition under which
      // addAppItem stores them.
      if (app.getDirs() != null && SystemUtils.isSdkAbove25()) {
         String[] splitPaths = app.getDirs();
         if (splitPaths.length > 0) {
            Stream.of(splitPaths).forEach((splitPath) -> {
               addApkSplit(relativePath, internal, tasks, splitPath);
            });
         }
      }

      String apkPath = app.getCachePath();
      FileBackupTask task = new FileBackupTask(apkPath, relativePath, 65793, true);
      task.setInternal(internal);
      if (tasks != null) {
         tasks.add(task);
      }

      MzLog.debugWithTag("AppAction", "Add apk into share: " + apkPath);
      // The first registration wins, so queueing the same apk again keeps the original entry.
      if (!this.appsByApkPath.containsKey(app.getCachePath())) {
         this.appsByApkPath.put(app.getCachePath(), app);
      }

   }

   /**
    * Split apks get type 65796 and share the base apk's relative path and internal flag.
    */
   private static void addApkSplit(String relativePath, boolean internal, ArrayList tasks, String splitPath) {
      MzLog.debugWithTag("AppAction", "startBackupAppApk apkSplitPath " + splitPath);
      FileBackupTask task = new FileBackupTask(splitPath, relativePath, 65796, true);
      task.setInternal(internal);
      if (tasks != null) {
         tasks.add(task);
      }

   }

   /**
    * Full send of apk and splits, private data, then external files, all in one batch. An
    * exception stops adding further tasks, but whatever was already added is still sent.
    */
   private void sendApkAndData(AppItem app) {
      if (app != null) {
         MzLog.debugWithTag("AppAction", " sendApkAllData appInfo " + app);
         ArrayList<FileBackupTask> tasks = new ArrayList<>(2);

         try {
            this.addApkToShare(app, tasks);
            // Reads the static fullBackupMode, so this depends on prepareBackup having set it
            // earlier in the run.
            this.addAppDataToShare(fullBackupMode, app, tasks);
            this.addAppExtraFiles(app, tasks);
         } catch (Exception e) {
            MzLog.errorMessage("AppAction", "Failed to add app into share: " + e);
            e.printStackTrace();
         }

         this.sendShareItems(tasks);
      }

   }

   /**
    * Used when private data is left out because the internal size is zero or space is short: the
    * apk plus external directories only.
    */
   private void sendApkAndExtraData(AppItem app) {
      if (app != null) {
         MzLog.debugWithTag("AppAction", " sendApkExtraData appInfo " + app);
         ArrayList<FileBackupTask> tasks = new ArrayList<>(2);

         try {
            this.addApkToShare(app, tasks);
            this.addAppExtraFiles(app, tasks);
         } catch (Exception e) {
            MzLog.errorMessage("AppAction", "Failed to add app into share: " + e);
            e.printStackTrace();
         }

         this.sendShareItems(tasks);
      }

   }

   /**
    * Apk and splits only; used for blacklisted apps, apps that need no data, and transfer mode 0.
    */
   private void sendApkOnly(AppItem app) {
      if (app != null) {
         MzLog.debugWithTag("AppAction", " sendApkOnly appInfo " + app);
         ArrayList<FileBackupTask> tasks = new ArrayList<>(1);
         this.addApkToShare(app, tasks);
         this.sendShareItems(tasks);
      }

   }

   /**
    * With tar-stream support the data task comes from transferAppData. Otherwise backupAppToRemote
    * prepares it with fileHelper, and the selection totals are refreshed. A null task is logged
    * and nothing is queued.
    */
   private void addAppDataToShare(boolean fullBackup, AppItem app, ArrayList<FileBackupTask> tasks) {
      FileBackupTask task;
      if (fullBackup) {
         task = PackageUtils.transferAppData(this.appContext, app, 65794);
      } else {
         task = PackageUtils.backupAppToRemote(this.appContext, app, 65794, this.fileHelper);
         this.updateSelectedCount(true);
      }

      if (task == null) {
         MzLog.errorMessage("AppAction", "The element is null.");
      } else {
         task.setInternal(this.isInternalSizeValid(app));
         if (tasks != null) {
            tasks.add(task);
         }

      }
   }

   /**
    * Sends an empty marker file of type 65798, which the receiver only counts. The file is created
    * in backupDirPath if missing and sent under launcherDirPath.
    */
   private void addAppDataSelectItem() {
      File selectFile = new File(this.backupDirPath + "AppDataSelect");
      if (!selectFile.exists()) {
         try {
            selectFile.createNewFile();
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

      this.sendShareItem(new FileBackupTask(selectFile.getAbsolutePath(), launcherDirPath, 65798, true));
   }

   /**
    * Each external entry recorded by addFile is sent as a tar stream from externalDir plus its
    * relative name, keeping the entry's own type (65797 for the /Android/data folder).
    */
   private void addAppExtraFiles(AppItem app, ArrayList<FileBackupTask> tasks) {
      boolean internal = this.isInternalSizeValid(app);
      ArrayList<AppItem.AppEntry> entries = app.getFiles();

      for(int index = 0; index < entries.size(); ++index) {
         AppItem.AppEntry entry = entries.get(index);
         String sourcePath = externalDir + entry.name;
         FileBackupTask task = new FileBackupTask(sourcePath, entry.name, entry.type, true);
         task.setMimeType("meizu_stream/tar");
         task.setInternal(internal);
         if (tasks != null) {
            tasks.add(task);
         }
      }

   }

   /**
    * Sends the launcher layout unless cancelled. When the peer supports launcher items, the entry
    * must exist, be selected and pass isLauncherTransferValid. When it does not, these checks are
    * skipped and the file is still offered.
    */
   private void sendLauncherItem() {
      if (this.cancelFlag.get()) {
         MzLog.debugWithTag("AppAction", "Stop is true, need quit.");
      } else {
         if (this.launcherSelected) {
            ScanItem launcherItem = null;
            Iterator<ScanItem> iterator = this.items.iterator();

            while(iterator.hasNext()) {
               ScanItem item = iterator.next();
               if (item.itemType == 65795) {
                  launcherItem = item;
                  break;
               }
            }

            if (launcherItem == null || !launcherItem.selected) {
               MzLog.infoWithTag("AppAction", "No need send the launcher info. info = " + launcherItem);
               return;
            }

            if (!this.isLauncherTransferValid()) {
               MzLog.debugWithTag("AppAction", " user had not select launcher to trans last time, return");
               return;
            }
         }

         // Same directory that startBackup's backup broadcast passed to the launcher as
         // backuppath.
         File launcherFile = new File(this.backupDirPath + "launcher_backup.json");
         this.restoreLauncherBackup(launcherFile);
      }

   }

   /**
    * One pass of the copy loop, synchronized on this object. It walks items from waitItemIndex,
    * sending apk-only where no data is needed and queueing apk plus data while copyingApps has
    * room and storage allows. A full queue or a space shortfall stops the pass with the cursor
    * left on that app. With delayTrigger true it schedules another pass, and after the last item
    * it runs a finishing step.
    */
   private synchronized void triggerCopyingEvent(boolean delayTrigger) {
      if (this.cancelFlag.get()) {
         MzLog.debugWithTag("AppAction", "tiggerCopyingEvent stop");
         return;
      }

      // Reached after the finishing step or waitItemIndex(true); any later pass, including one
      // already scheduled, ends here.
      if (this.items != null && waitItemIndex >= Integer.MAX_VALUE) {
         MzLog.debugWithTag("AppAction", "tiggerCopyingEvent return, mItemInfoList.size = " + this.items.size() + " mWaitItemIndex " + waitItemIndex);
         return;
      }

      MzLog.debugWithTag("AppAction", "tiggerCopyingEvent mWaitItemIndex " + waitItemIndex + " size " + this.items.size() + " delayTrigger " + delayTrigger);

      while(waitItemIndex < this.items.size()) {
         if (this.cancelFlag.get()) {
            MzLog.debugWithTag("AppAction", "tiggerCopyingEvent, while loop, stop");
            return;
         }

         ScanItem item = this.items.get(waitItemIndex);
         // Header entries and null slots are skipped by advancing the cursor.
         if (item == null || !(item instanceof AppItem)) {
            MzLog.debugWithTag("AppAction", "tiggerCopyingEvent pass, actionItemInfo " + item);
            ++waitItemIndex;
            continue;
         }

         AppItem app = (AppItem)item;
         // Transfer mode 0 sends one apk per pass and returns before any rescheduling or finishing
         // step, so the next app waits for another call.
         if (MigrationConfig.getInstance(this.appContext).getTransferMode() == 0) {
            MzLog.debugWithTag("AppAction", "tiggerCopyingEvent return, update migration app, " + app);
            this.sendApkOnly(app);
            ++waitItemIndex;
            return;
         }

         // Apps not valid for the current mode are skipped without sending anything.
         if (!this.isAppTransferValid(app)) {
            MzLog.debugWithTag("AppAction", "tiggerCopyingEvent isValidToTrans false, " + app);
            ++waitItemIndex;
            continue;
         }

         // Only mode 1 checks the user's selection here; mode 2 relies on the validity check
         // above.
         if (this.transferSettings.getMode() == 1 && !app.selected) {
            MzLog.debugWithTag("AppAction", "tiggerCopyingEvent don't selected by user, " + app);
            ++waitItemIndex;
            continue;
         }

         // Blacklisted apps get their apk only, never their data.
         if (this.blackListPackages.contains(app.getPackageName())) {
            MzLog.debugWithTag("AppAction", "tiggerCopyingEvent mBlackListApps contains, " + app);
            this.sendApkOnly(app);
            ++waitItemIndex;
            continue;
         }

         if (!this.needsAppDataTransfer(app)) {
            MzLog.debugWithTag("AppAction", "tiggerCopyingEvent retrans mode, no need to transfer app data, " + app);
            this.sendApkOnly(app);
            ++waitItemIndex;
            continue;
         }

         // Free space is read again for each app rather than once per pass.
         long availableSize = EnvironmentUtil.getAvailableSize(this.appContext);
         long internalSize = app.getInternalSize();
         MzLog.debugWithTag("AppAction", "tiggerCopyingEvent appName : " + app.getName() + " pakName " + app.getPackageName() + ", appInternalSize : " + internalSize + ", localAvailSize : " + availableSize);
         // Zero private data means nothing to copy, so apk and external files go out without
         // taking a queue slot.
         if (internalSize == 0L) {
            MzLog.debugWithTag("AppAction", "tiggerCopyingEvent appInternalSize = 0, " + app);
            this.sendApkAndExtraData(app);
            ++waitItemIndex;
            continue;
         }

         // The queue monitor is held from the size check to the add, so removeCopyingItem on the
         // handler cannot change the size in between.
         synchronized(this.copyingApps) {
            // With nothing in flight, an oversized app does not stop the loop. It is sent as apk
            // and external files only, its name goes into largeAppNames, and the next item is
            // tried. For example, 1 GiB of data with 2.5 GiB free gives 1 + 2 = 3 > 2.5, so the
            // data is left out.
            if (this.copyingApps.size() == 0) {
               // Data that does not fit with 2 GiB to spare is left out.
               // The 2 GiB margin was written as an int product that overflowed to -2 GiB, so data
               // up to 2 GiB larger than the free space was still copied here.
               if (internalSize + 2147483648L > availableSize) {
                  this.largeAppNames.add(app.getName());
                  this.sendApkAndExtraData(app);
               } else {
                  this.copyingApps.add(app);
                  this.sendApkAndData(app);
               }

               ++waitItemIndex;
               continue;
            }

            // With four apps in flight the pass stops, and the cursor stays on this app for the
            // next pass.
            if (this.copyingApps.size() > 3) {
               MzLog.debugWithTag("AppAction", "tiggerCopyingEvent mCopyingAppsDeque is full , break , " + app);
            } else {
               // Unlike the empty-queue case, a shortfall here does not drop the data. With 2 apps
               // queued, 500 MiB of data and 3 GiB free, 0.5 + 2 = 2.5 ≤ 3, so the app is queued.
               // With 1 GiB free it is not queued, the pass breaks, and the app is retried later.
               if (internalSize + 2147483648L <= availableSize) {
                  MzLog.debugWithTag("AppAction", "tiggerCopyingEvent mCopyingAppsDeque.size " + this.copyingApps.size() + " send app and app data " + app);
                  this.copyingApps.add(app);
                  this.sendApkAndData(app);
                  ++waitItemIndex;
                  continue;
               }

               MzLog.debugWithTag("AppAction", "tiggerCopyingEvent mCopyingAppsDeque.size " + this.copyingApps.size() + " is ok, but the local stroage size is not enough, break , " + app);
            }
         }

         // Reached only from the two stop cases above: queue full or not enough space.
         break;
      }

      // While items remain and the action is not cancelled, another pass is scheduled five seconds
      // later, so the loop also moves on when no data file completes.
      if (delayTrigger && waitItemIndex < this.items.size() && !this.cancelFlag.get()) {
         Looper looper = this.handler.getLooper();
         if (looper != null) {
            Observable.just(Boolean.TRUE).delay(5L, TimeUnit.SECONDS).subscribeOn(AndroidSchedulers.from(looper)).subscribe(this.delayedTriggerConsumer);
         }
      }

      // Finishing step. With two header entries and five apps, the cursor reaches 7, which equals
      // the size and exceeds 2, so the marker and launcher items go out and the cursor is parked
      // at Integer.MAX_VALUE. A list holding only the two headers stops at 2 and never gets here.
      if (delayTrigger && waitItemIndex == this.items.size() && waitItemIndex > 2) {
         MzLog.debugWithTag("AppAction", " tiggerCopyingEvent send app data select item and launcher item");
         this.addAppDataSelectItem();
         this.sendLauncherItem();
         this.updateSelectedCount(true);
         waitItemIndex = Integer.MAX_VALUE;
         // While data copies are still in flight, completion is reported 20 s later, or 60 s later
         // with four queued, instead of at once.
         if (this.copyingApps.size() > 0) {
            int delaySeconds = 20;
            if (this.copyingApps.size() > 3) {
               delaySeconds = 60;
            }

            Observable.just(1).delay(delaySeconds, TimeUnit.SECONDS).subscribeOn(Schedulers.computation()).subscribe(new Consumer<Integer>() {
               @Override
               public void accept(Integer value) throws Exception {
                  MzLog.debugWithTag("AppAction", " tiggerCopyingEvent,notify to start next action");
                  AppTransferAction.this.onBackupComplete(AppTransferAction.this.actionType);
               }
            });
         } else {
            MzLog.debugWithTag("AppAction", " tiggerCopyingEvent the last app is deleted,notify to start next action");
            this.onBackupComplete(this.actionType);
         }
      }

   }

   /**
    * Installs a received apk and blocks until the installer returns a code, stored under the
    * package name read from the archive. The apk file is deleted after the attempt whatever the
    * code. When the archive cannot be parsed the method returns early and keeps the file.
    */
   private void installApp(MigrationItem item) {
      String apkPath = item.path;
      MzLog.debugWithTag("AppAction", "startRecoverImpl app: " + apkPath);

      try {
         File apkFile = new File(apkPath);
         if (apkFile.exists()) {
            // Flag 1 is PackageManager.GET_ACTIVITIES; only packageName is used from the result.
            PackageInfo archiveInfo = this.packageManager.getPackageArchiveInfo(apkFile.getAbsolutePath(), 1);
            if (archiveInfo == null) {
               MzLog.errorMessage("AppAction", "Can't get the package information form file " + apkFile);
               return;
            }

            int result = this.apkInstaller.installAndWait(archiveInfo.packageName, apkFile, this);
            this.installResults.put(archiveInfo.packageName, result);
            apkFile.delete();
            return;
         }

         MzLog.debugWithTag("AppAction", "apk file " + apkPath + "is not found, install failed");
      } catch (Exception e) {
         MzLog.errorWithException("AppAction", "tryToInstallApp", e);
      }

   }

   /**
    * Restores private data for the package named by the received file, with its zip suffix
    * removed. The app counts as installed by its recorded install code or, with no code, by being
    * present on the device. Blacklisted and uninstalled apps get nothing restored.
    */
   private void restoreAppData(MigrationItem item) {
      MzLog.debugWithTag("AppAction", "Try to restore data for app: " + item.name);
      String packageName = PackageUtils.stripZipSuffix(item.name);
      Integer status = this.installResults.get(packageName);
      ApplicationInfo appInfo = null;

      try {
         appInfo = this.appContext.getPackageManager().getApplicationInfo(packageName, 0);
      } catch (PackageManager.NameNotFoundException e) {
         MzLog.debugWithTag("AppAction", e.toString());
      }

      // When isSdkAbove25 holds, code 0 or an installed app is enough; otherwise only the success
      // and already-exists codes count, and an installed app alone does not.
      boolean apkInstalled;
      if (status != null) {
         if (SystemUtils.isSdkAbove25()) {
            apkInstalled = status.intValue() == 0 || appInfo != null;
         } else {
            apkInstalled = status.intValue() == PackageInstallCodes.installSucceeded || status.intValue() == PackageInstallCodes.installFailedAlreadyExists;
         }
      } else {
         apkInstalled = appInfo != null;
      }

      MzLog.debug("Try to restore data for app: " + item.name + " apkInstalled " + apkInstalled + " appInfo " + appInfo);
      if (apkInstalled) {
         MzLog.debugWithTag("AppAction", "---restore data = " + item.path);
         if (this.blackListPackages.contains(packageName)) {
            MzLog.debugWithTag("AppAction", "Skip restoring data for blacklisted package: " + packageName);
         } else {
            String dataPath = "";

            try {
               // With tar-stream support the received file is copied as it is; otherwise it is
               // unzipped into a temp path and the zip is deleted before copying.
               if (this.migrationState.getAdoptedCapability().isSupportTarStream()) {
                  dataPath = item.path;
               } else {
                  dataPath = PackageUtils.getBackupTmpPath(this.appContext);
                  this.fileHelper.unzipFile(item.path, dataPath);
                  FileUtils.deleteFile(item.path);
                  if (this.cancelFlag.get()) {
                     MzLog.debugWithTag("AppAction", "The operation should be stopped.");
                     return;
                  }
               }

               // Without ApplicationInfo there is no dataDir to copy into, so nothing is copied
               // even when apkInstalled is true.
               if (appInfo != null) {
                  PackageUtils.copyData(this.appContext, dataPath, appInfo.dataDir);
               }
            } catch (Exception e) {
               MzLog.errorWithException("AppAction", "copyData exception ", e);
               e.printStackTrace();
            } finally {
               // Deletes whatever dataPath names: the received file itself on the tar path, the
               // temp directory otherwise. It also runs on the cancel return above.
               if (!TextUtils.isEmpty(dataPath)) {
                  FileUtils.deletePath(dataPath);
               }

            }
         }
      } else {
         MzLog.errorMessage("AppAction", "App is not restored as expected, please check the isntall result before restore data. status = " + status + ", pkg = " + packageName);
      }
   }

   /**
    * Drops the launcher entry when the peer does not support type 65795, then recomputes count and
    * totals; onProgress calls it at step 1.
    */
   private void removeLauncherItem() {
      this.launcherSelected = WlanProtocol.getInstance(this.appContext).isProtocolSupported(65795);
      if (!this.launcherSelected && this.items != null) {
         for(int index = 0; index < this.items.size(); ++index) {
            if (this.items.get(index).itemType == 65795) {
               this.items.remove(index);
               break;
            }
         }

         this.setCount(this.items.size());
         this.updateSelectedCount(true);
      }

   }

   /**
    * Adds an AppItem for each third-party package. It skips this app, two vendor package prefixes
    * when not on the vendor OS, and one package on the vendor OS unless either side is the lite
    * variant. It also skips packages with the shared user id tested below, and stops early on
    * cancel or once scanSelfOnly has taken over.
    */
   private void scanInstalledApps(Context context) {
      List<PackageInfo> installedPackages = context.getPackageManager().getInstalledPackages(0);

      for(int index = 0; index < installedPackages.size(); ++index) {
         PackageInfo info = installedPackages.get(index);
         // Only third-party apps, system apps are skipped
         if (!TextUtils.isEmpty(info.packageName) && (info.applicationInfo.flags & 1) <= 0) {
            if (this.cancelFlag.get() || this.needSendUpdateApp.get()) {
               MzLog.debugWithTag("AppAction", "Need stop the operation.");
               break;
            }

            if (!this.appContext.getPackageName().equals(info.packageName)) {
               if (!SystemUtils.isFlymeOs() && (info.packageName.startsWith("com.xiaomi") || info.packageName.startsWith("com.miui"))) {
                  MzLog.debugWithTag("AppAction", " packagename " + info.packageName + " continue");
               } else {
                  boolean supported = WlanProtocol.getInstance(this.appContext).getAdoptedCapability().isRemoteFlymeLiteOs();
                  if (SystemUtils.isFlymeOs() && "com.tencent.mm".equals(info.packageName) && !SystemUtils.isFlymeLite() && !supported) {
                     MzLog.debugWithTag("AppAction", "MicroMsg should not be backup in app list.");
                  } else {
                     String sharedUserId = info.sharedUserId;
                     if (sharedUserId != null && "com.google.uid.shared".equals(sharedUserId)) {
                        MzLog.debugWithTag("AppAction", " gms pak pass, packageName " + info.packageName + " sharedUserId " + info.sharedUserId);
                     } else {
                        this.addAppItem(info, -1);
                     }
                  }
               }
            }
         }
      }

      // A query still pending will call notifyNextAction again when pendingStatsCount reaches
      // zero.
      this.installedScanDone = true;
      this.notifyNextAction();
   }

   /**
    * Adds the data-select marker entry, with zero size and a null type label, at PackageUtils'
    * default position.
    */
   private void addAppDataSelectEntry() {
      ScanItem item = new ScanItem(this.appContext) {
         @Override
         public String getTypeLabel() {
            return null;
         }
      };
      item.name = this.appContext.getString(2131820610);
      item.iconRes = 2131230806;
      item.initial = item.initialOf((String)null);
      item.itemType = 65798;
      item.setSize(0L);
      this.addItemAt(item, PackageUtils.getDefaultPosition());
   }

   /**
    * Builds an item from the package info, records the /Android/data/<package> directory when it
    * is not empty, and inserts the item sorted (position < 0) or at the given index. Below API 26,
    * or from 26 without usage-stats access, sizes come through the reflective path; otherwise they
    * come from StorageStatsManager.
    */
   private AppItem addAppItem(PackageInfo info, int position) {
      boolean usagePermissionGranted = true;
      AppItem app = new AppItem(this.appContext);
      app.itemType = 65793;
      app.setInfo(info.applicationInfo);
      app.name = this.packageManager.getApplicationLabel(info.applicationInfo).toString();
      app.initial = app.initialOf(app.name);
      app.initial = Character.toUpperCase(app.initial);
      app.setPackageName(info.applicationInfo.packageName);
      app.setApkPath(info.versionName);
      app.setFileCount(info.versionCode);
      app.setDataPath(info.applicationInfo.dataDir);
      app.setCachePath(info.applicationInfo.sourceDir);
      if (SystemUtils.isSdkAbove25()) {
         app.setDirs(info.applicationInfo.splitSourceDirs);
         MzLog.debugWithTag("AppAction", " splitSourceDirs " + info.applicationInfo.splitSourceDirs + " names " + info.applicationInfo.splitNames);
      }

      MzLog.debugWithTag("AppAction", "name : " + app.name + ", versionCode : " + info.versionCode);
      String sdcardDataPath = "/Android/data" + File.separator + app.getPackageName();
      File sdcardDataDir = new File(EnvironmentUtil.getExternalStorageDirectory(this.appContext) + sdcardDataPath);
      if (!FileUtils.isFolderEmpty(sdcardDataDir)) {
         app.addFile(sdcardDataPath, 65797, this.cancelFlag);
      }

      if (position < 0) {
         this.addItemSorted(app, true);
      } else {
         this.addItemAt(app, position);
      }

      if (Build.VERSION.SDK_INT < 26) {
         this.loadPackageSize(app);
      } else {
         AppOpsManager appOpsManager = (AppOpsManager)this.appContext.getSystemService("appops");
         // Any mode other than 0 (allowed) or the default handled below counts as denied.
         int mode = appOpsManager.checkOpNoThrow("android:get_usage_stats", android.os.Process.myUid(), this.appContext.getPackageName());
         // MODE_DEFAULT (3) falls back to the permission check
         if (mode == 3 ? this.appContext.checkCallingOrSelfPermission("android.permission.PACKAGE_USAGE_STATS") != 0 : mode != 0) {
            usagePermissionGranted = false;
         }

         MzLog.debugWithTag("AppAction", " selfUsagePermissionGranted " + usagePermissionGranted + " mode " + mode);
         if (usagePermissionGranted) {
            this.loadStorageStats(app);
         } else {
            this.loadPackageSize(app);
         }
      }

      return app;
   }

   /**
    * Launcher entry at index 0, with a fixed nominal size of 102400 bytes.
    */
   private void addLauncherEntry() {
      ScanItem item = new ScanItem(this.appContext) {
         @Override
         public String getTypeLabel() {
            return null;
         }
      };
      item.name = this.appContext.getString(2131820611);
      item.iconRes = 2131230807;
      item.initial = item.initialOf((String)null);
      item.itemType = 65795;
      item.setSize(102400L);
      this.addItemAt(item, 0);
   }

   /**
    * Replaces items with just this app so only its own apk is offered, and hides the action so
    * prepareData goes straight to prepareBackup. needSendUpdateApp is set first, which also stops
    * a running installed-apps scan.
    */
   public void scanSelfOnly(Context context) {
      this.needSendUpdateApp.set(true);
      PackageManager manager = this.packageManager;
      int index = 0;
      List<PackageInfo> installedPackages = manager.getInstalledPackages(0);

      while(index < installedPackages.size()) {
         PackageInfo info = installedPackages.get(index);
         if (!context.getPackageName().equals(info.packageName)) {
            ++index;
            continue;
         }

         if (this.items == null) {
            this.items = new ArrayList<>();
         } else {
            this.items.clear();
         }

         this.addAppItem(info, -1);
         this.updateSelectedCount(true);
         this.hidden = true;
         break;
      }

   }

   /**
    * A hidden action sends at once unless a batch was already added. A visible action scans under
    * backupLock, holding its monitor for the whole scan and waking waiters at the end. Always
    * returns true.
    */
   @Override
   public boolean prepareData() {
      if (this.hidden) {
         if (this.isBatchAdded()) {
            MzLog.debugWithTag("AppAction", " batch is add to wlanclientsession, so pass");
            return true;
         }

         this.prepareBackup();
      } else {
         synchronized(backupLock) {
            backupLock.tryLock();
            MzLog.debugWithTag("AppAction", "[DM-PerfDebug]: start backing up " + this.name);
            this.startBackup();
            MzLog.debugWithTag("AppAction", "[DM-PerfDebug]: end backing up " + this.name);
            backupLock.notifyAll();
            backupLock.unlock();
         }
      }

      return true;
   }

   /**
    * Returns a copy, so callers read a snapshot while installs keep writing the original.
    */
   public Map<String, Integer> getInstallResults() {
      Map<String, Integer> results = new HashMap<>();
      results.putAll(this.installResults);
      return results;
   }

   /**
    * Apps whose apk was queued but not confirmed with code 200; empty while successItems is null.
    */
   @SuppressLint({"NewApi"})
   public List<ScanItem> getResultApps() {
      final List<ScanItem> resultApps = new ArrayList<>();
      if (this.appsByApkPath != null && this.appsByApkPath.size() > 0) {
         this.appsByApkPath.forEach(new BiConsumer<String, AppItem>() {
            @Override
            public void accept(String apkPath, AppItem app) {
               if (AppTransferAction.this.successItems != null && !AppTransferAction.this.successItems.contains(app)) {
                  resultApps.add(app);
               }

            }
         });
      }

      MzLog.debugWithTag("AppAction", " mResultApps size " + resultApps.size());
      return resultApps;
   }

   /**
    * Rebuilds the item list. Without the app op checked here the list stays empty and the action
    * is marked as from cache; otherwise installed apps are scanned. On the vendor OS with apps
    * found, it asks the launcher to back up into backupDirPath and adds header entries, advancing
    * waitItemIndex once for each.
    */
   @SuppressLint({"NewApi"})
   public void startBackup() {
      if (this.items == null) {
         this.items = new ArrayList<>();
      } else {
         this.items.clear();
      }

      if (this.successItems == null) {
         this.successItems = new ArrayList<>();
      } else {
         this.successItems.clear();
      }

      if (this.appsByApkPath != null) {
         this.appsByApkPath.clear();
      }

      if (!PermissionsUtils.isAppOpAllowed(this.appContext, 56)) {
         // Marked the way the other types mark a missing permission: the action is taken from
         // cache and offers nothing.
         this.setFromCache(true);
      } else {
         this.scanInstalledApps(this.appContext);
      }

      // The cursor is static, so every new scan resets it for all instances.
      waitItemIndex = 0;
      if (SystemUtils.isFlymeOs() && this.items.size() > 0) {
         Intent intent = new Intent("com.meizu.flyme.local.backup");
         intent.putExtra("backuppath", this.backupDirPath);
         this.appContext.sendBroadcast(intent);
         this.addLauncherEntry();
         ++waitItemIndex;
         boolean supported = WlanProtocol.getInstance(this.appContext).getAdoptedCapability().isRemoteFlymeLiteOs();
         if (!supported && !SystemUtils.isFlymeLite()) {
            this.addAppDataSelectEntry();
            ++waitItemIndex;
         } else {
            MzLog.debugWithTag("AppAction", "may be one phone, IsFlymeLiteOs " + supported);
         }
      }

      MzLog.debugWithTag("AppAction", " mWaitItemIndex " + waitItemIndex);
      // Entries left from a previous run would otherwise count against the four-app limit.
      this.copyingApps.clear();
      this.onCheckFinished(this.actionType);
   }

   /**
    * Receiver side. Off the vendor OS it returns false and handles nothing; otherwise it processes
    * the item by type and returns true. Apk, counted launcher and marker items raise currentCount;
    * data and external-directory items do not.
    */
   @Override
   public boolean handleFile(MigrationItem item) {
      boolean flymeOs = SystemUtils.isFlymeOs();
      if (!flymeOs) {
         return false;
      } else {
         // The install-result receiver is registered on the first handled file when the role is 1,
         // and stays registered until stopAction.
         this.installReceiverNeeded = MigrationConfig.getInstance(this.appContext).getRole() == 1;
         if (SystemUtils.isSdkAbove25() && this.installReceiverNeeded && !this.installReceiverRegistered) {
            this.appContext.registerReceiver(this.installResultReceiver, new IntentFilter("intent_action_install_app"));
            this.installReceiverRegistered = true;
         }

         Intent intent;
         IntentFilter filter;
         switch(item.type) {
         case 65793:
            MzLog.debugWithTag("AppAction", "Receive app package = " + item.path);
            this.installApp(item);
            ++this.currentCount;
            break;
         case 65794:
            MzLog.errorMessage("AppAction", "Received data for package: " + item.path);
            this.restoreAppData(item);
            break;
         case 65795:
            MzLog.errorMessage("AppAction", "Received launcher layout: " + item.path);
            // When isSdkAbove29 holds and setup is not connected, the layout is copied to the
            // Downloads path and the restore broadcast is sent. Otherwise, below that level, it
            // goes to the cache path. The connected case is handled in the block further down.
            if (SystemUtils.isSdkAbove29()) {
               if (!MigrationConfig.getInstance(this.appContext).isConnected()) {
                  MzLog.debugWithTag("AppAction", " is not setup mode, just send broadcast now");
                  intent = new Intent("com.meizu.flyme.local.restore");

                  try {
                     MzLog.debugWithTag("AppAction", " targetFilePath mCacheLauncherFile " + cacheLauncherPath);
                     this.fileHelper.copyFileByPath(item.path, cacheLauncherPath);
                  } catch (IOException e) {
                     e.printStackTrace();
                  }

                  intent.putExtra("restorepath", cacheLauncherPath);
                  this.appContext.sendBroadcast(intent);
               }
            } else if (item.path != null) {
               try {
                  MzLog.debugWithTag("AppAction", " targetFilePath mOldLauncherFile " + oldLauncherBackupPath);
                  this.fileHelper.copyFileByPath(item.path, oldLauncherBackupPath);
               } catch (IOException e) {
                  e.printStackTrace();
               }

               intent = new Intent("com.meizu.flyme.local.restore");
               intent.putExtra("restorepath", oldLauncherBackupPath);
               this.appContext.sendBroadcast(intent);
            }

            // When connected, a LauncherReceiver gets the Downloads copy and listens for either
            // completion action. When not connected, this thread waits for the restore-finished
            // broadcast or the timeout, then deletes the copy.
            if (SystemUtils.isSdkAbove29()) {
               if (MigrationConfig.getInstance(this.appContext).isConnected()) {
                  if (item.path != null) {
                     try {
                        MzLog.debugWithTag("AppAction", " targetFilePath mCacheLauncherFile " + cacheLauncherPath);
                        this.fileHelper.copyFileByPath(item.path, cacheLauncherPath);
                     } catch (IOException e) {
                        e.printStackTrace();
                     }

                     filter = new IntentFilter();
                     filter.addAction("com.meizu.setup.intent.desktop.complete");
                     filter.addAction("com.meizu.flyme.local.restore.finished");
                     this.appContext.registerReceiver(new LauncherReceiver(cacheLauncherPath), filter);
                  }
               } else {
                  // Wait up to 10 seconds for the launcher to finish restoring
                  this.appContext.registerReceiver(this.restoreFinishedReceiver, new IntentFilter("com.meizu.flyme.local.restore.finished"));
                  this.launcherWaitLock.signal();
                  this.launcherWaitLock.waitForSignalTimeout(10000L);
                  MzLog.debugWithTag("AppAction", " ITEM_TYPE_APP_LAUNCHER unlock");
                  this.launcherWaitLock.reset();
                  MzLog.debugWithTag("AppAction", " delete " + cacheLauncherPath);
                  FileUtils.deleteFile(cacheLauncherPath);
                  this.appContext.unregisterReceiver(this.restoreFinishedReceiver);
               }
            }

            // The layout counts toward progress only when the peer supports launcher items, as in
            // onFileDone.
            if (WlanProtocol.getInstance(this.appContext).isProtocolSupported(item.type)) {
               ++this.currentCount;
            }
            break;
         case 65797:
            MzLog.debugWithTag("AppAction", " ITEM_TYPE_APP_SDCARD_DATA " + item);
            // External data directories need no install step; when isSdkAbove29 holds, they are
            // passed to fixupAppDir with the storage manager.
            if (SystemUtils.isSdkAbove29()) {
               PackageUtils.fixupAppDir(this.storageManager, new File(item.path), this.cancelFlag);
            }
            break;
         case 65798:
            ++this.currentCount;
            break;
         default:
            MzLog.errorMessage("AppAction", "Have nothing to do with this item: " + item.name + ", type = " + item.type);
         }

         return true;
      }
   }

   /**
    * Stops the layout observer, unregisters the install receiver only if this instance registered
    * it, and empties the copy queue.
    */
   @Override
   protected void stopAction() {
      super.stopAction();
      if (this.launcherFileObserver != null) {
         this.launcherFileObserver.stopWatching();
      }

      if (SystemUtils.isSdkAbove25() && this.installReceiverNeeded && this.installResultReceiver != null && this.installReceiverRegistered) {
         this.appContext.unregisterReceiver(this.installResultReceiver);
         this.installReceiverRegistered = false;
      }

      synchronized(this.copyingApps) {
         if (this.copyingApps != null && this.copyingApps.size() > 0) {
            this.copyingApps.clear();
         }
      }

   }

   /**
    * Runs in mode 1 only, and only when compareCapability() returns 0. It writes one record per
    * selected app or launcher entry, each carrying the remote device id. App records store the
    * package and whether app data was selected; the launcher record always has state 0. The marker
    * item is never recorded.
    */
   @Override
   public void saveSelectedActionData() {
      super.saveSelectedActionData();
      boolean normalMode = false;
      int mode = this.transferSettings.getMode();
      if (mode == 1) {
         normalMode = true;
      }

      int capabilityResult = WlanProtocol.getInstance(this.appContext).compareCapability();
      if (this.items != null) {
         MzLog.debugWithTag("AppAction", " storeSelectedActionDataToDb size " + this.items.size() + " update self app status " + capabilityResult);
      }

      if (normalMode) {
         List<ScanItem> itemList = this.items;
         if (itemList != null && itemList.size() > 0 && capabilityResult == 0) {
            final String remoteImei = MigrationConfig.getInstance(this.appContext).getRemoteImei();
            final boolean dataSelected = this.isAppDataSelected();
            // Filtering, mapping and inserts run on a new thread; message 31 is sent after every
            // record has been inserted, and errors are only logged.
            Observable.fromIterable(this.items).filter(new Predicate<ScanItem>() {
               @Override
               public boolean test(ScanItem item) throws Exception {
                  boolean accepted;
                  if (item == null) {
                     accepted = false;
                  } else if (item instanceof AppItem) {
                     accepted = item.selected;
                  } else if (item.itemType == 65798) {
                     accepted = false;
                  } else {
                     accepted = item.selected;
                  }

                  return accepted;
               }
            }).map(new Function<ScanItem, SenderMusicRecord>() {
               @Override
               public SenderMusicRecord apply(ScanItem item) {
                  if (item instanceof AppItem) {
                     AppItem app = (AppItem)item;
                     SenderMusicRecord record = new SenderMusicRecord();
                     record.fullPath = remoteImei;
                     record.receiverImei = app.getPackageName();
                     record.state = dataSelected ? 1 : 0;
                     return record;
                  } else if (item.itemType == 65795) {
                     SenderMusicRecord record = new SenderMusicRecord();
                     record.fullPath = remoteImei;
                     record.receiverImei = "com.meizu.flyme.launcher";
                     record.state = 0;
                     return record;
                  }

                  return null;
               }
            }).doOnComplete(new Action() {
               @Override
               public void run() throws Exception {
                  AppTransferAction.this.sendMessage(31, -1, -1, (Object)null);
               }
            }).subscribeOn(Schedulers.newThread()).subscribe(new Consumer<SenderMusicRecord>() {
               @Override
               public void accept(SenderMusicRecord record) throws Exception {
                  MzLog.debugWithTag("AppAction", " storeSelectedActionDataToDb insertSenderApp " + record.receiverImei);
                  AppTransferAction.this.senderAppDao.insertQuery(record);
               }
            }, new Consumer<Throwable>() {
               @Override
               public void accept(Throwable error) throws Exception {
                  error.printStackTrace();
                  MzLog.debugWithTag("AppAction", " " + error);
               }
            });
         }
      }

   }

   /**
    * Recomputes selectedCount and totalLength. An app's size is its total size when data is
    * selected and the app is not blacklisted, otherwise its apk size. Mode 2 counts every valid
    * app whether or not it is selected; other modes count every selected item, headers included. A
    * zero count clears the selected flag, which is never set here.
    */
   @Override
   public void updateSelectedCount(boolean notify) {
      boolean dataSelected = this.isAppDataSelected();
      int mode = this.transferSettings.getMode();
      if (this.items != null) {
         this.selectedCount = 0;
         this.totalLength = 0L;
         Iterator<ScanItem> iterator = this.items.iterator();

         while(iterator.hasNext()) {
            ScanItem item = iterator.next();
            boolean isApp = item instanceof AppItem;
            if (isApp) {
               AppItem app = (AppItem)item;
               if (dataSelected) {
                  if (this.blackListPackages.contains(app.getPackageName())) {
                     app.setSize(app.getApkSize());
                  } else {
                     app.setSize(app.getTotalSize());
                  }
               } else {
                  app.setSize(app.getApkSize());
               }
            }

            if (mode == 2) {
               if (isApp && this.isAppTransferValid((AppItem)item)) {
                  ++this.selectedCount;
                  this.totalLength = this.totalLength + item.size;
               }
            } else if (item.selected) {
               ++this.selectedCount;
               this.totalLength += item.size;
            }
         }

         if (this.selectedCount == 0) {
            this.selected = false;
         }
      }

      if (notify) {
         this.sendMessage(23, this.actionType, 1, (Object)null);
      }

   }

   /**
    * Posts one-time setup to the worker handler, so later handler tasks find the directories in
    * place, stale layouts removed and the blacklist loaded.
    */
   @Override
   public void initHandler() {
      super.initHandler();
      this.handler.post(new Runnable() {
         @Override
         public void run() {
            try {
               AppTransferAction.this.ensureDir(AppTransferAction.this.backupDirPath);
               AppTransferAction.this.ensureDir(MigrationConstants.getCacheBackupPath());
            } catch (IOException e) {
               MzLog.errorMessage("AppAction", "Failed to create dir: " + AppTransferAction.this.backupDirPath);
            }

            AppTransferAction.this.cleanupBackupFiles();
            BlackListHelper.getInstance(AppTransferAction.this.appContext).loadBlackList(AppTransferAction.this.blackListPackages);
         }
      });
   }

   /**
    * Recounts on a computation thread: extraCount gets the number of valid apps, and lastTime gets
    * the bytes to send (total size with data, apk size without). The base implementation runs only
    * after the whole list is walked.
    */
   @Override
   protected void sendProgressIfNeeded() {
      if (this.items != null && this.items.size() > 0) {
         this.extraCount = 0;
         this.lastTime = 0L;
         Observable.fromIterable(this.items).observeOn(Schedulers.computation()).doOnComplete(new Action() {
            @Override
            public void run() throws Exception {
               MzLog.debugWithTag("AppAction", " mReTransModeSelectedCount " + AppTransferAction.this.extraCount + " mReTransModeTotalLength " + AppTransferAction.this.lastTime);
               AppTransferAction.super.sendProgressIfNeeded();
            }
         }).subscribe(new Consumer<ScanItem>() {
            @Override
            public void accept(ScanItem item) throws Exception {
               if (item instanceof AppItem) {
                  AppItem app = (AppItem)item;
                  if (AppTransferAction.this.isAppTransferValid(app)) {
                     ++AppTransferAction.this.extraCount;
                  }

                  if (AppTransferAction.this.needsAppDataTransfer(app)) {
                     AppTransferAction.this.lastTime += app.getTotalSize();
                  } else {
                     AppTransferAction.this.lastTime += app.getApkSize();
                  }
               }

            }
         }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable error) throws Exception {
               error.printStackTrace();
               MzLog.debugWithTag("AppAction", error.toString());
            }
         });
      }

   }

   /**
    * Sender entry for the send step; first clears the previous run's records. The apk-only path is
    * taken off the vendor OS, without data selection, or in update mode: each valid app's apk goes
    * out, then the marker and launcher items. On the data path, items are sorted by data size and
    * handed to the copy loop.
    */
   @TargetApi(26)
   public boolean prepareBackup() {
      if (this.successItems != null) {
         this.successItems.clear();
      }

      if (this.appsByApkPath != null) {
         this.appsByApkPath.clear();
      }

      this.largeAppNames.clear();
      fullBackupMode = this.migrationState.getAdoptedCapability().isSupportTarStream();
      appDataSelected = this.isAppDataSelected();
      MzLog.infoWithTag("AppAction", "appDataSelect : " + appDataSelected + " mNeedSendUpdateApp = " + this.needSendUpdateApp.get());
      int mode = this.transferSettings.getMode();
      if (!SystemUtils.isFlymeOs() || !appDataSelected || this.needSendUpdateApp.get()) {
         for (ScanItem item : this.items) {
            if (this.cancelFlag.get()) {
               break;
            }

            int itemType = item.itemType;
            if (itemType != 65795 && itemType != 65798) {
               AppItem app = (AppItem)item;
               if (!this.isAppTransferValid(app) || mode == 1 && !item.selected) {
                  continue;
               }

               ArrayList<FileBackupTask> tasks = new ArrayList<>(1);

               try {
                  this.addApkToShare(app, tasks);
                  // In transfer mode 0 only the first eligible app is sent. Both the continue and
                  // the return pass through the finally block, so the batch is posted in every
                  // case, even after an exception.
                  if (MigrationConfig.getInstance(this.appContext).getTransferMode() != 0) {
                     continue;
                  }

                  MzLog.debugWithTag("AppAction", "return, getTransferRole = " + MigrationConfig.getInstance(this.appContext).getTransferMode());
               } catch (Exception e) {
                  MzLog.errorMessage("AppAction", "Failed to add app into share: " + e);
                  e.printStackTrace();
                  continue;
               } finally {
                  this.sendShareItems(tasks);
               }

               return true;
            }
         }

         if (appDataSelected) {
            MzLog.debugWithTag("AppAction", " startBackupAppDataSelect ");
            this.addAppDataSelectItem();
         }

         if (SystemUtils.isFlymeOs()) {
            this.sendLauncherItem();
         }

         return true;
      }

      if (this.items != null && this.items.size() > 0 && SystemUtils.isSdkAbove23()) {
         this.items.sort(this.appSizeComparator);
         MzLog.debugWithTag("AppAction", " startBackupApp sort");
      }

      this.triggerCopyingEvent(true);
      return true;
   }

   /**
    * On the data path (vendor OS, data selected, not update mode), completion passes only once
    * waitItemIndex has reached the end of the list, as after the finishing step; otherwise it
    * passes at once.
    */
   @Override
   public void onBackupComplete(int type) {
      if (SystemUtils.isFlymeOs() && appDataSelected && !this.needSendUpdateApp.get()) {
         MzLog.debugWithTag("AppAction", "notifyBackUpComplete mWaitItemIndex = " + waitItemIndex + " list size = " + this.items.size());
         if (waitItemIndex >= this.items.size()) {
            MzLog.debugWithTag("AppAction", "tiggerCopyingEvent, AppAction notify add batch complete");
            super.onBackupComplete(this.actionType);
         }
      } else {
         MzLog.debugWithTag("AppAction", "AppAction notify add batch complete");
         super.onBackupComplete(this.actionType);
      }

   }

   /**
    * Size query used below API 26 or without usage access. The apk size is set at once; data sizes
    * arrive later in PackageSizeObserver, through getPackageSizeInfo called by reflection.
    */
   public void loadPackageSize(AppItem app) {
      this.pendingStatsCount.getAndIncrement();
      File apkFile = new File(app.getCachePath());
      long apkSize = FileUtils2.getFileSize(apkFile);
      app.setApkSize(apkSize);
      app.addSize(apkSize);
      Class[] parameterTypes = new Class[]{String.class, IPackageStatsObserver.class};
      ReflectUtils.invokeMethod(this.packageManager, "getPackageSizeInfo", parameterTypes, app.getPackageName(), new PackageSizeObserver(app));
   }

   /**
    * Synchronous size query. Total is app bytes plus data bytes, and internal size is data bytes;
    * for example, 40 MB of app bytes and 200 MB of data give 240 MB total and 200 MB internal. If
    * the query fails, only the apk size set here remains.
    */
   @TargetApi(26)
   public void loadStorageStats(AppItem app) {
      this.pendingStatsCount.getAndIncrement();
      StorageVolume primaryStorageVolume = this.storageManager.getPrimaryStorageVolume();
      UserHandle userHandle = android.os.Process.myUserHandle();
      File apkFile = new File(app.getCachePath());
      long apkSize = FileUtils2.getFileSize(apkFile);
      app.setApkSize(apkSize);
      app.addSize(apkSize);
      // A null volume UUID means primary internal storage, which StorageManager.UUID_DEFAULT
      // identifies.
      UUID storageUuid = StorageManager.UUID_DEFAULT;
      String volumeUuid = primaryStorageVolume.getUuid();
      if (volumeUuid != null) {
         storageUuid = UUID.fromString(volumeUuid);
      }

      MzLog.debugWithTag("AppAction", " primaryStorageVolume " + primaryStorageVolume + " uuid " + storageUuid);

      try {
         StorageStats stats = this.storageStatsManager.queryStatsForPackage(storageUuid, app.getPackageName(), userHandle);
         app.setTotalSize(stats.getAppBytes() + stats.getDataBytes());
         app.setSize(app.getTotalSize());
         app.setInternalSize(stats.getDataBytes());
         MzLog.debugWithTag("AppAction", " total size " + app.getTotalSize() + " internal size " + app.getInternalSize());
      } catch (PackageManager.NameNotFoundException | IOException e) {
         e.printStackTrace();
      }

      this.updateSelectedCount(true);
      if (this.pendingStatsCount.decrementAndGet() == 0 && this.installedScanDone) {
         this.notifyNextAction();
      }

   }

   /**
    * Reloads the blacklist on the worker handler, the same thread that did the first load in
    * initHandler.
    */
   public void updateBlackListAsync() {
      if (this.handler != null) {
         this.handler.post(new Runnable() {
            @Override
            public void run() {
               BlackListHelper.getInstance(AppTransferAction.this.appContext).loadBlackList(AppTransferAction.this.blackListPackages);
            }
         });
      } else {
         MzLog.errorMessage("AppAction", "error update black list because mWorkerHandler is null");
      }

   }

   /**
    * Sender callback for each finished file. An apk is recorded as a success when its path maps to
    * a queued app and the code is 200, while successCount rises for every apk. For data, the temp
    * file is removed and the app leaves the copy queue on the handler looper, which runs the next
    * pass.
    */
   @Override
   public void onFileDone(MigrationItem item) {
      switch(item.type) {
      case 65793: {
         MzLog.debugWithTag("AppAction", "onSendComplete ITEM_TYPE_APP");
         String apkPath = item.path;
         AppItem app = this.appsByApkPath.get(apkPath);
         if (apkPath != null && item.resultCode == 200 && app != null) {
            List<ScanItem> sentItems = this.successItems;
            if (sentItems != null && !sentItems.contains(app)) {
               this.successItems.add(app);
            }
         }

         ++this.successCount;
         break;
      }
      case 65794: {
         MzLog.debugWithTag("AppAction", "onSendComplete ITEM_TYPE_APP_DATA");
         String packageName = PackageUtils.stripZipSuffix(item.name);
         PackageUtils.deleteAppTempFile(EnvironmentUtil.getExternalStorageDirectory(this.appContext) + MigrationConstants.getCacheBackupPath() + File.separator, packageName);
         Handler workerHandler = this.handler;
         if (workerHandler != null) {
            Looper looper = workerHandler.getLooper();
            if (looper != null) {
               Observable.just(item).subscribeOn(AndroidSchedulers.from(looper)).subscribe(new Consumer<MigrationItem>() {
                  @Override
                  public void accept(MigrationItem sentItem) throws Exception {
                     AppTransferAction.this.removeCopyingItem(sentItem);
                  }
               });
            }
         }
         break;
      }
      case 65795:
         if (this.launcherSelected) {
            ++this.successCount;
         }
         break;
      default:
         break;
      }

   }

   /**
    * totalCount follows the selected count passed to the base class.
    */
   @Override
   public void setSelectedCount(int count) {
      super.setSelectedCount(count);
      this.totalCount = count;
   }

   /**
    * This action handles no ActionEvent.
    */
   @Override
   public boolean handleTask(ActionEvent event) {
      return false;
   }

   /**
    * Single-task form of sendShareItems: postItem runs on a computation thread, and null is
    * ignored.
    */
   private void sendShareItem(FileBackupTask task) {
      if (task != null) {
         Observable.just(task).subscribeOn(Schedulers.computation()).subscribe(new Consumer<FileBackupTask>() {
            @Override
            public void accept(FileBackupTask sharedTask) throws Exception {
               AppTransferAction.this.postItem(sharedTask);
            }
         }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable error) throws Exception {
               error.printStackTrace();
               MzLog.debugWithTag("AppAction", error.toString());
            }
         });
      }

   }

   /**
    * True for any non-null app whose total size is above Integer.MIN_VALUE, so 0 and -1 also
    * count; the result becomes each task's internal flag.
    */
   private boolean isInternalSizeValid(AppItem app) {
      return app == null ? false : app.getTotalSize() > -2147483648L;
   }

   /**
    * Sent both at the end of the scan and when the last pending size query completes.
    */
   private void notifyNextAction() {
      this.sendMessage(27, 1, -1, (Object)null);
   }

   /**
    * Returns the live list, which each prepareBackup clears.
    */
   public List<String> getSkippedAppNames() {
      return this.largeAppNames;
   }

   /**
    * prepareData lists the apps, so the list is asked for on the action thread directly: the
    * base's data request is dropped for an enabled action before the migration starts, and this
    * action is enabled from the start.
    */
   @Override
   public void start() {
      this.started = true;
      this.handler.post(new Runnable() {
         @Override
         public void run() {
            AppTransferAction.this.prepareData();
         }
      });
   }

   /**
    * The apps are sent by prepareBackup, not by prepareData, which lists them. Completion is
    * reported right after, unless the copy loop's finishing step ran and reported it itself;
    * onBackupComplete holds it back on the data-copy path until the copy loop is done.
    */
   @Override
   public void sendData() {
      if (!this.markSendRequested()) {
         return;
      }
      this.handler.post(new Runnable() {
         @Override
         public void run() {
            int indexBefore = waitItemIndex;
            AppTransferAction.this.prepareBackup();
            // For example, a data-path pass that walks the whole list moves the cursor from 3 to
            // Integer.MAX_VALUE and has already reported, so nothing is sent here. A pass that
            // stops at a full queue leaves the cursor lower, so onBackupComplete is called and
            // holds completion back.
            if (indexBefore == Integer.MAX_VALUE || waitItemIndex != Integer.MAX_VALUE) {
               AppTransferAction.this.onBackupComplete(AppTransferAction.this.actionType);
            }
         }
      });
   }

   /**
    * true marks the copy loop done, so a pass still scheduled sends nothing more; false starts it
    * again from the first item.
    */
   public void waitItemIndex(boolean done) {
      waitItemIndex = done ? Integer.MAX_VALUE : 0;
   }

   /**
    * Readies the action to send again (an earlier round may have sent already, and the update
    * paused every action first) and tells the partner its new size and count (message 23 with
    * arg2 2 goes out as an action info update).
    */
   public void sendPrepare() {
      this.prepareRetransmission();
      this.sendMessage(23, this.actionType, 2, (Object)null);
   }

   /**
    * Step 1 is the only step handled: it removes the launcher entry when the peer cannot take it.
    */
   @Override
   protected void onProgress(int step) {
      if (step == 1) {
         this.removeLauncherItem();
      }

   }

   private class PackageSizeObserver extends IPackageStatsObserver.Stub {
      private AppItem appInfo;

      public PackageSizeObserver(AppItem appInfo) {
         this.appInfo = appInfo;
      }

      /**
       * Total is the apk file length, plus data, cache and external-file sizes on the vendor OS.
       * Internal size there is data plus cache, and it stays -1 elsewhere. For example, a 30 MB
       * apk, 100 MB data, 10 MB cache and 5 MB of external files give 145 MB total and 110 MB
       * internal. The pending count drops even when reading sizes failed.
       */
      @Override
      public void onGetStatsCompleted(PackageStats stats, boolean succeeded) throws RemoteException {
         long totalSize = 0L;
         long internalSize = -1L;

         try {
            File apkFile = new File(this.appInfo.getCachePath());
            totalSize = apkFile.length();
            if (SystemUtils.isFlymeOs()) {
               totalSize += stats.dataSize;
               totalSize += stats.cacheSize;
               totalSize += this.appInfo.sumFileSizes();
               internalSize = stats.cacheSize + stats.dataSize;
               MzLog.debugWithTag("AppAction", "name : " + this.appInfo.getName() + ", data = " + stats.dataSize + ", cache = " + stats.cacheSize + ", code = " + stats.codeSize);
            }
         } catch (Exception e) {
            e.printStackTrace();
            MzLog.debugWithTag("AppAction", "has some exception!!! + " + e.getMessage());
         }

         this.appInfo.setTotalSize(totalSize);
         this.appInfo.setSize(totalSize);
         this.appInfo.setInternalSize(internalSize);
         AppTransferAction.this.updateSelectedCount(true);
         if (AppTransferAction.this.pendingStatsCount.decrementAndGet() == 0 && AppTransferAction.this.installedScanDone) {
            AppTransferAction.this.notifyNextAction();
         }

      }
   }
}
