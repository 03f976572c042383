/*
 * Relays reads from a ZipStream and reports each successful read to the stream's progress
 * listener, when it has one. Closing goes through finish, which closes the source and signals
 * completion unless the read was cancelled.
 */
package stream;

import net.lingala.zip4j.exception.ZipException;

import java.io.IOException;
import java.io.InputStream;

/**
 * A {@link ProgressInputStream} wrapper for data read from a {@link ZipStream}
 */
public class ProgressInputStream extends InputStream {
    private ZipStream source;

    public ProgressInputStream(ZipStream zipStream) {
        this.source = zipStream;
    }

    /**
     * Pass true for cancel to close the source without calling complete on the listener; close
     * always passes false.
     */
    public void finish(boolean cancel) throws IOException {
        try {
            source.close();
            if (!cancel && source.getProgressListener() != null) {
                source.getProgressListener().complete();
            }
        } catch (ZipException e) {
            // Only the message of the ZipException is kept, so its stack trace and cause are lost.
            throw new IOException(e.getMessage());
        }
    }

    @Override
    public int read() throws IOException {
        // End of stream (-1) is never reported to the listener.
        int ret = source.read();
        if (ret != -1 && source.getProgressListener() != null) {
            source.getProgressListener().onBytesRead(ret);
        }
        return ret;
    }

    @Override
    public int read(byte[] buff) throws IOException {
        return read(buff, 0, buff.length);
    }

    @Override
    public int read(byte[] buff, int offset, int len) throws IOException {
        // Only reads that return at least one byte are reported, and only the bytes actually
        // filled are passed on.
        int bytesRead = source.read(buff, offset, len);
        if (bytesRead > 0 && source.getProgressListener() != null) {
            source.getProgressListener().onBytesRead(buff, offset, bytesRead);
        }
        return bytesRead;
    }

    @Override
    public int available() throws IOException {
        return source.available();
    }

    @Override
    public void close() throws IOException {
        finish(false);
    }


    /**
     * Skipped bytes go straight to the source and are not reported to the listener.
     */
    @Override
    public long skip(long nBytes) throws IOException {
        return source.skip(nBytes);
    }

}
