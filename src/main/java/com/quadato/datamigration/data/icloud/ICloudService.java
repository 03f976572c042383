/*
 * Tracks two iCloud download tasks (contacts under key 0, photos under key 1) inside a bound,
 * lifecycle-aware service, and reflects each one's WorkManager job in the task list and in one
 * notification. A caller binds through LocalBinder and passes each job's UUID to observeWork. The
 * shared workObserver maps each WorkInfo change back to its task key with indexOfWork, stores an
 * updated clone of that task, calls the listener, and posts either the combined progress bar or
 * the finished notification. When a job ends, its LiveData is detached. onCreate must have seeded
 * the tasks before any updates arrive, because putTask only replaces keys that already exist.
 */
package com.quadato.datamigration.data.icloud;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.SparseArray;

import androidx.core.app.NotificationCompat;
import androidx.lifecycle.LifecycleService;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.work.Data;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.quadato.datamigration.R;
import com.quadato.datamigration.util.FileUtils;
import com.quadato.datamigration.util.MigrationConstants;
import com.quadato.datamigration.util.MzLog;

import action.ContactsAction;
import action.ICloudAction;
import action.PhotoAction;

import java.util.Collection;
import java.util.HashMap;
import java.util.UUID;

import io.reactivex.functions.Consumer;

public class ICloudService extends LifecycleService {

    private static final String TAG = "ICloudService";


    /**
     * Lets clients in the same process get the service object directly; onBind returns the single
     * instance held in binder.
     */
    public class LocalBinder extends Binder {
        public ICloudService getService() {
            return ICloudService.this;
        }
    }

    private final IBinder binder = new LocalBinder();

    private NotificationChannel notificationChannel;

    private NotificationManager notificationManager;
    /**
     * Keys are the action types used everywhere else in the class. Values are swapped for updated
     * clones through putTask rather than edited in place.
     */
    @SuppressLint("UseSparseArrays")
    private HashMap<Integer, ICloudAction> tasks = new HashMap<>();
    /**
     * Maps an action type to the work UUID last passed to observeWork; a second call for the same
     * type overwrites it.
     */
    private SparseArray<UUID> workIds = new SparseArray<>();
    /**
     * Holds each observed LiveData by work id so that stopObservingWork can find it and detach it.
     */
    private HashMap<UUID, LiveData<WorkInfo>> workLiveData = new HashMap<>();
    /**
     * Called with true after every progress or end update; any exception it throws is printed and
     * ignored.
     */
    private Consumer<Boolean> listener = null;


