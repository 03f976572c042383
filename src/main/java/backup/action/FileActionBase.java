package backup.action;

import android.content.Context;
import android.os.Handler;

import com.quadato.datamigration.data.ActionBase;
import com.quadato.datamigration.util.EnvironmentUtil;
import com.quadato.datamigration.util.FileUtils;
import com.quadato.datamigration.util.MzLog;

import java.lang.ref.WeakReference;

import transfer.ActionEvent;
import transfer.MigrationItem;
import transfer.TransferManager;

public abstract class FileActionBase extends ActionBase {
    public FileActionBase(Context context, WeakReference<Handler> handler) {
        super(context, handler);
        // The scans test each path against ScanItem.cacheDir (FileUtils.isInvalidFile) before any
        // ScanItem has set it, so it was null (every file dropped) unless another action had
        // made an item first.
        ScanItem.cacheDir = EnvironmentUtil.getExternalStorageDirectory(context).getAbsolutePath();
    }

    @Override
    protected void notifyStatusChanged() {
        if (this.isFinishedStatus(realStatus)) {
            MzLog.debugWithTag("FileActionBase", "No need notify. The status is " + realStatus);
        } else {
            MzLog.debugWithTag("FileActionBase", "name = " + name + ", current = " + transferredBytes + ", total = " + totalLength);
            // Status becomes 4 only when every byte has been transferred and no cancel was
            // requested. Every other case gives 5.
            realStatus = transferredBytes < totalLength ? 5 : (cancelFlag.get() ? 5 : 4);
            postMessage(19, 0, 0, this);
        }
    }

    /**
     * Handle the TASK request.
     *
     * @param ev The TASK task
     * @return true if the TASK request is handled. Otherwise, return false if the request should be handled if it is enqueued
     */
    @Override
    public boolean handleTask(ActionEvent ev) {
        //do nothing
        return true;
    }

    @Override
    public boolean handleFile(MigrationItem migrationItem) {
        // Counts every call, including ones with a null item that are not enqueued.
        currentCount++;
        TransferManager transferManager = TransferManager.getInstance(context);
        if (transferManager != null && migrationItem != null) {
            transferManager.enqueue(migrationItem);
        }
        return false;
    }

    @Override
    public int getProgress() {
        return FileUtils.getPercentWithDefault(transferredBytes, totalLength, 0);
    }
}
