/*
 * Holds a set of typed protocol header values keyed by 16-bit ids, and converts them to and from a
 * type-length-value byte form. setValue checks each value's Java type against its id, stores it in
 * that id's field and appends the id to headerIds. toByteArray walks headerIds in that order and
 * has writeHeader encode each non-null value. parseHeaders decodes a byte array entry by entry and
 * passes each value back through setValue. Both directions pick the encoding from the id's high
 * byte alone: boolean, int, long, Latin-1 string, UTF-16 string or nested set.
 */
package app.wlan;

import com.quadato.datamigration.util.MzLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;

public final class HeaderSet {

    /**
     * Each id holds the wire type in its high byte and a number within that type in its low byte.
     * writeHeader emits these two bytes as the first two bytes of an entry, so 0x0801 goes out as
     * 08 01. Type bytes in use: 0x01 boolean, 0x03 and 0x04 int, 0x05 and 0x06 long, 0x07 Latin-1
     * string, 0x08 UTF-16 string, 0x09 nested set.
     */
    public static final int HEADER_NAME = 0x0801;

    public static final int HEADER_DESCRIPTION = 0x0802;

    /**
     * High byte 0x03, so this id travels as a 4-byte big-endian int, and setValue requires an
     * Integer for it.
     */
    public static final int IP = 0x0301;

    /**
     * High byte 0x07, so this value is written as Latin-1 bytes with no terminator.
     */
    public static final int SESSION_ID = 0x0702;

    public static final int SERIAL_NUM = 0x0703;

    public static final int SERIAL_NUM_ALT = 0x0704;

    /**
     * High byte 0x08, so this value is written as UTF-16 with a two-byte zero terminator.
     */
    public static final int SSID = 0x0803;

    public static final int ADDRESS = 0x0701;

    public static final int PATH = 0x0804;

    public static final int PORT = 0x0401;

    public static final int MIMETYPE = 0x0805;

    /**
     * High byte 0x05, so this value is an 8-byte long on the wire, and setValue accepts only a
     * Long for it.
     */
    public static final int ARG_LONG = 0x0502;

    public static final int VERSION = 0x0306;

    /**
     * High byte 0x06 also means an 8-byte long; setValue additionally rejects negative values for
     * this id and for COUNT.
     */
    public static final int LENGTH = 0x0601;

    public static final int FREQUENCY = 0x0402;

    public static final int REASON = 0x0305;

    public static final int ACK = 0X0303;

    public static final int CODE = 0x0304;

    public static final int CONFIRM = 0x0302;

    /**
     * Boolean ids (high byte 0x01) carry a single value byte.
     */
    public static final int ARG_BOOLEAN = 0x0101;

    public static final int ARG_ONE = 0x0307;

    public static final int ARG_TWO = 0x030A;

    public static final int SDK_VERSION = 0x0403;

    public static final int VERSION_CODE = 0x030B;

    public static final int FLYME_VERSION = 0x0309;

    public static final int FLAG = 0x0308;

    public static final int SYSTEM_TYPE = 0x030C;

    public static final int SUPPORT_5G = 0x0102;

    public static final int SUPPORT_TAR_STREAM = 0x0103;

    public static final int OPENED_SAFE_BOX = 0x0104;

    public static final int REMOTE_VENDOR = 0x0105;

    public static final int REMOTE_FLYME_LITE_OS = 0x0106;

    public static final int COUNT = 0x0602;

    /**
     * The only id of type 0x09. Its value is a whole nested HeaderSet, which writeHeader reads
     * from the headerSet field rather than through getValue.
     */
    public static final int HEADER = 0x0901;

    public static final int TIME_STAMP = 0x0501;

    /**
     * One nullable field per id. Null means absent: getValue returns it, and toByteArray then
     * skips the id.
     */
    private Boolean argBoolean;

    private Boolean support5G;

    private Boolean supportTarStream;

    private Boolean openedSafeBox;

    private Boolean remoteVendor;

    private Boolean remoteFlymeLiteOs;

    private String name;

    private String description;

    private String sessionId;

    private Integer ip;

    private String ssid;

    private String address;

    private String path;

    private Integer port;

    private String mimeType;

    private Long argLong;

    private Integer version;

    private Long length;

    private Integer frequency;

    private Integer reason;

    private Integer confirm;

    private Integer code;

    private Integer ack;

    private Integer arg1;

    private Integer arg2;

    private Integer sdkVersion;

    private String serialNum;

    private String serialNumAlt;

    private Integer versionCode;

    private Integer flymeVersion;

