package transfer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import com.quadato.datamigration.data.ActionBase;
import com.quadato.datamigration.data.ActionManager;
import com.quadato.datamigration.util.FileUtils;
import com.quadato.datamigration.util.MzLog;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import app.migration.MediaScanner;

/**
 * Holds the batches the actions post on the sender until the session has sent them. Each posted
 * task list becomes one batch; the session takes batches with {@link #fetchBatch(boolean)} and
 * the service reports them finished through {@link #handleActionEvent(ActionEvent)}. On the
 * receiver it hands finished media items to the media scanner.
 */
public class TransferManager {
    private static final String TAG = "TransferManager";
    private static volatile TransferManager instance;

    private final Context context;
    private WeakReference<Handler> handlerRef;
    private ActionManager dataManager;
    private final List<ActionEvent> batches = new ArrayList<>();
    private final List<ActionCallback> listeners = new CopyOnWriteArrayList<>();
    private MediaScanner mediaScanner;

    private TransferManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static TransferManager getInstance(Context context) {
        if (instance == null) {
            synchronized (TransferManager.class) {
                if (instance == null) {
                    instance = new TransferManager(context);
                }
            }
        }
        return instance;
    }

    public void setHandler(WeakReference<Handler> handlerRef) {
        this.handlerRef = handlerRef;
    }

    public void setDataManager(ActionManager dataManager) {
        this.dataManager = dataManager;
    }

