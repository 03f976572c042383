/*
 * Backs up the photos chosen in the UI into a hidden ".Gallery" folder under the record directory,
 * and restores them to shared storage. Backup (prepare) copies each photo under the backup folder,
 * keeping its path relative to the storage root, and appends an "original:backup" line to
 * path.gal. Restore (execute) reads path.gal from the plain folder or from the record's zip, which
 * is cached on recordItem. It then restores either by those lines or by the gallery files found on
 * disk, chosen by comparing the two counts. Each copy raises subStepIndex on success and stepIndex
 * on failure, and both passes throw BackupException when at least one photo failed and failures
 * plus successes reach the total.
 */
package welvoza;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import com.quadato.datamigration.R;
import com.quadato.datamigration.backup.controll.ActionBase;
import com.quadato.datamigration.backup.data.ItemInfo;
import com.quadato.datamigration.backup.data.PhotoInfo;
import com.quadato.datamigration.backup.data.RecordItem;
import com.quadato.datamigration.backup.exception.BackupException;
import com.quadato.datamigration.backup.ui.ItemContentViewData;
import com.quadato.datamigration.backup.utils.AppLog;
import com.quadato.datamigration.backup.utils.MzBackupDataManager;
import com.quadato.datamigration.backup.utils.MediaScanHelper;
import com.quadato.datamigration.backup.utils.StorageHelper;
import com.quadato.datamigration.backup.utils.StorageUtils;
import com.quadato.datamigration.backup.utils.StatsHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Backup/Restore for Gallery item.
 */
public class GalleryAction extends ActionBase {

    private static final String TAG = "GalleryAction";
    /**
     * Starts with the separator so that appending it to the record directory gives ".../.Gallery".
     */
    private static final String SUFFIX = File.separator + ".Gallery";      //photo storage directory
    /**
     * Holds one "original:backup" line per photo backed up; execute reads it back until the first
     * empty line.
     */
    private static final String PATH_FILE = "path.gal";              //record photo source file name and the name of the store file

    /**
     * Filled by readPathFile, which appends to this list. lookupSourceName removes each entry it
     * matches, so an entry maps to at most one restored file.
     */
    private ArrayList<String> cacheFilePath = new ArrayList<String>();


    /**
     * MediaStore image _ID to DATA path, filled by cacheUriToMap at the start of prepare.
     */
    private HashMap<Long, String> uriPathMap = new HashMap<Long, String>();

    /**
     * 15 seconds expressed in milliseconds.
     */
    private long TIME_WAIT_TIME = 15*1000;

    private long lastWaitTime = 0L;

    public GalleryAction(Context context, RecordItem recordItem, ItemInfo itemInfo,
                         ItemContentViewData uiCallback) {
        super(context, recordItem, itemInfo, uiCallback);
        // totalSteps is set to the gallery string resource id here.
        totalSteps = R.string.gallery;
    }


    /**
     * The root of the storage volume the photos lie on. From Android 11 getStoragePath() is its
     * Download folder, which no photo path starts with: the backup cut the wrong prefix off the
     * photo paths and the restore refused every photo as outside the storage.
     */
    private static String photoRoot() {
        StorageHelper.VolumeInfo volume = StorageUtils.getInternalVolume();
        // The volume path gets a trailing separator, so prefix removal in backupPhoto leaves a
        // relative path without a leading '/'.
        return volume != null ? volume.getPath() + File.separator : StorageUtils.getStoragePath();
    }

