/*
 * Reads and writes home and lock wallpapers, including night-mode variants. Home wallpaper goes
 * through the platform WallpaperManager, partly by reflection. Lock wallpaper goes through a
 * second manager that the constructor obtains reflectively. Several setters recycle the Bitmap
 * they receive, so callers hand over ownership and must not reuse it.
 */
package com.quadato.datamigration.util;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class WallpaperManagerUtil {

    private WallpaperManager wallpaperManager;

    private Object lockWallpaperManager;

    private Context context;

    private static Object lock = new Object();

    public WallpaperManagerUtil(Context context) {
        MzLog.debugWithTag("WallpaperManagerUtil", "WallpaperManagerUtil init");
        this.context = context.getApplicationContext();
        wallpaperManager = WallpaperManager.getInstance(this.context);
        // Drops any bitmap the shared manager has already cached, so later reads load the current
        // wallpaper.
        wallpaperManager.forgetLoadedWallpaper();
        // Obtained through a static getInstance(Context) call by reflection, given the caller's
        // context rather than the application context stored above; its lock-wallpaper cache is
        // then dropped the same way.
        lockWallpaperManager = ReflectUtils.invokeStaticMethodWithArgsReturn(
                "meizu.wallpaper.FlymeWallpaperManager", "getInstance",
                new Class[]{Context.class}, context);
        ReflectUtils.invokeMethodWithReturn(lockWallpaperManager, "forgetLoadedLockWallpaper");
    }

    public void setNightModeLauncherWallpaper(Context context, File file) {
        Uri uri = Uri.fromFile(file);
        InputStream ins = null;
        try {
            // A missing file is only logged; the null stream then skips the reflective call, so
            // nothing is set.
            ins = context.getContentResolver().openInputStream(uri);
        } catch (FileNotFoundException e) {
            MzLog.debugWithTag("WallpaperManagerUtil", e.toString());
        }
        if (ins != null) {
            MzLog.debugWithTag("WallpaperManagerUtil", " createNightModeLauncherWallpaper file " + file.getAbsolutePath());
            // Calls a declared method by reflection with the open stream, which is closed as soon
            // as the call returns.
            ReflectUtils.invokeDeclaredMethodWithReturn(wallpaperManager, "createNightModeLauncherWallpaper",
                    new Class[]{InputStream.class}, ins);
            try {
                ins.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void setNightModeLockWallpaper(Context context, File file) {
        Uri uri = Uri.fromFile(file);
        InputStream ins = null;
        try {
            ins = context.getContentResolver().openInputStream(uri);
        } catch (FileNotFoundException e) {
            MzLog.debugWithTag("WallpaperManagerUtil", e.toString());
        }
        if (ins != null) {
            MzLog.debugWithTag("WallpaperManagerUtil", " createNightModeLauncherWallpaper file " + file.getAbsolutePath());
            // Same flow as the launcher variant, but invoked on the lock wallpaper manager.
            ReflectUtils.invokeDeclaredMethodWithReturn(lockWallpaperManager, "createNightModeLockWallpaper",
                    new Class[]{InputStream.class}, ins);
            try {
                ins.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void saveBitmapToFile(Bitmap bitmap, String filePath) {
        if (bitmap == null) {
            return;
        }

        File file = new File(filePath);
        if (file.exists()) {
            // The old file is deleted first, so a failed write leaves no earlier image at that
            // path.
            file.delete();
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            // PNG is lossless, so the quality argument of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
        } catch (Exception e) {
            MzLog.errorWithException("WallpaperManagerUtil", "saveBitmap", e);
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
                // Recycles the bitmap even when writing failed, so the caller must not use it
                // afterwards.
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            } catch (IOException e) {
                MzLog.errorWithException("WallpaperManagerUtil", "FileOutputStream close", e);
            }
        }
    }

    public void setHomeWallpaper(Bitmap wallpaper) {
        try {
            wallpaperManager.setBitmap(wallpaper);
            // Recycled only after setBitmap succeeds; on IOException the caller still holds a
            // usable bitmap.
            if (!wallpaper.isRecycled()) {
                wallpaper.recycle();
            }
        } catch (IOException e) {
            MzLog.errorWithException("WallpaperManagerUtil", "setBitmap", e);
        }
    }

    public void setLockWallpaper(Bitmap wallpaper) {
        ReflectUtils.invokeDeclaredMethodWithReturn(lockWallpaperManager,
            "setBitmapToLockWallpaper",
            new Class[]{Bitmap.class}, wallpaper);

        // Unlike setHomeWallpaper, this recycles the bitmap whatever the reflective call did.
        if (!wallpaper.isRecycled()) {
            wallpaper.recycle();
        }
    }

    public Bitmap getHomeWallpaper() {
        // Calls getBitmap reflectively and casts the result; the constructor cleared the manager's
        // cache, so the first read loads the current wallpaper.
        return (Bitmap) ReflectUtils.invokeMethodWithReturn(wallpaperManager, "getBitmap");
    }

    public Bitmap getLockWallpaper() {
        return (Bitmap) ReflectUtils.invokeMethodWithReturn(lockWallpaperManager, "getLockWallpaperBitmap");
    }
}