    private Integer flag;

    private Integer systemType;

    /**
     * Nested set for HEADER, stored by reference from setValue. The outer set serializes it with
     * canClearValue false, so its own values survive an outer clearing pass.
     */
    private HeaderSet headerSet;

    private Long count;

    private Long timeStamp;

    private int index = -1;

    /**
     * Ids in the order setValue accepted non-null values; it drives both toByteArray's write order
     * and toString. Setting the same id twice lists it twice, and entries are removed only by
     * clear(), not when a value is set back to null.
     */
    private ArrayList<Integer> headerIds = new ArrayList<Integer>();

    /**
     * Appends one entry for headerId: type byte, low id byte, a 2-byte big-endian length that
     * counts those 4 prefix bytes plus the value, then the value. Returns false if any step throws
     * and true otherwise. toByteArray calls it only for ids whose value is non-null, which the
     * casts of getValue's result below depend on. When canClearValue is set, the value is cleared
     * after it is written.
     */
    private boolean writeHeader(ByteArrayOutputStream out, int headerId, boolean canClearValue)
    {
        try
        {
            // the high byte of the id selects the value encoding
            int headerType = ((headerId >> 8) & 0xFF);
            // Encoded payload for the variable-length cases; its size plus 4 becomes the length
            // field.
            byte[] temp = null;
            switch (headerType)
            {
                case 0x07:
                    // ISO-8859-1 string header
                    out.write((byte) headerType);
                    out.write((byte) (headerId & 0xFF));
                    String text = ((String) getValue(headerId));
                    try {
                        temp = text.getBytes("ISO8859_1");
                    } catch (UnsupportedEncodingException e) {
                        throw e;
                    }
                    // The +4 counts the type, id and two length bytes. ADDRESS (0x0701) with "ab"
                    // is therefore written as 07 01 00 06 61 62.
                    int len = temp.length + 4;
                    out.write((byte) ((len >> 8) & 0xFF));
                    out.write((byte) (len & 0xFF));
                    out.write(temp);
                    break;

                case 0x08:
                    // UTF-16 string header
                    out.write((byte) headerType);
                    out.write((byte) (headerId & 0xFF));
                    // stringToBytes adds a 00 00 terminator. PATH (0x0804) with "ab" becomes 08 04
                    // 00 0A 00 61 00 62 00 00, and parseHeaders strips the terminator when reading
                    // it back.
                    temp = stringToBytes((String) getValue(headerId));
                    len = temp.length + 4;
                    out.write((byte) ((len >> 8) & 0xFF));
                    out.write((byte) (len & 0xFF));
                    out.write(temp);
                    break;

                case 0x01:
                    // Boolean header
                    out.write((byte) headerType);
                    out.write((byte) (headerId & 0xFF));
                    // Fixed length 5: four prefix bytes plus one value byte, which is 01 for true
                    // and 00 for false.
                    out.write(0x00);
                    out.write(0x05);
                    out.write(booleanToByte(((Boolean) getValue(headerId)).booleanValue()));
                    break;

                case 0x03:
                case 0x04:
                    // Int header
                    out.write((byte) headerType);
                    out.write((byte) (headerId & 0xFF));
                    // Fixed length 8 = 4 + a 4-byte big-endian int. PORT 8080 (0x1F90) is written
                    // as 04 01 00 08 00 00 1F 90.
                    out.write(0x00);
                    out.write(0x08);
                    out.write(intToBytes(((Integer) getValue(headerId)).intValue()));
                    break;

                case 0x05:
                case 0x06:
                    // Long header
                    out.write((byte) headerType);
                    out.write((byte) (headerId & 0xFF));
                    // Fixed length 12 (0x0C) = 4 prefix bytes + an 8-byte big-endian long.
                    out.write(0x00);
                    out.write(0x0C);
                    out.write(longToBytes(((Long) getValue(headerId)).longValue()));
                    break;
                case 0x09:
                    // Nested header set
                    out.write((byte) headerType);
                    out.write((byte) (headerId & 0xFF));
                    // The nested set is encoded with canClearValue false. Its bytes form a
                    // complete entry list of their own, which parseHeaders re-parses recursively
                    // into a new HeaderSet.
                    temp = headerSet.toByteArray(false);
                    len = temp.length + 4;
                    out.write((byte) ((len >> 8) & 0xFF));
                    out.write((byte) (len & 0xFF));
                    out.write(temp);
                    break;

            }
            // Clearing goes through setValue with null. That stores null without appending to
            // headerIds, so toByteArray's iterator over headerIds is not disturbed, and the id
            // stays listed.
            if (canClearValue) {
                setValue(headerId,null);
            }
        }
        catch (Exception e)
        {
            // Any exception, such as a failed cast or unboxing of the value, ends this entry and
            // is reported as false instead of propagating.
            return false;
        }
        return true;
    }

