/*
 * Builds a list of actions from the request's selected items through ActionFactory, then runs them
 * one at a time on this thread and reports each stage to a Handler as integer-coded messages.
 * Overall progress lives in shared fields: each action gets an equal share of 95 (action type 0)
 * or 100, and a listener installed on each action advances progress inside that share. Other
 * threads end the run through setStopped, and the `stopped` flag is checked between actions and
 * steps. After the loop, type 0 zips the record directory, and a failed zip pauses on a FlagWaiter
 * until setRunning records whether to retry. release drops all references and belongs after the
 * run, because run reads the request without null checks.
 */
package com.quadato.datamigration.backup.controll;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.quadato.datamigration.backup.data.ActionRequest;
import com.quadato.datamigration.backup.data.ItemInfo;
import com.quadato.datamigration.backup.data.RecordItem;
import com.quadato.datamigration.backup.exception.BackupException;
import com.quadato.datamigration.backup.exception.UnSupportedType;
import com.quadato.datamigration.backup.ui.ItemContentViewData;
import com.quadato.datamigration.backup.utils.AppLog;
import com.quadato.datamigration.backup.utils.BackupUtils;
import com.quadato.datamigration.backup.utils.DataServiceFlags;
import com.quadato.datamigration.backup.utils.FlagWaiter;
import com.quadato.datamigration.backup.utils.StorageHelper;
import com.quadato.datamigration.backup.utils.StorageUtils;
import com.quadato.datamigration.backup.utils.ZipUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.backup.BackupConfig;
import app.backup.apps.AppAction;
import backup.select.SelectionState;
import backup.factory.ActionFactory;
import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

public class BackupWorkThread extends Thread {
    /**
     * The action being run. The per-action listener and the finally block read it, and release may
     * null it, so code after runStep checks it again.
     */
    protected ActionBase currentAction;
    /**
     * Floor of the previous progressPart inside the current action. shouldReportProgress measures
     * the new value against it.
     */
    private int lastReportedProgress = 0;
    private ArrayList<ActionBase> actions;
    private WeakReference<Handler> handlerRef;
    private Context context;
    private ActionRequest request;
    private boolean stopped;
    private boolean lastActionOk = true;
    private boolean finished = false;
    /**
     * Overall progress in percent, built as baseProgress plus the current action's share so far.
     */
    private double progress = 0;
    /**
     * Record directory, set only when the record item is initialized. The delete paths use it.
     */
    private String backupPath = null;
    private double baseProgress;
    /**
     * Handshake between zipBackupWithRetry, which waits on it, and setRunning, which acts only
     * while it is signaled.
     */
    private FlagWaiter runState = new FlagWaiter();


    /**
     * Marks the current action stopped and detaches its listener and callback, so later onIncrease
     * calls see a null currentAction and return.
     */
    public void release() {
        if (actions != null) {
            actions.clear();
            actions = null;
        }
        if (currentAction != null) {
            currentAction.uiCallback = null;
            currentAction.recordItem = null;
            currentAction.setListener(null);
            currentAction.markStopped();
            currentAction = null;
        }
        if (request != null) {
            request.clearItems();
            request = null;
        }
    }


    public interface StepListener {
        void onStep();


        void onFailed();
    }

    /**
     * The Handler is held weakly, so once it is collected every sendMessage variant returns false
     * and the run continues silently.
     */
    public BackupWorkThread(Context context, ActionRequest request,
                            WeakReference<Handler> handlerRef) {
        super();
        this.context = context;
        this.request = request;
        this.stopped = false;
        this.handlerRef = handlerRef;
    }

