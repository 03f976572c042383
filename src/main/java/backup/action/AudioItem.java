/*
 * Describes one audio file found by a media scan: loadFromCursor fills its content URI, path,
 * size, name and sort initial from the current MediaStore row and reports whether that row is
 * usable.
 */
package backup.action;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.quadato.datamigration.util.FileUtils;

public class AudioItem extends ScanItem {
    public Uri contentUri;

    public AudioItem(Context context) {
        super(context);
    }

    /**
     * Returns false, with a stack trace printed, when a column is missing or the path is rejected;
     * contentUri may already be set by then.
     */
    public boolean loadFromCursor(Cursor cursor) {
        try {
            long audioId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
            if (audioId > 0) {
                contentUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, audioId);
            }

            fullPath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
            if (FileUtils.isInvalidFile(fullPath)) {
                return false;
            }
            addSize(cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE)));
            name = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME));
            initial = Character.toUpperCase(initialOf(name));

            // Example: cacheDir "/sdcard" and fullPath "/sdcard/Music/a.mp3" give "/Music/a.mp3",
            // then "/Music"; a path with no "/" throws and ends in false.
            relativePath = fullPath.replaceFirst(cacheDir, "");
            relativePath = relativePath.substring(0, relativePath.lastIndexOf("/"));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public String getTypeLabel() {
        return FileUtils.formatSize(size).toString();
    }
}
