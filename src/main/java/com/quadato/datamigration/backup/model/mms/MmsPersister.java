package com.quadato.datamigration.backup.model.mms;

import android.content.Context;
import android.net.Uri;

import com.google.android.mms.pdu.GenericPdu;
import com.google.android.mms.pdu.PduPersister;
import com.quadato.datamigration.data.exception.MmsException;
import com.quadato.datamigration.util.MzLog;

/**
 * Loads stored messages from the MMS provider as PDUs, through the platform's PduPersister (which
 * reads the message row, its addresses and its parts with their data). One instance per process.
 */
public class MmsPersister {

    private static final String TAG = "MmsPersister";

    private static MmsPersister instance;

    private final PduPersister persister;

    private MmsPersister(Context context) {
        persister = PduPersister.getPduPersister(context.getApplicationContext() != null
                ? context.getApplicationContext() : context);
    }

    public static synchronized MmsPersister getInstance(Context context) {
        if (instance == null) {
            instance = new MmsPersister(context);
        }
        return instance;
    }

    /**
     * Loads the message at uri (content://mms/<id>). The entry is the row's backup record; it is
     * used here only for the log when loading fails.
     */
    public GenericPdu load(Uri uri, MmsEntry entry) throws MmsException {
        try {
            GenericPdu pdu = persister.load(uri);
            if (pdu == null) {
                throw new MmsException("no pdu for " + uri);
            }
            return pdu;
        } catch (com.google.android.mms.MmsException e) {
            MzLog.errorWithException(TAG, "load " + uri + " failed, entry " + entry, e);
            throw new MmsException(e.getMessage());
        }
    }
}
