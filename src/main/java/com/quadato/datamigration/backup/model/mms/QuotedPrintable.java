/*
 * Decodes quoted-printable bytes: "=XY" becomes the byte with hex value XY, "=\r\n" is dropped as
 * a soft line break, and all other bytes pass through unchanged. Any malformed escape makes the
 * whole result null instead of a partial array.
 */
package com.quadato.datamigration.backup.model.mms;

import java.io.ByteArrayOutputStream;

public class QuotedPrintable {

    private static byte EQUALS_SIGN = (byte) '=';


    /**
     * Null input gives null. Example: "a=3Db=\r\nc" decodes to "a=bc".
     */
    public static final byte[] decode(byte[] bytes) {
        if (bytes == null) {
            return null;
        }

        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int b;
        for (int i = 0; i < bytes.length; i++) {
            int current = bytes[i];
            if (current == EQUALS_SIGN) {
                // A '=' in either of the last two positions makes the reads below run past the
                // array; that exception is caught and the result is null.
                try {
                    // soft line break "=\r\n"
                    if ('\r' == (char) bytes[i + 1] && '\n' == (char) bytes[i + 2]) {
                        i += 2;
                        continue;
                    }
                    int u = Character.digit((char) bytes[++i], 16);
                    int l = Character.digit((char) bytes[++i], 16);
                    if (u == -1 || l == -1) {
                        return null;
                    }
                    // u is the high nibble and l the low one; "=4A" gives 4*16+10 = 74.
                    b = (char) ((u << 4) + l);
                } catch (ArrayIndexOutOfBoundsException e) {

                    return null;
                }
                buffer.write(b);
            } else {
                // Other bytes are copied as they are; write keeps only the low 8 bits, so negative
                // byte values come out unchanged.
                buffer.write(current);
            }
        }
        return buffer.toByteArray();
    }
}
