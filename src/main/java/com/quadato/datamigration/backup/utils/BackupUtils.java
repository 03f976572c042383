/*
 * Static helpers for the backup and restore flow: deleting record folders and their archives,
 * measuring and formatting sizes, writing a per-component XML descriptor, and installing or
 * restoring apps. Restore unzips a record's archive into a temporary folder under the storage
 * root. It then hands that folder to a vendor package-manager method, found by reflection, that
 * copies it into the app's data directory, and the temporary folder is removed afterwards.
 * Installation either calls a hidden PackageManager method or drives a PackageInstaller session in
 * three ordered steps: create the session, write and sync the APK, then commit with a broadcast
 * PendingIntent.
 */
package com.quadato.datamigration.backup.utils;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageInstallObserver;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Xml;

import app.backup.BackupConfig;

import com.quadato.datamigration.backup.data.RecordItem;
import com.quadato.datamigration.backup.exception.BackupException;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.List;

import okio.BufferedSource;
import okio.Okio;
import okio.Sink;

import org.xmlpull.v1.XmlSerializer;

public class BackupUtils {
    private static final Object lock = new Object();

    /**
     * Appends "backupTmp" straight onto the storage root and adds no separator here, so the result
     * depends on how StorageUtils ends its path.
     */
    private static String getBackupTmpPath(final Context context) {
        String rootPath = StorageUtils.getStoragePath();
        AppLog.logDebugTagged("MzBackupUtils", "storagePath = " + rootPath);
        return rootPath + "backupTmp";
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void copyData(final Context context, final String srcFile, final String destFile) {
        AppLog.logDebugTagged("MzBackupUtils", "copyData " + " srcFile = " + srcFile + ", " + " destFile = " + destFile);
        // Looks up the vendor package manager by class name, takes its singleton from the static
        // getInstance(Context) and calls backupData(src, dest) on it. The reflection failures
        // caught here are only logged, so the caller gets no signal that nothing was copied.
        try {
            Class fpmClz = Class.forName("android.content.pm.FlymePackageManager");
            Method getInstanceMet = fpmClz.getMethod("getInstance", Context.class);
            Object fpmObj = getInstanceMet.invoke(fpmClz, context);
            Method backupDataMet = fpmClz.getMethod("backupData", String.class, String.class);
            if (backupDataMet != null) {
                backupDataMet.invoke(fpmObj, srcFile, destFile);
            }
        } catch (ClassNotFoundException | IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
            AppLog.logErrorTagged("MzBackupUtils", "copyData -> " + e);
        }
    }

    /**
     * Streams the APK into the session as one entry named base.apk, declared with offset 0 and the
     * file's full length. Returns true only after the bytes are flushed and fsync'd, which makes
     * the write durable before commitSession runs. Any IOException gives false, and the finally
     * block closes source, stream and session whether or not the copy succeeded.
     */
    private static boolean writeApkToSession(PackageInstaller packageInstaller, int sessionId, File apkFile) {
        PackageInstaller.Session session = null;
        OutputStream outputStream = null;
        BufferedSource source = null;
        try {
            try {
                session = packageInstaller.openSession(sessionId);
                outputStream = session.openWrite("base.apk", 0, apkFile.length());
                source = Okio.buffer(Okio.source(apkFile));
                Sink out = Okio.sink(outputStream);
                long oneTimeBytes;
                // readAll drains the whole source into the sink and returns the byte count, so the
                // first pass copies everything and the next returns 0 and ends the loop; an empty
                // file ends it at once.
                while ((oneTimeBytes = source.readAll(out)) > 0L) {
                    AppLog.logDebugTagged("MzBackupUtils", "oneTimeBytes " + oneTimeBytes);
                }
                out.flush();
                session.fsync(outputStream);
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        } finally {
            if (source != null) {
                try {
                    source.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (session != null) {
                session.close();
            }
        }
    }

    /**
     * Writes a descriptor for one component: root holds backupdate, devicetype, the OS release and
     * a component_list with a single component whose id, name and folder all equal flag, plus its
     * item count. An IOException while writing is logged and turned into BackupException.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void writeBackupXml(String xmlPath, int count, String flag) throws BackupException {
        File file = new File(xmlPath);
        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(file);
            DataOutputStream stringWriter = new DataOutputStream(new BufferedOutputStream(fos));
            XmlSerializer xmlSerializer = Xml.newSerializer();
            xmlSerializer.setOutput(stringWriter, "UTF-8");
            xmlSerializer.startDocument("UTF-8", true);
            xmlSerializer.startTag((String) null, "root");
            xmlSerializer.startTag((String) null, "backupdate");
            // backupdate gets the path of the XML file's grandparent directory, not a formatted
            // time: for /sd/rec/comp/info.xml it writes /sd/rec.
            xmlSerializer.text(file.getParentFile().getParent());
            xmlSerializer.endTag((String) null, "backupdate");
            xmlSerializer.startTag((String) null, "devicetype");
            // devicetype is a fixed string and is not read from the device.
            xmlSerializer.text("MX4");
            xmlSerializer.endTag((String) null, "devicetype");
            xmlSerializer.startTag((String) null, "system");
            xmlSerializer.text(Build.VERSION.RELEASE);
            xmlSerializer.endTag((String) null, "system");
            xmlSerializer.startTag((String) null, "component_list");
            xmlSerializer.startTag((String) null, "component");
            xmlSerializer.attribute((String) null, "id", flag);
            xmlSerializer.attribute((String) null, "name", flag);
            xmlSerializer.startTag((String) null, "folder");
            xmlSerializer.text(flag);
            xmlSerializer.endTag((String) null, "folder");
            xmlSerializer.startTag((String) null, "count");
            xmlSerializer.text(String.valueOf(count));
            xmlSerializer.endTag((String) null, "count");
            xmlSerializer.endTag((String) null, "component");
            xmlSerializer.endTag((String) null, "component_list");
            xmlSerializer.endTag((String) null, "root");
            xmlSerializer.endDocument();
            xmlSerializer.flush();
            stringWriter.flush();
        } catch (IOException xmlEx) {
            AppLog.logErrorTaggedWithException("MzBackupUtils", "problem writing xml", xmlEx);
            throw new BackupException();
        } finally {
            if (fos != null) {
                try {
                    // The sync goes through the hidden android.os.FileUtils by reflection. If that
                    // lookup fails, the exception is logged and fos is still closed.
                    // sync is static, so no instance is made (the private constructor made
                    // newInstance throw, which skipped the sync and the close).
                    try {
                        Class clzz = Class.forName("android.os.FileUtils");
                        Method method = clzz.getMethod("sync", FileOutputStream.class);
                        method.invoke(null, fos);
                    } finally {
                        fos.close();
                    }
                } catch (IOException ex) {
                    AppLog.logErrorTaggedWithException("MzBackupUtils", "problem closing backup xml", ex);
                } catch (ClassNotFoundException | IllegalAccessException | InvocationTargetException | NoSuchMethodException ex) {
                    AppLog.logErrorTaggedWithException("MzBackupUtils", "Throw Exception", ex);
                }

            }
        }
    }

    /**
     * Returns -1 when the installer throws IOException; installApkViaSession treats -1 as the
     * failure marker and then skips the write and commit steps.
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

    /**
     * Deletes everything inside delFile but leaves delFile itself. Returns false if the path is
     * missing, is not a directory or cannot be listed. Otherwise it returns true only when at
     * least one subdirectory was found, so a folder holding only files reports false even though
     * its files were deleted.
     */
    public static boolean deleteDirContents(String delFile) {
        File fileObject = new File(delFile);
        if (!fileObject.exists()) {
            return false;
        }
        if (!fileObject.isDirectory()) {
            return false;
        }
        AppLog.logDebugTagged("MzBackupUtils", "del all files.");
        String[] tempList = fileObject.list();
        if (tempList == null) {
            return false;
        }
        boolean hasDel = false;
        for (int i = 0; i < tempList.length; i++) {
            File temp;
            // Avoids a doubled separator when the caller's path already ends with one: /a/ with x
            // gives /a/x, and so does /a with x.
            if (delFile.endsWith(File.separator)) {
                temp = new File(delFile + tempList[i]);
            } else {
                temp = new File(delFile + File.separator + tempList[i]);
            }
            if (temp.isFile()) {
                temp.delete();
            }
            if (temp.isDirectory()) {
                // Each subdirectory is emptied here and then removed by deleteDirectory, which
                // empties it again before deleting; the two methods recurse through each other.
                deleteDirContents(delFile + "/" + tempList[i]);
                deleteDirectory(delFile + "/" + tempList[i]);
                hasDel = true;
            }
        }
        return hasDel;
    }

    /**
     * A directory can only be deleted once it is empty, so its contents go first. For a plain file
     * deleteDirContents returns false at once and delete removes the file. Exceptions are logged,
     * not thrown.
     */
    public static void deleteDirectory(String filepath) {
        try {
            deleteDirContents(filepath);
            File filePath = new File(filepath);
            filePath.delete();
        } catch (Exception e) {
            AppLog.logErrorTagged("MzBackupUtils", "delDirectory -> " + e);
        }
    }

    /**
     * Takes the record folder path without extension and removes the sibling archive named path +
     * .zip, if it exists.
     */
    private static void deleteZipFile(String fileName) {
        File file = new File(fileName + ".zip");
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Returns at once for null or empty input. Otherwise the work runs as a TaskExecutor task: the
     * records are first removed from BackupConfig, then each record's folder is deleted, plus its
     * .zip archive only when the item reports isInitialized. The list is iterated inside the task.
     */
    public static void deleteRecords(final List<RecordItem> records) {
        if (records == null || records.isEmpty()) {
            AppLog.logInfoTagged("MzBackupUtils", " delete records is empty !!!");
            return;
        }
        TaskExecutor.getInstance().enqueue(new Runnable() {
            public void run() {
                Iterator<RecordItem> iterator = records.iterator();
                if (!iterator.hasNext()) return;
                BackupConfig.removeRecords(records);
                while (iterator.hasNext()) {
                    RecordItem item = iterator.next();
                    BackupUtils.deleteDirectory(item.getRecordDir());
                    if (item.isInitialized()) {
                        BackupUtils.deleteZipFile(item.getRecordDir());
                    }
                }
            }
        }).executeQueued();
    }

    /**
     * Reopens the session by id and commits it. An IOException is only printed, so the caller
     * cannot tell a failed commit from a started one, and the install outcome arrives later
     * through the broadcast rather than being returned here.
     */
    private static void commitSession(PackageInstaller packageInstaller, int sessionId, Context context) {
        PackageInstaller.Session session = null;
        try {
            try {
                session = packageInstaller.openSession(sessionId);
                Intent intent = new Intent("intent_action_install_app");
                // The sessionId serves as the request code, so each session gets its own
                // PendingIntent. 1073741824 is PendingIntent.FLAG_ONE_SHOT. The result arrives as
                // a broadcast with the action above.
                // FLAG_MUTABLE added: from Android 12 a PendingIntent must say which it is, and the
                // installer fills in the status extras.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, sessionId, intent,
                        1073741824 | PendingIntent.FLAG_MUTABLE);
                session.commit(pendingIntent.getIntentSender());
            } catch (IOException e) {
                e.printStackTrace();
            }
        } finally {
            if (session != null) {
                session.close();
            }
        }
    }

    /**
     * Year, month and day, then the time. "HH" (0-23) is what the record parsers read; "kk"
     * printed midnight as 24, which dated the record a day late.
     */
    public static String getCurrentTimeString() {
        return DateFormat.format("yyyy-MMdd-HHmmss", System.currentTimeMillis()).toString();
    }

    /**
     * Picks the unit from the base-1024 logarithm, truncated to an int, then scales the size to
     * that unit with at most one decimal. For 1536 the logarithm is about 1.06, giving unit KB and
     * 1536/1024 shown as 1.5KB; 1023 stays as 1,023B. Zero or negative sizes return a plain "0"
     * with no unit.
     */
    public static String formatFileSize(Context context, long size, boolean shortSize) {
        if (size <= 0L) {
            return "0";
        } else {
            String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
            int digitGroups = (int) (Math.log10((double) size) / Math.log10(1024.0D));
            return (new DecimalFormat("#,##0.#")).format((double) size / Math.pow(1024.0D, (double) digitGroups)) + units[digitGroups];
        }
    }

    /**
     * Does the same lookup as copyData but returns the Method and its receiver instead of calling
     * it, so restoreData can choose the source folder first. A holder is always returned; on
     * failure its method and receiver stay null.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static BackupMethodHolder getBackupDataMethod(Context context) {
        Object flymePackageManager = null;
        Method method = null;
        try {
            Class fpmClz = Class.forName("android.content.pm.FlymePackageManager");
            Method getInstanceMet = fpmClz.getMethod("getInstance", Context.class);
            flymePackageManager = getInstanceMet.invoke(fpmClz, context);
            method = fpmClz.getMethod("backupData", String.class, String.class);
        } catch (ClassNotFoundException | IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
            AppLog.logErrorTagged("MzBackupUtils", "getBackupDataMth -> " + e);
        }
        AppLog.logDebugTagged("MzBackupUtils", "---get backupdata method " + method);
        BackupMethodHolder holder = new BackupMethodHolder();
        holder.method = method;
        holder.receiver = flymePackageManager;
        return holder;
    }

    /**
     * Returns the text after the last dot of the whole string, so a.tar.gz gives gz and a name
     * with no dot gives null. A dot in a directory part also counts, while
     * getFileExtensionFromFile passes only the file name.
     */
    public static String getFileExtension(String fileName) {
        String extension = null;
        if (fileName == null) {
            return null;
        } else {
            int point = fileName.lastIndexOf(".");
            if (point != -1) {
                extension = fileName.substring(point + 1, fileName.length());
            }
            return extension;
        }
    }

    /**
     * A plain file contributes its own length; a directory sums its children and recurses into
     * subdirectories. A directory that cannot be listed counts as 0, at any depth.
     */
    public static long getFolderSize(File file) {
        long size = 0L;
        if (!file.isDirectory()) {
            size = file.length();
        } else {
            File[] fileList = file.listFiles();
            if (fileList == null) {
                return 0L;
            } else {
                for (File aFileList : fileList) {
                    if (aFileList.isDirectory()) {
                        size += getFolderSize(new File(aFileList.getPath()));
                    } else {
                        size += aFileList.length();
                    }
                }
                return size;
            }
        }
        return size;
    }

    /**
     * Runs the session steps in order: create with the APK's size, write, then commit. Returns the
     * session id once the APK was written and a commit was attempted, or -1 if creation or writing
     * failed. A returned id says nothing yet about whether the installation succeeds.
     */
    public static int installApkViaSession(Context context, File apkFile) throws Exception {
        PackageInstaller packageInstaller = context.getPackageManager().getPackageInstaller();
        int sessionId;
        PackageInstaller.SessionParams sessionParams = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        sessionParams.setSize(apkFile.length());
        sessionId = BackupUtils.createSession(packageInstaller, sessionParams);
        if (sessionId != -1 && BackupUtils.writeApkToSession(packageInstaller, sessionId, apkFile)) {
            BackupUtils.commitSession(packageInstaller, sessionId, context);
            return sessionId;
        }
        return -1;
    }

    /**
     * Calls the hidden PackageManager.installPackage(Uri, observer, int, String) on the file URI,
     * so the result reaches the observer rather than the return value. Reflection failures are
     * logged and rethrown unchanged; an InvocationTargetException wraps whatever installPackage
     * itself threw.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void installApk(Context context, IPackageInstallObserver observer, File apkFile) throws Exception {
        AppLog.logDebugTagged("MzBackupUtils", "install apk : " + apkFile.getName());
        PackageManager packageManager = context.getPackageManager();
        Method installMtd;
        try {
            installMtd = packageManager.getClass().getMethod("installPackage", new Class[]{Uri.class, IPackageInstallObserver.class, Integer.TYPE, String.class});
            installMtd.invoke(packageManager, new Object[]{Uri.fromFile(apkFile), observer, 2, "test"});
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            AppLog.logDebugTagged("MzBackupUtils", "installApk -> " + e);
            throw e;
        }
    }

    /**
     * True for anything that exists and is not a directory, which also covers special files, not
     * only regular ones.
     */
    public static boolean isRegularFile(String path) {
        File backupFile = new File(path);
        return backupFile.exists() && !backupFile.isDirectory();
    }

    /**
     * Derives the archive and package from path: /sd/rec/com.example.app.apk unzips
     * /sd/rec/com.example.app.zip and restores package com.example.app. The last dot must start
     * the extension. With no dot the substring call throws, which is logged and rethrown like any
     * other failure, including a package that is not installed.
     */
    public static void restoreData(final Context context, String path) throws Exception {
        AppLog.logDebugTagged("MzBackupUtils", "---restore data = " + path);
        String tmpFilePath = "";
        PackageManager packageManager = context.getPackageManager();
        try {
            // getBackupDataMethod never throws. If the vendor method is missing, the archive is
            // still unpacked and the package checked, but nothing is copied and no error is
            // raised.
            BackupMethodHolder holder = getBackupDataMethod(context);
            Method backupMethod = holder.method;
            Object receiver = holder.receiver;
            int suffixIdx = path.lastIndexOf(".");
            String realFilePath = path.substring(0, suffixIdx);
            String zipFilePath = realFilePath + ".zip";
            tmpFilePath = getBackupTmpPath(context);
            FileUtils.getInstance().unzipFile(zipFilePath, tmpFilePath);
            int pos = realFilePath.lastIndexOf("/");
            String packageName = realFilePath.substring(pos + 1, realFilePath.length());
            ApplicationInfo appInfo = packageManager.getApplicationInfo(packageName, 0);
            AppLog.logDebugTagged("MzBackupUtils", "pkgeName " + packageName + " appinfo: " + appInfo.dataDir);
            // The archive's root entry is the package folder (zipFiles keeps the folder name), so
            // that folder is what goes into the data dir; the temp dir itself added one level.
            String unpacked = tmpFilePath + File.separator + packageName;
            if (backupMethod != null) {
                backupMethod.invoke(receiver, new File(unpacked).isDirectory() ? unpacked : tmpFilePath,
                        appInfo.dataDir);
            }
        } catch (Exception e) {
            AppLog.logErrorTaggedWithException("MzBackupUtils", "copyData exception ", e);
            throw e;
        } finally {
            // Runs on success and failure alike; the emptiness check covers failures thrown before
            // the temporary path was assigned.
            if (!TextUtils.isEmpty(tmpFilePath) && new File(tmpFilePath).isDirectory()) {
                FileUtils.getInstance().deleteFilePath(tmpFilePath);
            }
        }
    }

    /**
     * Pairs the looked-up method with the object it must be invoked on; both are null when the
     * lookup failed.
     */
    static class BackupMethodHolder {
        Method method;
        Object receiver;
    }

    public static String getFileExtensionFromFile(File readFile) {
        return readFile == null ? null : getFileExtension(readFile.getName());
    }

    /**
     * True exactly when fileMin <= currentVersion <= fileMax. Inside the range both sides collapse
     * to currentVersion, as (3, 1, 5) gives 3 == 3. Outside it, as with (7, 1, 5), the max is 7
     * and the min is 5. An inverted range never matches.
     */
    public static boolean checkMaxMinMatch(int currentVersion, int fileMin, int fileMax) {
        return Math.max(fileMin, currentVersion) == Math.min(currentVersion, fileMax);
    }
}
