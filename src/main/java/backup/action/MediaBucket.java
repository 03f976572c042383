package backup.action;

import android.content.Context;

import com.quadato.datamigration.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * One media folder (bucket) of the image or video action: the items sharing a bucket id. Its size
 * and count grow with every added item; relativePath is the folder under the storage root the
 * items go to on the receiver.
 */
public class MediaBucket extends ScanItem {
    private String bucketId;
    private final List<MediaItem2> items = new ArrayList<>();

    public MediaBucket(Context context) {
        super(context);
    }

    /**
     * Takes bucket id, name and folder from the first item. Fails for an item without a bucket id
     * or a path with a parent folder.
     */
    public boolean initFrom(MediaItem2 item) {
        if (item == null || item.bucketId == null || item.path == null) {
            return false;
        }
        File parent = new File(item.path).getParentFile();
        if (parent == null) {
            return false;
        }
        bucketId = item.bucketId;
        name = item.bucketName != null ? item.bucketName : parent.getName();
        initial = Character.toUpperCase(initialOf(name));
        itemType = item.type;
        fullPath = parent.getAbsolutePath();
        relativePath = fullPath.startsWith(cacheDir) ? fullPath.substring(cacheDir.length()) : fullPath;
        return true;
    }

    public void addItem(MediaItem2 item) {
        items.add(item);
        addSize(item.size);
        count++;
    }

    public String getBucketId() {
        return bucketId;
    }

    public List<MediaItem2> getItems() {
        return items;
    }

    @Override
    public String getTypeLabel() {
        return FileUtils.formatSize(size).toString();
    }
}
