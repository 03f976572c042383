package sms;

import android.net.Uri;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The telephony provider's addresses the SMS backup and restore use, and the vMsg versions the
 * restore reads.
 */
public final class SmsProvider {
    /**
     * content://sms: every SMS row, whatever its box.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://sms");
    /**
     * The same table, under the name the restore inserts and updates through.
     */
    public static final Uri SMS_URI = CONTENT_URI;
    /**
     * content://mms-sms/: conversations and threads of SMS and MMS together.
     */
    public static final Uri MMS_SMS_URI = Uri.parse("content://mms-sms/");
    /**
     * The vMsg versions written by this app and read back on restore.
     */
    public static final List<String> SUPPORTED_VERSIONS = Collections.unmodifiableList(Arrays.asList("1.1"));

    private SmsProvider() {
    }
}
