/*
 * Stand-in for com.meizu.update.display.ApkInstallTask of the Meizu update SDK (vendor library
 * that no registry serves): asks to install a downloaded update and hands the APK to the
 * platform package installer.
 */
package com.meizu.update.display;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.util.Log;

import com.meizu.update.UpdateInfo;
import com.meizu.update.component.MzUpdatePlatform;
import com.meizu.update.component.MzUpdateComponentTracker;
import com.meizu.update.component.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import callback.DisplayCallback;

/**
 * "Install now / later" prompt for a downloaded APK. Installing opens a package installer session
 * and commits the APK to it (state 8); the installer's confirmation screen is started when it asks
 * for one, and a failure is state 9.
 */
public class ApkInstallTask {

    private static final String TAG = "ApkInstallTask";

    /**
     * Broadcast the package installer answers the commit with.
     */
    public static final String ACTION_INSTALL_RESULT = "com.meizu.update.INSTALL_RESULT";

    private final Context mContext;
    private final UpdateInfo mInfo;
    private final String mApkPath;

    public ApkInstallTask(Context context, DisplayCallback callback, UpdateInfo info, String apkPath) {
        mContext = context;
        mInfo = info;
        mApkPath = apkPath;
    }

    public void show() {
        Context host = mContext instanceof Activity ? mContext : MzUpdateComponentTracker.foreground();
        if (host == null) {
            install();
            return;
        }
        new AlertDialog.Builder(host)
                .setTitle(String.format(host.getString(R.string.mzuc_download_finish_s),
                        mInfo != null ? mInfo.mVersionName : ""))
                .setPositiveButton(R.string.mzuc_install_immediately, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        install();
                    }
                })
                .setNegativeButton(R.string.mzuc_install_later, null)
                .show();
    }

    private void install() {
        MzUpdatePlatform.dispatchState(8, false);
        PackageInstaller installer = mContext.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params =
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        File apk = new File(mApkPath);
        try {
            int sessionId = installer.createSession(params);
            try (PackageInstaller.Session session = installer.openSession(sessionId);
                 InputStream in = new FileInputStream(apk);
                 OutputStream out = session.openWrite("update.apk", 0, apk.length())) {
                byte[] buffer = new byte[64 * 1024];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
                session.fsync(out);
                out.close();
                listenForResult();
                Intent result = new Intent(ACTION_INSTALL_RESULT).setPackage(mContext.getPackageName());
                PendingIntent sender = PendingIntent.getBroadcast(mContext, sessionId, result,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                session.commit(sender.getIntentSender());
            }
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "install of " + mApkPath + " failed", e);
            MzUpdatePlatform.dispatchState(9, false);
        }
    }

    /**
     * Follows the session's result: starts the confirmation the installer asks for, reports a
     * failure as state 9, and stops listening once the result is final.
     */
    private void listenForResult() {
        final Context app = mContext.getApplicationContext();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!intent.hasExtra(PackageInstaller.EXTRA_STATUS)) {
                    // A sender that gives no status leaves the result unknown.
                    app.unregisterReceiver(this);
                    return;
                }
                int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
                if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                    Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                    if (confirm != null) {
                        confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        app.startActivity(confirm);
                    }
                    return;
                }
                if (status != PackageInstaller.STATUS_SUCCESS) {
                    Log.w(TAG, "install failed: " + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
                    MzUpdatePlatform.dispatchState(9, false);
                }
                app.unregisterReceiver(this);
            }
        };
        IntentFilter filter = new IntentFilter(ACTION_INSTALL_RESULT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            app.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            app.registerReceiver(receiver, filter);
        }
    }
}
