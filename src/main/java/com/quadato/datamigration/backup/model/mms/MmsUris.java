package com.quadato.datamigration.backup.model.mms;

import android.net.Uri;

/**
 * content uris of the mms provider
 */
public class MmsUris {

    /**
     * Base content URI of MMS messages; readPdu appends a row _id to it.
     */
    public static final Uri mmsUri = Uri.parse("content://mms");

    /**
     * All Mms inbox
     **/
    public static final Uri inboxUri = Uri.parse("content://mms/inbox");
    /**
     * All Mms sent items
     **/
    public static final Uri sentUri = Uri.parse("content://mms/sent");
    /**
     * All Mms draft Items
     **/
    public static final Uri draftsUri = Uri.parse("content://mms/drafts");
    /**
     * All outbox messages
     **/
    public static final Uri outboxUri = Uri.parse("content://mms/outbox");

    public static final Uri mmsSmsUri = Uri.parse("content://mms-sms/");


    public static final Uri pendingUri = Uri.withAppendedPath(mmsSmsUri,
            "pending");

}
