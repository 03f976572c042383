/*
 * Works out the backup root and free space from the internal (non-removable) volume that
 * StorageHelper found, using the Download directory on Android 11 and later. APP_ICON_DIR is built
 * from that root when the class loads, which also creates the StorageHelper singleton and its
 * first scan. The storage type is just a static value that callers set and read.
 */
package com.quadato.datamigration.backup.utils;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class StorageUtils {

    /**
     * Only stored and returned here; the shown code gives the number no meaning.
     */
    private static int storageType;
    /**
     * Fixed when the class loads, so later volume changes do not move it.
     */
    public static final String APP_ICON_DIR = getStoragePath() + "backup/AppIcon/";

    /**
     * Measures the first non-removable volume, not a removable one; returns 0 when none is found.
     */
    public static long getExternalAvailableSize() {
        long availableSize = 0;

        StorageHelper.VolumeInfo volume = getInternalVolume();
        if (volume != null) availableSize = volume.getAvailableSize();

        return availableSize;


    }

    /**
     * E.g. volume "/storage/emulated/0" gives "/storage/emulated/0/Download/" on Android 11+ and
     * "/storage/emulated/0/" before. Without a volume it gives "Download/" or "".
     */
    public static String getStoragePath() {
        String storagePath;
        StorageHelper.VolumeInfo volume = getInternalVolume();
        // Android 11 and later: files go under the Download directory
        if (SystemUtils.isAndroid11OrLater()) {
            if (volume != null) {
                storagePath = volume.getPath() + File.separator + Environment.DIRECTORY_DOWNLOADS + File.separator;
            } else {
                storagePath = Environment.DIRECTORY_DOWNLOADS + File.separator;
            }
        } else {
            storagePath = volume != null ? volume.getPath() + File.separator : "";
        }

        return storagePath;
    }

    public static long getInternalAvailableSize() {
        // Measures the data partition itself, not any listed volume.
        File file = Environment.getDataDirectory();
        StatFs sf = new StatFs(file.getPath());
        long blockSize = sf.getBlockSizeLong();
        long blockCount = sf.getAvailableBlocksLong();
        return blockSize * blockCount;
    }


    public static boolean ensureBackupDir() {
        File dir = new File(getStoragePath() + "backup/");
        if (!dir.exists()) {
            return dir.mkdirs();
        } else {
            return true;
        }
    }

    public static int getStorageType() {

        return storageType;
    }

    public static StorageHelper.VolumeInfo getInternalVolume() {

        return StorageHelper.getInstance().getInternalVolume();
    }

    public static void setStorageType(int type) {

        storageType = type;
    }

}