    /**
     * Serves every observed work at once, telling them apart only by a reverse lookup of the work
     * id.
     */
    private Observer<WorkInfo> workObserver = new Observer<WorkInfo>() {
        @Override
        public void onChanged(WorkInfo workInfo) {
            if (workInfo == null) {
                MzLog.debugWithTag(TAG, " workInfo null");
                return;
            }

            int actionBaseType = indexOfWork(workInfo.getId());
            MzLog.debugWithTag(TAG, "onChanged actionBaseType " + actionBaseType);
            // A work id that was never registered gives -1 and is ignored.
            if (actionBaseType < 0) {
                return;
            }

            WorkInfo.State workState = workInfo.getState();
            if (workState == WorkInfo.State.SUCCEEDED ||
                    workState == WorkInfo.State.FAILED || workState == WorkInfo.State.CANCELLED) {
                MzLog.debugWithTag(TAG, " workState " + workState + " actionBaseType = " + actionBaseType);
                // Status 2 marks success, and -1 marks failure or cancellation;
                // showFinishedNotification counts both as finished.
                ICloudAction iCloudAction = (ICloudAction) getTask(actionBaseType).clone();
                iCloudAction.setDownloadStatus(workState == WorkInfo.State.SUCCEEDED ? 2 : -1);
                putTask(actionBaseType, iCloudAction);

                if (ICloudService.this.listener != null) {
                    try {
                        ICloudService.this.listener.accept(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                showFinishedNotification();
                // Detaches this work's LiveData so that no further callbacks arrive for it. Its
                // entry in workIds stays.
                stopObservingWork(workInfo.getId());

            } else {
                // The works publish with setProgressAsync, which fills getProgress(); the output
                // data stays empty until the work ends.
                Data progress = workInfo.getProgress();
                if (progress == null) {
                    return;
                }
                ICloudAction baseAction = getTask(actionBaseType);
                ICloudAction iCloudAction = (ICloudAction) baseAction.clone();
                long progressLen = 0;
                // Example for photos: 500 already downloaded plus a reported item of 200 gives
                // 700.
                if (actionBaseType == 1) {
                    // Each step reports one photo's length: add it to what is already done.
                    progressLen = baseAction.getDownloadedLen() + progress.getLong("key_photo_item_len", 0);
                } else if (actionBaseType == 0) {
                    int itemCount = progress.getInt("key_contact_item_count", 0);
                    if (itemCount > 0) {
                        // The count is the running total of imported contacts.
                        progressLen = baseAction.getTotalLen() / baseAction.getItemCount() * itemCount;
                    }
                }

                iCloudAction.setDownloadedLen(progressLen);
                putTask(actionBaseType, iCloudAction);

                showProgressNotification();

                if (ICloudService.this.listener != null) {
                    try {
                        ICloudService.this.listener.accept(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    /**
     * From API 26 on, reuses the "Migration default" channel if it exists, or creates it at low
     * importance. If creation throws a NullPointerException, the field is reset and null is
     * returned.
     */
    private NotificationChannel createChannel(NotificationManager nm) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationChannel = nm.getNotificationChannel("Migration default");
            if (notificationChannel == null) {
                notificationChannel = new NotificationChannel("Migration default", MigrationConstants.getDefaultName(ICloudService.this), NotificationManager.IMPORTANCE_LOW);
                notificationChannel.setDescription("this is default Migration channel");
                try {
                    nm.createNotificationChannel(notificationChannel);
                } catch (NullPointerException e) {
                    MzLog.debugWithTag(TAG, " e " + e.toString());
                    notificationChannel = null;
                }
            }
        }
        return notificationChannel;
    }

    /**
     * Sums progress and total over all tasks into one bar under notification id 10. Both sums are
     * scaled to a percentage before being shown.
     */
    private void showProgressNotification() {
        long totalSize = 0;
        long progressSize = 0;
        for (ICloudAction action : tasks.values()) {
            progressSize += action.getDownloadedLen();
            totalSize += action.getTotalLen();
        }

        String title = getString(R.string.data_sync);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel(notificationManager);
        }

        MzLog.debugWithTag(TAG, "totalSize " + totalSize + ", progressSize " + progressSize);

        Notification notification =
                new NotificationCompat.Builder(this, "Migration default")
                        .setContentTitle(title)
                        .setSmallIcon(R.drawable.ic_file_xcloud)
                        .setProgress(totalSize > 0 ? 100 : 0, totalSize > 0 ? (int) (progressSize * 100 / totalSize) : 0, false)
                        .build();
        notificationManager.notify(10, notification);

    }

    /**
     * Posts only when every task has status 2 or -1. Because it reuses id 10, it replaces the
     * progress bar, and tapping it dismisses it.
     */
    private void showFinishedNotification() {
        long totalSize = 0;
        int finishedActionCount = 0;
        for (ICloudAction action : tasks.values()) {
            totalSize += action.getTotalLen();

            int actionResult = action.getDownloadStatus();
            if (actionResult == 2 || actionResult == -1) {
                finishedActionCount++;
            }

            int resultCode = action.getDownloadStatus();
        }

        if (finishedActionCount < tasks.size()) {
            return;
        }

        String title = getString(R.string.sync_finished);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel(notificationManager);
        }
        // The size shown is the sum of every task's total length, whether or not that task
        // succeeded.
        FileUtils.FileSizeInfo info = FileUtils.formatSize(totalSize);
        Notification notification =
                new NotificationCompat.Builder(this, "Migration default")
                        .setContentTitle(title)
                        .setContentText(getString(R.string.sync_success_file_size, info.value + info.unit))
                        .setSmallIcon(R.drawable.ic_file_xcloud)
                        .setAutoCancel(true)
                        .build();
        notificationManager.notify(10, notification);
    }

    /**
     * Scans linearly and returns the key of the first entry holding this UUID, or -1 for null or
     * no match.
     */
    public int indexOfWork(UUID id) {
        int result = -1;
        if (id == null) {
            return result;
        }

        for (int i = 0; i < workIds.size(); i++) {
            UUID itemId = workIds.valueAt(i);
            if (itemId != null && itemId.equals(id)) {
                result = workIds.keyAt(i);
                break;
            }
        }

        MzLog.debugWithTag(TAG, " result " + result + " id " + id + " uuid map " + workIds.toString());

        return result;
    }

    /**
     * The service is the lifecycle owner, so LiveData drops these observers on its own when the
     * service is destroyed. A null uuid does nothing.
     */
    public void observeWork(int actionBaseType, UUID uuid) {
        if (uuid != null) {
            LiveData<WorkInfo> liveData = WorkManager.getInstance(this).getWorkInfoByIdLiveData(uuid);
            liveData.observe(this, workObserver);
            workLiveData.put(uuid, liveData);
            workIds.put(actionBaseType, uuid);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        super.onBind(intent);
        MzLog.debugWithTag(TAG, "onBind ");
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        MzLog.debugWithTag(TAG, "onCreate ");

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // These seeded keys are the only ones tasks ever holds, since putTask replaces existing
        // keys and never adds new ones.
        tasks.put(0, new ContactsAction(this));
        tasks.put(1, new PhotoAction(this));

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MzLog.debugWithTag(TAG, "onDestroy ");
        tasks.clear();
        workIds.clear();
        listener = null;
    }

    /**
     * Removes every observer this service registered on that LiveData; an unknown or null id does
     * nothing.
     */
    public void stopObservingWork(UUID uuid) {
        if (uuid != null) {
            LiveData<WorkInfo> liveData = workLiveData.remove(uuid);
            if (liveData != null && liveData.hasObservers()) {
                liveData.removeObservers(this);
            }
        }
    }

    public int getTaskCount() {
        return tasks.size();
    }

    public ICloudAction getTask(int position) {
        return tasks.get(position);
    }

    /**
     * Returns the map's live values view, so later putTask calls show through it.
     */
    public Collection<ICloudAction> getTasks() {
        return tasks.values();
    }

    public void setListener(Consumer<Boolean> listener) {
        this.listener = listener;
    }

    public void clearListener() {
        this.listener = null;
    }

    /**
     * Map.replace changes the value only when the key is already present; it needs API 24, hence
     * the suppressed lint check.
     */
    @SuppressLint("NewApi")
    public void putTask(int position, ICloudAction task) {
        tasks.replace(position, task);
    }
}
