package app.cloud.sync;

import android.annotation.SuppressLint;

import java.io.UnsupportedEncodingException;
import java.util.Base64;

public class PhotoRecord {
    /**
     * java.util.Base64 exists on Android only from API level 26.
     */
    @SuppressLint("NewApi")
    private static final Base64.Decoder DECODER = Base64.getDecoder();

    /**
     * Long.MIN_VALUE marks a time that was never set.
     */
    private long createdTime = Long.MIN_VALUE;
    private String fileName;
    private long fileSize;
    private long modifyTime = Long.MIN_VALUE;
    private String url;

    /**
     * Both the file name and the URL must be non-null and non-empty.
     */
    public boolean isValid() {
        if (fileName == null || url == null) {
            return false;
        } else if (fileName.isEmpty() || url.isEmpty()) {
            return false;
        }
        return true;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public String getFileName() {
        return fileName;
    }

    public long getFileSize() {
        return fileSize;
    }

    public long getModifyTime() {
        return modifyTime;
    }

    public String getUrl() {
        return url;
    }

    // The file name arrives Base64-encoded
    @SuppressLint("NewApi")
    public void setFileName(String name) {
        // For example "YS5qcGc=" becomes "a.jpg". Input that is not valid Base64 throws
        // IllegalArgumentException out of this setter.
        if (name != null) {
            try {
                name = new String(DECODER.decode(name), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        fileName = name;
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public void setModifyTime(long modifyTime) {
        this.modifyTime = modifyTime;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String toString() {
        return "PhotoRecord{mFileName='" + fileName + '\'' + ", mUrl='" + url + '\'' + ", mCreatedTime=" + createdTime + ", mModifyTime=" + modifyTime + ", mFileSize=" + fileSize + '}';
    }
}
