package vcard;

import com.quadato.datamigration.util.MzLog;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Imports the vCards of one file card by card: interpreters added to getParser() receive each card
 * as parseNext() reads it. Subclasses choose the version assumed for cards without a VERSION line.
 */
public abstract class BaseVCardImporter {
    private static final String TAG = "BaseVCardImporter";

    protected final String filePath;
    private final VCardParser parser;

    protected BaseVCardImporter(String filePath, String defaultVersion) {
        this.filePath = filePath;
        this.parser = new VCardParser(defaultVersion);
    }

    public VCardParser getParser() {
        return parser;
    }

    /**
     * Reads the next card of the stream; false once the stream is at its end. A malformed card is
     * skipped and still returns true, so the caller goes on with the next one.
     */
    public boolean parseNext(InputStream in) throws IOException {
        return parser.parseOne(in);
    }

    /**
     * The number of BEGIN:VCARD lines in the file, or 0 when it cannot be read.
     */
    public int getTotalCount() {
        if (filePath == null) {
            return 0;
        }
        int count = 0;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(filePath),
                    StandardCharsets.ISO_8859_1));
            String line;
            while ((line = reader.readLine()) != null) {
                if ("BEGIN:VCARD".equalsIgnoreCase(line.trim())) {
                    count++;
                }
            }
        } catch (IOException e) {
            MzLog.errorWithException(TAG, "count vCards in " + filePath, e);
            return 0;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    MzLog.errorWithException(TAG, "close", e);
                }
            }
        }
        return count;
    }
}
