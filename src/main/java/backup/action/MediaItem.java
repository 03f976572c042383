/*
 * Reads a generic media row into an audio-style scan item, taking the size from the file on disk
 * instead of from the cursor's size column.
 */
package backup.action;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.quadato.datamigration.util.FileUtils;

public class MediaItem extends AudioItem {

    public int kind;
    public MediaItem(Context context) {
        super(context);
    }

    /**
     * Unlike loadFromCursor it never sets contentUri; it returns false for a rejected path or for
     * any exception, such as a missing column.
     */
    public boolean readFileFromCursor(Cursor cursor) {
        try {
            fullPath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            if (FileUtils.isInvalidFile(fullPath)) {
                return false;
            }
            addSize(FileUtils.getPathSize(fullPath));
            name = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME));
            // With no display name the title is used, and if that is null too, initialOf gives 0
            // and the initial stays 0.
            if (name == null) {
                name = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE));
            }
            initial = Character.toUpperCase(initialOf(name));

            relativePath = fullPath.replaceFirst(cacheDir, "");
            relativePath = relativePath.substring(0, relativePath.lastIndexOf("/"));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(" mFullPath ").append(fullPath);
        sb.append(" mSize ").append(size);
        sb.append(" mSelected ").append(selected);
        return sb.toString();
    }
}
