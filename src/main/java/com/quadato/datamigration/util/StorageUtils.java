/*
 * Gives the path of the first non-removable storage volume with a trailing separator, or an empty
 * string when StorageVolumes finds none.
 */
package com.quadato.datamigration.util;

import android.content.Context;

import java.io.File;

public class StorageUtils {

    public static String getSdcardRootPath(Context context) {
        String root = "";
        StorageVolumes.VolumeInfo sdcard = getSdcardVolume(context);
        if (sdcard != null) {
            root = sdcard.getPath() + File.separator;
        }
        return root;
    }
    public static StorageVolumes.VolumeInfo getSdcardVolume(Context context) {
        return StorageVolumes.getInstance(context).findInternalVolume();
    }
}
