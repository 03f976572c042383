/*
 * init fills two public flags, which stay false until it runs: whether SDK_INT is above 21,
 * meaning level 22 or later, and the result of a SimUtils check.
 */
package app.backup;

import android.os.Build;

import com.quadato.datamigration.backup.utils.SimUtils;

public class BackupEnvironment {
    public static boolean aboveLollipop = false;
    public static boolean storageReady = false;

    private static void initSdkFlag() {
        aboveLollipop = Build.VERSION.SDK_INT > 21;
    }

    private static void initStorageFlag() {
        storageReady = SimUtils.isChinaMobile();
    }

    public static void init() {
        initStorageFlag();
        initSdkFlag();
    }
}
