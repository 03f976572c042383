/*
 * Stand-in for the app-store SDK's version helper (vendor library that no registry serves).
 */
package appversion;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Version code of an installed package.
 */
public class MstoreVersion {

    private MstoreVersion() {
    }

    /**
     * The package's version code, or -1 when it is not installed.
     */
    public static int getVersionCode(Context context, String packageName) {
        try {
            return (int) context.getPackageManager().getPackageInfo(packageName, 0).getLongVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }
}
