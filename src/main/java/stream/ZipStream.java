package stream;

import net.lingala.zip4j.exception.ZipException;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

import progress.ProgressListener;

/**
 * The data of one zip entry: reads pass through to the entry's stream and are added to a CRC-32,
 * which close compares with the CRC the entry header gave once the entry was read to its end.
 */
public class ZipStream {
    private final InputStream source;
    private final long expectedCrc;
    private final ProgressListener progressListener;
    private final CRC32 crc = new CRC32();
    private boolean ended;
    private boolean skipped;

    /**
     * @param expectedCrc the entry's CRC-32, or -1 when it is not known
     */
    public ZipStream(InputStream source, long expectedCrc, ProgressListener progressListener) {
        this.source = source;
        this.expectedCrc = expectedCrc;
        this.progressListener = progressListener;
    }

    public ProgressListener getProgressListener() {
        return progressListener;
    }

    public int read() throws IOException {
        int value = source.read();
        if (value == -1) {
            ended = true;
        } else {
            crc.update(value);
        }
        return value;
    }

    public int read(byte[] buffer, int offset, int length) throws IOException {
        int count = source.read(buffer, offset, length);
        if (count == -1) {
            ended = true;
        } else if (count > 0) {
            crc.update(buffer, offset, count);
        }
        return count;
    }

    public int available() throws IOException {
        return source.available();
    }

    public long skip(long count) throws IOException {
        // Skipped bytes are not checked, so the CRC can no longer be compared.
        skipped = true;
        return source.skip(count);
    }

    /**
     * Throws ZipException when the entry was read to its end and its CRC does not match.
     */
    public void close() throws IOException, ZipException {
        source.close();
        if (ended && !skipped && expectedCrc >= 0 && crc.getValue() != expectedCrc) {
            throw new ZipException("CRC mismatch: " + Long.toHexString(crc.getValue()) + " != "
                    + Long.toHexString(expectedCrc));
        }
    }
}
