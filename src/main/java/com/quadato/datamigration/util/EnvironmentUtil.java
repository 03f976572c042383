/*
 * Reports facts about primary shared storage: free space, the storage root directory, whether the
 * protect-file database has rows, and whether a directory name is a platform standard one. Mount
 * state and the fallback root are cached in static fields when the class loads. They change only
 * through refreshStorageState, so isMounted, getAvailableSize and getExternalStorageDirectory all
 * read the snapshot from the last refresh.
 */
package com.quadato.datamigration.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import confirm.ConfirmAction;

import java.io.File;
import java.util.UUID;

public class EnvironmentUtil {
    /**
     * Captured once at class load; call refreshStorageState after a mount or unmount, or isMounted
     * keeps the stale value.
     */
    private static String externalStorageState = Environment.getExternalStorageState();
    private static File externalStorageDir = Environment.getExternalStorageDirectory();

    @TargetApi(26)
    public static long getAvailableSize(Context context) {
        // Returns -1 without measuring anything when the cached state is not mounted; -1 is also
        // the result of every failure below.
        if (!isMounted()) {
            MzLog.errorMessage("EnvironmentUtil", "state is not Environment.MEDIA_MOUNTED");
            return -1L;
        }
        if (SystemUtils.isSdkAtLeast26()) {
            StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            StorageVolume storageVolume = storageManager.getPrimaryStorageVolume();
            return queryAllocatableSize(storageManager, storageVolume);
        } else {
            StatFs sf;
            try {
                sf = new StatFs(Environment.getExternalStorageDirectory().getPath());
                long blockSize = sf.getBlockSizeLong();
                long availCount = sf.getAvailableBlocksLong();
                long extra = 4;
                // Subtracts four blocks from the available count before scaling. For example,
                // 4096-byte blocks with 1000 available give 4096 * 996 = 4,079,616 bytes.
                return blockSize * (availCount - extra);
            } catch (Exception e) {
                e.printStackTrace();
                MzLog.errorWithException("EnvironmentUtil", "getAllAvailableSize : ", e);
                return -1L;
            }
        }
    }

    @TargetApi(26)
    private static long queryAllocatableSize(StorageManager storageManager, StorageVolume storageVolume) {
        if (storageManager != null && storageVolume != null) {
            try {
                String uuidStr = storageVolume.getUuid();

                MzLog.debugWithTag("EnvironmentUtil", " volume " + storageVolume + " uuid " + storageVolume.getUuid());
                // A volume with no UUID string is queried as StorageManager.UUID_DEFAULT.
                // Otherwise the string must parse as a UUID, and a parse failure lands in the
                // catch and yields -1.
                UUID uuid = StorageManager.UUID_DEFAULT;
                if (uuidStr != null) {
                    uuid = UUID.fromString(uuidStr);
                }
                long allocatableSize = storageManager.getAllocatableBytes(uuid);
                MzLog.debugWithTag("EnvironmentUtil", " uuid " + uuid + " allocatableBytes " + allocatableSize);
                return allocatableSize;
            } catch (Exception e) {
                e.printStackTrace();
                MzLog.errorMessage("EnvironmentUtil", e.toString());
            }
        } else {
            MzLog.errorMessage("EnvironmentUtil", "storageStatsManager " + storageManager + " volume " + storageVolume);
        }
        return -1L;
    }

    public static File getExternalStorageDirectory(Context context) {
        if (context != null && SystemUtils.isSdkAbove29()) {
            StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            StorageVolume volume = storageManager.getPrimaryStorageVolume();
            if (volume != null) {
                // Reads the volume's path through a reflective getPathFile call. A null result, a
                // missing volume, a null context or the older SDK branch all fall back to the
                // cached directory.
                Object pathFile = ReflectUtils.invokeMethodWithReturn(volume, "getPathFile");
                if (pathFile != null) {
                    MzLog.debugWithTag("EnvironmentUtil", "getExternalStorageDirectory reflect file " + pathFile.toString());
                    return (File) pathFile;
                }
            }
        }
        return getDefaultExternalDir();
    }

    public static boolean hasProtectFile() {
        String dbPath = ConfirmAction.PROTECT_FILE_DB_PATH;
        File file = new File(dbPath);
        boolean protectFileExist = false;
        if (file.exists()) {
            // Opened read-only; an exception from opening or querying reaches the caller because
            // nothing here catches it.
            SQLiteDatabase database = SQLiteDatabase.openDatabase(
                    dbPath, null, SQLiteDatabase.OPEN_READONLY);
            Cursor cursor = null;
            try {
                cursor = database.query(
                        "protect_file", new String[]{"_id"},
                        null, null, null, null, null, null);
                // True when the protect_file table has at least one row; a missing database file
                // gives false without opening anything.
                protectFileExist = cursor.getCount() > 0;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                database.close();
            }

        }
        return protectFileExist;
    }

    public static boolean isStandardDirectory(File file) {
        boolean result = false;
        if (file != null && file.isDirectory()) {
            // Passes only the directory's last name segment, so the check goes by name, not full
            // path; a null reflective result keeps the false default.
            Object object = ReflectUtils.invokeStaticMethodWithArgsReturn("android.os.Environment",
                    "isStandardDirectory",
                    new Class[]{String.class}, file.getName());
            if (object != null) {
                result = (boolean) object;
                MzLog.debugWithTag("EnvironmentUtil", file.getName() + " isStandardDirectory " + result);
            }
        }
        return result;
    }

    public static void refreshStorageState() {
        externalStorageState = Environment.getExternalStorageState();
        externalStorageDir = Environment.getExternalStorageDirectory();
    }

    private static File getDefaultExternalDir() {
        return externalStorageDir;
    }

    public static boolean isMounted() {
        return externalStorageState.equals(Environment.MEDIA_MOUNTED);
    }
}
