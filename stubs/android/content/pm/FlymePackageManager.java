/*
 * Stand-in for the Flyme OS system service android.content.pm.FlymePackageManager, which the
 * backup reaches by reflection (BackupUtils.copyData, restoreData) to copy an app's private data
 * folder with system rights. On the host the data folders are plain folders, so it copies them.
 */
package android.content.pm;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies an app data folder: the contents of the source folder into the destination folder (of a
 * received folder that wraps the data in a folder named like the destination, that folder's contents).
 */
public class FlymePackageManager {

    private static FlymePackageManager instance;

    private FlymePackageManager() {
    }

    public static synchronized FlymePackageManager getInstance(Context context) {
        if (instance == null) {
            instance = new FlymePackageManager();
        }
        return instance;
    }

    /**
     * Copies everything below srcDir into destDir (created when missing), replacing files of the
     * same name. A missing source copies nothing.
     */
    public void backupData(String srcDir, String destDir) throws IOException {
        File src = new File(srcDir);
        if (!src.isDirectory()) {
            return;
        }
        File dest = new File(destDir);
        // Received data comes wrapped in a folder named after the package (the sender puts it
        // there, zip or tar); restoring into that package's data folder takes what it holds.
        String[] children = src.list();
        if (children != null && children.length == 1 && children[0].equals(dest.getName())
                && new File(src, children[0]).isDirectory()) {
            src = new File(src, children[0]);
        }
        copyContents(src, dest);
    }

    private static void copyContents(File src, File dest) throws IOException {
        if (!dest.isDirectory() && !dest.mkdirs()) {
            throw new IOException("cannot create " + dest);
        }
        File[] children = src.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            File target = new File(dest, child.getName());
            if (child.isDirectory()) {
                copyContents(child, target);
            } else {
                copyFile(child, target);
            }
        }
    }

    private static void copyFile(File src, File dest) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dest);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
