package transfer;

import java.util.ArrayList;
import java.util.List;

/**
 * A batch: the items one action posted at once (sender) or announced with one batch header
 * (receiver). The sender hands its items out one by one through {@link #getItem()}; progress of
 * the items goes to the listener, which is the owning action.
 */
public class ActionEvent implements TransferTask.ProgressListener {
    public static final int STATUS_PENDING = 0;
    public static final int STATUS_RUNNING = 1;
    public static final int STATUS_FINISHED = 2;
    public static final int STATUS_FAILED = 3;

    /**
     * Progress and completion of the batch, told to the action that owns it.
     */
    public interface Listener {
        void onTaskProgress(TransferTask task);

        void onBytesTransferred(long bytes);

        void onFileFinished(MigrationItem file, ActionEvent task);
    }

    /** Action type of the batch (257, 265, 518, ...). */
    public int actionType;
    /** Item type of the batch's items, e.g. 133889 for the WeChat apk. */
    public int code;
    /** Item type of the settings sub-action that posted the batch; read by the settings action. */
    public int subType;
    /** Operation that announced the batch: 1 for a batch start. */
    public int opType;
    /** Target folder of the batch, relative to the external storage directory (key 2052). */
    public String path;
    /** 0 pending, 1 running, 2 finished, 3 failed. */
    public volatile int status = STATUS_PENDING;

    private final List<MigrationItem> items = new ArrayList<>();
    private int nextItem = 0;
    private volatile Listener listener;

    public ActionEvent(int actionType) {
        this.actionType = actionType;
    }

    public synchronized void addItem(MigrationItem item) {
        items.add(item);
    }

    public synchronized List<MigrationItem> getItems() {
        return new ArrayList<>(items);
    }

    public synchronized boolean contains(MigrationItem item) {
        return items.contains(item);
    }

    /**
     * Hands out the next item not yet handed out, or null once every item has been.
     */
    public synchronized MigrationItem getItem() {
        if (nextItem >= items.size()) {
            return null;
        }
        return items.get(nextItem++);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void notifyTask(TransferTask task) {
        Listener current = listener;
        if (current != null) {
            current.onTaskProgress(task);
        }
    }

    @Override
    public void onProgress(long bytes) {
        Listener current = listener;
        if (current != null) {
            current.onBytesTransferred(bytes);
        }
    }

    public void notifyFileFinished(MigrationItem item) {
        Listener current = listener;
        if (current != null) {
            current.onFileFinished(item, this);
        }
    }

    @Override
    public String toString() {
        return "ActionEvent [action=" + actionType + ", code=" + code + ", subType=" + subType
                + ", op=" + opType + ", path=" + path + ", status=" + status + ", items="
                + items.size() + "]";
    }
}
