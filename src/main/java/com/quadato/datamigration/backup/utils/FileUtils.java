/*
 * File helpers for backup and restore. zipFiles walks a file or directory tree into a zip through
 * the recursive addToZip, and unzipFile extracts entries under a target directory. copyFile and
 * copyFileByPath funnel into copyFileChecked, which validates both files before copyFileInternal
 * copies the bytes and checks the length. Other helpers open UTF-8 readers and writers, write
 * encoded lines to a header stream, and delete trees. The shared instance holds no state, and
 * streams opened here are closed in finally blocks through closeQuietly.
 */
package com.quadato.datamigration.backup.utils;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * 文件操作类
 */
public final class FileUtils {

    private static FileUtils instance = null;

    private FileUtils() {
    }

    /**
     * Lazily creates the single instance. It carries no fields, so every caller gets identical
     * behaviour from it.
     */
    public static FileUtils getInstance() {
        if (instance == null) {
            instance = new FileUtils();
        }
        return instance;
    }

    /**
     * 将srcDir目录或文件压缩到srcZip文件中
     *
     * @param srcDir  压缩文件夹
     * @param srcZip  压缩文件
     */
    public void zipFiles(String srcDir, String srcZip) throws IOException {
        AppLog.logDebug("zipFiles src = " + srcDir + ",    zipString= " + srcZip);
        ZipOutputStream out = null;
        try {
            out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(srcZip)));
            File sourceFile = new File(srcDir);
            // Entry names are relative to the parent of srcDir, so the archive keeps the source's
            // own name as its top folder. Example: srcDir "/sdcard/bk" gives path "/sdcard/" and
            // name "bk", so "/sdcard/bk/a.txt" becomes the entry "bk/a.txt".
            addToZip(sourceFile.getParent() + File.separator, sourceFile.getName(), out);
            // Closed explicitly inside the try so an error while finishing the archive surfaces as
            // an IOException. The later closeQuietly would only log it.
            out.close();
        } catch (IOException e) {
            AppLog.logDebug("zipFiles -> " + e);
            throw e;
        } finally {
            closeQuietly(out);
        }
    }

    /**
     * 向压缩流中添加文件或目录
     * @param path zip根目录
     * @param srcFile zip根目录下的文件或则目录
     * @param out 压缩输出流
     */
    private void addToZip(String path, String srcFile, ZipOutputStream out)
            throws IOException {
        // With no output stream nothing is written and no error is raised.
        if (out == null) {
            return;
        }
        File file = new File(path + srcFile);
        // Anything that is not a regular file takes the directory branch. A path that does not
        // exist therefore ends up as an empty directory entry.
        if (file.isFile()) {
            ZipEntry entry = new ZipEntry(srcFile);
            FileInputStream in = null;
            BufferedInputStream bis = null;
            try {
                in = new FileInputStream(file);
                bis = new BufferedInputStream(in);
                out.putNextEntry(entry);
                int count;
                // Copies in 10 KB chunks into the current entry. closeEntry then ends it before
                // the next putNextEntry.
                byte data[] = new byte[10240];
                while ((count = bis.read(data, 0, 10240)) != -1) {
                    out.write(data, 0, count);
                }
                out.closeEntry();
            } catch (IOException e) {
                AppLog.logDebug("zipFile 1 -> " + e);
                throw e;
            } finally {
                closeQuietly(in);
                closeQuietly(bis);
            }
        } else {
            // list() returns null when the path is not a readable directory. That case is handled
            // the same way as an empty directory.
            String fileList[] = file.list();
            // 没有子文件时写入空目录条目
            if (fileList == null || fileList.length <= 0) {
                // The trailing separator makes ZipEntry treat the name as a directory, so an empty
                // folder survives a round trip through unzipFile.
                ZipEntry entry = new ZipEntry(srcFile + File.separator);
                try {
                    out.putNextEntry(entry);
                } catch (IOException e) {
                    AppLog.logDebug("zipFile 2 -> " + e);
                    throw e;
                }
                return;
            }
            // 递归压缩子文件
            for (String string : fileList) {
                // path stays fixed while the entry name grows one level per call. Example: "bk"
                // with child "sub" recurses with "bk/sub", and its file "f" is stored as
                // "bk/sub/f".
                addToZip(path, srcFile + File.separator + string, out);
            }
        }
    }

    /**
     * 解压到指定目录
     *
     * @param zipPath 解压文件
     * @param descDir 解压文件存放路径
     */
    public void unzipFile(String zipPath, String descDir) throws IOException {
        ZipInputStream zipInputStream = null;
        FileOutputStream outputStream;
        ZipEntry zipEntry;
        String strEntry;
        String outPathString = descDir;
        String zipFileString = zipPath;
        AppLog.logDebug("unzip folder   zip file String = " + zipFileString + ",   outPathString = " + outPathString);
        try {
            zipInputStream = new ZipInputStream(new FileInputStream(zipFileString));
            // 解压目录的规范路径，用于跳过指向目录之外的条目
            String outCanonicalPath = new File(outPathString).getCanonicalPath() + File.separator;
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                strEntry = zipEntry.getName();
                if (zipEntry.isDirectory()) {
                    // Drops the trailing "/" that marks a directory entry: "bk/sub/" becomes
                    // "bk/sub".
                    String name = strEntry.substring(0, strEntry.length() - 1);
                    File mkdir = new File(outPathString + File.separator + name);
                    // The separator is appended before comparing, so an entry that resolves to the
                    // target directory itself still passes.
                    if (!(mkdir.getCanonicalPath() + File.separator).startsWith(outCanonicalPath)) {
                        AppLog.logDebug("skip entry outside target dir -> " + strEntry);
                        continue;
                    }
                    mkdir.mkdirs();
                } else {
                    File file = new File(outPathString + File.separator + strEntry);
                    if (!(file.getCanonicalPath() + File.separator).startsWith(outCanonicalPath)) {
                        AppLog.logDebug("skip entry outside target dir -> " + strEntry);
                        continue;
                    }
                    // Creates parent folders for the file entry, since the archive may list a file
                    // before its directory or not list the directory at all.
                    if (!file.getParentFile().exists()) {
                        file.getParentFile().mkdirs();
                    }
                    outputStream = null;
                    try {
                        // An existing file is overwritten, because FileOutputStream truncates it.
                        // The read loop returns -1 at the end of the current entry, not at the end
                        // of the archive.
                        file.createNewFile();
                        outputStream = new FileOutputStream(file);

                        byte[] buffer = new byte[512];
                        int len = -1;
                        while ((len = zipInputStream.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, len);
                            outputStream.flush();
                        }
                    } catch (Exception e) {
                        AppLog.logDebug("unZipFiles 1 -> " + e);
                        throw e;
                    } finally {
                        if (outputStream != null) {
                            outputStream.close();
                        }
                    }
                }
            }
        } catch (Exception e) {
            AppLog.logDebug("unZipFiles 2 -> " + e);
            throw e;
        } finally {
            // The archive stream is closed on success and on failure. If the close itself throws,
            // that error replaces the earlier one.
            if (zipInputStream != null) {
                zipInputStream.close();
            }
        }
    }

    /**
     * 读取BufferedReader中的下一个非空行，跳过空行
     */
    public String readNonBlankLine(BufferedReader reader)
            throws IOException {
        // Skips lines made only of whitespace or control characters, because trim removes them.
        // The skipped lines are consumed. Returns null at end of stream.
        String line;
        while ((line = reader.readLine()) != null) {
            if (line.trim().length() > 0) {
                return line;
            }
        }
        return null;
    }

    /**
     *
     * @param srcFile	输入文件
     * @param destFile	输出文件
     * @param isCheck	是否保留源文件的修改时间
     * @param forceDelete	目标文件已存在时是否先删除
     */
    public void copyFileChecked(File srcFile , File destFile, boolean isCheck, boolean forceDelete) throws IOException{
        // A null source or destination only logs and returns, so the caller sees a normal return
        // with nothing copied.
        if (srcFile == null) {
            AppLog.logDebug("Source must not be null");
            return;
        }
        if (destFile == null) {
            AppLog.logDebug("Destination must not be null");
            return;
        }
        if (!srcFile.exists()) {
            throw new FileNotFoundException(	"Source '" + srcFile + "' does not exist");
        }
        if (srcFile.isDirectory()) {
            throw new IOException("Source '" + srcFile + "' exists but is a directory");
        }
        // Zero-length sources are rejected with an IOException, so empty files can never be copied
        // here.
        if (srcFile.length() == 0) {
            throw new IOException("Source '" + srcFile + "' exists but the size is 0KB");
        }
        // Canonical paths catch the same file reached by different names. Opening it for output
        // would truncate the source before it is read.
        if (srcFile.getCanonicalPath().equals(destFile.getCanonicalPath())) {
            throw new IOException("Source '" + srcFile + "' and destination '" + destFile + "' are the same");
        }
        if (destFile.getParentFile() != null && !destFile.getParentFile().exists() && !destFile.getParentFile().mkdirs()) {
            throw new IOException("Destination '" + destFile + "' directory cannot be created");
        }
        // With forceDelete an existing target is deleted first. Otherwise it must be writable and
        // is then truncated by the copy.
        if (destFile.exists()) {
            if (forceDelete) {
                AppLog.logDebug("---dest file " + destFile + " is exists, will delete it");
                if (!destFile.delete()) {
                    throw new IOException("Destination '" + destFile + "' delete failed");
                }
            } else if (!destFile.canWrite()) {
                throw new IOException("Destination '" + destFile + "' exists but is read-only");
            }
        }
        copyFileInternal(srcFile, destFile, isCheck);
    }

    private void copyFileInternal(File srcFile, File destFile, boolean isCheck) throws IOException{
        // Also reached through copyFileChecked, where a destination directory would already have
        // failed the delete or been accepted as writable.
        if (destFile.exists() && destFile.isDirectory()) {
            throw new IOException("Destination '" + destFile + "' exists but is a directory");
        }
        InputStream in = null;
        FileOutputStream out = null;
        BufferedInputStream inputStream = null;
        BufferedOutputStream outputStream = null;
        try {
            in = new FileInputStream(srcFile);
            out = new FileOutputStream(destFile);
            inputStream = new BufferedInputStream(in);
            outputStream = new BufferedOutputStream(out);

            byte[] buffer = new byte[10240];

            int n = 0;
            while (-1 != (n = inputStream.read(buffer))) {
                outputStream.write(buffer, 0, n);
                outputStream.flush();
            }
        } finally {
            // The buffered streams are closed before their underlying streams, so buffered bytes
            // are written before the length check below.
            closeQuietly(outputStream);
            closeQuietly(out);
            closeQuietly(inputStream);
            closeQuietly(in);
        }
        // The sizes are compared only after the streams close. A short copy throws but leaves the
        // partial destination in place.
        if (srcFile.length() != destFile.length()) {
            throw new IOException("Failed to copy full contents from '" + srcFile + "' to '" + destFile + "'");
        }
        if (isCheck) {
            // The result of setLastModified is ignored, so a timestamp that fails to apply does
            // not fail the copy.
            destFile.setLastModified(srcFile.lastModified());
        }
    }

    /**
     *
     * @param srcFilePath 源文件路径
     * @param destFilePath  生成目标文件
     */
    public void copyFileByPath(String srcFilePath, String destFilePath) throws IOException{
        File srcFile = new File(srcFilePath);
        File destFile = new File(destFilePath);
        copyFile(srcFile, destFile);
    }

    /**
     * 复制文件，目标文件已存在时先删除，并保留源文件的修改时间
     */
    public void copyFile(File srcFile, File destFile) throws IOException{
        copyFileChecked(srcFile, destFile, true, true);
    }

    /**
     * Copies the stream into destFile and closes inputStream on every path except a null stream.
     * expectedLength must equal the final file size, otherwise an IOException is thrown after the
     * data is written. lastModified is applied only when keepModifiedTime is set.
     */
    public void writeStreamToFile(InputStream inputStream, File destFile, long expectedLength, long lastModified, boolean keepModifiedTime)
            throws IOException {
        if (inputStream == null) {
            AppLog.logDebug("Source inputstream must not be null");
            return;
        }
        // The input is closed before throwing, so the caller never has to close it.
        if (destFile.exists() && destFile.isDirectory()) {
            inputStream.close();
            throw new IOException("Destination '" + destFile + "' exists but is a directory");
        }
        if ((destFile.getParentFile() != null) && (!destFile.getParentFile().exists()) && (!destFile.getParentFile().mkdirs())) {
            inputStream.close();
            throw new IOException("Destination '" + destFile + "' directory cannot be created");
        }
        BufferedInputStream bufferedIn = null;
        FileOutputStream fileOut = null;
        BufferedOutputStream bufferedOut = null;
        try {
            fileOut = new FileOutputStream(destFile);
            bufferedIn = new BufferedInputStream(inputStream);
            bufferedOut = new BufferedOutputStream(fileOut);
            byte[] buffer = new byte[10240];
            int n = bufferedIn.read(buffer);
            while (n != -1) {
                bufferedOut.write(buffer, 0, n);
                bufferedOut.flush();
                n = bufferedIn.read(buffer);
            }
        } finally {
            closeQuietly(bufferedOut);
            closeQuietly(fileOut);
            closeQuietly(bufferedIn);
            closeQuietly(inputStream);
        }
        if (expectedLength != destFile.length()) {
            throw new IOException("Failed to copy full contents from '" + expectedLength + "' to '" + destFile + "'");
        }
        if (keepModifiedTime) {
            destFile.setLastModified(lastModified);
        }
    }

    /**
     * Validates that the file exists, is a file and is readable before opening it. The caller owns
     * the returned stream and must close it.
     */
    public FileInputStream openInputFile(File file)
            throws IOException {
        if (!file.exists()) {
            throw new FileNotFoundException("File '" + file + "' does not exist");
        }
        if (file.isDirectory()) {
            throw new IOException("File '" + file + "' exists but is a directory");
        }
        if (!file.canRead()) {
            throw new IOException("File '" + file + "' cannot be read");
        }
        return new FileInputStream(file);
    }

    public InputStream openUriStream(Context context, Uri uri)
            throws IOException {
        InputStream inputStream = context.getContentResolver().openInputStream(uri);
        return inputStream;
    }

    /**
     * An existing file must be a writable non-directory. For a new file, missing parent folders
     * are created first. Opening truncates any existing content.
     */
    public FileOutputStream openOutputFile(File file)
            throws IOException {
        if (file.exists()) {
            if (file.isDirectory()) {
                throw new IOException("File'" + file + "' exists but is a directory");
            }
            if (!file.canWrite()) {
                throw new IOException("File '" + file + "' cannot be written to");
            }
        } else {
            File parentFile = file.getParentFile();
            if ((parentFile != null) && (!parentFile.exists()) &&
                    (!parentFile.mkdirs())) {
                throw new IOException("File '" + file + "' could not be created");
            }
        }
        return new FileOutputStream(file);
    }

    public BufferedReader openReader(File file)
            throws IOException {
        // Decodes the file as UTF-8, matching openWriter, so text written by openWriter reads back
        // unchanged.
        return new BufferedReader(new InputStreamReader(openInputFile(file), "utf-8"));
    }

    public Writer openWriter(File file)
            throws IOException {
        return new BufferedWriter(new OutputStreamWriter(openOutputFile(file), "utf-8"));
    }

    public BufferedReader wrapReader(InputStream inputStream) {
        // No charset is given, so this uses the platform default rather than the explicit UTF-8 of
        // openReader.
        return new BufferedReader(new InputStreamReader(inputStream));
    }

    /**
     * Reads the stream to its end in 4 KB chunks and always closes it. Returns the collected
     * bytes, or null if a read fails, so callers must check for null.
     */
    public byte[] readAllBytes(InputStream inputStream) {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try {
            int count = inputStream.read(buffer, 0, buffer.length);
            while (count != -1) {
                byteStream.write(buffer, 0, count);
                count = inputStream.read(buffer, 0, buffer.length);
            }
            byteStream.flush();
            buffer = byteStream.toByteArray();
            return buffer;
        } catch (IOException e) {
            AppLog.logDebug("read -> " + e);
        } finally {
            closeQuietly(inputStream);
            closeQuietly(byteStream);
        }
        return null;
    }

    /**
     * Writes prefix, encoded content cut at its first zero byte, suffix and a newline. A write
     * error is logged and rethrown unchecked, so the caller's backup fails.
     */
    public void writeHeaderLine(FileOutputStream outputStream, String prefix, String content, String suffix) {
        try {
            outputStream.write(prefix.getBytes());
            // Encodes with mode 0 and converts with the default charset. Example: bytes 65, 0, 66
            // write only "A", but the suffix and newline are still written.
            byte[] bytes = StringCodec.encode(0, content).getBytes();
            // 遇到0字节即停止写入
            for (byte b : bytes) {
                if (b == 0) {
                    break;
                }
                outputStream.write(b);
            }
            outputStream.write((suffix + "\n").getBytes());
        } catch (IOException e) {
            AppLog.logDebug("write -> " + e);
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Encodes with the given mode only when shouldEncode is set; otherwise the raw content is
     * written. The zero-byte cut and the newline apply in both cases, and write errors are
     * rethrown unchecked.
     */
    public void writeOptionalLine(FileOutputStream outputStream, String content, boolean shouldEncode, int mode) {
        try {
            if (shouldEncode) {
                content = StringCodec.encode(mode, content);
            }
            byte[] bytes = content.getBytes();
            // 遇到0字节即停止写入
            for (byte b : bytes) {
                if (b == 0) {
                    break;
                }
                outputStream.write(b);
            }
            outputStream.write("\n".getBytes());
        } catch (IOException e) {
            AppLog.logDebug("write -> " + e);
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Unlike the line writers above, a write error here is only logged. The caller cannot tell
     * that the text was lost.
     */
    public void writeString(Writer writer, String content) {
        try {
            writer.write(content);
        } catch (IOException e) {
            AppLog.logDebug("write -> " + e);
        }
    }

    /**
     * Null-safe. A failing close is logged and never thrown, which lets finally blocks close
     * several streams in a row.
     */
    public void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            AppLog.logDebug("closeQuietly -> " + e);
        }
    }

    /**
     * Deletes children first, because a directory is only removed once it is empty. Delete results
     * are ignored. A path that is neither a file nor a directory is left untouched.
     */
    public void deleteRecursively(File file) {
        if (file.isFile()) {
            file.delete();
        } else {
            if (file.isDirectory()) {
                File[] files = file.listFiles();
                if (files != null)
                    if (files.length != 0)
                        for (int i = 0; i < files.length; i++) {
                            File child = files[i];
                            deleteRecursively(child);
                        }
                file.delete();
            }
        }
    }

    public void deleteFilePath(String path) {
        // A null or empty path only logs. Without this check, new File("") would be passed to
        // deleteRecursively.
        if (TextUtils.isEmpty(path)) {
            AppLog.logInfo("----will delete file path is null");
            return;
        }
        File file = new File(path);
        deleteRecursively(file);
    }
}
