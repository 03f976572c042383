/*
 * Helpers for measuring files and directory trees, formatting byte counts and percentages for
 * display, mapping file names to MIME types, checking paths, extracting zip data into the app
 * files directory, and deleting files or trees. Most methods stand alone. getPathSize and
 * getPathSizeWithCancel feed getFileSize and getFolderSize. unZipFile and unZipAsset open a stream
 * and hand it to unZipStream. formatFileSize passes its decimal strings through trimTrailingZeros.
 * The static DecimalFormat field used by formatPercentage is shared by every caller.
 */
package com.quadato.datamigration.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.webkit.MimeTypeMap;

import backup.action.ScanItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUtils {

    private static final String TAG = "FileUtils";

    /**
     * Result of formatFileSize, holding a number string and a unit name; toString joins them with
     * no space, so value "1.5" and unit "GB" give "1.5GB".
     */
    public static class FileSizeInfo {
        public String value;
        public String unit;

        @Override
        public String toString() {
            return this.value + unit;
        }
    }

    /**
     * Values at or above 100 return "100" with no fraction; anything lower, including negatives,
     * uses "#0.0", so 0.46 gives "0.5".
     */
    public static String formatPercentage(double percentage) {
        if (percentage >= 100.0D) {
            return "100";
        }
        return oneDecimalFormat.format(percentage);
    }

    public static boolean isKnownErrorCode(int errorCode) {
        // Every code counts as unknown unless SystemUtils.isSdkAbove25() holds.
        if (SystemUtils.isSdkAbove25()) {
            switch (errorCode) {
                case 132609:
                case 132865:
                case 133121:
                case 133633:
                case 134145:
                    return true;
                default:
                    return false;
            }
        }
        return false;
    }

    /**
     * The flag passed here is never set, so the walk always runs to the end.
     */
    public static long getPathSize(String path) {
        return getPathSizeWithCancel(path, new AtomicBoolean(false));
    }

    public static long getPathSizeWithCancel(String path, AtomicBoolean cancel) {
        File file = new File(path);
        return getFileSize(file, cancel);
    }

    /**
     * Returns null when getFileExtension finds no usable extension, or when MimeTypeMap does not
     * know it. The lookup lowercases the extension, but the video override keeps the original
     * case, so "clip.RMVB" gives "video/RMVB".
     */
    public static String getMimeType(String fileName) {
        String extension = getFileExtension(fileName);
        if (extension != null) {
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
            if (isVideoExtension(extension)) {
                mimeType = "video/" + extension;
            }
            return mimeType;
        }
        return null;
    }

    /**
     * A null or non-directory argument counts as empty and returns before logging; a directory
     * whose list() returns null also counts as empty.
     */
    public static boolean isFolderEmpty(File f) {
        boolean isEmpty = true;
        if (null == f || !f.isDirectory()) {
            return isEmpty;
        }
        String[] list = f.list();
        if (null != list && list.length > 0) {
            isEmpty = false;
        }

        MzLog.debugWithTag(TAG, " isFolderEmpty = " + isEmpty + " dir " + f.getAbsolutePath());
        return isEmpty;
    }

    /**
     * A path passes only if it starts with ScanItem.cacheDir, has no segment starting with '.',
     * exists, and is not hidden. For example, cacheDir + "/a/.thumb/x.jpg" fails.
     */
    public static boolean isInvalidFile(String path) {
        if (null == path || !path.startsWith(ScanItem.cacheDir)) {
            return true;
        }
        // The segments include those of the cacheDir prefix, and "." or ".." segments are rejected
        // as well.
        String[] folders = path.split(File.separator);
        for (String folder : folders) {
            if (folder.startsWith(".")) {
                MzLog.debugWithTag(TAG, "FileDirectory is hidden : " + path);
                return true;
            }
        }

        File file = new File(path);
        if (!file.exists()) {
            MzLog.debugWithTag(TAG, "File is not exists : " + file.getAbsolutePath());
            return true;
        }
        if (file.isHidden()) {
            MzLog.debugWithTag(TAG, "File is hidden : " + file.getAbsolutePath());
            return true;
        }
        return false;
    }

    /**
     * Any exception from opening or extracting yields false, and the stream is closed here
     * whatever the outcome.
     */
    public static boolean unZipFile(Context context, File zipFile) {
        boolean result = true;
        MzLog.debugWithTag(TAG, "unZip : " + zipFile.getName());
        FileInputStream is = null;
        try {
            is = new FileInputStream(zipFile);
            result = unZipStream(context, is);
        } catch (Exception e) {
            MzLog.debugWithTag(TAG, "unZip Exception : " + e);
            result = false;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    MzLog.errorMessage(TAG, "Failed to clean up connections");
                }
            }
        }
        return result;
    }

    /**
     * Extracts only the first zip entry; later entries are ignored. A stream with no entries
     * returns true without writing anything.
     */
    public static boolean unZipStream(Context context, InputStream is) {
        boolean result = true;
        ZipInputStream zipInput = null;
        FileOutputStream output = null;
        File dir = null;

        // Extraction always targets the app files directory, which is created first if missing.
        dir = context.getFilesDir();
        if (!dir.exists()) {
            dir.mkdirs();
        }

        try {
            zipInput = new ZipInputStream(is);
            ZipEntry zipEntry = zipInput.getNextEntry();
            byte[] buffer = new byte[1048576];
            if (zipEntry != null) {
                File file = null;
                int size = 0;
                MzLog.debugWithTag(TAG, "zipEntry.getName() : " + zipEntry.getName());
                file = new File(context.getFilesDir() + File.separator + zipEntry.getName());
                // reject entries that would be written outside the files dir
                String destDir = context.getFilesDir().getCanonicalPath() + File.separator;
                // The canonical path is compared with the trailing separator included, so a
                // sibling such as ".../files_x/a" does not match the prefix ".../files/". No
                // parent directories are created, so an entry inside a missing subfolder makes
                // FileOutputStream throw, and the method returns false.
                if (!file.getCanonicalPath().startsWith(destDir)) {
                    throw new IOException("Zip entry outside target dir: " + zipEntry.getName());
                }
                output = new FileOutputStream(file);
                while ((size = zipInput.read(buffer)) > 0) {
                    output.write(buffer, 0, size);
                }
            }
        } catch (Exception e) {
            MzLog.errorMessage(TAG, "unZip Exception : " + e);
            result = false;
        } finally {
            try {
                if (zipInput != null) zipInput.close();
                if (output != null) output.close();
            } catch (Exception e) {
                MzLog.errorMessage(TAG, "Failed to clean up connections");
            }
        }

        return result;
    }

    /**
     * Works like unZipFile, except that the source is an asset name opened through the
     * AssetManager.
     */
    public static boolean unZipAsset(Context context, String assetName) {
        MzLog.debugWithTag(TAG, "unZip : " + assetName);
        boolean result = true;

        InputStream is = null;
        try {
            is = context.getAssets().open(assetName);
            result = unZipStream(context, is);
        } catch (Exception e) {
            MzLog.debugWithTag(TAG, "unZip Exception : " + e);
            result = false;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    MzLog.errorMessage(TAG, "Failed to clean up connections");
                }
            }
        }
        return result;
    }

    /**
     * Integer percent from 0 to 100; a zero totalSize yields 100.
     */
    public static int getPercent(long bytes, long totalSize) {
        return calculatePercent(bytes, totalSize, 100, 100);
    }

    /**
     * Scales bytes/totalSize onto the range 0 to extraBytes as a double, with bytes capped at
     * totalSize. For example, 250 of 1000 with extraBytes 100 gives 25.0. A zero total returns
     * percerntAdded unscaled, and negative bytes are not clamped.
     */
    public static double calculateProgress(long bytes, long totalSize, int extraBytes, int percerntAdded) {
        if (totalSize == 0) {
            return percerntAdded;
        }

        if (bytes > totalSize) {
            bytes = totalSize;
        }

        return (double) extraBytes * bytes / totalSize;
    }

    /**
     * The caller chooses the value returned when totalSize is 0.
     */
    public static int getPercentWithDefault(long bytes, long totalSize, int percerntAdded) {
        return calculatePercent(bytes, totalSize, 100, percerntAdded);
    }

    /**
     * extraBytes * bytes is computed in long before dividing and then truncated, so 999 of 1000 at
     * scale 100 gives 99. Byte counts large enough to overflow the product give wrong results.
     */
    public static int calculatePercent(long bytes, long totalSize, int extraBytes, int percerntAdded) {
        if (totalSize == 0) {
            return percerntAdded;
        }

        if (bytes > totalSize) {
            bytes = totalSize;
        }

        return (int) (extraBytes * bytes / totalSize);
    }

    public static void clearAppCache(Context context) {
        PackageManager mPackageManager = context.getPackageManager();
        Object del = null;
        try {
            // Invokes PackageManager's deleteApplicationCacheFiles by reflection with this package
            // name and a null observer. Any exception is printed, del stays null, and that null is
            // what gets logged.
            del = ReflectUtils.invokeDeclaredMethodWithReturn(mPackageManager, "deleteApplicationCacheFiles", new Class[]{String.class, Class.forName("android.content.pm.IPackageDataObserver")}, context.getPackageName(), null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        MzLog.debugWithTag(TAG, "deleteApplicationCacheFiles " + del);
    }

    public static void deletePath(String path) {
        try {
            File file = new File(path);
            // deleteRecursive already tries to delete file itself, so the next delete only matters
            // if that attempt failed; exceptions such as a null path are printed, not thrown.
            deleteRecursive(file);
            file.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Also handles plain files: listFiles returns null for them, so only the final delete runs.
     * Children are removed before their parent because File.delete cannot remove a non-empty
     * directory. Every delete result is ignored.
     */
    public static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory != null) {
            File[] list = fileOrDirectory.listFiles();
            if (list != null) {
                for (File child : list) {
                    if (child.isDirectory())
                        deleteRecursive(child);
                    else
                        child.delete();
                }
            }
            fileOrDirectory.delete();
        }
    }

    /**
     * A null path is ignored, the delete result is not checked, and a non-empty directory stays in
     * place.
     */
    public static void deleteFile(String path) {
        if (path == null) return;
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
    }

    public static void createDirectory(String dirName) throws IOException {
        File newDir = new File(dirName);
        if (!newDir.exists()) {
            // mkdirs also creates missing parents; its result is not checked, so the log line is
            // written whether or not creation succeeded.
            newDir.mkdirs();
            MzLog.errorMessage(TAG, "Created new dir: " + dirName);
        }
    }

    public static String getFileExtension(String fileName) {
        String result = null;
        if (fileName == null) {
            return result;
        }

        // Uses the last dot in the whole string. "archive.tar.gz" gives "gz", but "dir.v2/file"
        // gives "v2/file".
        int dotPosition = fileName.lastIndexOf(".");
        // Returns null when there is no dot, when the dot comes first (".nomedia"), or when it
        // comes last ("file.").
        if (dotPosition <= 0 || dotPosition == fileName.length() - 1) {
            return result;
        }

        result = fileName.substring(dotPosition + 1);
        return result;
    }

    public static long getFileSize(File file, AtomicBoolean cancel) {
        // File.length returns 0 for a missing file, so a nonexistent path measures 0.
        return file.isDirectory() ? getFolderSize(file, cancel) : file.length();
    }

    /**
     * An unreadable or empty folder counts as 0. The cancel flag is checked before each entry at
     * every level, so a cancelled walk returns a partial sum instead of failing.
     */
    public static long getFolderSize(File folder, AtomicBoolean cancel) {
        File[] files = folder.listFiles();
        if ((files == null) || (files.length == 0)) {
            return 0;
        }
        long size = 0;
        for (File file : files) {
            if (cancel.get()) {
                break;
            }

            size += file.isDirectory() ? getFolderSize(file, cancel) : file.length();
        }
        return size;
    }

    private static boolean isVideoExtension(String extension) {
        return extension.toLowerCase().equals("rm") ||
                extension.toLowerCase().equals("rmvb") ||
                extension.toLowerCase().equals("asf") ||
                extension.toLowerCase().equals("wmv") ||
                extension.toLowerCase().equals("vob");
    }

    private static DecimalFormat twoDecimalFormat = new DecimalFormat("#.00");
    /**
     * Used by formatPercentage; it keeps exactly one fractional digit and at least one integer
     * digit.
     */
    private static DecimalFormat oneDecimalFormat = new DecimalFormat("#0.0");

    /*
     * format size like: Windows Explorer: 125K, 12.3G ; Mac OS: 12.88 KB
     */
    private static final String[] unitNamesLong =
            {
                    "GB",
                    "MB",
                    "KB",
                    "B"
            };

    private static final String[] unitNamesShort =
            {
                    "G",
                    "M",
                    "K",
                    "B"
            };

    public static FileSizeInfo formatFileSize(long size, boolean keepDecimal) {
        FileSizeInfo fsInfo = new FileSizeInfo();
        float fsize = size;
        // GB threshold and divisor are 1000 * 1024 * 1024, MB threshold is 1000 * 1024
        if (fsize >= 1.048576E09F) {
            // 2,097,152,000 bytes gives "2.00", which trims to "2" GB unless keepDecimal is set.
            // String.format follows the default locale, so a comma decimal separator leaves no '.'
            // for trimTrailingZeros to find.
            fsInfo.value = trimTrailingZeros(String.format("%.2f", fsize / 1.048576E09F),
                    keepDecimal);
            fsInfo.unit = unitNamesLong[0];
        } else if (fsize >= 1.024E06F) {
            // The threshold uses 1000 * 1024 while the divisor is 1024 * 1024, so 1,024,000 bytes
            // gives 0.977, formatted "1.0", which trims to "1" MB.
            float fvalue = fsize / 1.048576E06F;
            // Values of 100 MB or more drop the decimal, so 150 MiB shows as "150".
            if (fvalue - 100 >= 0) {
                fsInfo.value = String.format("%.0f", fvalue);
            } else {
                fsInfo.value = trimTrailingZeros(String.format("%.1f", fvalue), keepDecimal);
            }
            fsInfo.unit = unitNamesLong[1];
        } else if (fsize >= 1000) {
            // The threshold is 1000 but the divisor is 1024, and %.0f rounds, so 1000 bytes shows
            // "1" KB.
            fsInfo.value = String.format("%.0f", fsize / 1024);
            fsInfo.unit = unitNamesLong[2];
        } else if (fsize > 0) {
            // Sizes from 1 to 999 bytes are shown as the exact integer in B.
            fsInfo.value = String.valueOf(size);
            fsInfo.unit = unitNamesLong[3];
        } else {
            // Zero and negative sizes both show as "0" KB.
            fsInfo.value = "0";
            fsInfo.unit = unitNamesLong[2];
        }
        return fsInfo;
    }

    /**
     * Same as formatFileSize with trailing zeros always trimmed.
     */
    public static FileSizeInfo formatSize(long size) {
        return formatFileSize(size, false);
    }

    // trim the decimal's trailing zeros: 1.80 -> 1.8 ; 123.0 -> 123
    public static String trimTrailingZeros(String decimal, boolean keepDecimal) {
        if (keepDecimal) return decimal;

        int dot = decimal.indexOf('.');
        if (dot < 0) return decimal;

        int trimIdx = decimal.length() - 1;
        // The loop cannot step past the dot, so zeros before it survive: "100.0" trims to "100",
        // while "1.05" is unchanged because it ends in a non-zero digit.
        while (trimIdx >= dot
                && (decimal.charAt(trimIdx) == '0' || decimal.charAt(trimIdx) == '.')) {
            trimIdx--;
        }

        return decimal.substring(0, trimIdx + 1);
    }
}
