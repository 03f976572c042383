package com.quadato.datamigration.data.sms.defaultApp;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.provider.Telephony;
import android.telephony.TelephonyManager;

import org.robolectric.shadows.ShadowTelephony;

import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's part of the default-SMS switch, which Robolectric lacks: the stock messaging app as the default
 * SMS app, and the system's answer to {@link Telephony.Sms.Intents#ACTION_CHANGE_DEFAULT}, which makes the
 * asked package the default only when it is a full SMS app (as Android's SmsApplication decides it: an
 * SMS_DELIVER receiver guarded by BROADCAST_SMS, a WAP_PUSH_DELIVER receiver for MMS guarded by
 * BROADCAST_WAP_PUSH, a RESPOND_VIA_MESSAGE service guarded by SEND_RESPOND_VIA_MESSAGE, a SENDTO screen).
 */
final class DefaultSmsHost {

    static final String STOCK = "com.android.messaging";

    private DefaultSmsHost() {
    }

    /** The stock messaging app, a full SMS app, is the default. */
    static void install(Context context) {
        for (Intent need : needs(STOCK)) {
            ResolveInfo info = new ResolveInfo();
            if (need.getAction().equals(TelephonyManager.ACTION_RESPOND_VIA_MESSAGE)) {
                info.serviceInfo = new ServiceInfo();
                info.serviceInfo.packageName = STOCK;
                info.serviceInfo.permission = permission(need);
            } else {
                info.activityInfo = new ActivityInfo();
                info.activityInfo.packageName = STOCK;
                info.activityInfo.permission = permission(need);
            }
            shadowOf(context.getPackageManager()).addResolveInfoForIntent(need, info);
        }
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(STOCK);
    }

    /** Answers a change-default request; true when the asked package became the default. */
    static boolean answer(Context context, Intent request) {
        String pkg = request.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME);
        PackageManager pm = context.getPackageManager();
        for (Intent need : needs(pkg)) {
            List<ResolveInfo> found = need.getAction().equals(TelephonyManager.ACTION_RESPOND_VIA_MESSAGE)
                    ? pm.queryIntentServices(need, 0) : need.getAction().equals(Intent.ACTION_SENDTO)
                    ? pm.queryIntentActivities(need, 0) : pm.queryBroadcastReceivers(need, 0);
            if (found.isEmpty() || !String.valueOf(permission(need)).equals(String.valueOf(
                    found.get(0).serviceInfo != null ? found.get(0).serviceInfo.permission
                            : found.get(0).activityInfo.permission))) {
                return false;
            }
        }
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(pkg);
        return true;
    }

    private static Intent[] needs(String pkg) {
        Uri smsto = Uri.fromParts("smsto", "", null);
        return new Intent[]{
                new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION).setPackage(pkg),
                new Intent(Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION)
                        .setType("application/vnd.wap.mms-message").setPackage(pkg),
                new Intent(TelephonyManager.ACTION_RESPOND_VIA_MESSAGE, smsto).setPackage(pkg),
                new Intent(Intent.ACTION_SENDTO, smsto).setPackage(pkg)};
    }

    private static String permission(Intent need) {
        switch (need.getAction()) {
            case Telephony.Sms.Intents.SMS_DELIVER_ACTION:
                return Manifest.permission.BROADCAST_SMS;
            case Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION:
                return Manifest.permission.BROADCAST_WAP_PUSH;
            case TelephonyManager.ACTION_RESPOND_VIA_MESSAGE:
                return Manifest.permission.SEND_RESPOND_VIA_MESSAGE;
            default:
                return null;
        }
    }
}
