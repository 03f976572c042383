package stream;

import java.io.IOException;
import java.io.OutputStream;

import progress.ProgressListener;

/**
 * A {@link ChecksumOutputStream} wrapper for a {@link ProgressOutputStream} to calculate the checksum of the data written to the
 * stream.
 */
public class ChecksumOutputStream extends ProgressOutputStream {

    public ChecksumOutputStream(OutputStream outputStream, ProgressListener listener) {
        super(outputStream, listener);
    }

    @Override
    public void write(int b) throws IOException {
        // A single byte goes through the ranged write so the checksum and byte count are updated
        // in one place.
        final byte[] buff = new byte[1];
        buff[0] = (byte) b;

        write(buff, 0, 1);
    }

    @Override
    public void write(byte[] buff) throws IOException {
        write(buff, 0, buff.length);
    }

    @Override
    public void write(byte[] buff, int offset, int len) throws IOException {
        // The checksum and count are updated before the bytes are handed on, so they already
        // include data whose write then throws.
        checksum.update(buff, offset, len);
        addBytes(len);
        super.write(buff, offset, len);
    }
}