    /**
     * Inverse of byteToBoolean for the single value byte of a boolean entry.
     */
    private byte booleanToByte(boolean value) {
        if (value) {
            return (byte) 0x01;
        }
        return (byte) 0x00;
    }

    /**
     * OR with zero leaves the byte unchanged, so this is a plain nonzero test: any byte other than
     * 00 reads as true.
     */
    private boolean byteToBoolean(byte value) {
        if ((value | 0x00) != 0x00) {
            return true;
        }
        return false;
    }

    /**
     * Big-endian, most significant byte first: 0x1F90 gives 00 00 1F 90.
     */
    private byte[] intToBytes(int value) {
        byte[] returnValue = new byte[4];

        returnValue[0] = (byte) ((value >> 24) & 0xFF);
        returnValue[1] = (byte) ((value >> 16) & 0xFF);
        returnValue[2] = (byte) ((value >> 8) & 0xFF);
        returnValue[3] = (byte) (value & 0xFF);

        return returnValue;
    }

    /**
     * Reads big-endian by walking from the last byte, shifting it by 0, the one before by 8, and
     * so on. Negative Java bytes are first lifted into 0..255 so their sign bits don't spread into
     * higher bytes. 00 00 1F 90 gives 8080, and FF FF FF FF gives -1.
     */
    private int bytesToInt(byte[] in) {
        int out = 0;
        int temp = 0;
        int pos = in.length - 1;
        for (int i = 0; i < in.length; i++) {
            temp = (int) in[pos];
            if (temp < 0) {
                temp = 256 + temp;
            }
            out = out | temp << i * 8;
            pos = pos - 1;
        }
        return out;
    }

    /**
     * Same loop as bytesToInt but accumulating in a long, so shifts up to 56 bits keep all eight
     * bytes.
     */
    private long bytesToLong(byte[] in) {
        long out = 0x00;
        long temp = 0x00;
        int pos = in.length - 1;
        for (int i = 0; i < in.length; i++) {
            temp = (long) in[pos];
            if (temp < 0) {
                temp = 256 + temp;
            }
            out = out | temp << (i * 8);
            pos = pos - 1;
        }
        return out;
    }

    /**
     * Big-endian, matching bytesToLong: the highest byte is shifted down by 56 and the lowest by
     * 0.
     */
    private byte[] longToBytes(long value) {
        byte[] returnValue = new byte[8];

        returnValue[0] = (byte) ((value >> 56) & 0xFF);
        returnValue[1] = (byte) ((value >> 48) & 0xFF);
        returnValue[2] = (byte) ((value >> 40) & 0xFF);
        returnValue[3] = (byte) ((value >> 32) & 0xFF);
        returnValue[4] = (byte) ((value >> 24) & 0xFF);
        returnValue[5] = (byte) ((value >> 16) & 0xFF);
        returnValue[6] = (byte) ((value >> 8) & 0xFF);
        returnValue[7] = (byte) (value & 0xFF);

        return returnValue;
    }

    /**
     * Writes each char as a big-endian UTF-16 code unit and then a two-byte zero terminator,
     * giving 2n+2 bytes. "ab" gives 00 61 00 62 00 00, and null input gives null.
     */
    public static byte[] stringToBytes(String value)
    {
        if (value == null) {
            return null;
        }
        char[] temp = value.toCharArray();
        byte[] returnValue = new byte[(temp.length * 2) + 2];

        for (int i = 0; i < temp.length; i++)
        {
            returnValue[i * 2] = (byte) (temp[i] >> 8);
            returnValue[(i * 2) + 1] = (byte) temp[i];
        }
        // The new array is already zero-filled; these two writes make the terminator explicit.
        returnValue[returnValue.length - 2] = 0x00;
        returnValue[returnValue.length - 1] = 0x00;
        return returnValue;
    }