    @Override
    public void prepare() throws BackupException {

        // An empty root becomes "/", so every absolute photo path still starts with it and only
        // the leading slash is removed.
        String storagePath =
                !photoRoot().equals("") ? photoRoot() : "/";
        String backupFolder =
                recordItem.getRecordDir() + SUFFIX;
        AppLog.logDebugTagged(TAG, ">>>>>>>backup dir = " + backupFolder);

        // Runs before any photo is copied, so the MediaStore lookup is done once per backup.
        cacheUriToMap();

        ensureDirectory(backupFolder);

        // Lines are appended to this file one photo at a time, so a stopped backup leaves a
        // path.gal covering only the photos copied so far.
        File filePathFile = new File(backupFolder + File.separator + PATH_FILE);
        AppLog.logDebugTagged(TAG, ">>>>>>create    backup path.gal ");

        List<PhotoInfo> photos = uiCallback.getPhotoList();
        // i counts the photos for which backupPhoto returned without throwing. This includes
        // photos it skipped for having no path, which raise stepIndex but do not throw.
        int i = 0;
        for (PhotoInfo photoInfo : photos) {
            if (stopped)
                break;
            try {
                backupPhoto(storagePath, backupFolder, photoInfo, filePathFile);
                i++;

            } catch (IOException e) {
                // An IOException for one photo is only logged, so the loop goes on to the next
                // photo.
                AppLog
                        .logDebugTagged(TAG, "startBackup -> " + e);
            } finally {
                AppLog
                        .logDebugTagged(TAG, ">>>>gallery success count = " + subStepIndex + ", " +
                                "  failed count = " + stepIndex);

                // Throws once the last photo has been handled and any of them failed. For example,
                // with 3 photos, 1 failure and 2 successes, 1 + 2 == 3 ends the backup with
                // BackupException.
                if (stepIndex > 0) {
                    if (stepIndex + subStepIndex == photos.size()) {
                        throw new BackupException(this);
                    }
                }
            }
        }

        // A stopped backup leaves the count and backup.xml unwritten.
        if (stopped) {
            return;
        }
        itemInfo.setCount(i);
        writeLogEntry(backupFolder + "/backup.xml", i, ".Gallery");

    }


    @Override
    public void execute() throws BackupException {

        String backupFolder = itemInfo.getBaseFileDir();
        int totalCount = itemInfo.getCount();
        AppLog.logDebugTagged(TAG, ">>>>>>>recover dir = " + backupFolder);
        // True when the folder path contains "Gallery". This picks the DCIM or path.gal-lookup
        // destinations in restorePhotoFile and the rebuilt source prefix in restorePhotoByPath.
        boolean isSDCard = backupFolder.contains("Gallery");

        try {
            // Only a plain folder backup needs its directory ensured, because a zipped backup is
            // read straight from the archive.
            if (!recordItem.isInitialized())
                ensureDirectory(backupFolder);
            try {
                // readPathFile fills the cacheFilePath field itself. A missing path.gal is only
                // logged, leaving the list empty so the on-disk files can still be restored.
                cacheFilePath = readPathFile(backupFolder);
            } catch (FileNotFoundException e) {
                AppLog.logErrorTagged(TAG, ">>>>>>file suffix is not found!");
            }

            ArrayList<File> dirPhotos = MzBackupDataManager.getGalleryFiles();
            int dirPhotoCount = dirPhotos.size();
            int pathFileCount = cacheFilePath.size();

            // A count mismatch is only logged; the branches below decide how to restore.
            if ((dirPhotoCount != 0) && (dirPhotoCount != pathFileCount)) {
                AppLog.logDebugTagged(TAG, "source of image has been damaged");
            }

            // With neither path lines nor gallery files there is nothing to restore. The finally
            // block still runs before this exception leaves.
            if ((pathFileCount == 0) && (dirPhotoCount == 0))
                throw new BackupException(this);

            // Without path.gal, each file goes to DCIM (when isSDCard) or to its place under
            // photoRoot.
            if (pathFileCount == 0 && dirPhotoCount > 0) {
                AppLog.logDebugTagged(TAG, "restore source detected from dir photo size = " +
                        dirPhotoCount);
                for (File f : dirPhotos) {
                    restorePhotoFile(f, isSDCard, false);
                    if (stopped) {
                        break;
                    }
                }
            }

            // More path lines than files, for example 5 lines and 3 files: each file is restored,
            // and its original path is looked up in path.gal by file name.
            if (pathFileCount > 0 && dirPhotoCount > 0 && pathFileCount > dirPhotoCount) {
                AppLog.logDebugTagged(TAG, "restore source detected from dir (path size > dir " +
                        "size) photo size = " + dirPhotoCount);

                for (File f : dirPhotos) {
                    restorePhotoFile(f, isSDCard, true);
                    if (stopped) {
                        break;
                    }
                }
            } else if (pathFileCount > 0) {
                AppLog.logDebugTagged(TAG, "restore by path got from .gal, photo size = " +
                        pathFileCount);
                for (int i = 0; i < cacheFilePath.size(); i++) {
                    // splitPathLine finds the right ':' even when a path holds one (split(":") gave
                    // more than two parts there, and that ended the whole restore loop).
                    String[] temp = splitPathLine(cacheFilePath.get(i));
                    // A line that does not split into two paths ends the loop, so later lines are
                    // not restored.
                    if (temp.length != 2)
                        break;
                    // path.gal lines hold the original path first and the backup copy second.
                    String srcFileName = temp[1];
                    String destFileName = temp[0];
                    if (recordItem.isInitialized())
                        restoreFromZip(srcFileName, destFileName);
                    else
                        restorePhotoByPath(srcFileName, destFileName, backupFolder, isSDCard);

                    // Returning still runs the finally block, so the failure check below applies
                    // to a stopped restore too.
                    if (stopped) {
                        return;
                    }
                }
            }
        } catch (IOException e) {
            AppLog.logDebugTagged(TAG, "startRecover -> " + e);
        } finally {
            AppLog
                    .logDebugTagged(TAG, "gallery failed count = " + stepIndex + "  , success " +
                            "count = " + subStepIndex + "  ,  total = " + totalCount);
            // Same rule as in prepare, measured against the count stored at backup time.
            if (stepIndex > 0) {
                if (stepIndex + subStepIndex == totalCount) {
                    throw new BackupException(this);
                }
            }
        }
    }

