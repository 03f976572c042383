package transfer;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.OpenableColumns;

import com.quadato.datamigration.util.FileUtils;
import com.quadato.datamigration.util.MzLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * What the sender knows about the source of one item before sending it: the name it goes out
 * under, its length and MIME type, and a status that is 492 (file error) when the source can not
 * be read. A folder is measured as the sum of its files and goes out as a tar stream.
 */
public class FileInfo {
    private static final String TAG = "FileInfo";

    public String name;
    public long length;
    public String mimeType;
    public int status = 0;

    private String path;
    private MigrationItem item;
    private boolean fromUri;

    /**
     * A source whose path can be read is measured there. Items that are not read directly fall
     * back to their content URI when the path can not be read (scoped storage).
     */
    public static FileInfo create(Context context, MigrationItem item) {
        FileInfo info = new FileInfo();
        info.item = item;
        info.path = item.path;
        File file = item.path == null ? null : new File(item.path);
        boolean readable = file != null && file.exists() && file.canRead();
        if (!readable && !item.direct && item.contentUri != null && info.readFromUri(context)) {
            info.fromUri = true;
            return info;
        }
        if (!readable) {
            MzLog.errorMessage(TAG, "The source can not be read: " + item.path);
            info.name = item.name;
            info.status = 492;
            return info;
        }
        info.name = file.getName();
        if (file.isDirectory()) {
            info.mimeType = MigrationItem.FOLDER_MIME_TYPE;
            info.length = FileUtils.getPathSize(file.getAbsolutePath());
        } else {
            info.mimeType = item.mimeType != null ? item.mimeType : FileUtils.getMimeType(file.getName());
            info.length = file.length();
        }
        return info;
    }

    private boolean readFromUri(Context context) {
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = null;
        try {
            cursor = resolver.query(item.contentUri,
                    new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null, null);
            if (cursor == null || !cursor.moveToFirst()) {
                return false;
            }
            String displayName = cursor.getString(0);
            long size = cursor.getLong(1);
            if (size <= 0) {
                return false;
            }
            name = displayName != null ? displayName : new File(item.path).getName();
            length = size;
            mimeType = item.mimeType != null ? item.mimeType : resolver.getType(item.contentUri);
            if (mimeType == null) {
                mimeType = FileUtils.getMimeType(name);
            }
            return true;
        } catch (Exception e) {
            MzLog.debugWithTag(TAG, "Read " + item.contentUri + " failed: " + e);
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Opens the source where create measured it: the content URI or the path.
     */
    public InputStream open(Context context) throws IOException {
        if (fromUri) {
            try {
                InputStream stream = context.getContentResolver().openInputStream(item.contentUri);
                if (stream != null) {
                    return stream;
                }
            } catch (Exception e) {
                MzLog.debugWithTag(TAG, "Open " + item.contentUri + " failed, read the path: " + e);
            }
        }
        return new FileInputStream(path);
    }

    @Override
    public String toString() {
        return "FileInfo [name=" + name + ", length=" + length + ", mimeType=" + mimeType
                + ", status=" + status + "]";
    }
}