    /**
     * Inverse of stringToBytes. Returns null for null or empty input and throws
     * IllegalArgumentException for an odd length. Decoding stops at the first 00 00 pair, so 00 61
     * 00 00 00 62 00 00 with nullTerminated yields "a".
     */
    public static String bytesToString(byte[] value, boolean nullTerminated)
    {
        if (value != null && value.length != 0) {
            if (value.length % 2 == 0) {
                // One char per byte pair, minus the terminator slot when nullTerminated is set. A
                // 2-byte terminated input therefore yields an empty string.
                char[] output = new char[(nullTerminated ? value.length / 2 - 1 : value.length / 2)];

                int c = 0;
                for (int i = 0; i < output.length; i++) {
                    c = i * 2;
                    int firstByte = value[c];
                    int secondByte = value[c + 1];
                    if (firstByte < 0) {
                        firstByte = 256 + firstByte;
                    }
                    if (secondByte < 0) {
                        secondByte = 256 + secondByte;
                    }
                    if (firstByte == 0 && secondByte == 0) {
                        return new String(output, 0, i);
                    }
                    output[i] = ((char) ((firstByte << 8) | secondByte));
                }
                return new String(output);

            }

            throw new IllegalArgumentException("Byte array not of a valid form");

        }

        return null;
    }

    /**
     * Serializes each id in headerIds, in insertion order, whose current value is non-null. With
     * canClearValue true, each value is set to null after it is written, so an id listed twice is
     * written once and a later call omits it until it is set again. With false, a duplicated id is
     * written as many times as it is listed.
     */
    public byte[] toByteArray(boolean canClearValue)
    {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        Iterator<Integer> it = headerIds.iterator();

        while (it.hasNext()) {
            int thisId = it.next().intValue();
            // Ids whose value was set back to null stay in headerIds and are skipped here.
            if (getValue(thisId) == null) {
                continue;
            }
            writeHeader(output, thisId, canClearValue);
        }

        // The bytes are taken before close, so the result does not depend on the close call
        // succeeding.
        byte[] result = output.toByteArray();
        try
        {
            output.close();
        }
        catch (Exception e)
        {

        }
        return result;
    }

    /**
     * Decodes consecutive entries and stores each one through setValue, so values are type-checked
     * and their ids are appended to this set's existing list. It either returns true or throws
     * IOException. Any exception inside is logged and rethrown with a generic message: a truncated
     * buffer, an odd-length UTF-16 payload, or a negative PORT, LENGTH or COUNT rejected by
     * setValue. Entries decoded before the failure stay stored. An empty array stores nothing and
     * returns true.
     */
    public boolean parseHeaders(byte[] headers) throws IOException
    {
        int i = 0;
        try {
            // each entry: type byte, id byte, 2-byte length including these 4 bytes, then the value
            while (i < headers.length) {
                // The type byte and id byte recombine into the full id, e.g. 04 01 gives 0x0401.
                // If fewer than four bytes remain, these reads run past the array, and the catch
                // below turns that into IOException.
                int headerId = ((headers[i] & 0xFF) << 8) | (headers[i + 1] & 0xFF);
                // The stored length includes the 4-byte prefix, so subtracting 4 leaves the value
                // size: 00 08 gives 4. The check that follows rejects a stated length below 4, and
                // any value that would extend past the end of the array.
                int headerLength = ((headers[i + 2] & 0xFF) << 8) + (headers[i + 3] & 0xFF) - 4;
                if (headerLength < 0 || headerLength > headers.length - i - 4) {
                    throw new IOException("Header length out of range");
                }
                // Types without a case here (e.g. 0x02) are stepped over using their length and
                // store nothing. A known type with an id that setValue does not recognize is only
                // logged by setValue's default branch.
                switch ((headerId >> 8) & 0xFF)
                {
                    case 0x08:
                        // UTF-16 string header
                        byte[] value = new byte[headerLength];
                        System.arraycopy(headers, i + 4, value, 0, headerLength);
                        // The payload still ends with stringToBytes' terminator, so it is decoded
                        // with nullTerminated true. An empty payload decodes to null, which clears
                        // the field instead of storing an empty string.
                        setValue(headerId, bytesToString(value, true));
                        break;

                    case 0x07:
                        try
                        {
                            byte[] valueTemp = new byte[headerLength];
                            System.arraycopy(headers, i + 4, valueTemp, 0, headerLength);
                            // Latin-1 payloads carry no terminator, so every value byte becomes
                            // part of the string.
                            setValue(headerId, new String(valueTemp, 0, headerLength, "ISO8859_1"));
                        }
                        catch (UnsupportedEncodingException e)
                        {
                            throw e;
                        }
                        break;

                    case 0x01:
                        // Boolean header
                        setValue(headerId, byteToBoolean(headers[i + 4]));
                        break;

                    case 0x03:
                    case 0x04:
                        // Int header
                        byte[] intBytes = new byte[4];
                        // Always copies exactly 4 bytes from the start of the value; headerLength
                        // does not change how many.
                        System.arraycopy(headers, i + 4, intBytes, 0, 4);
                        setValue(headerId, bytesToInt(intBytes));
                        break;

                    case 0x05:
                    case 0x06:
                        // Long header
                        byte[] longBytes = new byte[8];
                        // Always copies exactly 8 bytes from the start of the value; headerLength
                        // does not change how many.
                        System.arraycopy(headers, i + 4, longBytes, 0, 8);
                        setValue(headerId, bytesToLong(longBytes));
                        break;
                    case 0x09:
                        byte[] nestedBytes = new byte[headerLength];
                        System.arraycopy(headers, i + 4, nestedBytes, 0, headerLength);

                        // The nested payload is parsed into a fresh set. parseHeaders never
                        // returns false, so an inner failure arrives here as an IOException and
                        // reaches the outer catch.
                        HeaderSet tempQuery = new HeaderSet();
                        if (tempQuery.parseHeaders(nestedBytes))
                        {
                            setValue(headerId, tempQuery);
                        }
                        break;

                }

                // Steps over the prefix and value to the next entry; the range check above keeps i
                // within the array.
                i += 4 + headerLength;
            }
        }
        catch (Exception e)
        {
            MzLog.errorMessage("HeaderSet","Header was not formatted properly");
            throw new IOException("Header was not formatted properly");
        }
        return true;
    }

