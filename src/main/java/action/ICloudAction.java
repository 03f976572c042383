package action;

import android.content.Context;

/**
 * One kind of iCloud data to import (type 0 contacts, 1 photos) and its state on the load screen:
 * whether it is selected, how many items and bytes the account holds, the load status of that
 * listing (0 loading, 2 loaded, -1 failed), the download status (0 not started, 1 running,
 * 2 done, -1 failed) and the bytes downloaded so far. ICloudService keeps one per type and
 * replaces it with an updated clone on every change.
 */
public abstract class ICloudAction implements Cloneable {

    protected final Context context;
    private final int actionType;
    private boolean selected = true;
    private int itemCount;
    private long totalLen;
    private long downloadedLen;
    private int loadStatus;
    private int downloadStatus;

    protected ICloudAction(Context context, int actionType) {
        this.context = context;
        this.actionType = actionType;
    }

    public int getActionType() {
        return actionType;
    }

    public abstract int getIconRes();

    public abstract String getTitle();

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * The check box can be changed once the listing is loaded and until the download starts.
     */
    public boolean isEnabled() {
        return loadStatus == 2 && downloadStatus == 0;
    }

    public int getItemCount() {
        return itemCount;
    }

    public void setItemCount(int itemCount) {
        this.itemCount = itemCount;
    }

    public long getTotalLen() {
        return totalLen;
    }

    public void setTotalLen(long totalLen) {
        this.totalLen = totalLen;
    }

    public long getDownloadedLen() {
        return downloadedLen;
    }

    public void setDownloadedLen(long downloadedLen) {
        this.downloadedLen = downloadedLen;
    }

    public int getLoadStatus() {
        return loadStatus;
    }

    public void setLoadStatus(int loadStatus) {
        this.loadStatus = loadStatus;
    }

    public int getDownloadStatus() {
        return downloadStatus;
    }

    public void setDownloadStatus(int downloadStatus) {
        this.downloadStatus = downloadStatus;
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{type=" + actionType + ", selected=" + selected
                + ", count=" + itemCount + ", totalLen=" + totalLen + ", downloadedLen=" + downloadedLen
                + ", loadStatus=" + loadStatus + ", downloadStatus=" + downloadStatus + "}";
    }
}
