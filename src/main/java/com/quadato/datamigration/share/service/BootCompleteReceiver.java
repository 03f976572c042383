/*
 * Posts a notification that opens DataMigrationActivity when a setup-finished broadcast arrives,
 * then disables its own component so later broadcasts are no longer delivered to it. onReceive
 * creates the notification channel before posting, and logs but ignores every other action.
 */
package com.quadato.datamigration.share.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.quadato.datamigration.R;
import com.quadato.datamigration.capture.DataMigrationActivity;
import com.quadato.datamigration.util.MigrationConstants;
import com.quadato.datamigration.util.MzLog;

public class BootCompleteReceiver extends BroadcastReceiver {

    /**
     * The channel exists only on API 26 and later; its id must match the one given to the builder
     * in showNotification. Creating a channel that already exists with this id does not duplicate
     * it.
     */
    private void createNotificationChannel(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O && manager != null) {
            NotificationChannel channel = new NotificationChannel("Migration default",
                    MigrationConstants.getDefaultName(context), NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("this is default Migration channel");
            manager.createNotificationChannel(channel);
        }
    }
    /**
     * The resource id R.string.msg_press_to_start_migration doubles as the PendingIntent request
     * code and the notification id, so a repeat call replaces the earlier notification and,
     * through FLAG_UPDATE_CURRENT, updates the existing PendingIntent's extras.
     */
    private void showNotification(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent();
        intent.setClass(context.getApplicationContext(), DataMigrationActivity.class);
        // The activity receives boot_type 1 with this launch.
        intent.putExtra("boot_type", 1);
        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                R.string.msg_press_to_start_migration,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder mBuilder;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            mBuilder = new Notification.Builder(context, "Migration default");
        } else {
            // Before API 26 notifications have no channel, so the builder takes none.
            mBuilder = new Notification.Builder(context);
        }
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.notification_icon);
        mBuilder.setLargeIcon(bitmap);
        mBuilder.setSmallIcon(R.drawable.migration_icon_alpha);
        mBuilder.setContentTitle(context.getString(R.string.msg_press_to_start_migration));
        mBuilder.setContentText(context.getString(R.string.msg_migration_sample_info));
        // A when of 0 sets the displayed timestamp to the epoch instead of the posting time.
        mBuilder.setWhen(0L);
        mBuilder.setAutoCancel(true);
        mBuilder.setContentIntent(pendingIntent);
        manager.notify(R.string.msg_press_to_start_migration, mBuilder.build());
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        MzLog.debugWithTag("BootCompleteReceiver", "receive the action " + action);
        // Channel first: on API 26 and later a notification posted to a channel that does not
        // exist is not shown.
        if ("com.meizu.setup.END".equals(action)) {
            createNotificationChannel(context);
            showNotification(context);
            ComponentName componentName = new ComponentName(context, BootCompleteReceiver.class);
            PackageManager packageManager = context.getPackageManager();
            // DONT_KILL_APP keeps the process running; the receiver stays disabled until something
            // re-enables it.
            packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        }
    }
}