    /**
     * Returns the field for a known id, or null for an unset value or an unrecognized id. The
     * runtime type (String, Integer, Long, Boolean or HeaderSet) always matches the encoding named
     * by the id's high byte, which writeHeader's casts depend on.
     */
    public Object getValue(int headerID)
    {
        switch (headerID)
        {
            case TIME_STAMP:
                return timeStamp;
            case IP:
                return ip;
            case SSID:
                return ssid;
            case PORT:
                return port;
            case ADDRESS:
                return address;
            case SESSION_ID:
                return sessionId;
            case SERIAL_NUM:
                return serialNum;
            case SERIAL_NUM_ALT:
                return serialNumAlt;
            case PATH:
                return path;
            case MIMETYPE:
                return mimeType;
            case ARG_LONG:
                return argLong;
            case ARG_BOOLEAN:
                return argBoolean;
            case VERSION:
                return version;
            case REASON:
                return reason;
            case CODE:
                return code;
            case SDK_VERSION:
                return sdkVersion;
            case CONFIRM:
                return confirm;
            case ACK:
                return ack;
            case ARG_ONE:
                return arg1;
            case FLYME_VERSION:
                return flymeVersion;
            case ARG_TWO:
                return arg2;
            case SYSTEM_TYPE:
                return systemType;
            case VERSION_CODE:
                return versionCode;
            case FLAG:
                return flag;
            case HEADER_NAME:
                return name;
            case HEADER_DESCRIPTION:
                return description;
            case LENGTH:
                return length;
            case FREQUENCY:
                return frequency;
            case COUNT:
                return count;
            case HEADER:
                return headerSet;
            case SUPPORT_5G:
                return support5G;
            case SUPPORT_TAR_STREAM:
                return supportTarStream;
            case OPENED_SAFE_BOX:
                return openedSafeBox;
            case REMOTE_VENDOR:
                return remoteVendor;
            case REMOTE_FLYME_LITE_OS:
                return remoteFlymeLiteOs;
            default:
                return null;
        }
    }

