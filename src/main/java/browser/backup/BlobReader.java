package browser.backup;

import java.io.IOException;
import java.io.InputStream;

import backup.action.FileHelper;

public class BlobReader extends FileHelper {
    private static final byte[] buffer = new byte[65535];

    /**
     * A single read into a 65535-byte buffer, so the result holds at most 65535 bytes. It is null
     * when nothing was read or the read failed.
     */
    public byte[] readBlob(InputStream is) {
        int read = 0;
        byte[] buf = buffer;
        byte[] result = null;
        try {
            read = is.read(buf);
            if (read > 0) {
                result = new byte[read];
                System.arraycopy(buf, 0, result, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }
}
