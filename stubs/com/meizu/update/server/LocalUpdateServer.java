/*
 * Stand-in for the Meizu update server, which cannot be reached: the newest version is named by a
 * local file, <files dir>/mz_update/latest.properties, that a run writes. Keys: versionCode (the
 * newest version's code), versionName, description, apk (path of its APK file, optional).
 * Without the file there is no newer version.
 */
package com.meizu.update.server;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.format.Formatter;

import com.meizu.update.UpdateInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Answers update checks from the local file, comparing its version code with the app's own.
 */
public final class LocalUpdateServer {

    private LocalUpdateServer() {
    }

    /**
     * The file naming the newest version.
     */
    public static File latestFile(Context context) {
        return new File(new File(context.getFilesDir(), "mz_update"), "latest.properties");
    }

    /**
     * The newest version as the file names it; empty when there is no file.
     */
    public static Properties latest(Context context) throws IOException {
        Properties latest = new Properties();
        File file = latestFile(context);
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                latest.load(in);
            }
        }
        return latest;
    }

    /**
     * Checks for a version newer than the installed one. A malformed file fails the check with
     * an IOException.
     */
    public static UpdateInfo check(Context context) throws IOException {
        Properties latest = latest(context);
        UpdateInfo info = new UpdateInfo();
        String code = latest.getProperty("versionCode");
        if (code == null) {
            info.mExistsUpdate = false;
            return info;
        }
        long latestCode;
        try {
            latestCode = Long.parseLong(code.trim());
        } catch (NumberFormatException e) {
            throw new IOException("versionCode is not a number: " + code, e);
        }
        info.mExistsUpdate = latestCode > installedVersionCode(context);
        info.mVersionName = latest.getProperty("versionName", code.trim());
        info.mVersionDesc = latest.getProperty("description", "");
        File apk = apkFile(latest);
        info.mSize = apk != null && apk.isFile() ? Formatter.formatFileSize(context, apk.length()) : "";
        return info;
    }

    /**
     * The APK of the newest version, or null when the file names none.
     */
    public static File apkFile(Properties latest) {
        String path = latest.getProperty("apk");
        return path != null && !path.trim().isEmpty() ? new File(path.trim()) : null;
    }

    private static long installedVersionCode(Context context) throws IOException {
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pi.getLongVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            throw new IOException("own package not found", e);
        }
    }
}
