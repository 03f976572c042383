/*
 * Forwards storage mount broadcasts to the shared StorageHelper. A media-mounted broadcast marks
 * the card available and reports a mount, a media-eject broadcast marks it unavailable and reports
 * an unmount, and the flag is always set before the notification.
 */
package com.quadato.datamigration.backup.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quadato.datamigration.backup.utils.StorageHelper;

public class BackupMediaMountedReceiver extends BroadcastReceiver {
    private Context context;
    private StorageHelper storageManager;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        // A null intent, like any other action, leaves the helper untouched.
        if (intent == null) {
            return;
        }
        storageManager = StorageHelper.getInstance();

        String action = intent.getAction();
        if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
            storageManager.setSdCardAvailable(true);
            storageManager.notifyMountChanged(intent, true);
        } else if (Intent.ACTION_MEDIA_EJECT.equals(action)) {
            storageManager.setSdCardAvailable(false);
            storageManager.notifyMountChanged(intent, false);
        }
    }
}
