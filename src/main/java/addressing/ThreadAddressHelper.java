package addressing;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.quadato.datamigration.util.MzLog;

/**
 * Finds the other party of a stored MMS for the backup's address field: the sender of a received
 * message, the recipients (joined by ";") of a sent one. When the message has no such address
 * rows, the recipients of its conversation thread are used.
 */
public class ThreadAddressHelper {

    private static final String TAG = "ThreadAddressHelper";

    /** PduHeaders.FROM */
    private static final int ADDRESS_TYPE_FROM = 137;
    /** PduHeaders.TO */
    private static final int ADDRESS_TYPE_TO = 151;

    /**
     * msgId is the row id in content://mms, msgBox 1 for received and 2 for sent, threadId the
     * row's thread. Returns "" when no address is found.
     */
    public static String getThreadId(String msgId, int msgBox, long threadId, ContentResolver resolver) {
        int wanted = msgBox == 1 ? ADDRESS_TYPE_FROM : ADDRESS_TYPE_TO;
        StringBuilder builder = new StringBuilder();
        Cursor cursor = null;
        try {
            cursor = resolver.query(Uri.parse("content://mms/" + msgId + "/addr"),
                    new String[]{"address", "type"}, "type=?", new String[]{String.valueOf(wanted)}, null);
            while (cursor != null && cursor.moveToNext()) {
                String address = cursor.getString(0);
                if (TextUtils.isEmpty(address) || "insert-address-token".equals(address)) {
                    continue;
                }
                if (builder.length() > 0) {
                    builder.append(';');
                }
                builder.append(address);
            }
        } catch (Exception e) {
            MzLog.errorWithException(TAG, "addr of " + msgId, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (builder.length() > 0) {
            return builder.toString();
        }
        return getThreadRecipients(threadId, resolver);
    }

    /**
     * The thread's recipients from the conversation list and the canonical address table, joined
     * by ";".
     */
    private static String getThreadRecipients(long threadId, ContentResolver resolver) {
        String recipientIds = null;
        Cursor cursor = null;
        try {
            cursor = resolver.query(Uri.parse("content://mms-sms/conversations?simple=true"),
                    new String[]{"recipient_ids"}, "_id=?", new String[]{String.valueOf(threadId)}, null);
            if (cursor != null && cursor.moveToFirst()) {
                recipientIds = cursor.getString(0);
            }
        } catch (Exception e) {
            MzLog.errorWithException(TAG, "thread " + threadId, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (TextUtils.isEmpty(recipientIds)) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (String id : recipientIds.trim().split(" ")) {
            if (TextUtils.isEmpty(id)) {
                continue;
            }
            Cursor addressCursor = null;
            try {
                addressCursor = resolver.query(Uri.parse("content://mms-sms/canonical-address/" + id),
                        new String[]{"address"}, null, null, null);
                if (addressCursor != null && addressCursor.moveToFirst()) {
                    if (builder.length() > 0) {
                        builder.append(';');
                    }
                    builder.append(addressCursor.getString(0));
                }
            } catch (Exception e) {
                MzLog.errorWithException(TAG, "canonical address " + id, e);
            } finally {
                if (addressCursor != null) {
                    addressCursor.close();
                }
            }
        }
        return builder.toString();
    }
}