    /**
     * Returns how many equal progress shares the run is split into. An app item (type 6) adds one
     * action plus size−1 extra shares, because each app step is worth a whole share. Example: one
     * contacts item and an app item with 4 apps gives 2 actions + 3 = 5 shares. partCount is
     * overwritten, not summed, for each app item.
     */
    private int createActionList(List<ItemContentViewData> items) {
        actions = new ArrayList<ActionBase>();
        int partCount = 0;
        int viewType;
        for (int i = 0; i < items.size(); i++) {
            ItemContentViewData view = items.get(i);
            viewType = view.getType();
            AppLog.logDebugTagged("WorkThread", ">>>>>>>>itemType = " + viewType
                    + " mActionRequest " + request + " mCurrentAction " + currentAction);
            // Stopping while the list is being built abandons the remaining items and marks the
            // run failed.
            if (stopped || request == null) {
                if (currentAction != null) {
                    sendMessage(5, currentAction.uiCallback);
                }
                lastActionOk = false;
                break;
            }
            ActionBase action = null;
            try {
                if (viewType == 6) {
                    ItemInfo itemInfo = findItemInfo(viewType, false);

                    action = ActionFactory.create(context, viewType,
                            request.getRecordItem(), itemInfo, items.get(i));
                    partCount = items.get(i).getAppDataList().size() - 1;
                    AppLog.logDebugTagged("WorkThread", "partCount = " + partCount);
                    actions.add(action);
                } else if (viewType == 5) {
                    // System settings (type 5) expand into one action per setting type, each
                    // looked up by its sub view type instead of the view type.
                    for (Integer type : items.get(i).getSystemSettingTypes()) {
                        ItemInfo itemInfo = findItemInfo(type, true);
                        action = ActionFactory.create(context, type,
                                request.getRecordItem(), itemInfo, view);
                        actions.add(action);
                    }
                } else {
                    action = ActionFactory.create(context, viewType,
                            request.getRecordItem(),
                            findItemInfo(viewType, false),
                            items.get(i));
                    actions.add(action);
                }
            } catch (UnSupportedType e) {
                // An unsupported item is reported to the UI as message 6 carrying its view, and
                // the loop moves on to the next item.
                AppLog.logDebugTagged("WorkThread", "createActionList -> " + e);
                lastActionOk = false;
                finished = false;
                SelectionState message = new SelectionState();
                message.setView(view);
                sendMessage(6, message);
                // The unsupported type gets no action (its null was added and the run loop threw
                // on it).
            }
        }
        return actions.size() + partCount;
    }

    /**
     * Counters shared by all system-setting actions, so the UI shows one running count across
     * them. run resets both.
     */
    private int sysSettingsCount;
    private int sysSettingsFailed;

