package browser.backup;

import java.io.IOException;
import java.io.InputStream;

import backup.action.FileHelper;

public class BlobReader extends FileHelper {

    /**
     * Reads the stream to its end. It used to make one read into a shared static 64 KiB buffer,
     * which cut larger blobs (and was not safe with two readers at once). It is null when nothing
     * was read or the read failed.
     */
    public byte[] readBlob(InputStream is) {
        byte[] result = null;
        try {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int read;
            while ((read = is.read(buf)) > 0) {
                out.write(buf, 0, read);
            }
            if (out.size() > 0) {
                result = out.toByteArray();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }
}
