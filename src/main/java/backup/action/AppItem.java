package backup.action;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;

import com.quadato.datamigration.data.ActionBase;
import com.quadato.datamigration.util.FileUtils;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * used to record detail apk info
 **/
public class AppItem extends ScanItem {
    private long totalSize;
    private ApplicationInfo info;
    private String packageName;
    private long apkSize;
    private String apkPath;
    private long internalSize;
    private String dataPath;
    private String cachePath;
    private int fileCount;
    private String[] dirs;

    private ArrayList<AppEntry> files = new ArrayList<AppEntry>();

    public AppItem(Context context) {
        super(context);
    }

    @Override
    public Drawable getIcon() {
        // Uses the ApplicationInfo from setInfo, which must be called before the icon is
        // requested.
        return context.getPackageManager().getApplicationIcon(info);
    }

    /**
     * The entry's size is measured under ActionBase.externalDir plus its name. The cancel flag is
     * passed to that measurement.
     */
    public void addFile(String file, int type, AtomicBoolean cancel) {
        AppEntry backupFile = new AppEntry(file, type);
        backupFile.size = FileUtils.getPathSizeWithCancel(ActionBase.externalDir + backupFile.name, cancel);
        this.files.add(backupFile);
    }

    /**
     * get all files size
     */
    public long sumFileSizes() {
        long total = 0;
        for (int i = 0; i < this.files.size(); i++) {
            total += this.files.get(i).size;
        }
        return total;
    }

    /**
     * used to set dir path witch need to backup
     */
    public void setDirs(String[] dirs) {
        this.dirs = dirs;
    }

    /**
     * used to set total backup data in system
     */
    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    /**
     * used to set total backup file
     */
    public void setFileCount(int count) {
        fileCount = count;
    }

    /**
     * used to set the path of the application
     */
    public void setApkPath(String value) {
        apkPath = value;
    }

    /**
     * The label shows the inherited ScanItem size, not totalSize or apkSize.
     */
    @Override
    public String getTypeLabel() {
        return FileUtils.formatSize(size).toString();
    }

    /**
     * Two items are equal when their package names match. The argument is cast to AppItem, and
     * packageName must already be set.
     */
    @Override
    public boolean equals(Object object) {

        AppItem app = (AppItem) object;
        if (packageName.equals(app.packageName)) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return packageName == null ? 0 : packageName.hashCode();
    }

    /**
     * used to get apk size, normal is apk install package file size.
     */
    public long getApkSize() {
        return apkSize;
    }

    /**
     * Get the path of database----Data
     */
    public String getDataPath() {
        return dataPath;
    }

    /**
     * Get other files
     */
    public ArrayList<AppEntry> getFiles() {
        return files;
    }

    /**
     * Get application internal data size
     */
    public long getInternalSize() {
        return internalSize;
    }

    /**
     * get package name in android system
     */
    public String getPackageName() {
        return packageName;
    }

    /**
     * get application's cache path
     */
    public String getCachePath() {
        return cachePath;
    }

    /**
     * Application relate base dirs
     */
    public String[] getDirs() {
        return dirs;
    }

    /**
     * Application need to backup data size
     */
    public long getTotalSize() {
        return totalSize;
    }

    /**
     * Application need to backup file count
     */
    public int getFileCount() {
        return fileCount;
    }

    public String getApkPath() {
        return apkPath;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("AppInfo [mName=").append(name).append("] + pakName ").append(packageName);
        sb.append(" mTotalSize ").append(totalSize).append(" mApkSize ").append(apkSize).append(" mInternalSize ").append(internalSize);
        return sb.toString();
    }

    /**
     * used to set apk size
     */
    public void setApkSize(long apkSize) {
        this.apkSize = apkSize;
    }

    public void setInfo(ApplicationInfo info) {
        this.info = info;
    }

    public void setDataPath(String path) {
        this.dataPath = path;
    }

    /**
     * used to set application internal data size
     */
    public void setInternalSize(long size) {
        this.internalSize = size;
    }

    /**
     * used to set applcation's package name
     */
    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    /**
     * application's cache path
     */
    public void setCachePath(String path) {
        this.cachePath = path;
    }

    /**
     * public static class to indicate other application data
     **/
    public static class AppEntry {
        public String name;
        public long size;
        public int type;

        public AppEntry(String name, int type) {
            this.name = name;
            // A size of -1 means not yet measured. addFile overwrites it right after construction.
            size = -1;
            this.type = type;
        }
    }
}
