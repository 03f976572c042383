/*
 * Copies the bytes of one tar entry from a TarDataSource into a file, creating the parent
 * directories first and reporting progress after each chunk. The copy is bounded by the entry's
 * size and read in chunkSize pieces through one buffer that each instance reuses. isEofEntry
 * identifies the entry that marks the end of the stream by its name.
 */
package com.quadato.datamigration.util;

import app.migration.MigrationLogger;
import transfer.TransferTask;
import tar.TarDataSource;
import org.kamranzafar.jtar.TarEntry;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class TarGenerator {

    public final int largeBufferSize = 1024 * 1024;
    private final int maxFileSize = 10 * 1024 * 1024;
    /**
     * 10 MiB / 20 = 524288 bytes, the most read per loop pass.
     */
    private final int chunkSize = maxFileSize / 20;
    /**
     * The buffer belongs to the instance and is reused on every call, so two generateTarFile calls
     * must not run at the same time on one instance.
     */
    private byte[] copyBuffer = new byte[chunkSize];

    /**
     * Find if a given entry is an end of file entry.
     *
     * @param entry the entry to check.
     * @return "true" if it is a final entry.
     */
    public static boolean isEofEntry(TarEntry entry) {
        return ".MigrationEOF/".equals(entry.getName());
    }

    public boolean generateTarFile(TarDataSource dataSource, TarEntry entry, String fileName, TransferTask.ProgressListener listener) {
        int index = fileName.lastIndexOf(File.separator);
        // Directories are created only when a separator appears after the first character; a bare
        // file name creates none.
        if (index > 0) {
            String dirStr = fileName.substring(0, index);
            File theDir = new File(dirStr);
            if (!theDir.exists()) {
                theDir.mkdirs();
            }
        }
        MzLog.debugWithTag("TarHelper", "generate tar file :" + fileName);
        MigrationLogger.log("generate > " + fileName);
        FileOutputStream stream = null;
        OutputStream outputStream = null;
        try {
            // The entry's declared size is the exact number of bytes copied; the loop stops once
            // that many have been written.
            long entryToCopy = entry.getSize();
            stream = new FileOutputStream(fileName);
            outputStream = new BufferedOutputStream(stream);
            long copied = 0L;
            while (copied < entryToCopy) {
                long leftToRead = entryToCopy - copied;
                // For example, a 1,200,000-byte entry is read as 524288, 524288 and then 151424
                // bytes.
                int maxUnit = leftToRead > chunkSize ? chunkSize : (int) leftToRead;
                // A read may return fewer bytes than requested, so copied advances by the count
                // actually returned.
                int natRead = dataSource.read(copyBuffer, 0, maxUnit);

                outputStream.write(copyBuffer, 0, natRead);
                copied += natRead;
                // The listener receives each chunk's byte count, not the running total.
                listener.onProgress((long) natRead);
                outputStream.flush();
            }


        } catch (Exception e) {
            MzLog.errorMessage("TarHelper", "generateTarFile Exception : " + e);
            // Any exception makes the method return false; whatever was already written stays in
            // the file.
            return false;
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
                if (stream != null) {
                    stream.close();
                }
            } catch (Exception e) {
                MzLog.errorMessage("TarHelper", "IO close Exception : " + e);
            }
        }
        return true;
    }
}
