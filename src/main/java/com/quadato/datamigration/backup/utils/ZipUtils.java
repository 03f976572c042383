package com.quadato.datamigration.backup.utils;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.apache.commons.lang.StringUtils;

import java.io.File;
import java.util.List;

import com.quadato.datamigration.backup.data.RecordItem;
import net.lingala.zip4j.model.FileHeader;

public class ZipUtils {

    /**
     * Unpacks the entries of one type folder ("Calendar", "Mms", ...) of a zipped record into the
     * record's directory, where the restore reads them: "<name>/Mms/0.pdu" of "X.zip" goes to
     * "X/Mms/0.pdu". The record's account user id opens an encrypted archive. Does nothing for a
     * record that is a plain folder. Returns false when the archive cannot be read.
     */
    public static boolean extractRecordFolder(RecordItem record, String folder) {
        if (record == null || !record.isInitialized()) {
            return true;
        }
        try {
            ZipFile zip = record.getStatus();
            if (zip == null) {
                zip = new ZipFile(record.getRecordDir() + ".zip");
                if (record.hasAccountInfo()) {
                    zip.setPassword(record.getAccountUserId());
                }
                record.setStatus(zip);
            }
            String prefix = record.getName2() + "/" + folder + "/";
            String parent = new File(record.getRecordDir()).getParent();
            List headers = zip.getFileHeaders();
            for (Object item : headers) {
                FileHeader header = (FileHeader) item;
                if (header.getFileName().replace('\\', '/').startsWith(prefix)) {
                    zip.extractFile(header, parent);
                }
            }
            return true;
        } catch (ZipException e) {
            AppLog.logErrorTaggedWithException("Zip4jUtils", "extract " + folder + " failed", e);
            return false;
        }
    }

    /**
     * @param targetFile 要压缩的源文件
     * @param pathZip    压缩后的文件
     * @return 返回压缩后的文件的存放路径
     */
    public static String resolveZipPath(File targetFile, String pathZip) {

        if (StringUtils.isEmpty(pathZip)) {
            if (targetFile.isDirectory()) {
                pathZip = targetFile.getParent() + File.separator +
                        targetFile.getName() + ".zip";
            } else {
                String srcFileName = targetFile.getName();
                if (srcFileName.contains(".")) {
                    srcFileName = srcFileName.substring(0, srcFileName.lastIndexOf("."));
                }
                pathZip = targetFile.getParent() + File.separator +
                        srcFileName + ".zip";
            }
        } else {
            // The parent directory is created first. A path ending in a separator gets a name
            // appended, e.g. "/out/" with "notes.txt" gives "/out/notes.zip".
            ensureParentDir(pathZip);
            if (pathZip.endsWith(File.separator)) {
                String fileName = targetFile.isDirectory() || !targetFile.getName().contains(".") ? targetFile.getName() :
                        targetFile.getName().substring(0, targetFile.getName().lastIndexOf("."));
                pathZip += fileName + ".zip";
            }
        }
        return pathZip;
    }

    /**
     * make sure the parent directory exists
     *
     * @param pathZip
     */
    private static void ensureParentDir(String pathZip) {

        File parent;
        if (pathZip.endsWith(File.separator)) {
            parent = new File(pathZip);
        } else {
            parent = new File(pathZip.substring(0, pathZip.lastIndexOf(File.separator)));
        }
        if (!parent.exists()) {
            parent.mkdirs();
        }
    }

    /**
     * Deletes the source after archiving. A ZipException from zip4j propagates before the
     * delete, so the source is kept on failure. Returns the archive's own path, which may differ
     * from pathZip.
     */
    public static String zipFile(ZipFile zipArchive, File sourceFileOrDir, String pathZip, String extraPath) throws ZipException {

        ZipParameters parameters = new ZipParameters();
        // compression method 0, compression level 1
        parameters.setCompressionMethod(0);
        parameters.setCompressionLevel(1);
        AppLog.logDebugTagged("Zip4jUtils", "start zip ...");
        // extraPath is the zip password (none when empty), pathZip the zip comment.
        if (!StringUtils.isEmpty(extraPath)) {
            parameters.setEncryptFiles(true);
            parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
            parameters.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);
            parameters.setPassword(extraPath);
        }
        if (sourceFileOrDir.isDirectory()) {
            zipArchive.addFolder(sourceFileOrDir, parameters);
        } else {
            zipArchive.addFile(sourceFileOrDir, parameters);
        }
        zipArchive.setComment(pathZip);
        AppLog.logDebugTagged("Zip4jUtils", "zip complete...");

        boolean flag = MzBackupDataManager.deleteRecursively(sourceFileOrDir);
        AppLog.logDebugTagged("Zip4jUtils", "delete the directory " + flag);


        return zipArchive.getFile().getPath();
    }


}
