package com.quadato.datamigration.backup.model.mms;

import android.content.Context;

import com.google.android.mms.pdu.GenericPdu;
import com.google.android.mms.pdu.PduComposer;
import com.quadato.datamigration.util.MzLog;

/**
 * Encodes a loaded message (a send request or a retrieved message, with its parts) into the
 * binary WAP PDU written to a .pdu file.
 */
public class PduEncoder {

    private static final String TAG = "PduEncoder";

    private final Context context;
    private final GenericPdu pdu;
    private final int protocol;

    /**
     * protocol is the row's Flyme protocol value (2 means the body lives in a linked file, which
     * is copied beside the .pdu); the PDU is encoded the same way for every protocol.
     */
    public PduEncoder(Context context, GenericPdu pdu, int protocol) {
        this.context = context;
        this.pdu = pdu;
        this.protocol = protocol;
    }

    /**
     * Returns the encoded bytes, or null when the message cannot be encoded.
     */
    public byte[] encode() {
        byte[] data = new PduComposer(context, pdu).make();
        if (data == null) {
            MzLog.errorMessage(TAG, "compose failed, type " + pdu.getMessageType() + " protocol " + protocol);
        }
        return data;
    }
}