    public void run() {
        // The service flag is raised here and cleared in the finally block, whatever way the run
        // ends.
        DataServiceFlags.updateServiceFlag(context, true);
        int actionCount = createActionList(request.getItems());

        // Type 0 leaves 5 points unused because zipBackup adds 5 after zipping. Example: 5 shares
        // in type 0 gives part = 95 / 5 = 19.
        final int precent = request.getActionType() == 0 ? 95 : 100;
        final double part = (double) precent / actionCount;

        AppLog.logDebugTagged("WorkThread", ">>>>>>>part = " + part);
        Iterator<ActionBase> i = actions.iterator();
        // Message 0 marks the start of the run. Message 1 later announces each action, 4 marks an
        // action's success and 5 its failure.
        sendMessage(0, null);
        progress = 0;
        sysSettingsCount = 0;
        sysSettingsFailed = 0;

        if (request.getRecordItem().isInitialized()) {
            backupPath = request.getRecordItem().getRecordDir();
        }

        try {
            while (i.hasNext() && !stopped) {
                try {
                    currentAction = i.next();
                    //发送currentAction给handler
                    sendMessage(1, currentAction.uiCallback);
                    AppLog.logDebugTagged("WorkThread", ">>>>>>>>>>>currentAction = "
                            + currentAction);
                    if (stopped) {//检测点1
                        finished = false;
                        break;
                    }

                    baseProgress = progress;//progress是progressBar的进度
                    // The returned count is the number of steps the action expects, and onIncrease
                    // divides by it.
                    final double count = currentAction.runStep(request.getActionType());
                    AppLog.logDebugTagged("WorkThread", ">>>>>>>mCurrent count = " + count);
                    if (currentAction == null) {
                        continue;
                    }


                    // A new listener per action, so stepCount and progressPart restart at zero for
                    // each action.
                    currentAction.setListener(new ActionService.ActionListener() {
                        private int stepCount = 0;//当前保存的步骤
                        private double progressPart = 0;

                        @Override
                        public void onIncrease() {

                            stepCount++;
                            // The floor is taken before progressPart is recomputed, so a report
                            // fires once the new value is a whole point past the previous one.
                            // Example: part 2, count 8 gives steps of 0.25. At step 4 the last
                            // value is floor(0.75) = 0 and the new one is 1.0, so it reports. At
                            // step 5 the last value is 1 and the new one 1.25, so it does not.
                            lastReportedProgress = (int) Math.floor(progressPart);

                            ActionBase action = currentAction;
                            if (action == null) {
                                return;
                            }

                            // notify system setting progress
                            if (action.uiCallback.isSpecialType()) {
                                sysSettingsCount++;
                            }
                            sendSysSettingsProgress(stepCount);

                            // For an AppAction each step is worth a whole share. Other actions
                            // split one share over the count returned by runStep. Example: part =
                            // 5, count = 4, after 2 steps progressPart = 2.5.
                            if (currentAction instanceof AppAction) {
                                progressPart = (double) stepCount * part;
                            } else {
                                progressPart = ((double) stepCount / count) * part;
                            }

                            progress = baseProgress + progressPart;

                            if (shouldReportProgress(progressPart)) {
                                double prog = progress;
                                sendMessage(2, (int) prog);
                            }
                        }

                        @Override
                        public void onFail(Object... args) {
                            // A failed app action (type 6) gets itemIndex 1 before the failure
                            // goes to the UI.
                            lastActionOk = false;
                            if (currentAction.uiCallback.getType() == 6) {
                                currentAction.uiCallback.itemIndex = 1;
                                AppLog.logDebugTagged("WorkThread", "app recover failed.");
                            }
                            sendMessage(5, currentAction.uiCallback);
                        }
                    });

                    try {
                        switch (request.getActionType()) {
                            // Type 0 prepares and saves the record.
                            case 0:
                                currentAction.prepare();
                                currentAction.saveRecord();
                                currentAction.setFinished(true);
                                break;
                            // Type 1 first sends a zero step count, or the global count for system
                            // settings, then executes.
                            case 1:

                                sendSysSettingsProgress(0);
                                currentAction.execute();

                                currentAction.setFinished(false);

                                break;
                            // Type -1 runs nothing and only sends a selection state of 2.
                            case -1:
                                SelectionState msg = new SelectionState(2);
                                sendMessage(6, msg);
                                break;
                        }
                        lastActionOk = true;
                        // App info is written into the record directory only for app actions of
                        // type 0 that were not stopped.
                        if (currentAction instanceof AppAction && request.getActionType() == 0
                                && !stopped) {
                            BackupConfig.writeAppInfoConfig(currentAction.uiCallback.getAppDataList(),
                                    currentAction.recordItem.getRecordDir());
                        }
                    } catch (BackupException e) {
                        // The failed action is taken from the exception, which may differ from
                        // currentAction. Its record info is still saved before the failure is
                        // reported.
                        final ActionBase currentaction = e.getExceptionAction();

                        AppLog.logDebugTagged("WorkThread", ">>>>>>>>>currentaction = "
                                + currentaction + "type =" + currentaction.itemInfo.getItemType() + " is failed>>>>failed count = " + currentaction.stepIndex);
                        if (currentaction.uiCallback.isSpecialType()) {
                            sysSettingsFailed++;
                        }
                        AppLog.logDebugTagged("WorkThread", ">>>>>>>>mSysSettingsFailed = " + sysSettingsFailed);
                        currentaction.saveRecordInfo();
                        sendMessage(5, currentaction.uiCallback);
                        lastActionOk = false;
                    }
                    //不能仅仅判断小的循环，也要能够从大的循环中退出
                    if (stopped) {
                        break;
                    } else {
                        if (lastActionOk) {
                            sendMessage(4, currentAction.uiCallback);
                        }
                    }
                } catch (BackupException e) {
                    AppLog.logThrowableTagged("WorkThread", e);
                    sendMessage(5, currentAction.uiCallback);
                    lastActionOk = false;
                } catch (Exception e) {
                    AppLog.logErrorTaggedWithException("WorkThread",
                            "current action is " + currentAction.itemInfo, e);
                    sendMessage(5, currentAction.uiCallback);
                    lastActionOk = false;
                }
            }
        } catch (Exception e) {
            AppLog.logErrorTagged("WorkThread", "run -> " + e);
        } finally {
            DataServiceFlags.updateServiceFlag(context, false);
            finished = true;

            AppLog.logDebugTagged("WorkThread", "final mProgress = " + progress);
            // A stopped run, or one whose action list was empty, deletes the partial record
            // directory.
            if (stopped || currentAction == null) {

                if (!TextUtils.isEmpty(backupPath)) {
                    BackupUtils.deleteDirectory(backupPath);
                }
            } else {
                if (request.getActionType() == 0) {
                    // zipBackupWithRetry returns true only when zipping was abandoned (no space or
                    // stopped). The early return then skips the completion messages. A successful
                    // zip returns false and falls through.
                    if (!currentAction.recordItem.getItemInfos().isEmpty()
                            && zipBackupWithRetry()) {
                        return;
                    }
                } else {
                    if (request.getRecordItem().isInitialized()) {
                        // Types other than 0 delete the path named by the request's file name once
                        // the record item is initialized.
                        BackupUtils.deleteDirectory(request.getFileName());
                    }
                }


                // Within 0.001 of 100 counts as complete and sends an exact 100. Type 0 tops out
                // near 95 here, so this only fires for the other types.
                double pos = Math.abs(progress - 100);
                if (pos <= 0.001) {
                    sendMessage(2, 100);
                }
                if (request != null
                        && request.getActionType() == 0) {
                    //恢复不需要刷新MediaScanner
                    scanMediaFile(currentAction.recordItem.getRecordDir());
                }
                // Message 3 carries the finished record and is delayed 500 ms.
                SelectionState result = new SelectionState();
                result.setIndex(0);
                if (currentAction != null) {
                    result.setRecord(currentAction.recordItem);
                    sendMessageDelayed(3, result, 500L);
                }
            }
        }
    }


