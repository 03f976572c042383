package tar;

import org.kamranzafar.jtar.Octal;
import org.kamranzafar.jtar.TarEntry;

import java.io.File;
import java.nio.charset.StandardCharsets;

/**
 * A ustar entry whose name is stored as UTF-8. The plain {@link TarEntry} keeps one byte per
 * character, which breaks names outside Latin-1; both ends of a tar stream must use the same kind
 * of entry. A name longer than the 100-byte name field is split at a '/' into the 155-byte prefix
 * field and the name field.
 */
public class AlternateTarEntry extends TarEntry {
    private static final int NAME_OFFSET = 0;
    private static final int NAME_LENGTH = 100;
    private static final int CHECKSUM_OFFSET = 148;
    private static final int CHECKSUM_LENGTH = 8;
    private static final int PREFIX_OFFSET = 345;
    private static final int PREFIX_LENGTH = 155;

    /**
     * Leading slashes are dropped before the name reaches the plain entry, whose trimming also
     * eats a '/' that follows a one-letter first folder ("/a/b" would become "ab").
     */
    public AlternateTarEntry(File file, String entryName) {
        super(file, stripLeadingSlashes(entryName));
    }

    public AlternateTarEntry(byte[] headerBuf) {
        super(headerBuf);
    }

    @Override
    public void writeEntryHeader(byte[] outbuf) {
        super.writeEntryHeader(outbuf);
        byte[] name = getName().getBytes(StandardCharsets.UTF_8);
        int split = 0;
        if (name.length > NAME_LENGTH) {
            // The prefix ends at a '/' that leaves at most 100 bytes for the name.
            for (int i = name.length - NAME_LENGTH - 1; i < name.length && i <= PREFIX_LENGTH; i++) {
                if (i > 0 && name[i] == '/') {
                    split = i;
                    break;
                }
            }
        }
        fill(outbuf, NAME_OFFSET, NAME_LENGTH, (byte) 0);
        fill(outbuf, PREFIX_OFFSET, PREFIX_LENGTH, (byte) 0);
        if (split > 0) {
            System.arraycopy(name, 0, outbuf, PREFIX_OFFSET, split);
            System.arraycopy(name, split + 1, outbuf, NAME_OFFSET,
                    Math.min(NAME_LENGTH, name.length - split - 1));
        } else {
            System.arraycopy(name, 0, outbuf, NAME_OFFSET, Math.min(NAME_LENGTH, name.length));
        }
        // The checksum is taken over the header with its own field read as spaces.
        fill(outbuf, CHECKSUM_OFFSET, CHECKSUM_LENGTH, (byte) ' ');
        long checkSum = computeCheckSum(outbuf);
        Octal.getCheckSumOctalBytes(checkSum, outbuf, CHECKSUM_OFFSET, CHECKSUM_LENGTH);
    }

    @Override
    public void parseTarHeader(byte[] bh) {
        super.parseTarHeader(bh);
        header.name = new StringBuffer(utf8(bh, NAME_OFFSET, NAME_LENGTH));
        header.namePrefix = new StringBuffer(utf8(bh, PREFIX_OFFSET, PREFIX_LENGTH));
    }

    private static String stripLeadingSlashes(String name) {
        int start = 0;
        while (start < name.length() && name.charAt(start) == '/') {
            start++;
        }
        return name.substring(start);
    }

    private static String utf8(byte[] buffer, int offset, int length) {
        int end = offset;
        while (end < offset + length && buffer[end] != 0) {
            end++;
        }
        return new String(buffer, offset, end - offset, StandardCharsets.UTF_8);
    }

    private static void fill(byte[] buffer, int offset, int length, byte value) {
        for (int i = offset; i < offset + length; i++) {
            buffer[i] = value;
        }
    }
}
