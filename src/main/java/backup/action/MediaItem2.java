package backup.action;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

/**
 * One image or video row of the media store, read from the cursor's current row. Rows lack
 * nothing fatal: a missing column leaves its field empty, and the caller drops rows without an id
 * or a readable path. Items sort newest first, then by path.
 */
public class MediaItem2 implements Comparable<MediaItem2> {
    public long id;
    public String path;
    public String bucketId;
    public String bucketName;
    public long size;
    public long dateModified;
    public int type;
    public Uri contentUri;

    /**
     * @param type the item type the media goes out under (132609 image, 132865 video); it also
     *             picks the media store table the content URI points into
     */
    public MediaItem2(Cursor cursor, int type) {
        this.type = type;
        id = getLong(cursor, MediaStore.MediaColumns._ID);
        path = getString(cursor, MediaStore.MediaColumns.DATA);
        bucketId = getString(cursor, MediaStore.MediaColumns.BUCKET_ID);
        bucketName = getString(cursor, MediaStore.MediaColumns.BUCKET_DISPLAY_NAME);
        size = getLong(cursor, MediaStore.MediaColumns.SIZE);
        dateModified = getLong(cursor, MediaStore.MediaColumns.DATE_MODIFIED);
        if (path != null) {
            File file = new File(path);
            if (size <= 0) {
                size = file.length();
            }
            // Without a bucket the parent folder groups the item, as the media store does.
            File parent = file.getParentFile();
            if (bucketId == null && parent != null) {
                bucketId = String.valueOf(parent.getAbsolutePath().toLowerCase().hashCode());
            }
            if (bucketName == null && parent != null) {
                bucketName = parent.getName();
            }
        }
        if (id > 0) {
            Uri base = type == 132865 ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            contentUri = ContentUris.withAppendedId(base, id);
        }
    }

    private static String getString(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
    }

    private static long getLong(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 || cursor.isNull(index) ? 0 : cursor.getLong(index);
    }

    @Override
    public int compareTo(MediaItem2 other) {
        if (dateModified != other.dateModified) {
            return dateModified > other.dateModified ? -1 : 1;
        }
        if (path == null || other.path == null) {
            return path == null ? (other.path == null ? 0 : 1) : -1;
        }
        return path.compareTo(other.path);
    }

    @Override
    public String toString() {
        return "MediaItem2 [id=" + id + ", path=" + path + ", bucket=" + bucketId + ", size=" + size + "]";
    }
}
