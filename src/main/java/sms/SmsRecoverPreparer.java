package sms;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;

import com.quadato.datamigration.util.MzLog;

/**
 * Gets the device ready for an SMS restore: since Android 4.4 only the default SMS app may write
 * to the SMS provider, so the restore's writes are lost unless this app holds that role; and the
 * conversation list is opened once, which makes the provider set up its thread tables before the
 * first insert.
 */
public final class SmsRecoverPreparer {
    private static final String TAG = "SmsRecoverPreparer";

    private SmsRecoverPreparer() {
    }

    public static void prepare(Context context) {
        String defaultSms = null;
        try {
            defaultSms = Telephony.Sms.getDefaultSmsPackage(context);
        } catch (Exception e) {
            MzLog.errorWithException(TAG, "default SMS app", e);
        }
        if (!context.getPackageName().equals(defaultSms)) {
            MzLog.warn(TAG, "Not the default SMS app (" + defaultSms + "); restored messages may not be written");
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    Uri.withAppendedPath(SmsProvider.MMS_SMS_URI, "conversations"),
                    null, null, null, null);
            MzLog.debugWithTag(TAG, "conversations before restore: " + (cursor == null ? -1 : cursor.getCount()));
        } catch (Exception e) {
            MzLog.errorWithException(TAG, "open conversations", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
