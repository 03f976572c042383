/*
 * Holds install result codes that are read from PackageManager's static fields when the class
 * first loads. The hard-coded value stays for any field that cannot be read. The fields are public
 * and non-final, so any code can overwrite them later.
 */
package com.quadato.datamigration.util;

import android.content.pm.PackageManager;

public class PackageInstallCodes {

    public static int installSucceeded = 1;
    public static int installFailedAlreadyExists = -1;
    public static int installFailedPackageChanged = -23;
    public static int installFailedVersionDowngrade = -25;
    public static int installFailedUidChanged = -24;

    static {
        // getStaticField does not make the field accessible, so a missing or non-public field
        // gives null, which is only logged. The cast unboxes the returned Integer.
        Object result = ReflectUtils.getStaticField(PackageManager.class, "INSTALL_SUCCEEDED");
        if (result != null)
            installSucceeded = (int) result;
        result = ReflectUtils.getStaticField(PackageManager.class, "INSTALL_FAILED_ALREADY_EXISTS");
        if (result != null)
            installFailedAlreadyExists = (int) result;
        result = ReflectUtils.getStaticField(PackageManager.class, "INSTALL_FAILED_PACKAGE_CHANGED");
        if (result != null)
            installFailedPackageChanged = (int) result;
        result = ReflectUtils.getStaticField(PackageManager.class, "INSTALL_FAILED_VERSION_DOWNGRADE");
        if (result != null)
            installFailedVersionDowngrade = (int) result;
        result = ReflectUtils.getStaticField(PackageManager.class, "INSTALL_FAILED_UID_CHANGED");
        if (result != null)
            installFailedUidChanged = (int) result;
    }
}
