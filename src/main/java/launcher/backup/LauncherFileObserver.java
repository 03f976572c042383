/*
 * Watches one directory and backs up the first file whose name ends in launcher.db once it
 * finishes being written. onEvent stops watching on the first such close-write and passes the
 * relative path to openDatabase. openDatabase checks that the file exists under watchPath and
 * posts the work to the given Handler's thread. On that thread, backupDatabase writes the JSON to
 * backupPath, ActionManager.sendAppCommand receives that path, and the source database file is
 * deleted. The owner must call startWatching, and catching another file needs a new startWatching
 * call.
 */
package launcher.backup;

import android.content.Context;
import android.os.FileObserver;
import android.os.Handler;
import android.text.TextUtils;

import com.quadato.datamigration.data.ActionManager;
import com.quadato.datamigration.util.FileUtils;
import com.quadato.datamigration.util.MzLog;

import java.io.File;

public class LauncherFileObserver extends FileObserver {
    private final static String LOG_TAG = "LauncherFileObserver";
    private Context context;
    private Handler handler;
    private String backupPath;
    private String watchPath;

    public LauncherFileObserver(Context context, String watchPath, String backupPath, Handler handler) {
        super(watchPath);
        this.context = context;
        this.watchPath = watchPath;
        this.backupPath = backupPath;
        this.handler = handler;
    }

    private void openDatabase(final String path) {
        MzLog.debugWithTag(LOG_TAG, "openDatabase ");
        File file = new File(watchPath + "/" + path);
        if (!file.exists()) {
            MzLog.errorMessage(LOG_TAG, "path is not exists");
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                LauncherBackupHelper.getInstance().backupDatabase(file, backupPath);
                ActionManager.getInstance(context).sendAppCommand(backupPath);
                FileUtils.deleteFile(file.getAbsolutePath());
            }
        });
    }

    @Override
    public void onEvent(int event, String path) {
        MzLog.debugWithTag(LOG_TAG, "event : " + event + ", path : " + path);
        switch (event) {
            case FileObserver.CLOSE_WRITE:
                if (!TextUtils.isEmpty(path) && path.endsWith("launcher.db")) {
                    stopWatching();
                    openDatabase(path);
                }
                break;
            default:
                break;
        }
    }
}
