/*
 * Shows one ongoing notification, always with id 1, for a backup or recovery run, keeping the
 * manager, builder and last built notification in static fields that every call shares.
 * showNotification has to come first: on its first call buildNotification creates the builder, the
 * notification and, on API 26 and later, a low-importance channel. showProgress and showStatus
 * then rebuild from that builder and repost, and do nothing while any of the three fields is null.
 * cancelNotification removes the notification and the channel and nulls all three fields, so the
 * next showNotification starts from scratch.
 */
package com.quadato.datamigration.backup.ui;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;

import com.quadato.datamigration.R;
import com.quadato.datamigration.backup.utils.AppLog;

public class BackupNotification {
    private static NotificationManager manager;
    private static Notification notification;
    private static Notification.Builder builder;

    public static void showStatus(Context context, int status) {
        // Before the first showNotification, or after cancelNotification, at least one field is
        // null, so this call does nothing.
        if (builder != null && manager != null && notification != null) {
            // status indexes the same message_type array that actionMode indexes elsewhere, so a
            // value outside that array throws ArrayIndexOutOfBoundsException.
            String toastMsg = context.getResources().getString(R.string.notif_status_ok, context.getResources().getStringArray(R.array.message_type)[status]);
            builder.setTicker(toastMsg).setContentText(toastMsg);
            notification = builder.build();
            manager.notify(1, notification);
        }
    }

    public static void showProgress(Context context, int progreess, int actionMode) {
        if (builder != null && manager != null && notification != null) {
            String progreessStr = progreess + "%";
            String title = context.getResources().getString(R.string.notif_progress, context.getResources().getStringArray(R.array.message_type)[actionMode]);
            // Clearing the ticker means progress updates carry none; only buildNotification and
            // showStatus set ticker text.
            builder.setTicker(null).setContentTitle(title).setContentText(progreessStr);
            // Rebuilding from the shared builder keeps the icons and tap intent from
            // buildNotification, and replacing the cached notification lets a later
            // showNotification repost this newest state.
            notification = builder.build();
            manager.notify(1, notification);
        }
    }

    public static void cancelNotification(Context context) {
        if (manager == null) {
            manager = (NotificationManager) context.getSystemService("notification");
        }
        // On API 26 and later the channel is removed too; buildNotification creates it again on
        // the next show.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel backupNotificationChannel = manager.getNotificationChannel("backup_nofitfy_channel");
            if (backupNotificationChannel != null) {
                manager.deleteNotificationChannel(backupNotificationChannel.getId());
            }
        }
        manager.cancel(1);
        // Nulling the shared state is what makes the next showNotification call buildNotification
        // again instead of reposting the cancelled notification.
        manager = null;
        notification = null;
        builder = null;
    }

    /**
     * Creates a new builder on each call and stores both it and the built notification in the
     * static fields as well as returning it; for example, progress 40 gives "40%" as both ticker
     * and text.
     */
    static Notification buildNotification(Context context, int progress, int actionMode) {
        AppLog.logDebugTagged("BackupNotification", "getNotification actionMode = " + actionMode);
        String title = context.getResources().getString(R.string.notif_progress, context.getResources().getStringArray(R.array.message_type)[actionMode]);
        String progressStr = progress + "%";
        // When the drawable lookup returns null, the notification simply has no large icon.
        BitmapDrawable drawable = (BitmapDrawable) context.getResources().getDrawable(R.drawable.ic_launcher_backuprecovery);
        Bitmap bitmap = null;
        if (drawable != null) {
            bitmap = drawable.getBitmap();
        }
        if (Build.VERSION.SDK_INT >= 26) {

            NotificationChannel backupNotificationChannel = new NotificationChannel("backup_nofitfy_channel", context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            backupNotificationChannel.setDescription("backup_nofitfy_channel_description");
            if (manager == null) {
                manager = (NotificationManager) context.getSystemService("notification");
            }
            // The platform accepts creating a channel whose id already exists, so this call does
            // not fail when it runs on every build.
            manager.createNotificationChannel(backupNotificationChannel);
            builder = new Notification.Builder(context, "backup_nofitfy_channel");
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setTicker(progressStr).setContentTitle(title).setContentText(progressStr).setSmallIcon(R.drawable.ic_stat_backup);

        if (bitmap != null) {
            builder.setLargeIcon(bitmap);
        }

        // action mode 0 is backup, anything else is recovery
        Intent intent;
        if (actionMode == 0) {
            intent = new Intent(context, BackupAct.class);
        } else {
            intent = new Intent(context, RecoverAct.class);
        }
        intent.setFlags(335544320);
        // Both targets use request code 0. FLAG_UPDATE_CURRENT refreshes a matching pending intent
        // instead of keeping the old one.
        // FLAG_IMMUTABLE added: from Android 12 a PendingIntent must say whether it is mutable.
        PendingIntent backupIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        notification = builder.setContentIntent(backupIntent).build();
        return notification;
    }

    /**
     * progress and actionMode are used only when no notification is cached; later calls repost the
     * cached one unchanged, so changes go through showProgress or showStatus.
     */
    public static void showNotification(Context context, int progress, int actionMode) {
        manager = (NotificationManager) context.getSystemService("notification");
        if (notification == null) {
            notification = buildNotification(context, progress, actionMode);
        }
        try {
            manager.notify(1, notification);
        } catch (RuntimeException e) {
            AppLog.logDebug(" showNotification " + e.toString());
        }
    }
}
