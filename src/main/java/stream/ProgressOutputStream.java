package stream;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import progress.ProgressListener;

/**
 * Passes written bytes on to the wrapped stream and keeps count of them, telling the listener.
 * Subclasses feed {@link #checksum} as they see fit.
 */
public class ProgressOutputStream extends FilterOutputStream {
    protected final Checksum checksum = new CRC32();
    private final ProgressListener listener;
    private long bytesWritten;

    public ProgressOutputStream(OutputStream outputStream, ProgressListener listener) {
        super(outputStream);
        this.listener = listener;
    }

    protected void addBytes(int count) {
        bytesWritten += count;
        if (listener != null) {
            listener.onBytesWritten(count);
        }
    }

    public long getBytesWritten() {
        return bytesWritten;
    }

    @Override
    public void write(byte[] buffer, int offset, int length) throws IOException {
        out.write(buffer, offset, length);
    }
}