    /**
     * A null or missing file is skipped without being counted as success or failure.
     */
    private void restorePhotoFile(File fFile, boolean isSDCard, boolean isFromLostPic) {
        if (fFile != null && fFile.exists()) {                       //photo taken from the backup directory itself
            String fileName = fFile.getAbsolutePath();
            String destFileName;
            if (isSDCard)
            {
                // lookupSourceName returns "" when no entry matches, and that empty path is what
                // the storage check then tests.
                if (isFromLostPic)
                    destFileName =
                            lookupSourceName(fileName.substring(fileName.lastIndexOf(File.separator)
                                    + 1)); // use file name to search the path.gal entries to get the path
                else                                     // restore pic to DCIM dir
                    destFileName =
                            StorageUtils.getStoragePath() + File.separator + "DCIM" + File.separator + fFile.getName();
            } else {                                          //restore directly
                // Keeps the part after ".Gallery/" and places it under the storage root. For
                // example, ".../rec/.Gallery/DCIM/a.jpg" becomes photoRoot() + "DCIM/a.jpg".
                destFileName =
                        photoRoot() + fileName.substring(fileName.lastIndexOf
                                (".Gallery")
                                + ".Gallery".length() + 1);
            }
            AppLog.logDebugTagged(TAG, "copyPhoto srcFileName:" + fileName + " destFileName:" +
                    destFileName);
            File destFile = new File(destFileName);
            // A destination outside the storage root counts as a failure and nothing is copied.
            if (!isInsideStorage(destFile)) {
                AppLog.logDebugTagged(TAG, "restore target outside storage: " + destFileName);
                stepIndex++;
                return;
            }
            copyPhotoFile(new File(fileName), destFile);
        }
    }

    /**
     * Finds the path.gal entry whose backup path contains the given name, removes it and returns
     * its original path.
     */
    private String lookupSourceName(String fileName) {
        String destFileName = "";
        // The match is a substring test, so the first entry whose backup path contains the name
        // wins. Lines that do not split into two parts are skipped.
        for (int i = 0; i < cacheFilePath.size(); i++) {
            String line = cacheFilePath.get(i);
            String[] parts = splitPathLine(line);
            if (parts.length != 2) {
                continue;
            }
            destFileName = parts[0];
            String backupFileName = parts[1];
            if (backupFileName != null && backupFileName.contains(fileName)) {
                // Removing the matched line lets a later file with the same name match the next
                // entry instead.
                cacheFilePath.remove(line);
                return destFileName;
            }
        }
        return "";
    }

