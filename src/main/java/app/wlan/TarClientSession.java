/*
 * Writes one file into a tar stream as a single entry, called by the folder sender for each
 * regular file it finds. The entry is named by the given path prefix plus the file name, its size
 * comes from TarEntryFactory, and the bytes are copied from an Okio source through the writer's
 * buffer in bounded chunks, with progress reported per chunk.
 */
package app.wlan;

import java.io.File;
import java.io.IOException;

import com.quadato.datamigration.util.MzLog;
import com.quadato.datamigration.util.TarEntryFactory;

import okio.BufferedSource;
import okio.Okio;
import org.kamranzafar.jtar.TarOutputStream;
import org.kamranzafar.jtar.TarEntry;
import transfer.TransferTask;

class TarClientSession extends BaseTarWriter {
	@Override
	public boolean writeTarEntries(String path, TarOutputStream out, File file,
                                   TransferTask.ProgressListener observer, int bufferSize) throws IOException {
        MzLog.debugWithTag("OkioTar", "tar the file :" + file.getPath());

        // Names containing NUL are refused; the file is skipped and false is returned, as for a
        // missing file.
        if (file.getName().indexOf('\0') >= 0) {
            MzLog.errorMessage("OkioTar","The file name is illegal, ignore it!");
            return false;
        }

        if(!file.exists()) {
            MzLog.debugWithTag("OkioTar", " the file " + file.getPath() + " is not exists");
            return false;
        }

        BufferedSource bufferedSink = null;
        try {
            bufferedSink = Okio.buffer(Okio.source(file));
            TarEntry entry = TarEntryFactory.createEntry(bufferSize, file, path + file.getName());
            out.putNextEntry(entry);
            long fileSize = entry.getSize();

            long writeBytes = 0;

            // Stops at the entry's size even if the file grew, or when the file ends early.
            // Example: a 1,200,000-byte file is copied as 524288, 524288 and 151424 bytes.
            while (writeBytes < fileSize && !bufferedSink.exhausted()) {
                long writeCount = 0;
                long leftBytes = fileSize - writeBytes;
                writeCount = (leftBytes <=  524288L)
                        ? (int) leftBytes :  524288L;

                buffer.clear();
                writeCount = bufferedSink.read(buffer, writeCount);
                if(writeCount>0) {
                    buffer.writeTo(out, writeCount);
                    buffer.flush();
                    writeBytes += writeCount;
                    // The observer gets each chunk's size, not a running total.
                    observer.onProgress(writeCount);
                }
            }

        } catch (Exception e) {
            MzLog.errorMessage("OkioTar", "tarFile Exception : " + e);
            // A file that cannot be opened is skipped like a missing one. Once it is open, its
            // entry is being written, and a cut entry would corrupt the rest of the archive.
            if (bufferedSink != null) {
                throw (e instanceof IOException) ? (IOException) e : new IOException(e);
            }
        }  finally {
            if(bufferedSink != null) {
                bufferedSink.close();
            }
        }

        return true;
    }
}
