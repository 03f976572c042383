package confirm;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Handler;

import com.quadato.datamigration.R;
import com.quadato.datamigration.util.FileUtils;
import com.quadato.datamigration.util.MzLog;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import backup.action.FileActionBase;
import backup.action.ScanItem;
import transfer.TransferManager;

/**
 * The protected files type (525): the files the safe box lists in its protect_file table. They go
 * out only with the user's consent, which the screen asks for and stores through
 * setConfirmResult; without it nothing is posted. Each file goes to the folder it has on the
 * sender (task code 134401).
 */
public class ConfirmAction extends FileActionBase {
    private static final String TAG = "ConfirmAction";
    /** The safe box's database of protected files. */
    public static final String PROTECT_FILE_DB_PATH = Environment.getDataDirectory()
            + "/data/com.meizu.safe/databases/protect_file.db";
    private static final int TYPE_PROTECTED_FILE = 134401;

    private volatile boolean confirmResult = false;

    public ConfirmAction(Context context, WeakReference<Handler> handler) {
        super(context, handler);
        priority = R.drawable.ic_action_file;
        actionType = 525;
        name = context.getString(R.string.action_name_protected_file);
        nameResId = R.string.action_name_protected_file;
        enabled = false;
        selected = false;
    }

    public boolean getConfirmResult() {
        return confirmResult;
    }

    public void setConfirmResult(boolean confirmed) {
        this.confirmResult = confirmed;
    }

    /**
     * First call: lists the protected files that still exist. Later calls post them, but only
     * once the user has consented.
     */
    @Override
    public boolean prepareData() {
        if (!enabled) {
            items = new ArrayList<ScanItem>();
            loadProtectedFiles();
            enabled = true;
            onCheckFinished(actionType);
            return true;
        }
        if (isBatchAdded()) {
            MzLog.debugWithTag(TAG, " batch is add to wlanclientsession, so pass");
            return true;
        }
        if (!confirmResult) {
            MzLog.debugWithTag(TAG, "The user did not consent, nothing is sent.");
            return true;
        }
        for (ScanItem item : items) {
            if (cancelFlag.get()) {
                break;
            }
            if (item.selected) {
                postItem(new TransferManager.FileBackupTask(item.fullPath, item.relativePath, TYPE_PROTECTED_FILE));
            }
        }
        return true;
    }

    private void loadProtectedFiles() {
        if (!new File(PROTECT_FILE_DB_PATH).exists()) {
            return;
        }
        SQLiteDatabase database = null;
        Cursor cursor = null;
        try {
            database = SQLiteDatabase.openDatabase(PROTECT_FILE_DB_PATH, null, SQLiteDatabase.OPEN_READONLY);
            cursor = database.query("protect_file", new String[]{"path"}, null, null, null, null, null);
            while (cursor.moveToNext() && !cancelFlag.get()) {
                String path = cursor.getString(0);
                File file = path == null ? null : new File(path);
                if (file == null || !file.isFile()) {
                    continue;
                }
                ScanItem item = new ProtectedFile(context, file);
                addItem(item);
            }
            computeItemCount();
        } catch (Exception e) {
            MzLog.errorMessage(TAG, "Reading the protected files failed: " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (database != null) {
                database.close();
            }
        }
    }

    /**
     * One protected file; its folder relative to the storage root is where it goes.
     */
    private static class ProtectedFile extends ScanItem {
        ProtectedFile(Context context, File file) {
            super(context);
            fullPath = file.getAbsolutePath();
            name = file.getName();
            initial = Character.toUpperCase(initialOf(name));
            size = file.length();
            String parent = file.getParent() == null ? "" : file.getParent();
            relativePath = parent.startsWith(cacheDir) ? parent.substring(cacheDir.length()) : parent;
        }

        @Override
        public String getTypeLabel() {
            return FileUtils.formatSize(size).toString();
        }
    }
}
