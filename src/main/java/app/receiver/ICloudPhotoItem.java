/*
 * Room entity for one IcloudPhoto row, keyed by file name, holding a URL, two timestamps and a
 * size, plus an mDownloaded flag that ICloudPhotoDaoImpl neither writes nor reads. It can be built
 * empty, with its times at Long.MIN_VALUE, or copied from a PhotoRecord. isValid tells whether it
 * has a usable name and URL.
 */
package app.receiver;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import app.cloud.sync.PhotoRecord;

@Entity(tableName = "IcloudPhoto")
public class ICloudPhotoItem {

    @PrimaryKey(autoGenerate = false)  //Room does not autogenerate primary key values
    @NonNull
    public String mFileName;

    public String mUrl;
    public long mCreatedTime;
    public long mModifyTime;
    public long mFileSize;

    public boolean mDownloaded = false;

    /**
     * Times start at Long.MIN_VALUE rather than 0; queryAll overwrites them from the stored
     * columns.
     */
    public ICloudPhotoItem() {
        mCreatedTime = Long.MIN_VALUE;
        mModifyTime = Long.MIN_VALUE;
        mFileSize = 0;
    }
    /**
     * Both strings must be non-null and non-empty; e.g. a name with an empty URL is invalid.
     */
    public boolean isValid() {
        return mFileName != null && mUrl != null && !mFileName.isEmpty() && !mUrl.isEmpty();
    }

    /**
     * Does not chain to the no-arg constructor. With a null record every field keeps its Java
     * default (null strings, 0 times and size, false), not Long.MIN_VALUE.
     */
    public ICloudPhotoItem(PhotoRecord record) {

        if (record != null) {
            mFileName = record.getFileName();
            mUrl = record.getUrl();
            mCreatedTime = record.getCreatedTime();
            mModifyTime = record.getModifyTime();
            mFileSize = record.getFileSize();

        }
    }

    @Override
    public String toString() {
        return "ICloudPhotoItem{" +
                "mFileName='" + mFileName + '\'' +
                ", mUrl='" + mUrl + '\'' +
                ", mCreatedTime= " + mCreatedTime +
                ", mModifyTime= " + mModifyTime +
                ", mFileSize= " + mFileSize +
                ", mDownloaded= " + mDownloaded +
                '}';
    }

}
