/*
 * Stand-in for com.meizu.update.service.MzUpdateComponentService of the Meizu update SDK (vendor
 * library that no registry serves). The "download" fetches the APK that the local update server
 * stand-in names, into the app's cache, on a worker thread.
 */
package com.meizu.update.service;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.meizu.update.UpdateInfo;
import com.meizu.update.component.MzUpdatePlatform;
import com.meizu.update.iresponse.UpdateResponse;
import com.meizu.update.server.LocalUpdateServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Downloads an update: states 4 (with progress) then 5 when the APK is ready, 6 when it fails.
 * The response, when given, gets code 0 with "apk_path", or 2.
 */
public class MzUpdateComponentService {

    private static final String TAG = "MzUpdateComponentService";

    private MzUpdateComponentService() {
    }

    public static void requestDownload(Context context, final UpdateInfo info, final UpdateResponse response) {
        final Context app = context.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    File apk = download(app);
                    MzUpdatePlatform.dispatchState(5, false);
                    Bundle bundle = new Bundle();
                    bundle.putString("apk_path", apk.getAbsolutePath());
                    respond(response, 0, bundle);
                } catch (IOException e) {
                    Log.w(TAG, "download of " + (info != null ? info.mVersionName : null) + " failed", e);
                    MzUpdatePlatform.dispatchState(6, false);
                    respond(response, 2, null);
                }
            }
        }, "mz-update-download").start();
    }

    private static File download(Context context) throws IOException {
        File source = LocalUpdateServer.apkFile(LocalUpdateServer.latest(context));
        if (source == null || !source.isFile()) {
            throw new IOException("the update server names no APK");
        }
        File dir = new File(context.getCacheDir(), "mz_update");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        File target = new File(dir, "update.apk");
        MzUpdatePlatform.dispatchState(4, false);
        long total = Math.max(1, source.length());
        long done = 0;
        int lastPercent = -1;
        byte[] buffer = new byte[64 * 1024];
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
                done += n;
                int percent = (int) (done * 100 / total);
                if (percent != lastPercent) {
                    lastPercent = percent;
                    MzUpdatePlatform.dispatchProgress(percent);
                }
            }
        }
        return target;
    }

    private static void respond(UpdateResponse response, int code, Bundle bundle) {
        if (response == null) {
            return;
        }
        try {
            response.onResponse(code, bundle);
        } catch (RemoteException e) {
            Log.w(TAG, "response not delivered", e);
        }
    }
}
