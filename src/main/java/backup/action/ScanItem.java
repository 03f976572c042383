/*
 * Base for entries found by a backup scan: subclasses fill path, name and size, and the shared
 * cacheDir is the prefix they strip from fullPath to build relativePath.
 */
package backup.action;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.quadato.datamigration.util.PinyinInitials;
import com.quadato.datamigration.util.SystemUtils;
import com.quadato.datamigration.util.EnvironmentUtil;

public abstract class ScanItem {
    protected Context context;
    public boolean selected;
    public long size;
    public int itemType;
    public String fullPath;
    public String relativePath;// delete cache path from fullPath string
    public String name;
    public char initial;
    /**
     * Static and shared by every item; each constructor overwrites it with the current external
     * storage root.
     */
    public static String cacheDir;
    protected long count;
    public int iconRes;

    public ScanItem(Context context) {
        this.context = context;
        // New items start selected and with iconRes -1, which makes getIcon return null.
        selected = true;
        count = 0;
        iconRes = -1;
        cacheDir = EnvironmentUtil.getExternalStorageDirectory(context).getAbsolutePath();
    }

    /**
     * Returns the first character of PinyinInitials.withInitial(name), or 0 when the name or that
     * result is empty; callers upper-case it.
     */
    public char initialOf(String name) {
        if (TextUtils.isEmpty(name)) {
            return 0x00;
        }

        final String initial = PinyinInitials.withInitial(name);
        if (TextUtils.isEmpty(initial)) {
            return 0x00;
        }
        return initial.charAt(0);
    }

    public Drawable getIcon() {
        if (iconRes == -1) return null;
        return SystemUtils.getDrawableCompat(context, iconRes);
    }

    public abstract String getTypeLabel();

    public String getName() {
        return name;
    }

    public String getFullPath() {
        return fullPath;
    }

    /**
     * Adds onto size, so two calls for one item sum both values; setSize replaces the value
     * instead.
     */
    public void addSize(long size) {
        this.size += size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getCount() {
        return count;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("mName ").append(name);
        builder.append(" mItemType ").append(itemType);
        builder.append(" mSelected ").append(selected);
        builder.append(" mFullPath ").append(fullPath);
        builder.append(" mRelativePath ").append(relativePath);
        builder.append(" mSize ").append(size);
        builder.append(" mCount ").append(count);
        return builder.toString();
    }
}
