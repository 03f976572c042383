package backup.action;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.quadato.datamigration.util.MzLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * File chores of the migration actions: opening readers and writers in UTF-8, line-wise text
 * output, copies, and zipping a folder for peers that take no tar stream.
 */
public class FileHelper {
    private static final String TAG = "FileHelper";
    private static final int BUFFER_SIZE = 64 * 1024;

    public BufferedReader openReader(File file) throws IOException {
        return new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
    }

    /**
     * Creates the parent folders first; an existing file is replaced.
     */
    public Writer openWriter(File file) throws IOException {
        ensureParent(file);
        return new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8));
    }

    public FileOutputStream openOutputStream(File file) throws IOException {
        ensureParent(file);
        return new FileOutputStream(file);
    }

    public FileInputStream openFileInputStream(File file) throws FileNotFoundException {
        return new FileInputStream(file);
    }

    public InputStream openUriStream(Context context, Uri uri) throws FileNotFoundException {
        return context.getContentResolver().openInputStream(uri);
    }

    /**
     * Skips lines that are empty or only whitespace. Returns null at the end of the stream.
     */
    public String readNonBlankLine(BufferedReader reader) throws IOException {
        String line;
        while ((line = reader.readLine()) != null) {
            if (line.trim().length() > 0) {
                return line;
            }
        }
        return null;
    }

    public void writeString(Writer writer, String text) throws IOException {
        if (text != null) {
            writer.write(text);
        }
    }

    /**
     * Writes the line with indent tabs in front, unless withoutTab is set, and a line break.
     */
    public void writeLine(OutputStream stream, String line, boolean withoutTab, int indent) {
        StringBuilder builder = new StringBuilder();
        if (!withoutTab) {
            for (int i = 0; i < indent; i++) {
                builder.append('\t');
            }
        }
        builder.append(line).append('\n');
        write(stream, builder.toString());
    }

    /**
     * Writes one XML element: the opening tag, the text with XML's special characters escaped,
     * and the closing tag.
     */
    public void writeRecord(OutputStream stream, String leadTag, String text, String trailingTag) {
        String body = text == null ? "" : TextUtils.htmlEncode(text);
        write(stream, leadTag + body + trailingTag + "\n");
    }

    private void write(OutputStream stream, String text) {
        try {
            stream.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            MzLog.errorMessage(TAG, "Write failed: " + e);
            throw new UncheckedIOException(e);
        }
    }

    public void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            MzLog.debugWithTag(TAG, "Close failed: " + e);
        }
    }

    public void copyFile(File source, File target) throws IOException {
        ensureParent(target);
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new BufferedInputStream(new FileInputStream(source));
            out = new BufferedOutputStream(new FileOutputStream(target));
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    public void copyFileByPath(String source, String target) throws IOException {
        copyFile(new File(source), new File(target));
    }

    /**
     * Zips the folder into zipPath. Entries keep the folder's own name as their first part, so
     * "a/b.txt" of folder ".../pkg" is stored as "pkg/a/b.txt".
     */
    public void zipFiles(String folderPath, String zipPath) throws IOException {
        File folder = new File(folderPath);
        ZipOutputStream zip = null;
        try {
            zip = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipPath)));
            addToZip(zip, folder, folder.getName());
            zip.close();
        } finally {
            closeQuietly(zip);
        }
    }

    private void addToZip(ZipOutputStream zip, File file, String entryName) throws IOException {
        if (file.isDirectory()) {
            zip.putNextEntry(new ZipEntry(entryName + "/"));
            zip.closeEntry();
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    addToZip(zip, child, entryName + "/" + child.getName());
                }
            }
            return;
        }
        ZipEntry entry = new ZipEntry(entryName);
        entry.setTime(file.lastModified());
        zip.putNextEntry(entry);
        InputStream in = new BufferedInputStream(new FileInputStream(file));
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = in.read(buffer)) != -1) {
                zip.write(buffer, 0, read);
            }
        } finally {
            closeQuietly(in);
        }
        zip.closeEntry();
    }

    /**
     * Extracts the archive into the folder. An entry that would land outside the folder ("../")
     * stops the extraction with an IOException.
     */
    public void unzipFile(String zipPath, String folderPath) throws IOException {
        File target = new File(folderPath);
        String root = target.getCanonicalPath() + File.separator;
        ZipInputStream zip = null;
        try {
            zip = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipPath)));
            ZipEntry entry;
            byte[] buffer = new byte[BUFFER_SIZE];
            while ((entry = zip.getNextEntry()) != null) {
                File out = new File(target, entry.getName());
                if (!out.getCanonicalPath().startsWith(root)) {
                    throw new IOException("Zip entry outside the target folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                ensureParent(out);
                OutputStream stream = new BufferedOutputStream(new FileOutputStream(out));
                try {
                    int read;
                    while ((read = zip.read(buffer)) != -1) {
                        stream.write(buffer, 0, read);
                    }
                } finally {
                    closeQuietly(stream);
                }
                if (entry.getTime() > 0) {
                    out.setLastModified(entry.getTime());
                }
            }
        } finally {
            closeQuietly(zip);
        }
    }

    private static void ensureParent(File file) {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
    }
}
