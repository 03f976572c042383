/*
 * Forwards sample-change broadcasts to DemoWorkService, but only in shop-demo mode; otherwise the
 * receiver disables itself in the package manager on its first delivery. Each of the five
 * recognised actions is copied onto an explicit service intent together with the sender's dirpath
 * extra. The service is started in the foreground on API 26 and later, where background service
 * starts are restricted.
 */
package com.quadato.datamigration.backup.controll;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.quadato.datamigration.backup.utils.AppLog;
import com.quadato.datamigration.backup.utils.SimUtils;

public class DemoBackupReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // Disabling the component stops future broadcasts from waking the app through it;
        // DONT_KILL_APP leaves the running process alone. It stays disabled until something
        // enables the component again.
        if (!SimUtils.isShopDemo) {
            // disable self
            ComponentName component = new ComponentName(context,
                    DemoBackupReceiver.class);
            context.getPackageManager().setComponentEnabledSetting(component,
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
            return;
        }

        if (null == intent) {
            return;
        }

        AppLog.logDebug("DemoBackupReceiver onReceive action " + intent.getAction() + " package " + context.getPackageName());

        Intent serviceIntent = new Intent(context, DemoWorkService.class);
        // The extra may be null; DemoWorkService then falls back to a default folder for the data
        // type.
        serviceIntent.putExtra("dirpath", intent.getStringExtra("dirpath"));
        // Naming both the component and the package keeps the intent inside this app.
        serviceIntent.setPackage(context.getPackageName());

        // An unrecognised action leaves the service intent without an action, so the empty check
        // below starts nothing.
        if (intent.getAction() == null) {
            AppLog.logDebugTagged("DemoBackupReceiver", " action is null");
            return;
        } else if (intent.getAction().equals("flyme.intent.action.MMS_SAMPLE_CHANGE")) {
            AppLog.logDebug("DemoBackupReceiver flyme.intent.action.MMS_SAMPLE_CHANGE uri " + intent.getData());
            serviceIntent.setAction("flyme.intent.action.MMS_SAMPLE_CHANGE");
        } else if (intent.getAction().equals("flyme.intent.action.SMS_SAMPLE_CHANGE")) {
            AppLog.logDebug("DemoBackupReceiver flyme.intent.action.SMS_SAMPLE_CHANGE uri " + intent.getData());
            serviceIntent.setAction("flyme.intent.action.SMS_SAMPLE_CHANGE");
        } else if (intent.getAction().equals("flyme.intent.action.CALENDAR_SAMPLE_CHANGE")) {
            AppLog.logDebug("DemoBackupReceiver flyme.intent.action.CALENDAR_SAMPLE_CHANGE uri " + intent.getData());
            serviceIntent.setAction("flyme.intent.action.CALENDAR_SAMPLE_CHANGE");
        } else if (intent.getAction().equals("flyme.intent.action.CONTACT_SAMPLE_CHANGE")) {
            AppLog.logDebug("DemoBackupReceiver flyme.intent.action.CONTACT_SAMPLE_CHANGE uri " + intent.getData());
            serviceIntent.setAction("flyme.intent.action.CONTACT_SAMPLE_CHANGE");
        } else if (intent.getAction().equals("flyme.intent.action.CALL_LOG_SAMPLE_CHANGE")) {
            AppLog.logDebug("DemoBackupReceiver flyme.intent.action.CALL_LOG_SAMPLE_CHANGE uri " + intent.getData());
            serviceIntent.setAction("flyme.intent.action.CALL_LOG_SAMPLE_CHANGE");
        }

        if (!TextUtils.isEmpty(serviceIntent.getAction())) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // startForegroundService obliges the service to call startForeground soon after
                // starting, which DemoWorkService does in onCreate.
                context.startForegroundService(serviceIntent);
            } else {
                context.startService(serviceIntent);
            }
        }
    }

}