    /**
     * Returns null when the entry or file is missing or the zip cannot be read. The opened
     * ZipFile is cached on recordItem and reused by restoreFromZip.
     */
    private InputStream openPathStream(String backupFolder) {
        boolean isZipped = recordItem.isInitialized();
        InputStream inputStream = null;
        if (isZipped) {
            try {
                // The entry is looked up under the record name, for example
                // "<name2>/.Gallery/path.gal".
                String entryName = recordItem.getName2() + SUFFIX + File.separator + PATH_FILE;
                // The opened archive is cached on recordItem, so later calls reuse it, and the
                // password is set only for records with account info.
                ZipFile zip = recordItem.getStatus();
                if (zip == null) {
                    zip = new ZipFile(recordItem.getRecordDir() + ".zip");
                    if (recordItem.hasAccountInfo())
                        zip.setPassword(recordItem.getAccountUserId());
                    recordItem.setStatus(zip);
                }
                FileHeader head = zip.getFileHeader(entryName);
                if (head != null) {
                    inputStream = zip.getInputStream(head);
                }
            } catch (ZipException e) {
                AppLog.logErrorWithException(TAG, e);
            }
        } else {
            File pathFile = new File(backupFolder + File.separator + PATH_FILE);
            if (pathFile.exists()) {
                try {
                    inputStream = new FileInputStream(pathFile);
                } catch (FileNotFoundException e) {
                    AppLog.logErrorWithException(TAG, e);
                }
            }
        }
        return inputStream;
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the comparison.
     */
    private boolean isInsideStorage(File dest) {
        String storagePath = photoRoot();
        if (TextUtils.isEmpty(storagePath)) {
            storagePath = "/";
        }
        try {
            String base = new File(storagePath).getCanonicalPath();
            String target = dest.getCanonicalPath();
            // Comparing against base plus a separator keeps a sibling such as
            // "/storage/emulated/01" from passing as inside "/storage/emulated/0".
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.equals(base) || target.startsWith(prefix);
        } catch (IOException e) {
            AppLog.logDebugTagged(TAG, "isInsideStorage -> " + e);
            // A path that cannot be canonicalized is treated as outside, which the callers count
            // as a failure.
            return false;
        }
    }

    private void restoreFromZip(String srcFileName, String destFileName) {
        if (!isInsideStorage(new File(destFileName))) {
            AppLog.logDebugTagged(TAG, "restore target outside storage: " + destFileName);
            stepIndex++;
            return;
        }
        // The entry name is the backup path from the record name onward. For example,
        // ".../Name/.Gallery/DCIM/a.jpg" gives "Name/.Gallery/DCIM/a.jpg".
        String entryName = srcFileName.substring(srcFileName.lastIndexOf(recordItem.getName2()));
        try {
            // Opens or reuses the same cached archive that openPathStream set up.
            ZipFile zip = recordItem.getStatus();
            if (zip == null) {
                zip = new ZipFile(recordItem.getRecordDir() + ".zip");
                if (recordItem.hasAccountInfo())
                    zip.setPassword(recordItem.getAccountUserId());
                recordItem.setStatus(zip);
            }
            FileHeader head = zip.getFileHeader(entryName);
            if (head != null) {
                InputStream inputstream = zip.getInputStream(head);
                File start = new File(destFileName);
                // copyPhotoStream records success or failure itself, so this path returns without
                // touching the counters.
                copyPhotoStream(inputstream, start, head.getUncompressedSize(),
                        head.getLastModFileTime());
                return;
            }
            // A backup path with no matching zip entry counts as a failure.
            stepIndex++;
        } catch (ZipException e) {
            stepIndex++;
            AppLog
                    .logErrorWithException(TAG, e);
        }
    }

    private void restorePhotoByPath(String srcFileName, String destFileName, String backupFolder,
                                    boolean isFromPic) {
        File src = new File(srcFileName);
        File dest = new File(destFileName);
        if (!isInsideStorage(dest)) {
            AppLog.logDebugTagged(TAG, "restore target outside storage: " + destFileName);
            stepIndex++;
            return;
        }
        // The recorded backup path may no longer exist, for example when the backup folder was
        // moved. The part after the gallery folder name is then placed under the current
        // backupFolder: "/old/.Gallery/DCIM/a.jpg" with backupFolder "/new/.Gallery" gives
        // "/new/.Gallery/DCIM/a.jpg".
        if (!src.exists()) {
            // rebuild the source path relative to the backup folder
            if (isFromPic) {
                srcFileName =
                        backupFolder + srcFileName
                                .substring(srcFileName.lastIndexOf("Gallery") + "Gallery".length());
            } else {
                srcFileName =
                        backupFolder + srcFileName
                                .substring(srcFileName.lastIndexOf(".Gallery") + ".Gallery".length());
            }
            File testFile = new File(srcFileName);
            // When the rebuilt path is missing too, the photo counts as a failure.
            if (!testFile.exists()) {
                stepIndex++;
                return;
            }
            src = testFile;
        }
        AppLog
                .logDebugTagged(TAG, "copyPhoto srcFileName:" + srcFileName +
                        " destFileName:" + destFileName);
        copyPhotoFile(src, dest);
    }

    private ArrayList<String> readPathFile(String backupFolder) throws IOException {
        BufferedReader br = null;
        try {
            InputStream inputStream = openPathStream(backupFolder);
            if (inputStream == null)
                throw new FileNotFoundException(PATH_FILE);
            br =
                    new BufferedReader(new InputStreamReader(inputStream, "utf-8"));
            String temp;
            // readLine returns null at the end of the stream, which TextUtils.isEmpty treats as
            // empty. Reading therefore stops at the end of the file or at the first blank line.
            while (true) {
                temp = br.readLine();
                if (!TextUtils.isEmpty(temp))
                    cacheFilePath.add(temp);
                else
                    break;
            }
        } catch (IOException e) {
            AppLog
                    .logDebugTagged(TAG, "cacheFilePath 1 -> " + e);
            throw e;
        } finally {
            if (br != null) {
                try {
                    // Closing the reader also closes the zip or file stream under it.
                    br.close();
                } catch (IOException e) {
                    AppLog.logDebugTagged(TAG, "cacheFilePath 2 -> " + e);
                }
            }
        }
        return cacheFilePath;
    }

    private void cacheUriToMap() {
        Cursor c = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new
                String[]{
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATA
        }, null, null, null);
        // A null cursor leaves the map empty, and any error while reading rows is only logged.
        if (c != null) {
            try {
                if (c.getCount() > 0) {
                    while (c.moveToNext()) {
                        long key = c.getLong(0);
                        String value = c.getString(1);
                        if (key != -1)
                            uriPathMap.put(key, value);
                    }
                }
            } catch (Exception x) {
                AppLog.logDebugTagged(TAG, "cacheUriToMap -> " + x);
            } finally {
                // The cursor is closed even when reading a row throws.
                c.close();
            }
        }
    }

