/*
 * Base for writers that stream migration data into a tar archive. Subclasses implement
 * writeTarEntries, and writeEndMarker appends a .MigrationEOF/ directory entry and flushes. The
 * static okio Buffer is one instance shared by every subclass.
 */
package app.wlan;

import com.quadato.datamigration.util.MzLog;
import com.quadato.datamigration.util.TarEntryFactory;
import okio.Buffer;
import org.kamranzafar.jtar.TarOutputStream;
import transfer.TransferTask;

import java.io.File;
import java.io.IOException;

abstract class BaseTarWriter {
    protected static Buffer buffer = new Buffer();

    public abstract boolean writeTarEntries(String str, TarOutputStream archiveWriter, File file, TransferTask.ProgressListener progressListener, int i) throws IOException;

    public boolean writeEndMarker(String destination, TarOutputStream tar, TransferTask.ProgressListener listener, int usbMode) throws IOException {
        MzLog.debugWithTag("TarCommon", "tar the last entry !");
        String filePath = destination + File.separator + ".MigrationEOF/";
        File eofDir = new File(filePath);
        // The directory exists on disk only while its entry is built and is deleted after the
        // flush. The method returns true whenever it completes; failures surface only as
        // IOException.
        eofDir.mkdirs();
        // An empty directory entry marks the end of the archive
        tar.putNextEntry(TarEntryFactory.createEntry(usbMode, eofDir, ".MigrationEOF/"));
        tar.flush();
        eofDir.delete();
        return true;
    }
}
