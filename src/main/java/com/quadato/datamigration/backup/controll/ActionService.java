/*
 * Bound service that owns the backup and restore worker. A client sets the request and a weak
 * handler, then calls startWorkThread, which stops and releases any previous BackupWorkThread
 * before starting a new one. stopAction halts the worker and its current action, deletes that
 * action's record during a backup, and posts message 7 with the deleted records to the handler. It
 * then calls stopNormally, which writes the current record's size and config on an io thread
 * unless the request is a restore or a backup whose worker reports it is stopped. onDestroy stops
 * the worker and disposes that background write.
 */
package com.quadato.datamigration.backup.controll;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.quadato.datamigration.backup.data.ActionRequest;
import com.quadato.datamigration.backup.data.RecordItem;
import com.quadato.datamigration.backup.utils.AppLog;
import com.quadato.datamigration.backup.utils.BackupUtils;

import io.reactivex.disposables.Disposable;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.schedulers.Schedulers;

import app.backup.BackupConfig;
import app.backup.apps.AppAction;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ActionService extends Service {
    private ActionRequest request;
    private Context context;
    /**
     * Replaced on each startWorkThread; the service reads currentAction from it to stop or save
     * the running action.
     */
    private BackupWorkThread workThread;
    private Disposable disposable;
    /**
     * Weak, so the service does not keep a UI handler alive; null until setHandler runs, and get()
     * may return null afterwards.
     */
    private WeakReference<Handler> handlerRef;

    @Override
    public void onCreate() {
        AppLog.logDebugTagged("ActionService", "start backup and recover service");
        context = BackupConfig.getAppContext();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Not sticky: if the system kills the service it is not recreated; work is driven through
        // the binder, not through start intents.
        return START_NOT_STICKY;
    }

    public void startWorkThread() {
        // A previous worker is flagged stopped and released before its replacement is created.
        if (workThread == null) {
            AppLog.logDebugTagged("ActionService", ">>>>>>>mActionRequest = " + request + ",    mWorkThread = " + workThread);
        } else {
            workThread.setStopped(true);
            workThread.release();
        }

        // request and handlerRef are passed as they stand, so setRequest and setHandler must have
        // run first.
        workThread = new BackupWorkThread(context, request, handlerRef);
        workThread.start();
    }

    public void stopNormally() {
        // Needs a request set: it is read here without a null check.
        int actionType = request.getActionType();
        // workThread is read only once it is known (it was read before the null check below).
        if (actionType == 1
                || (actionType == 0
                && workThread != null && workThread.isStopped())) {
            AppLog.logDebugTagged("ActionService", "interrupt request type is " + actionType);
            return;
        }

        AppLog.logDebugTagged("ActionService", "normal stop.");
        ActionBase currentAction = null;
        // With no worker, or no current action, the method returns without saving anything.
        if (workThread != null) {
            workThread.setStopped(false);
            currentAction = workThread.currentAction;
        }
        if (currentAction == null) {
            return;
        }

        final RecordItem recordItem = currentAction.recordItem;

        disposable = Observable.create(new ObservableOnSubscribe() {
            @Override
            public void subscribe(ObservableEmitter emitter) {
                if (recordItem == null) {
                    return;
                }

                // An uninitialized record, or one still showing the placeholder size text, is
                // measured from its folder first. A folder totalling 2048 bytes gets a formatted
                // size and its config written; an empty folder (0 bytes) gets the size set but no
                // config written.
                if (!recordItem.isInitialized() || "-- --KB".equals(recordItem.getRecordSize())) {
                    long recordSize = BackupUtils.getFolderSize(new File(recordItem.getRecordDir()));
                    recordItem.setRecordSize(BackupUtils.formatFileSize(BackupConfig.getAppContext(), recordSize, false));
                    if (recordSize > 0) {
                        try {
                            BackupConfig.writeRecordConfig(recordItem);
                        } catch (Exception e) {
                            AppLog.logErrorTagged("ActionService", "exception when writeRecordInfo . " + e);
                        }
                    }
                } else {
                    try {
                        BackupConfig.writeRecordConfig(recordItem);
                    } catch (Exception e) {
                        AppLog.logErrorTagged("ActionService", "exception when writeRecordInfo . " + e);
                    }
                }
            }
        }).subscribeOn(Schedulers.io())
                .subscribe();
    }

    public void stopAction() {
        ActionBase currentAction = null;
        if (workThread != null) {
            workThread.setStopped(true);
            currentAction = workThread.currentAction;
            if (currentAction != null) {
                currentAction.markStopped();
            }
            AppLog.logDebugTagged("ActionService", ">>>>>>>>>stop current action = " + currentAction);
        }

        // Without a request nothing is deleted or saved and no message is posted.
        if (request == null) {
            AppLog.logDebugTagged("ActionService", "mActionRequest is null.");
            return;
        }

        if ((currentAction instanceof AppAction) && request.getActionType() == 0) {
            BackupConfig.deleteAppConfig(currentAction.recordItem.getRecordDir());
        }
        // For a restore the list stays empty, so nothing is deleted and the handler receives an
        // empty list.
        ArrayList<RecordItem> records = new ArrayList<>();
        if (request.getActionType() == 0 && currentAction != null) {
            records.add(currentAction.recordItem);
        }

        BackupUtils.deleteRecords(records);
        // No handler was set when the run never started.
        Handler handler = handlerRef != null ? handlerRef.get() : null;
        if (handler != null) {
            // Message what 7 carries the list of removed records as obj.
            handler.obtainMessage(7, records).sendToTarget();
        }

        // Called after setStopped(true); it returns at once for a restore, and for a backup when
        // the worker reports itself stopped.
        stopNormally();
    }

    public void setSuspended(boolean suspended) {
        if (workThread == null) {
            return;
        }
        workThread.setRunning(suspended);
    }

    @Override
    public void onDestroy() {
        AppLog.logDebugTagged("ActionService", "ActionService onDestroy");
        request = null;

        if (workThread != null) {
            // The worker is stopped, released and dropped, so a later startWorkThread starts
            // fresh.
            workThread.setRunning(false);
            workThread.setStopped(true);
            workThread.release();
            workThread = null;
        }

        if (disposable != null) {
            // Cancels a record write from stopNormally that may still be pending.
            disposable.dispose();
        }

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder, and every one returns this same service instance.
        return new LocalBinder();
    }

    public void setHandler(WeakReference<Handler> handler) {
        handlerRef = handler;
    }

    public void setRequest(ActionRequest request) {
        this.request = request;
    }

    public void startForegroundNotification(int id, Notification notification) {
        startForeground(id, notification);
    }

    /**
     * Package-private callback implemented by callers such as DemoWorkService and passed to
     * ActionBase.setListener.
     */
    interface ActionListener {
        void onIncrease();

        void onFail(Object... args);
    }

    public class LocalBinder extends Binder {
        public ActionService getService() {
            return ActionService.this;
        }
    }
}