    /**
     * Splits an "original:backup" line of path.gal. Both paths end with the same file name and
     * the backup path is absolute, so the separator is the ':' followed by '/' after which both
     * sides end alike; a ':' inside a path is kept. A line with no such ':' gives one part.
     */
    private static String[] splitPathLine(String line) {
        // Tries each ':' from left to right and returns the first split that passes the test.
        for (int i = line.indexOf(':'); i >= 0; i = line.indexOf(':', i + 1)) {
            String original = line.substring(0, i);
            String backup = line.substring(i + 1);
            if (backup.startsWith("/")
                    && original.substring(original.lastIndexOf('/') + 1)
                    .equals(backup.substring(backup.lastIndexOf('/') + 1))) {
                return new String[]{original, backup};
            }
        }
        return new String[]{line};
    }

    private void appendPathLine(File path, String value) throws IOException {
        AppLog.logDebugTagged(TAG, "backup Gallery path = " + value);
        RandomAccessFile raf = null;
        try {
            // Mode "rw" creates the file if it is missing, and seeking to the length appends after
            // earlier lines.
            raf = new RandomAccessFile(path, "rw");
            raf.seek(raf.length());
            raf.write(value.getBytes());
            raf.write("\n".getBytes());
        } catch (FileNotFoundException e) {
            // A file that cannot be opened is only logged, so that photo's line is lost but its
            // copy still counts as a success.
            AppLog
                    .logDebugTagged(TAG, "backupGalleryPath 1 -> " + e);
        } catch (IOException ie) {
            AppLog
                    .logDebugTagged(TAG, "backupGalleryPath 2 -> " + ie);
            // Other write errors are rethrown, and backupPhoto then counts the photo as failed.
            throw ie;
        } finally {
            if (raf != null) {
                try {
                    raf.close();
                } catch (IOException e) {
                    AppLog
                            .logDebugTagged(TAG, "backupGalleryPath 3 -> " + e);
                }
            }
        }
    }

    private String getSourcePathFromUri(Uri uri) {
        Cursor c = context.getContentResolver().query(uri, new String[]{
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATA
        }, null, null, null);
        String value = "";
        if ((c != null)) {
            try {
                if ((c.getCount() > 0)) {
                    // Returns the DATA column of the first row whose id is not -1; an empty or
                    // missing cursor gives "".
                    while (c.moveToNext()) {
                        long id = c.getLong(0);
                        value = c.getString(1);
                        if (id != -1) {
                            return value;
                        }
                    }
                }
            } catch (Exception e) {
                AppLog.logDebugTagged(TAG, "getSrcFileNameFromUri -> " + e);
            } finally {
                c.close();
            }
        }
        return value;
    }

