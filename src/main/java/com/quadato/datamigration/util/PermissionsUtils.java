/*
 * Permission helpers: an app-op check read from a secure setting, a list of runtime permissions
 * not yet granted, and two vendor-gated routines that touch the contacts, call log and SMS
 * providers. The provider routines ignore what they get back. Each provider access sits in its own
 * try block, so one failing provider does not stop the others, and failures are only logged.
 */
package com.quadato.datamigration.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

import sms.SmsProvider;

public class PermissionsUtils {

    public static boolean isAppOpAllowed(Context context, int op) {
        // When the SystemUtils OS check fails, every op counts as allowed.
        if (!SystemUtils.isFlymeOs()) {
            return true;
        }
        // The key joins the package name and op number: package com.example with op 24 reads
        // "com.example_op_24". A missing setting returns -1, which counts as allowed. Only a
        // stored 3 gives false.
        final String settingName = context.getPackageName() + "_op_" + op;
        int result = Settings.Secure.getInt(context.getContentResolver(), settingName, -1);
        return result != 3;
    }

    /**
     * Keeps the input order and repeats duplicates. An empty array gives an empty list, and a null
     * array throws NullPointerException.
     */
    public static List<String> getDeniedPermissions(Context context, String[] permissions) {
        List<String> deniedPermissions = new ArrayList<>();
        for (String permission : permissions) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                deniedPermissions.add(permission);
            }
        }
        return deniedPermissions;
    }

    public static void probeContentProviders(Context context) {
        if (!SystemUtils.isXiaomi()) {
            return;
        }
        Cursor contactsCursor = null;
        Cursor callLogCursor = null;
        Cursor smsCursor = null;
        // The queries pass no projection or filter, and the cursors are never read. All three are
        // opened before any is closed.
        try {
            contactsCursor = context.getContentResolver().query(ContactsContract.AUTHORITY_URI, null, null, null, null);
        } catch (Exception e) {
            MzLog.errorWithException("PermissionsUtils", "read Contract", e);
        }
        try {
            callLogCursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, null);
        } catch (Exception e) {
            MzLog.errorWithException("PermissionsUtils", "read CallLog", e);
        }
        try {
            smsCursor = context.getContentResolver().query(SmsProvider.CONTENT_URI, null, null, null, null);
        } catch (Exception e) {
            MzLog.errorWithException("PermissionsUtils", "read SMS", e);
        }
        // A query that threw or returned null leaves its cursor null, hence these checks.
        if (contactsCursor != null) {
            contactsCursor.close();
        }
        if (callLogCursor != null) {
            callLogCursor.close();
        }
        if (smsCursor != null) {
            smsCursor.close();
        }
    }

    public static void insertEmptyRecords(final Context context) {
        if (SystemUtils.isVivo() || SystemUtils.isXiaomi() || SystemUtils.isOppo()) {
            // Runs on a new thread that is never joined, so the method returns before the inserts
            // finish and callers get no result.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ContentResolver resolver = context.getContentResolver();
                    ContentValues emptyValues = new ContentValues();
                    try {
                        resolver.insert(ContactsContract.AUTHORITY_URI, emptyValues);
                    } catch (Exception e) {
                        MzLog.errorMessage("PermissionsUtils", "insert Contacts Exception : " + e);
                    }
                    try {
                        resolver.insert(SmsProvider.CONTENT_URI, emptyValues);
                    } catch (Exception e) {
                        MzLog.errorMessage("PermissionsUtils", "insert SMS Exception : " + e);
                    }
                    try {
                        // The same ContentValues object is reused, so the contacts and SMS inserts
                        // above carry no columns and only the call-log insert carries an empty
                        // NUMBER. Moving this put earlier would add NUMBER to those inserts too.
                        emptyValues.put(CallLog.Calls.NUMBER, "");
                        resolver.insert(CallLog.Calls.CONTENT_URI, emptyValues);
                    } catch (Exception e) {
                        MzLog.errorMessage("PermissionsUtils", "insert CallLog Exception : " + e);
                    }
                }
            }).start();
        }
    }
}