    /**
     * Stores value in the field for headerID after checking its Java type, and throws
     * IllegalArgumentException on a mismatch. PORT, SDK_VERSION, FREQUENCY, LENGTH and COUNT also
     * reject negative numbers. A non-null value for a recognized id appends the id to headerIds
     * even if it is already listed. Null clears the field and leaves headerIds unchanged.
     */
    public void setValue(int headerID, Object value)
    {
        // Stays true only while a recognized id is receiving a non-null value.
        boolean newValue = true;
        switch (headerID)
        {
            // Numeric and boolean ids need the exact boxed type. An Integer given for a Long id
            // such as TIME_STAMP is rejected rather than widened, while null clears the field.
            case TIME_STAMP:
                if (value instanceof Long)
                {
                    timeStamp = (Long) value;
                }
                else
                {
                    if (value == null)
                    {
                        timeStamp = null;
                        newValue = false;
                    }
                    else
                    {
                        throw new IllegalArgumentException("Time must be a Long");
                    }
                }
                break;

            case IP:
                if (value instanceof Integer)
                {
                    ip = (Integer) value;
                }
                else if (value == null)
                {
                    ip = null;
                    newValue = false;
                }
                else
                {
                    throw new IllegalArgumentException("Ip must be a Integer");
                }
                break;

            case SSID:
                // String ids accept null, which clears the field without appending the id.
                if ((value == null) || (value instanceof String))
                {
                    ssid = (String) value;
                }
                else
                {
                    throw new IllegalArgumentException("SSID must be a String");
                }
                break;

            // Negative ports are refused. This also makes parseHeaders fail on a port value of FF
            // FF FF FF, which bytesToInt reads as -1.
            case PORT:
                if (value instanceof Integer) {
                    int port = ((Integer) value).intValue();
                    if (port < 0) {
                        throw new IllegalArgumentException("Count must be between 0 and 0xFFFFFFFF");
                    }
                    this.port = (int)port;
                } else if (value == null) {
                    this.port = null;
                    newValue = false;
                } else {
                    throw new IllegalArgumentException("Port must be a Integer");
                }
                break;

            case ADDRESS:
                if ((value == null) || (value instanceof String))
                {
                    address = (String) value;
                }
                else
                {
                    throw new IllegalArgumentException("ADDRESS must be a String");
                }
                break;

            case SESSION_ID:
                if ((value == null) || (value instanceof String))
                {
                    sessionId = (String) value;
                }
                else
                {
                    throw new IllegalArgumentException("Session_id must be a String");
                }
                break;

            case SERIAL_NUM:
                if ((value == null) || (value instanceof String))
                {
                    serialNum = (String) value;
                }
                else
                {
                    throw new IllegalArgumentException("SERIAL_NUM must be a String");
                }
                break;

            case SERIAL_NUM_ALT:
                if ((value == null) || (value instanceof String))
                {
                    serialNumAlt = (String) value;
                }
                else
                {
                    throw new IllegalArgumentException("SERIAL_NUM must be a String");
                }
                break;

            case PATH:
                if ((value == null) || (value instanceof String))
                {
                    path = (String) value;
                }
                else
                {
                    throw new IllegalArgumentException("PATH must be a String");
                }
                break;

            case MIMETYPE:
                if ((value == null) || (value instanceof String))
                {
                    mimeType = (String) value;
                }
                else
                {
                    throw new IllegalArgumentException("Type must be a String");
                }
                break;

            case ARG_LONG:
                if (value instanceof Long)
                {
                    argLong = (Long) value;
                }
                else if (value == null)
                {
                    argLong = null;
                    newValue = false;
                }
                else
                {
                    throw new IllegalArgumentException("Count must be a Long");
                }
                break;

            case ARG_BOOLEAN:
                if (value instanceof Boolean)
                {
                    argBoolean = (Boolean) value;
                }
                else if (value == null)
                {
                    argBoolean = null;
                    newValue = false;
                }
                else
                {
                    throw new IllegalArgumentException("ability must be a Boolean");
                }
                break;

            case VERSION:
                if (value instanceof Integer)
                {
                    version = (Integer) value;
                }
                else if (value == null)
                {
                    version = null;
                    newValue = false;
                }
                else
                {
                    throw new IllegalArgumentException("Version must be a Integer");
                }
                break;
            case CODE:
                if (value instanceof Integer)
                {
                    code = (Integer) value;
                }
                else if (value == null)
                {
                    code = null;
                    newValue = false;
                }
                else
                {
                    throw new IllegalArgumentException("Op code must be a Integer");
                }
                break;
            case ACK:
                if (value instanceof Integer)
                {
                    ack = (Integer) value;
                }
                else if (value == null)
                {
                    ack = null;
                    newValue = false;
                }
                else
                {
                    throw new IllegalArgumentException("Ack must be a Integer");
                }
                break;
            case SDK_VERSION:
                if (value instanceof Integer) {
                    int newSdkVersion = ((Integer) value).intValue();
                    if (newSdkVersion < 0) {
                        throw new IllegalArgumentException("Count must be between 0 and 0xFFFFFFFF");
                    }
                    sdkVersion = (int)newSdkVersion;
                } else if (value == null) {
                    sdkVersion = null;
                    newValue = false;
                }else {
                    throw new IllegalArgumentException("version must be a Integer");
                }
                break;
            case CONFIRM:
                if (value instanceof Integer)
                {
                    confirm = (Integer) value;
                }
                else if (value == null)
                {
                    confirm = null;
                    newValue = false;
                }
                else
                {
                    throw new IllegalArgumentException("Confirm must be a Integer");
                }
                break;
            case REASON:
                if (value instanceof Integer)
                {
                    reason = (Integer) value;
                }
                else if (value == null)
                {
                    reason = null;
                    newValue = false;
                }
                else
                {
                    throw new IllegalArgumentException("Reason must be a Integer");
                }
                break;
            case FREQUENCY:
                if (value instanceof Integer) {
                    int freq = ((Integer) value).intValue();
                    if (freq < 0) {
                        throw new IllegalArgumentException("Count must be between 0 and 0xFFFFFFFF");
                    }
                    frequency = (int)freq;
                } else if (value == null) {
                    frequency = null;
                    newValue = false;
                }else {
                    throw new IllegalArgumentException("version must be a Integer");
                }
                break;
            // Zero is accepted; only values below zero throw.
            case LENGTH:
                if (value instanceof Long)
                {
                    long len = ((Long) value).longValue();
                    if (len < 0)
                    {
                        throw new IllegalArgumentException("Length must be greater than 0");
                    }
                    length = (Long) value;
                }
                else if (value == null)
                {
                    length = null;
                    newValue = false;
                }
                else
                {
                    throw new IllegalArgumentException("Length must be a Long");
                }
                break;
            case COUNT:
                if (value instanceof Long)
                {
                    long count = ((Long) value).longValue();
                    if (count < 0)
                    {
                        throw new IllegalArgumentException("Count must be greater than 0");
                    }
                    this.count = (Long) value;
                }
                else if (value == null)
                {
                    count = null;
                    newValue = false;
                }
                else
                {
                    throw new IllegalArgumentException("Count must be a Long");
                }
                break;
            case ARG_ONE:
                if (value instanceof Integer)
                {
                    arg1 = (Integer) value;
                }
                else if (value == null)
                {
                    arg1 = null;
                    newValue = false;
                }
                else
                {
                    throw new IllegalArgumentException("ARG_ONE must be a Integer");
                }
                break;
            case ARG_TWO:
                if (value instanceof Integer)
                {
                    arg2 = (Integer) value;
                }
                else if (value == null)
                {
                    arg2 = null;
                    newValue = false;
                }
                else
                {
                    throw new IllegalArgumentException("ARG_TWO must be a Integer");
                }
                break;
            case FLAG:
                if (value instanceof Integer)
                {
                    flag = (Integer) value;
                }
                else if (value == null)
                {
                    flag = null;
                    newValue = false;
                }
                else
                {
                    throw new IllegalArgumentException("Version must be a Integer");
                }
                break;
            case VERSION_CODE:
                if (value instanceof Integer)
                {
                    versionCode = (Integer) value;
                }
                else if (value == null)
                {
                    versionCode = null;
                    newValue = false;
                }
                else
                {
                    throw new IllegalArgumentException("Version must be a Integer");
                }
                break;
            case FLYME_VERSION:
                if (value instanceof Integer)
                {
                    flymeVersion = (Integer) value;
                }
                else if (value == null)
                {
                    flymeVersion = null;
                    newValue = false;
                }
                else
                {
                    throw new IllegalArgumentException("Version must be a Integer");
                }
                break;
            case SYSTEM_TYPE:
                if (value instanceof Integer)
                {
                    systemType = (Integer) value;
                }
                else if (value == null)
                {
                    systemType = null;
                    newValue = false;
                }
                else
                {
                    throw new IllegalArgumentException("Version must be a Integer");
                }
                break;
            case SUPPORT_5G:
                if (value instanceof Boolean)
                {
                    support5G = (Boolean) value;
                }
                else if (value == null)
                {
                    support5G = null;
                    newValue = false;
                }
                else
                {
                    throw new IllegalArgumentException("ability must be a Boolean");
                }
                break;
            case SUPPORT_TAR_STREAM:
                if (value instanceof Boolean)
                {
                    supportTarStream = (Boolean) value;
                }
                else if (value == null)
                {
                    supportTarStream = null;
                    newValue = false;
                }
                else
                {
                    throw new IllegalArgumentException("ability must be a Boolean");
                }
                break;
            case OPENED_SAFE_BOX:
                if (value instanceof Boolean)
                {
                    openedSafeBox = (Boolean) value;
                }
                else if (value == null)
                {
                    openedSafeBox = null;
                    newValue = false;
                }
                else
                {
                    throw new IllegalArgumentException("ability must be a Boolean");
                }
                break;
            case REMOTE_VENDOR:
                if (value instanceof Boolean)
                {
                    remoteVendor = (Boolean) value;
                }
                else if (value == null)
                {
                    remoteVendor = null;
                    newValue = false;
                }
                else
                {
                    throw new IllegalArgumentException("ability must be a Boolean");
                }
                break;
            case REMOTE_FLYME_LITE_OS:
                if (value instanceof Boolean)
                {
                    remoteFlymeLiteOs = (Boolean) value;
                }
                else if (value == null)
                {
                    remoteFlymeLiteOs = null;
                    newValue = false;
                }
                else
                {
                    throw new IllegalArgumentException("ability must be a Boolean");
                }
                break;
            case HEADER_NAME:
                if ((value == null) || (value instanceof String))
                {
                    name = (String) value;
                }
                else
                {
                    throw new IllegalArgumentException("Name must be a String");
                }
                break;

            case HEADER_DESCRIPTION:
                if ((value == null) || (value instanceof String))
                {
                    description = (String) value;
                }
                else
                {
                    throw new IllegalArgumentException("Description must be a String");
                }
                break;
            case HEADER:
                // The given instance is kept rather than copied, so later changes to it appear
                // when the outer set is serialized.
                if (value instanceof HeaderSet)
                {
                    headerSet = (HeaderSet) value;
                }
                else
                if (value == null)
                {
                    headerSet = null;
                    newValue = false;
                }
                else
                {
                    throw new IllegalArgumentException("Version must be a HeaderSet");
                }
                break;

            // Unrecognized ids store nothing and are only logged, together with the value's text.
            default:
                newValue = false;
                MzLog.debugWithTag("HeaderSet","Unrecognized header id = " + Integer.toHexString(headerID) + ", values = " + value.toString());
                break;
        }

        // String cases leave newValue true when given null, so this null test is what keeps them
        // from appending their id.
        if (newValue && value != null)
        {
            headerIds.add(Integer.valueOf(headerID));
        }
    }

