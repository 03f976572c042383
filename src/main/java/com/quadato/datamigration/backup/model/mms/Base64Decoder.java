/*
 * Decodes Base64 text given as bytes. filterBase64Chars first keeps only alphabet characters and
 * '='. decode then turns each group of four kept characters into up to three bytes through
 * DECODE_TABLE, and trailing '=' signs shorten the output.
 */
package com.quadato.datamigration.backup.model.mms;

public class Base64Decoder {

    /**
     * Maps each ASCII code to its 6-bit value: 'A'-'Z' to 0-25, 'a'-'z' to 26-51, '0'-'9' to
     * 52-61, '+' to 62 and '/' to 63; any other entry holds 0xff, meaning not in the alphabet.
     */
    private static byte[] DECODE_TABLE = new byte[255];

    static {
        for (int i = 0; i < 255; i++) {
            DECODE_TABLE[i] = (byte) 0xff;
        }
        for (int i = 'Z'; i >= 'A'; i--) {
            DECODE_TABLE[i] = (byte) (i - 'A');
        }
        for (int i = 'z'; i >= 'a'; i--) {
            DECODE_TABLE[i] = (byte) (i - 'a' + 26);
        }
        for (int i = '9'; i >= '0'; i--) {
            DECODE_TABLE[i] = (byte) (i - '0' + 52);
        }
        DECODE_TABLE['+'] = (byte) 62;
        DECODE_TABLE['/'] = (byte) 63;
    }

    public static byte[] decode(byte[] in) {
        byte[] raw = filterBase64Chars(in);
        if (0 == raw.length) {
            return new byte[0];
        }
        int len = raw.length / 4;

        int tail = raw.length;
        // Walks back over trailing '=' signs; input made only of '=' signs gives an empty result.
        while (raw[tail - 1] == '=') {
            if (--tail == 0) {
                return new byte[0];
            }
        }

        // Each group of four yields three bytes and each trailing '=' removes one, so tail minus
        // the group count is the output size: 'TWE=' gives tail 3 and len 1, thus 2 bytes.
        byte[] out = new byte[tail - len];

        int d = 0;
        for (int i = 0; i < len; i++) {
            int offset = i * 4;
            byte p0 = raw[offset + 2];
            byte p1 = raw[offset + 3];
            byte f0 = DECODE_TABLE[raw[offset]];
            byte f1 = DECODE_TABLE[raw[offset + 1]];
            // For 'TWE=', p1 is '=': T=19, W=22, E=4 give out[0] = 76|1 = 77 and out[1] = (6<<4)|1
            // = 97.
            if (p0 == '=' || p1 == '=') {
                if (p0 == '=') {
                    out[d] = (byte) ((f0 << 2) | (f1 >> 4));
                } else if (p1 == '=') {
                    byte f2 = DECODE_TABLE[p0];
                    out[d] = (byte) ((f0 << 2) | (f1 >> 4));
                    out[d + 1] = (byte) (((f1 & 0xF) << 4) | ((f2 >> 2) & 0xF));

                }
            } else {
                byte f2 = DECODE_TABLE[p0];
                byte f3 = DECODE_TABLE[p1];
                out[d] = (byte) ((f0 << 2) | (f1 >> 4));
                out[d + 1] = (byte) (((f1 & 0xF) << 4) | ((f2 >> 2) & 0xF));
                out[d + 2] = (byte) (f3 | (f2 << 6));
            }
            d += 3;
        }
        return out;
    }

    static byte[] filterBase64Chars(byte[] source) {
        byte[] out = new byte[source.length];
        int index = 0;
        for (byte val : source) {
            if (isBase64Char(val)) {
                out[index++] = val;
            }
        }

        byte[] ret = new byte[index];
        System.arraycopy(out, 0, ret, 0, index);
        return ret;
    }

    private static boolean isBase64Char(byte value) {
        // '=' has no table entry but is kept, because decode needs it to find the padding.
        // A negative byte (non-ASCII) is never in the alphabet; used as an index it threw.
        return '=' == value || (value >= 0 && DECODE_TABLE[value] != (byte) 0xff);
    }
}
