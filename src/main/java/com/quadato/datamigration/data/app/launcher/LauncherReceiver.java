package com.quadato.datamigration.data.app.launcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quadato.datamigration.util.FileUtils;
import com.quadato.datamigration.util.MzLog;

/**
 * Restores a received launcher layout once the phone's setup wizard has built the home screen.
 * The apps action registers it (for "com.meizu.setup.intent.desktop.complete" and
 * "com.meizu.flyme.local.restore.finished") when the layout arrives during setup: on the first it
 * asks the launcher to restore the layout file, on the second it deletes the file and stops
 * listening.
 */
public class LauncherReceiver extends BroadcastReceiver {
    private static final String TAG = "LauncherReceiver";

    private final String layoutPath;

    public LauncherReceiver(String layoutPath) {
        this.layoutPath = layoutPath;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent == null ? null : intent.getAction();
        MzLog.debugWithTag(TAG, "onReceive " + action);
        if ("com.meizu.setup.intent.desktop.complete".equals(action)) {
            Intent restore = new Intent("com.meizu.flyme.local.restore");
            restore.putExtra("restorepath", layoutPath);
            context.sendBroadcast(restore);
        } else if ("com.meizu.flyme.local.restore.finished".equals(action)) {
            FileUtils.deleteFile(layoutPath);
            try {
                context.getApplicationContext().unregisterReceiver(this);
            } catch (IllegalArgumentException e) {
                // Registered on another context: the launcher will not send this broadcast again.
                MzLog.warn(TAG, "unregister: " + e);
            }
        }
    }
}