    // true once the progress has advanced at least one whole step past the last report
    private boolean shouldReportProgress(double nextStepProgress) {
        int limit = 1;//progress 每个区间加1
        if (nextStepProgress - lastReportedProgress >= limit) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * On ZipException it checks free space on the storage holding backupPath. Below 200 MiB
     * (209715200 bytes) it sends message 12 with true, deletes the output and gives up. Otherwise
     * it sends message 12 with false and waits for the retry decision. Each retry recurses, adding
     * a stack frame.
     */
    private boolean zipBackupWithRetry() {
        try {
            return zipBackup();
        } catch (ZipException e) {
            AppLog.logDebugTagged("WorkThread", "zip failed..." + e);
            long availableSize;
            if (backupPath.contains(StorageUtils.getStoragePath())) {
                availableSize = StorageUtils.getInternalAvailableSize();
            } else {
                availableSize = StorageHelper.getInstance().getAvailableSize();
            }

            if (availableSize < 209715200L) {
                AppLog.logDebugTagged("WorkThread", "zip failed : none space!");
                sendMessage(12, true);
                deleteZipFile();
                return true;
            }
            sendMessage(12, false);
            // wait until the user decides whether to retry
            runState.signal();
            runState.await();
            if (stopped) {
                AppLog.logDebugTagged("WorkThread", "stop backup, del zip files.");
                deleteZipFile();
                return true;
            }
            AppLog.logDebugTagged("WorkThread", "Retry backup zip.");
            return zipBackupWithRetry();
        }
    }

    /**
     * Returns false when zipping succeeds, which the caller treats as "not abandoned". ZipFile
     * runs in the calling thread, and its progress monitor goes out with message 11, with the
     * current progress as arg1, so the UI can poll it.
     */
    private boolean zipBackup() throws ZipException {

        RecordItem recordItem = currentAction.recordItem;
        File recordDir = new File(recordItem.getRecordDir());
        String fileName = ZipUtils
                .resolveZipPath(recordDir, null);
        ZipFile zipFileWrapper = new ZipFile(fileName);
        zipFileWrapper.setRunInThread(false);
        sendMessage(11, zipFileWrapper.getProgressMonitor(), (int) progress, -1);
        // The record size is measured from the directory before it is zipped.
        recordItem.setRecordSize(BackupUtils.
                formatFileSize(context, BackupUtils.getFolderSize(recordDir), true));
        // The record's encrypted string and account name go to ZipUtils.zipFile along with the
        // directory.
        String zipFile = ZipUtils.zipFile(zipFileWrapper, recordDir,
                recordItem.toEncryptedString(), recordItem.getAccountNameOrEmpty());
        AppLog.logDebugTagged("WorkThread", "zip file = " + zipFile
                + "; size = " + recordItem.getRecordSize());
        // Fills the 5 points that run held back for type 0.
        sendMessage(2, (int) progress + 5);
        return false;
    }

    /**
     * Removes both the zip beside backupPath and the record directory itself.
     */
    private void deleteZipFile() {
        File file = new File(backupPath + ".zip");
        if (file.exists()) {
            file.delete();
        }
        BackupUtils.deleteDirectory(backupPath);
    }

    // find the given ItemInfo
    private ItemInfo findItemInfo(int itemType, boolean special) {
        for (ItemInfo info : request.getRecordItem().getItemInfos()) {
            if (stopped) {
                if (currentAction != null) {
                    sendMessage(5, currentAction.uiCallback);
                }
                lastActionOk = false;
                break;
            }
            if (info != null) {
                int infoType = special ? info.getSubViewType() : info.getViewType();
                if (infoType == itemType) {
                    return info;
                }
            }
        }
        return null;
    }

    /**
     * Broadcasts a media-scan request for the record directory and does nothing if the directory
     * does not exist.
     */
    private void scanMediaFile(String path) {
        File file = new File(path);
        if (file.exists()) {
            Intent i = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri uri = Uri.fromFile(file);
            i.setData(uri);
            context.sendBroadcast(i);
        }
    }

    /**
     * Returns false without sending when the Handler has been collected.
     */
    private boolean sendMessage(int id, Object msg) {
        Handler handler = handlerRef.get();
        if (handler == null) {
            return false;
        }

        handler.obtainMessage(id, msg).sendToTarget();
        return true;
    }

    /**
     * Same as above but fills arg1 and arg2 of the message.
     */
    private boolean sendMessage(int id, Object msg, int arg1, int arg2) {
        Handler handler = handlerRef.get();
        if (handler == null) {
            return false;
        }
        handler.obtainMessage(id, arg1, arg2, msg).sendToTarget();
        return true;
    }

    /**
     * Posts the message after delayMillis, on the Handler current at the time of the call.
     */
    private boolean sendMessageDelayed(int id, Object msg, long delayMillis) {
        Handler handler = handlerRef.get();
        if (handler == null) {
            return false;
        }
        handler.sendMessageDelayed(Message.obtain(handlerRef.get(), id, msg),
                delayMillis);
        return true;
    }

    /**
     * Sends message 8 with the step count as arg1. For system-setting actions the shared
     * sysSettingsCount replaces the per-action count.
     */
    private void sendSysSettingsProgress(int stepCount) {

        if (currentAction.uiCallback.isSpecialType()) {
            // system settings use the global counter for the UI
            AppLog.logDebugTagged("WorkThread", ">>>>>>mSysSettingsIncrease = "
                    + sysSettingsCount);
            stepCount = sysSettingsCount;
        }
        currentAction.uiCallback.setFlag(true);
        sendMessage(8, currentAction.uiCallback,
                stepCount, -1);
    }

    public boolean isStopped() {
        return stopped;
    }

    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }

    /**
     * Has effect only while a failed zip is waiting. It resets the waiter and stops the run unless
     * a retry was chosen. Called at other times it changes nothing.
     */
    public void setRunning(boolean zipFailRetry) {
        if (runState.isSignaled()) {
            runState.reset();
            this.stopped = !zipFailRetry;
        }
    }
}