    private void copyPhotoStream(InputStream srcFileName, File destFileName, long offset, long
            length) {
        try {
            configManager
                    .writeStreamToFile(srcFileName, destFileName, offset, length, false);
            // Progress and the success count advance only after the copy completed without an
            // IOException.
            notifyProgress();
            subStepIndex++;
        } catch (IOException e) {
            AppLog.logDebugTagged(TAG, "copyPhoto -> " + e);
            stepIndex++;
        } finally {
            // A media scan of the destination is started whether the copy succeeded or failed.
            new MediaScanHelper(context.getApplicationContext(), new String[]{
                    destFileName.getAbsolutePath()
            });
        }
    }

    private void copyPhotoFile(File srcFileName, File destFileName) {
        try {
            // Same counting and media-scan rule as copyPhotoStream, for a file source.
            configManager
                    .copyFileChecked(srcFileName, destFileName, false, false);
            notifyProgress();
            subStepIndex++;
        } catch (IOException e) {
            AppLog.logDebugTagged(TAG, "copyPhoto -> " + e);
            stepIndex++;
        } finally {
            new MediaScanHelper(context.getApplicationContext(), new String[]{
                    destFileName.getAbsolutePath()
            });
        }
    }

    @Override
    public int backupStep() throws BackupException {
        // One step per photo selected in the UI, matching the size that prepare compares against.
        List<PhotoInfo> photos = uiCallback.getPhotoList();
        return photos.size();
    }

    @Override
    public int recoverStep() throws BackupException {
        // The count stored at backup time, which execute uses as its total.
        return itemInfo.getCount();
    }


    public void backupPhoto(String storagePath, String backupFolder,
                            PhotoInfo photoInfo, File photoPathFile) throws IOException {
        AppLog.logDebugTagged(TAG,
                " backupPhoto phootoInfo " + photoInfo + "\n " +
                        " storagePath " + storagePath + " backupFolder " + backupFolder +
                        " pathFile " + photoPathFile);

        // The stored path is preferred, and the MediaStore lookup by URI is used only when it is
        // empty.
        String srcFileName = photoInfo.getPath();
        if (TextUtils.isEmpty(srcFileName)) {
            srcFileName = getSourcePathFromUri(photoInfo.getUri());
            if (TextUtils.isEmpty(srcFileName)) {
                AppLog.logDebugTagged(TAG, " the file is not a image");
                // Counted as a failure without throwing, so prepare keeps going.
                stepIndex++;
                return;
            }
        } else {
            AppLog.logDebugTagged(TAG, ">>>>>srcfile name = " + srcFileName);
        }

        // Removes the storage prefix when srcFileName starts with storagePath; a path on another
        // volume is kept whole under backupFolder.
        // For example, "/storage/emulated/0/DCIM/a.jpg" with storagePath "/storage/emulated/0" is
        // stored under backupFolder as ".../DCIM/a.jpg".
        String destFileName = srcFileName.startsWith(storagePath)
                ? srcFileName.substring(storagePath.length()) : srcFileName;
        destFileName = backupFolder + File.separator + destFileName;
        try {
            File srcF = new File(srcFileName);
            File destFFile = new File(destFileName);
            configManager
                    .copyFileChecked(srcF, destFFile, false, false);
            // The path line is written only after the copy succeeds, so path.gal lists only files
            // present in the backup.
            appendPathLine(photoPathFile, srcFileName + ":" + destFileName);
            notifyProgress();
            subStepIndex++;
        } catch (IOException e) {
            AppLog.logDebugTagged(TAG,
                    ">>>>backupPhoto failed exception : " + e.toString() +
                            ",srcFileName : " + srcFileName + " "
                            + e);
            stepIndex++;
            // Rethrown after counting, so prepare logs it and moves to the next photo.
            throw e;
        }
    }


    /**
     * Reports the photo backup/recover statistics.
     */
    @Override
    public void setFinished(boolean result) {

        // Sums the sizes of all selected photos, whether the result is backup or recover.
        long totalSize = 0;
        for (PhotoInfo photoInfo : uiCallback.getPhotoList()) {
            totalSize += photoInfo.getSize();
        }

        Map<String, String> props = new HashMap<String, String>();
        props.put(StatsHelper.countKey, String.valueOf(resultCode));
        props.put(StatsHelper.sizeKey, String.valueOf(totalSize));
        // true reports a backup-page event and false a recover-page event, both with the same
        // count and size properties.
        if (result) {
            StatsHelper.onEventWithProperties(StatsHelper.welvoZaAction, StatsHelper.backupPage, props);
        } else {
            StatsHelper.onEventWithProperties(StatsHelper.galleryRecoverAction, StatsHelper.recoverPage, props);
        }

    }

}