    public void registerListener(ActionCallback listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregisterListener(ActionCallback listener) {
        listeners.remove(listener);
    }

    public void addTask(FileBackupTask task) {
        ArrayList<FileBackupTask> tasks = new ArrayList<>(1);
        tasks.add(task);
        addTasks(tasks);
    }

    /**
     * The tasks become one batch of the first task's action. The action learns of the batch before
     * the session can take it, so the action counts it as pending from the start.
     */
    public void addTasks(ArrayList<FileBackupTask> tasks) {
        if (tasks == null || tasks.isEmpty() || tasks.get(0) == null) {
            MzLog.debugWithTag(TAG, "No task to add.");
            return;
        }
        FileBackupTask first = tasks.get(0);
        ActionEvent batch = new ActionEvent(MigrationItem.toActionType(first.type));
        batch.code = first.type;
        batch.subType = first.fromSubAction ? first.type : 0;
        batch.opType = 1;
        batch.path = first.folder;
        for (FileBackupTask task : tasks) {
            if (task != null) {
                batch.addItem(task.toItem());
            }
        }
        if (dataManager != null) {
            dataManager.updateBatchAction(batch);
        }
        synchronized (batches) {
            batches.add(batch);
        }
        MzLog.debugWithTag(TAG, "Batch added " + batch);
        sendMessage(9, batch);
        notifyListeners(batch);
    }

    /**
     * Returns the oldest pending batch. With anyAction false only a batch of the action whose
     * session is open (status 2) qualifies; with true a batch of any action does.
     */
    public ActionEvent fetchBatch(boolean anyAction) {
        synchronized (batches) {
            for (ActionEvent batch : batches) {
                if (batch.status != ActionEvent.STATUS_PENDING) {
                    continue;
                }
                if (anyAction || isInSession(batch.actionType)) {
                    return batch;
                }
            }
        }
        return null;
    }

    private boolean isInSession(int actionType) {
        if (dataManager == null) {
            return false;
        }
        ActionBase action = dataManager.getActionByTypeOrDefault(actionType);
        return action != null && action.getStatus() == 2;
    }

    /**
     * The item's status becomes its result code, and the action owning its batch is told.
     */
    public void completeItem(MigrationItem item) {
        item.resultCode = item.status;
        ActionEvent owner = null;
        synchronized (batches) {
            for (ActionEvent batch : batches) {
                if (batch.contains(item)) {
                    owner = batch;
                    break;
                }
            }
        }
        if (owner != null) {
            owner.notifyFileFinished(item);
        }
    }

    /**
     * A finished batch leaves the manager, and the listeners (the sending session) are told.
     */
    public void handleActionEvent(ActionEvent event) {
        synchronized (batches) {
            batches.remove(event);
        }
        notifyListeners(event);
    }

    /**
     * Receiver: a media item written by its action goes to the media scanner, which is connected
     * on first use.
     */
    public synchronized void enqueue(MigrationItem item) {
        if (dataManager == null) {
            dataManager = ActionManager.getInstance(context);
        }
        ActionBase action = dataManager.getActionByTypeOrDefault(item.type);
        if (action == null) {
            MzLog.debugWithTag(TAG, "No action for item " + item);
            return;
        }
        if (mediaScanner == null) {
            mediaScanner = new MediaScanner(context);
        }
        mediaScanner.scanForAction(action, item);
    }

    /**
     * Drops every batch and releases the media scanner before a new session.
     */
    public synchronized void reset() {
        synchronized (batches) {
            batches.clear();
        }
        if (mediaScanner != null) {
            mediaScanner.disconnectScanner();
            mediaScanner = null;
        }
    }

    private void notifyListeners(ActionEvent event) {
        for (ActionCallback listener : listeners) {
            listener.onEvent(event);
        }
    }

    private void sendMessage(int what, Object obj) {
        Handler handler = handlerRef == null ? null : handlerRef.get();
        if (handler != null) {
            handler.obtainMessage(what, obj).sendToTarget();
        }
    }

    /**
     * One file or folder an action wants sent: where it is, the folder it goes to on the receiver
     * (relative to the external storage directory) and its item type. A folder goes out as a tar
     * stream. Tasks are equal when source, folder and type are.
     */
    public static class FileBackupTask {
        private final String sourcePath;
        private final String folder;
        private final int type;
        private final boolean direct;
        private final Uri contentUri;
        private String mimeType;
        private boolean internal;
        private boolean autoStart;
        private boolean fromSubAction;

        public FileBackupTask(String sourcePath, String folder, int type) {
            this(sourcePath, folder, type, true, null);
        }

        /**
         * @param direct true when the source is read from its path only, false when its content
         *               URI, where one is given, stands in for a path that can not be read
         */
        public FileBackupTask(String sourcePath, String folder, int type, boolean direct) {
            this(sourcePath, folder, type, direct, null);
        }

        public FileBackupTask(String sourcePath, String folder, int type, boolean direct, Uri contentUri) {
            this.sourcePath = sourcePath;
            this.folder = folder;
            this.type = type;
            this.direct = direct;
            this.contentUri = contentUri;
        }

        /**
         * The MIME type the item goes out under; "meizu_stream/tar" sends it as a tar stream.
         */
        public void setMimeType(String mimeType) {
            this.mimeType = mimeType;
        }

        /**
         * Whether the app's internal data size is known; recorded with the task.
         */
        public void setInternal(boolean internal) {
            this.internal = internal;
        }

        /**
         * Marks the task as posted by the action on its own, without a pick by the user. The
         * actions set it under three names.
         */
        public void setAutoStart(boolean autoStart) {
            this.autoStart = autoStart;
        }

        public void setEnabled(boolean enabled) {
            setAutoStart(enabled);
        }

        public void setSelected(boolean selected) {
            setAutoStart(selected);
        }

        /**
         * A task of a settings sub-action: its item type is the sub-action's type.
         */
        public void setFromSubAction(boolean fromSubAction) {
            this.fromSubAction = fromSubAction;
        }

        MigrationItem toItem() {
            MigrationItem item = new MigrationItem();
            File file = new File(sourcePath);
            item.type = type;
            item.actionId = MigrationItem.toActionType(type);
            item.subType = fromSubAction ? type : 0;
            item.name = file.getName();
            item.fileName = item.name;
            item.folder = folder;
            item.path = sourcePath;
            item.sourcePath = sourcePath;
            item.hint = sourcePath;
            item.contentUri = contentUri;
            item.direct = direct || contentUri == null;
            if (file.isDirectory()) {
                item.mimeType = MigrationItem.FOLDER_MIME_TYPE;
                item.totalLength = FileUtils.getPathSize(sourcePath);
            } else {
                item.mimeType = mimeType;
                item.totalLength = file.length();
            }
            item.modifiedTime = file.lastModified();
            return item;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof FileBackupTask)) {
                return false;
            }
            FileBackupTask other = (FileBackupTask) o;
            return type == other.type && Objects.equals(sourcePath, other.sourcePath)
                    && Objects.equals(folder, other.folder);
        }

        @Override
        public int hashCode() {
            return Objects.hash(sourcePath, folder, type);
        }

        @Override
        public String toString() {
            return "FileBackupTask [source=" + sourcePath + ", folder=" + folder + ", type=" + type
                    + ", mimeType=" + mimeType + ", internal=" + internal + ", autoStart=" + autoStart + "]";
        }
    }
}
