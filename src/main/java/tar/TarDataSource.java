package tar;

import java.io.IOException;

/**
 * Where the bytes of a tar entry come from while it is written to a file: the stream the tar
 * archive arrives on.
 */
public interface TarDataSource {
    /**
     * Reads up to length bytes into buffer at offset. Returns the count read, or -1 at the end of
     * the stream.
     */
    int read(byte[] buffer, int offset, int length) throws IOException;
}