    /**
     * Lists each entry of headerIds as name:value. A duplicated id appears once per listing, and
     * an id whose value was cleared prints null.
     */
    @Override
    public String toString()
    {
        int temp = 0;
        StringBuilder builder = new StringBuilder("============Header============");
        for (int i = 0; i < headerIds.size(); i++)
        {
            temp = headerIds.get(i).intValue();
            builder.append("\n");
            builder.append(headerName(temp));
            builder.append(":");
            builder.append(getValue(temp));
        }
        return builder.toString();
    }

    /**
     * Has a case for each id that setValue can add to headerIds, so toString always finds a label;
     * any other id maps to null.
     */
    private String headerName(int id)
    {
        switch (id)
        {
            case IP:
                return "ip";
            case SSID:
                return "ssid";
            case PORT:
                return "port";
            case ADDRESS:
                return "address";
            case SESSION_ID:
                return "session_id";
            case SERIAL_NUM:
                return "serial_num";
            case SERIAL_NUM_ALT:
                return "serial_num_alt";
            case PATH:
                return "path";
            case MIMETYPE:
                return "mimetype";
            case ARG_LONG:
                return "arg_long";
            case ARG_BOOLEAN:
                return "arg_boolean";
            case VERSION:
                return "version";
            case FLAG:
                return "flag";
            case LENGTH:
                return "length";
            case FREQUENCY:
                return "frequency";
            case COUNT:
                return "count";
            case TIME_STAMP:
                return "timeStamp";
            case ACK:
                return "ack";
            case CONFIRM:
                return "confirm";
            case CODE:
                return "code";
            case SDK_VERSION:
                return "sdk_version";
            case REASON:
                return "reason";
            case ARG_ONE:
                return "arg1";
            case FLYME_VERSION:
                return "flyme_version";
            case ARG_TWO:
                return "arg2";
            case SYSTEM_TYPE:
                return "system_type";
            case VERSION_CODE:
                return "version_code";
            case HEADER_NAME:
                return "name";
            case HEADER:
                return "header";
            case SUPPORT_5G:
                return "support5G";
            case SUPPORT_TAR_STREAM:
                return "supportTarStream";
            case OPENED_SAFE_BOX:
                return "openedSafeBox";
            case REMOTE_VENDOR:
                return "remoteVendor";
            case REMOTE_FLYME_LITE_OS:
                return "remoteFlymeLiteOs";
            case HEADER_DESCRIPTION:
                return "description";
            default:
                return null;
        }
    }

    /**
     * Empties only the id list. Afterwards toByteArray and toString emit nothing until values are
     * set again, but getValue still returns the old field values.
     */
    public void clear()
    {
        headerIds.clear();
    }
}
