/*
 * Keeps one process-wide registry of migration actions and coordinates them through a session. It
 * builds the action set, chooses which list callers see, decides when each action may send, folds
 * action statuses, byte counts and progress weights into overall values, and clears cache files.
 * Actions live in up to three lists: a full sender list, a working list `mActionList` that
 * `switchActionList` may point at another list, and a continue list rebuilt from database records
 * on an io thread. Most methods first read the role from `MigrationConfig` and the result of
 * `WlanProtocol.compareCapability()` to pick a list, so the same call can see different actions on
 * the two sides. `getInstance` must come first, and each action created receives whatever handler
 * reference `setHandler` has stored by then.
 */
package com.quadato.datamigration.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;
import androidx.lifecycle.MutableLiveData;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.migration.action.AppTransferAction;
import app.migration.action.PackageMapHelper;
import app.migration.action.ReportAppAction;

import app.blacklist.BlackListHelper;

import bookmark.BookmarkAction;

import app.calllog.CallLogAction;

import app.migration.MigrationConfig;

import confirm.ConfirmAction;

import app.receiver.DbDataSource;
import app.receiver.ReceiverAction;
import app.receiver.SenderAction;
import app.receiver.SenderConnection;

import app.documents.DocumentsAction;

import app.gallery.GalleryAction;

import generic.GenericAction;

import app.migration.micromsg.MicroMsgAction;

import transfer.ActionEvent;
import transfer.MigrationItem;
import transfer.TransferManager;

import setting.SettingAction;

import sms.SmsAction;

import backup.settings.SystemSettingsAction;

import video.backup.VideoBackupAction;

import sms.SmsVMsgAction;

import app.wlan.HeaderSet;
import app.wlan.WlanProtocol;

import com.quadato.datamigration.util.EnvironmentUtil;
import com.quadato.datamigration.util.FileUtils;
import com.quadato.datamigration.util.MzLog;
import com.quadato.datamigration.util.PackageUtils;
import com.quadato.datamigration.util.SystemUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Predicate;
import java.util.function.ToLongFunction;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

public class ActionManager {
    /**
     * Stored under `sInstanceLock` in `getInstance`; volatile so threads reading it without the
     * lock see the written reference.
     */
    private static volatile ActionManager sInstance;
    private static final Object sInstanceLock = new Object();
    /**
     * Guards structural changes made by `addAction` and `removeAction`, and the pass in
     * `pauseAllActions`; the other list walks in this class do not take it.
     */
    private static final Object sListLock = new Object();

    /**
     * Carries the continue flag to UI observers. `setValue` is only accepted on the main thread,
     * so `resetAllActions` and `resetActions`, which call it directly, must run there;
     * `setContinueState` hops to the main thread itself.
     */
    private MutableLiveData<Boolean> mContinueState;
    private Context mContext = null;

    private String mCacheDir = null;
    /**
     * Sum of `getTotalLength()` over the selected working-list actions, recomputed by
     * `updateTotalLength`; `getRemainingTime` uses it as the full job size.
     */
    private long mTotalLength = 0;
    private long mTransferredBytes = 0;
    /**
     * Set only by `recordPauseTime(true)`; `getRemainingTime` measures elapsed time from it.
     */
    private long mStartTime = 0;
    private long mEplapsedTime = 0;
    private long mLastUpdateTime = -1;
    /**
     * Once it holds a terminal reason, `setStatusReason` stops changing it until `resetState`
     * writes 200.
     */
    private int mStatusReason;
    /**
     * Overall status: 1 after `init` or a reset, recomputed by `updateMigrationStatus`; 4 and 5
     * are the finished codes per `isFinishedStatusCode`.
     */
    private int mStatus;
    /**
     * When true, `isConfirmEnabled` returns false; `resetState` clears it.
     */
    private boolean mReceiverOpenSoftBox = false;
    /**
     * Both this and `mContinueEnabled` must be true for `notifyCreateContinueActionList` to
     * rebuild the continue list; `resetAllActions` clears both.
     */
    private boolean mContinueReady = false;
    private boolean mContinueEnabled = false;
    /**
     * Filled by `notifyCreateContinueActionList` from stored records; `switchActionList(3)` makes
     * it the working list.
     */
    private ArrayList<ActionBase> mContinueActionList = null;

    /**
     * 1 after `init` and `startMigration`. Mode 2 makes `sendData` call `prepareRetransmission`
     * and makes `updateInsertToDbStatus` report all stored. Any mode other than 1 skips the batch
     * gate in `canSendData` on role 0 and changes where `getAction` looks. Volatile so writes are
     * seen on other threads.
     */
    private volatile int mMode;

    /**
     * Set true by `startMigration` and recomputed by `updateInsertToDbStatus`; read through
     * `isAllInsertedToDb`.
     */
    private volatile boolean mAllActionInsertToDb;

    /**
     * Creates the instance lazily. Only the first caller's context is used, and `init` keeps its
     * application context, so later context arguments have no effect.
     */
    public static ActionManager getInstance(Context context) {
        if (sInstance == null) {
            synchronized (sInstanceLock) {

                if (sInstance == null) {
                    sInstance = new ActionManager();
                    sInstance.init(context);
                }
            }
        }

        return sInstance;
    }

    /**
     * Splits 100 progress points evenly over the list the current role uses and gives the last
     * action the remainder, so a non-empty list's weights add up to 100. Example: 3 actions give
     * 100 / 3 = 33 to the first two and 100 - 66 = 34 to the last. 7 actions give 14 to each of
     * six and 16 to the last.
     */
    private void updateActionProgress() {
        int role = MigrationConfig.getInstance(mContext).getRole();
        if (role == 0) {
            int allActionNum = mSenderFullActionList.size();
            int progress;
            if (allActionNum > 0) {
                progress = 100 / allActionNum;
            } else {
                progress = 0;
            }
            int sumProgress = 0;
            for (int i = 0; i < allActionNum - 1; i++) {
                mSenderFullActionList.get(i).setProgressWeight(progress);
                sumProgress += progress;
            }
            if (allActionNum > 0) {
                mSenderFullActionList.get(allActionNum - 1).setProgressWeight(100 - sumProgress);
            }
        } else {
            // When the role is not 0, `addAction`, the only caller in this class, has just put the
            // action into `mActionList` or found it already there, so count is at least 1 here.
            final int count = mActionList.size();
            int progress = 100 / count;
            int sumProgress = 0;
            for (int i = 0; i < count - 1; i++) {
                mActionList.get(i).setProgressWeight(progress);
                sumProgress = sumProgress + progress;
            }
            mActionList.get(count - 1).setProgressWeight(100 - sumProgress);
        }
    }

    /**
     * Runs once from `getInstance`. Keeps the application context so the singleton holds no
     * shorter-lived context. It creates the empty lists, picks the cache directory and starts the
     * requests of the two helper singletons.
     */
    private void init(Context context) {
        mContext = context.getApplicationContext();
        // 初始化待执行Action列表
        mActionList = new ArrayList<ActionBase>();
        mSenderFullActionList = new ArrayList<ActionBase>();

        mContinueActionList = new ArrayList<ActionBase>();
        mStatus = 1;

        // `getExternalCacheDir()` returns null when shared storage is unavailable. The fallback
        // puts the cache under the Download folder, which `deleteCacheFiles` also clears.
        File cacheDir = mContext.getExternalCacheDir();
        if (cacheDir != null) {
            mCacheDir = cacheDir.getAbsolutePath() + "/DataMigration";
        } else {
            mCacheDir = EnvironmentUtil.getExternalStorageDirectory(mContext).getPath()
                    + "/Download/DataMigration";
        }
        BlackListHelper.getInstance(mContext).requestBlackListFromNet();
        PackageMapHelper.getInstance(mContext).requestPackageMapInfo();

        mMode = 1;
        mAllActionInsertToDb = false;
        mContinueListCreated = false;
        mContinueState = new MutableLiveData<Boolean>();
        // `postValue` rather than `setValue`, because `getInstance` may run off the main thread.
        mContinueState.postValue(false);
    }

    /**
     * Only `DocumentsAction` and `MicroMsgAction` are told to show their continue state; other
     * actions in the continue list are left untouched.
     */
    private static void showContinueAction(ActionBase action) {
        MzLog.debugWithTag("ActionManager", "getActionList showContinueActions true : " + action);
        if (action != null) {
            if (action instanceof DocumentsAction || action instanceof MicroMsgAction) {
                action.showContinue();
            }
        }
    }

    /**
     * Removes a leftover base.apk at a fixed path under external storage; the result of `delete()`
     * is not checked.
     */
    private void deleteMigrationApk() {
        File migrationApkFile = new File(EnvironmentUtil.getExternalStorageDirectory(mContext).getPath()
                + "/Android/data/com.meizu.datamigration/files" + File.separator + "base.apk");
        if (migrationApkFile.exists()) {
            MzLog.debugWithTag("ActionManager", " delete migrationApk " + migrationApkFile.getAbsolutePath());
            migrationApkFile.delete();
        }
    }

    /**
     * Used by `switchActionList(2)` to put each full-list action back to its defaults before a new
     * run.
     */
    private static void resetAction(ActionBase action) {
        MzLog.debugWithTag("ActionManager", "getActionList resetToDefault " + action);
        if (action != null) {
            action.resetStatus();
        }
    }

    /**
     * Get action by type.
     */
    public ActionBase getActionByType(int frontEndType) {
        // Front-end item types are translated by `MigrationItem.toActionType` before the lookup,
        // so callers holding UI item types use this rather than `getAction`.
        int backEndType = MigrationItem.toActionType(frontEndType);
        return getAction(backEndType);
    }

    /**
     * `getAction` may return null, but `canSendData` returns false for a missing action, so
     * `sendData` is only reached on an action that was found.
     */
    public void sendAction(int actionType) {
        ActionBase action = getAction(actionType);
        if (canSendData(actionType)) {
            action.sendData();
        }
    }

    /**
     * Try to get action corresponding to the type, if not found, return default
     * instead.
     */
    public ActionBase getActionByTypeOrDefault(int frontEndType) {
        // Same translation as `getActionByType`, falling back to the action registered under type
        // 767, which may itself be absent.
        int backEndType = MigrationItem.toActionType(frontEndType);
        return getActionOrDefault(backEndType);
    }

    /**
     * Keep trying to start all unstarted actions.
     */
    public void startUnstartedActions() {
        // Walks the list the current role uses. Calling it again only touches actions whose
        // `isStarted()` is still false.
        int role = MigrationConfig.getInstance(mContext).getRole();
        if (role == 0) {
            for (int i = 0; i < mSenderFullActionList.size(); i++) {
                ActionBase action = mSenderFullActionList.get(i);

                if (!action.isStarted()) {
                    action.start();
                }
            }
        } else {
            for (int i = 0; i < mActionList.size(); i++) {
                ActionBase action = mActionList.get(i);

                if (!action.isStarted()) {
                    action.start();
                }
            }
        }

    }

    /**
     * Matches by action type, not by identity, so a different object of the same type still finds
     * the working-list entry; returns -1 when no type matches.
     */
    public int indexOfAction(ActionBase action) {
        int type = action.getActionType();
        final int count = mActionList.size();

        for (int i = 0; i < count; i++) {
            if (mActionList.get(i).getActionType() == type)
                return i;
        }

        return -1;
    }

    /**
     * Type 265 is built as `SystemSettingsAction` in `createAction`, which the cast relies on.
     * Returns true only when that action exists and reports continue-apk state, after asking it to
     * continue the apk.
     */
    public boolean continueApkAction() {
        SystemSettingsAction systemSettingAction = (SystemSettingsAction) this
                .getAction(265);

        if (systemSettingAction == null)
            return false;

        boolean isContinueApkState = systemSettingAction.isContinueApkState();
        if (!isContinueApkState) {
            return false;
        } else {
            systemSettingAction.continueApk();
            return true;
        }
    }

    /**
     * The working list that most count, status and send methods walk. After `switchActionList` it
     * is the very same object as the sender or continue list, so adds, removes and `clear()`
     * through either field change both.
     */
    protected List<ActionBase> mActionList = null;
    /**
     * Every action `resetAllActions` creates for role 0 when capability compares as 0; role-0 code
     * paths use it instead of the working list.
     */
    private List<ActionBase> mSenderFullActionList = null;

    /**
     * Returns the working list, not the sender list, when the role is not 0.
     */
    public List<ActionBase> getSenderActionList() {

        int role = MigrationConfig.getInstance(mContext).getRole();
        if (role == 0) {
            return mSenderFullActionList;
        } else {
            return mActionList;
        }
    }

    /**
     * Stops only the actions in the working list, whichever list it currently points at.
     */
    public void cancelAllActions() {
        final int count = mActionList.size();
        for (int i = 0; i < count; i++) {
            ActionBase action = mActionList.get(i);
            action.stopAction();
        }
    }

    /**
     * Chooses the working list by network type. Type 3 uses the continue list and asks documents
     * and `MicroMsgAction` entries to show their continue state. Type 2 uses the full sender list
     * and resets every action in it. Any other value uses the full sender list unchanged. The
     * returned list is the object now held in `mActionList`.
     */
    @SuppressLint("NewApi")
    public List<ActionBase> switchActionList(int networkType) {
        if (networkType == 3) {
            mActionList = this.mContinueActionList;
            if (mActionList != null && mActionList.size() > 0) {
                mActionList.stream().forEach(action -> {
                    showContinueAction(action);
                });
            }
        } else if (networkType == 2) {
            mActionList = this.mSenderFullActionList;
            if (mActionList != null && mActionList.size() > 0) {
                mActionList.stream().forEach(action -> {
                    resetAction(action);
                });
            }

        } else {
            mActionList = this.mSenderFullActionList;
        }
        return mActionList;
    }

    /**
     * Reads the volatile flag that `startMigration` and `updateInsertToDbStatus` write.
     */
    public synchronized boolean isAllInsertedToDb() {
        return mAllActionInsertToDb;
    }

    /**
     * Removes from the same list `addAction` would use for the current role and capability, then
     * recomputes `mTotalLength` from the working list. Returns the removed action, or null when no
     * action of that type exists, in which case nothing changes.
     */
    public ActionBase removeAction(int actionType) {
        ActionBase action = null;

        int role = MigrationConfig.getInstance(mContext).getRole();
        WlanProtocol connection = WlanProtocol.getInstance(mContext);
        int capability = connection.compareCapability();

        synchronized (sListLock) {
            // The lookup runs inside the lock, so the action found is removed before another add
            // or remove under the lock can change the list.
            action = getAction(actionType);
            if (action != null) {
                if (capability == 0) {
                    if (role == 0) {
                        mSenderFullActionList.remove(action);
                    } else {
                        mActionList.remove(action);
                    }
                } else {
                    mActionList.remove(action);
                }

                updateTotalLength();
                MzLog.warn("ActionManager", "Remove action name = " + action.getName());
            }
            return action;
        }
    }

    public void removeBatchAction(ActionEvent ae) {
        // Looks up by the event's front-end type with the default fallback, then drops the batch
        // the event describes from that action.
        ActionBase action = getActionByTypeOrDefault(ae.actionType);

        if (action == null) {
            MzLog.errorMessage("ActionManager", "Can't find the action when remove batch. type = " + ae.actionType);
            return;
        }

        action.removeTask(ae);
        // The action that waits on this one (its batch action type) may send once this action
        // has added and sent all its batches. Nothing else asked again after the last batch.
        int batchActionType = action.getSkipCount();
        if (batchActionType != 0 && action.isBatchAddFinished() && canSendData(batchActionType)) {
            getAction(batchActionType).sendData();
        }
    }

    /**
     * Has an effect only while the overall status is 1. It forces mode 1, marks everything as
     * inserted to the database, puts every full-list action back to status 1, and deletes the
     * stored file record for the remote device.
     */
    public void startMigration() {
        if (mStatus == 1) {
            setMode(1);
            mAllActionInsertToDb = true;
            if (mSenderFullActionList != null && mSenderFullActionList.size() > 0) {
                for (ActionBase action : mSenderFullActionList) {
                    if (action.getStatus() != 1) {
                        action.setStatus(1);
                    }
                }
            }
            // `Observable.just` reads the remote IMEI on the calling thread; only the delete runs
            // on the io scheduler, and its errors are only logged.
            Observable.just(MigrationConfig.getInstance(mContext).getRemoteImei())
                    .subscribeOn(Schedulers.io())
                    .subscribe(new Consumer<String>() {
                        @Override
                        public void accept(String imei) {
                            DbDataSource.getInstance(mContext).deleteFileRecord(imei);
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            throwable.printStackTrace();
                            MzLog.debugWithTag("ActionManager", throwable.toString());
                        }
                    });

        }
    }

    @SuppressLint("NewApi")
    public long getContinueActionTotalLength() {
        // Sums the total lengths of continue-list actions that `isAutoStartable` accepts, leaving
        // out `ReportAppAction`; 0 when the list is empty.
        if (mContinueActionList != null && mContinueActionList.size() > 0) {
            return mContinueActionList.stream().filter(new Predicate<ActionBase>() {
                @Override
                public boolean test(ActionBase actionBase) {
                    return isAutoStartable(actionBase.getActionType())
                            && !(actionBase instanceof ReportAppAction);
                }
            }).mapToLong(new ToLongFunction<ActionBase>() {
                @Override
                public long applyAsLong(ActionBase actionBase) {
                    return actionBase.getTotalLength();
                }
            }).sum();
        }
        return 0;
    }

    /**
     * Pauses every action in the list `addAction` would use for the current role and capability,
     * holding the list lock so no add or remove interleaves.
     */
    public void pauseAllActions() {
        synchronized (sListLock) {
            int role = MigrationConfig.getInstance(mContext).getRole();
            WlanProtocol connection = WlanProtocol.getInstance(mContext);
            int capability = connection.compareCapability();
            if (capability == 0) {
                if (role == 0) {
                    for (ActionBase action : mSenderFullActionList) {
                        action.pause();
                    }
                } else {
                    for (ActionBase action : mActionList) {
                        action.pause();

                    }
                }
            } else {
                for (ActionBase action : mActionList) {
                    action.pause();
                }
            }
        }
    }

    /**
     * With capability 0, every working-list action that passes `canSendData` sends, after
     * preparing retransmission in mode 2. Otherwise only the type-257 action (`AppTransferAction`
     * in `createAction`) sends, and without the `canSendData` check.
     */
    public void sendData() {
        WlanProtocol connection = WlanProtocol.getInstance(mContext);
        int capability = connection.compareCapability();
        int mode = getMode();
        if (capability == 0) {
            for (int j = 0; j < mActionList.size(); j++) {
                ActionBase action = mActionList.get(j);
                if (canSendData(action.getActionType())) {
                    if (mode == 2) {
                        action.prepareRetransmission();
                    }
                    action.sendData();
                }
            }
        } else {
            AppTransferAction appAction = (AppTransferAction) this.getAction(257);
            if (appAction != null) {
                MzLog.debugWithTag("ActionManager", " sendData, update migration app ,just send appAction");
                appAction.sendData();
            }
        }
    }

    /**
     * Counts selected working-list actions whose status is 5.
     */
    public int countFailedActions() {
        int counter = 0;
        final int total = mActionList.size();

        for (int i = 0; i < total; i++) {
            ActionBase action = mActionList.get(i);

            if (action.isSelected() && action.getStatus() == 5)
                counter++;
        }

        return counter;
    }

    /**
     * true stores the current time as the start; false stores the time since that start. Example:
     * a call with true at 10 000 ms and with false at 13 500 ms leaves 3 500 ms in
     * `mEplapsedTime`.
     */
    public void recordPauseTime(boolean isPause) {
        if (isPause)
            mStartTime = System.currentTimeMillis();
        else
            mEplapsedTime = System.currentTimeMillis() - mStartTime;
    }

    /**
     * Searches the working list after the given action's position, matched by type, for the first
     * selected action at status 1. A null action, or one whose type is absent, gives from = -1, so
     * the search starts at index 0.
     */
    public ActionBase nextWaitingAction(ActionBase action) {
        int from = action != null ? indexOfAction(action) : -1;

        for (int i = from + 1; i < mActionList.size(); i++) {
            ActionBase tmp = mActionList.get(i);
            if (tmp.isSelected() && tmp.getStatus() == 1)
                return tmp;
        }

        return null;
    }

    /**
     * Once the stored reason counts as terminal by `MigrationItem.isTerminalStatus`, later reasons
     * are only logged. The first terminal reason therefore survives until `resetState` writes 200.
     */
    public void setStatusReason(int reason) {
        if (MigrationItem.isTerminalStatus(mStatusReason)) {
            MzLog.debugWithTag("ActionManager",
                    "Reason = " + mStatusReason + ", status = " + reason);
        } else {
            mStatusReason = reason;
        }
    }

    /**
     * Returns the first selected working-list action at status 3, or null.
     */
    public ActionBase getPausedAction() {
        final int count = mActionList.size();

        for (int i = 0; i < count; i++) {
            ActionBase action = mActionList.get(i);

            if (action.isSelected() && action.getStatus() == 3)
                return action;
        }

        return null;
    }

    public void setReceiverOpenSoftBox(boolean isOpenSoftBox) {
        MzLog.debugWithTag("ActionManager", " setReceiverOpenSoftBox " + isOpenSoftBox);
        mReceiverOpenSoftBox = isOpenSoftBox;
    }

    /**
     * Extrapolates from the average rate so far: remaining seconds = (total - transferred) ×
     * elapsed ms / transferred / 1000. Example: total 100 MB with 25 MB sent in 20 000 ms gives 75
     * × 20 000 / 25 / 1000 = 60 s. Returns null before any byte is counted, which also keeps the
     * division away from zero.
     */
    public String getRemainingTime() {

        long time = 0;
        if (mTransferredBytes <= 0) {
            return null;
        }
        long elapsed = (System.currentTimeMillis() - mStartTime);
        // The value named speed holds remaining seconds. A negative result, for example when
        // transferred exceeds total, is only logged, and 0 is formatted instead.
        long speed = ((mTotalLength - mTransferredBytes) * elapsed) / mTransferredBytes / 1000;
        if (speed < 0) {
            MzLog.debugWithTag("ActionManager", "The remain time is " + speed);
        } else {
            time = speed;
        }
        return SystemUtils.formatDuration(mContext, time);
    }

    /**
     * Passes the answer to the type-525 action (`ConfirmAction` in `createAction`). Nothing
     * happens when that action is absent, as after `removeUnsupportedActions` drops it for lack of
     * a protected file.
     */
    public void setNotifyStatus(boolean status) {
        if (mActionList != null) {
            ConfirmAction action = (ConfirmAction) this.getAction(525);
            if (action != null)
                action.setConfirmResult(status);
        }
    }

    /**
     * Returns null when the type is absent. Selected count and batch count headers are written
     * only when they are above 0.
     */
    public HeaderSet buildActionInfo(int type) {
        HeaderSet info = null;

        ActionBase action = getAction(type);
        if (action != null) {
            info = new HeaderSet();
            // Four headers are always written: two fixed values, the action type and its total
            // length.
            info.setValue(776, 4);
            info.setValue(775, action.getActionType());
            info.setValue(1537, action.getTotalLength());
            info.setValue(772, 1);
            long bytes = action.getSelectedCount();
            if (bytes > 0) {
                info.setValue(1538, bytes);
            }
            int batchCount = action.getCount();
            if (batchCount > 0) {
                info.setValue(778, batchCount);
            }
        }

        return info;

    }

    public void setContinueState(boolean state) {
        // Hops to the main thread before `setValue`, so callers on any thread can use it. The
        // value lands later, so `getContinueState` may still return the old value right after this
        // call.
        Observable.just(state).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean state) throws Exception {
                mContinueState.setValue(state);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                throwable.printStackTrace();
                MzLog.debugWithTag("ActionManager", throwable.toString());
            }
        });
    }

    /**
     * False when the working list is null or no type-525 `ConfirmAction` exists; otherwise the
     * action's stored confirm result.
     */
    public boolean isReady() {
        if (mActionList != null) {
            ConfirmAction action = (ConfirmAction) this.getAction(525);
            if (action != null)
                return action.getConfirmResult();
        }
        return false;
    }

    /**
     * Counts in the working list, or in the full sender list while the working list is empty, as
     * for role 0 before `switchActionList` has run. `ReportAppAction` is never counted.
     */
    public int countSelectedActions() {
        int selectedCount = 0;
        List<ActionBase> selectActionList;
        if (mActionList != null && mActionList.size() > 0) {
            selectActionList = mActionList;
        } else {
            selectActionList = mSenderFullActionList;
        }
        final int count = selectActionList.size();

        for (int i = 0; i < count; i++) {
            ActionBase action = selectActionList.get(i);

            if (action.isSelected() && !(action instanceof ReportAppAction))
                selectedCount++;
        }

        return selectedCount;
    }

    /**
     * Only statuses that `MigrationItem.isTerminalStatus` accepts reach the actions, and then
     * every working-list action gets `onTerminated`, selected or not.
     */
    public void notifyStatus(int status) {
        if (MigrationItem.isTerminalStatus(status)) {
            final int count = mActionList.size();
            for (int i = 0; i < count; i++) {
                ActionBase action = mActionList.get(i);
                action.onTerminated();
            }
        }
    }

    public void refreshDataChannel() {
        // Type 258 is built as `SmsVMsgAction` by `createAction`; nothing happens when that action
        // is absent.
        SmsVMsgAction cmccVMsgAction = (SmsVMsgAction) getAction(258);
        if (cmccVMsgAction != null) {
            cmccVMsgAction.refreshChannel();
        }
    }

    /**
     * Removes only when an observer is given and the LiveData has any observers; `removeObserver`
     * must run on the main thread.
     */
    public void removeContinueObserver(Observer<Boolean> observer) {
        if ((observer != null) && mContinueState.hasObservers()) {
            mContinueState.removeObserver(observer);
        }
    }

    /**
     * Counts selected working-list actions whose status is 4.
     */
    public int countFinishedActions() {
        int success = 0;
        final int count = mActionList.size();

        for (int i = 0; i < count; i++) {
            ActionBase item = mActionList.get(i);
            if (item.isSelected() && item.getStatus() == 4)
                success++;
        }

        return success;
    }

    /**
     * Only role 0 forwards the mode, and only to the full sender list; the log line reports the
     * working list's size.
     */
    public void setSendMode(int sendMode) {
        MzLog.debugWithTag("ActionManager", "mActionList size : " + mActionList.size());
        int role = MigrationConfig.getInstance(mContext).getRole();
        if (role == 0) {
            for (int i = 0; i < mSenderFullActionList.size(); i++) {
                mSenderFullActionList.get(i).setSendMode(sendMode);
            }
        }
    }

    /**
     * An empty working list means not inserted. In mode 2 everything counts as stored without
     * asking the actions. Otherwise the flag is true only when every selected action reports
     * `isStoredToDb()`, ignoring unselected ones. Example: selected A stored, selected B not,
     * unselected C not gives false.
     */
    public void updateInsertToDbStatus() {
        if (mActionList.size() <= 0) {
            mAllActionInsertToDb = false;
            return;
        }
        if (mMode == 2) {
            MzLog.debugWithTag("ActionManager", " updateActionInsertToDbStatus user select retransmission mode");
            mAllActionInsertToDb = true;
        } else {
            boolean allInsert = true;

            for (ActionBase action : mActionList) {
                MzLog.debugWithTag("ActionManager",
                        "updateActionInsertToDbStatus action " + action.actionType + " " + action.name + " isStoredToDb " + action.isStoredToDb());
                if (action.isSelected() && !action.isStoredToDb()) {
                    allInsert = false;
                }
            }
            mAllActionInsertToDb = allInsert;
            MzLog.debugWithTag("ActionManager",
                    " updateActionInsertToDbStatus mAllActionInsertToDb " + mAllActionInsertToDb);
        }
    }

    /**
     * Counts selected, non-null working-list actions whose status is neither 4 nor 5.
     */
    public int countUncompletedActions() {
        int count = 0;
        final int total = mActionList.size();

        for (int i = 0; i < total; i++) {
            ActionBase action = mActionList.get(i);
            if (action != null && action.isSelected()) {
                MzLog.debugWithTag("ActionManager", " getUncompleteActionCount " + action);
                int state = action.getStatus();

                if (state != 4 && state != 5) {
                    count++;
                }
            }
        }
        MzLog.debugWithTag("ActionManager", " getUncompleteActionCount count " + count);
        return count;
    }

    /**
     * Folds the selected actions' statuses into one, starting at 4. A 1 or 2 gives 2 and stops the
     * scan, a 3 sets 3, and a 5 turns a still-finished value into 5. Later entries override
     * earlier ones. Example: [4, 5, 3] goes 4, 4, 5, 3, while [3, 5] stays 3 because 3 is not a
     * finished code. An empty list gives 5; no selected action leaves 4.
     */
    public void updateMigrationStatus() {
        if (mActionList.size() == 0) {
            MzLog.debugWithTag("ActionManager", "There's no actions.");
            mStatus = 5;

            return;
        }

        int overall = 4;

        // 如果没有未完成项目，则表示整体完成
        // 如果有失败项目，则表示整体失败
        final int count = mActionList.size();
        for (int i = 0; i < count; i++) {
            ActionBase action = mActionList.get(i);

            if (action.isSelected()) {
                int state = action.getStatus();
                if (state == 1 || state == 2) {
                    overall = 2;
                    break;
                } else if (state == 3) {
                    overall = 3;
                } else if (state == 5) {
                    // 完成状态按照完成、失败顺序切换.
                    if (isFinishedStatusCode(overall))
                        overall = 5;
                }
            }
        }

        mStatus = overall;
    }

    /**
     * Sums only non-null, selected working-list actions. The log line prints the previous total,
     * because it runs before the assignment.
     */
    public long updateTotalLength() {
        long totalLength = 0;
        final int count = mActionList.size();

        for (int i = 0; i < count; i++) {
            ActionBase action = mActionList.get(i);
            if (action != null && action.isSelected()) {
                totalLength += action.getTotalLength();
            }
        }
        MzLog.debugWithTag("ActionManager", "updateTotalLength " + mTotalLength);
        mTotalLength = totalLength;
        return mTotalLength;
    }

    /**
     * Clears the terminal-reason lock of `setStatusReason`, the update timestamp and the soft-box
     * flag; statuses and lists are not touched.
     */
    public void resetState() {
        mStatusReason = 200;
        mLastUpdateTime = -1;
        mReceiverOpenSoftBox = false;
    }

    /**
     * Prepares every action of the full sender list for role 0, otherwise of the working list.
     */
    public void prepareAllActions() {
        int role = MigrationConfig.getInstance(mContext).getRole();
        if (role == 0) {
            if (mSenderFullActionList != null) {
                for (int i = 0; i < mSenderFullActionList.size(); i++) {

                    ActionBase action = mSenderFullActionList.get(i);
                    action.prepare();
                }
            }
        } else {
            final int count = mActionList.size();
            for (int i = 0; i < count; i++) {

                ActionBase action = mActionList.get(i);
                action.prepare();
            }
        }
    }

    /**
     * Deletes synchronously on the caller's thread, then creates the cache directory again.
     * `mkdir` makes only the last path level, and its result is not checked.
     */
    public void cleanMigrationFiles() {
        // 清楚临时缓存文件
        deleteCacheFiles();
        // Make sure the cache directory exists.
        File file = new File(mCacheDir);
        file.mkdir();
        deleteMigrationApk();
    }

    /**
     * Rebuilds the action set from scratch in a fixed order. That order sets the progress weights,
     * since `updateActionProgress` gives the last action, `ReportAppAction` (769), the rounding
     * remainder. Each `addAction` places the action in the list chosen for the current role and
     * capability. Because it calls `setValue`, it must run on the main thread.
     */
    public void resetAllActions() {
        mContinueState.setValue(false);
        mSenderFullActionList.clear();
        mActionList.clear();
        mStatus = 1;
        mContinueReady = false;
        mContinueEnabled = false;
        mContinueListCreated = false;

        // add actions
        addActionByType(259, false);
        addActionByType(260, false);
        addActionByType(258, false);
        addActionByType(257, false);
        // Type 523 is added only when the platform check passes and the named package is installed
        // on this device.
        if (SystemUtils.isFlymeOs() && PackageUtils.isPackageInstalled(mContext, "com.tencent.mm")) {
            addActionByType(523, false);
        }
        if (SystemUtils.isFlymeOs()) {
            addActionByType(265, false);
        }
        addActionByType(520, false);
        addActionByType(518, false);
        addActionByType(519, false);
        if (!SystemUtils.isNonFlymeAboveSdk28()) {
            addActionByType(524, false);
        }
        if (SystemUtils.isFlymeOs()) {
            addActionByType(522, false);
        }
        addActionByType(769, false);

        // `updateTotalLength` sums the working list, which for role 0 with capability 0 stays
        // empty here unless `switchActionList` made it the full list.
        setTransferredBytes(0);

        updateTotalLength();
    }

    /**
     * Unknown types come back from `createAction` as a `GenericAction`. isUpdate makes `addAction`
     * post message 16 with the new action to the handler.
     */
    public ActionBase addActionByType(int type, boolean isUpdate) {
        ActionBase action = createAction(type);
        if (action == null) {
            MzLog.debugWithTag("ActionManager", "The action was not supported. type = " + type);
            return null;
        }
        addAction(action, isUpdate);

        return action;
    }

    /**
     * A lighter reset: clears only the working list, the status and the byte count, leaving the
     * full sender list and the continue flags. If `mActionList` is the same object as another list
     * after `switchActionList`, that list is emptied too.
     */
    public void resetActions() {
        mContinueState.setValue(false);
        mActionList.clear();
        mStatus = 1;

        setTransferredBytes(0);
    }

    public List<ActionBase> getContinueActionList() {
        return mContinueActionList;
    }

    /**
     * Whether every selected action is done, counting the given one, whose status is still being
     * settled, by its real status.
     */
    public boolean isMigrationFinished(ActionBase completed) {
        for (ActionBase action : mActionList) {
            if (action == null || !action.isSelected()) {
                continue;
            }
            // Compared by identity, so only the very object passed in is judged by
            // `getRealStatus()`.
            int status = action == completed ? completed.getRealStatus() : action.getStatus();
            if (!isFinishedStatusCode(status)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 1 while the sender is still picking what to send (the list shows check boxes), 0 once the
     * migration runs or on the receiver.
     */
    public int getSelectMode() {
        int role = MigrationConfig.getInstance(mContext).getRole();
        return role == 0 && mStatus == 1 ? 1 : 0;
    }

    /**
     * The protected files need the user's consent unless the receiver keeps them in its own safe
     * box.
     */
    public boolean isConfirmEnabled() {
        return !mReceiverOpenSoftBox;
    }

    /**
     * Bytes of the selected actions that completed.
     */
    public long getCompleteRecommendSize() {
        long size = 0;
        for (ActionBase action : mActionList) {
            if (action != null && action.isSelected() && action.getStatus() == 4) {
                size += action.getTotalLength();
            }
        }
        return size;
    }

    /**
     * Role 0 with capability 0 adds to the full sender list; every other case adds to the working
     * list. An action already contained, by `equals()`, is not added twice. Weights are recomputed
     * under the lock after each call, so every add rebalances the earlier actions too.
     */
    public void addAction(ActionBase action, boolean isUpdate) {
        int role = MigrationConfig.getInstance(mContext).getRole();
        WlanProtocol connection = WlanProtocol.getInstance(mContext);
        int capability = connection.compareCapability();

        synchronized (sListLock) {
            if (capability == 0) {
                if (role == 0) {
                    if (!mSenderFullActionList.contains(action)) {
                        MzLog.debugWithTag("ActionManager", "addAction  mSenderFullActionList " + action);
                        mSenderFullActionList.add(action);
                    }
                } else {
                    if (!mActionList.contains(action)) {
                        mActionList.add(action);
                    }
                }
            } else {
                if (!mActionList.contains(action)) {
                    mActionList.add(action);
                }
            }

            updateActionProgress();
        }

        // Runs outside the lock, posting message 16 with the action; skipped when the handler has
        // been collected.
        if (isUpdate) {
            Handler handler = mHandler.get();
            if (handler != null) {
                handler.obtainMessage(16, action).sendToTarget();
            }
        }
    }

    public void updateBatchAction(ActionEvent ae) {
        // Same lookup as `removeBatchAction`; the event is handed to the action as a new task.
        ActionBase action = getActionByTypeOrDefault(ae.actionType);

        if (action == null) {
            MzLog.errorMessage("ActionManager", "Can't find the action. type = " + ae.actionType);
            return;
        }

        action.addTask(ae);
    }

    /**
     * Posts the command to the type-257 `AppTransferAction` together with its launcher directory
     * path and the fixed flag value.
     */
    public void sendAppCommand(String command) {
        AppTransferAction action = (AppTransferAction) getInstance(mContext).getAction(257);
        action.postNotification(command, AppTransferAction.launcherDirPath, 65795);

    }

    /**
     * Matches by type against the continue list; false when the list is null or has no such type.
     */
    public boolean isInContinueList(int actionType) {
        if (mContinueActionList != null) {
            final int count = mContinueActionList.size();
            for (int i = 0; i < count; i++) {
                if (mContinueActionList.get(i).getActionType() == actionType)
                    return true;
            }
        }

        return false;
    }

    /**
     * An action may send only when it exists, is selected, is not at status 4 and has started.
     * Role 0 outside mode 1 stops there and allows it. Otherwise any selected action whose
     * `getSkipCount()` names this type and has not finished adding batches holds it back. Example:
     * if B's `getSkipCount()` returns A's type and B is still adding, `canSendData(A)` is false
     * until B finishes.
     */
    public boolean canSendData(int actionType) {
        ActionBase action = getAction(actionType);
        MzLog.debugWithTag("ActionManager", " checkActionCanSendData " + action);
        if (action == null || !action.selected || action.getStatus() == 4) {
            MzLog.debugWithTag("ActionManager",
                    "Action should not be send because it is unselected or already finish to send last time " + action + "\n");
            return false;
        }
        if (!action.isStarted()) {
            MzLog.debugWithTag("ActionManager",
                    "Action should not be send because data is not ready. " + action);
            return false;
        }
        int role = MigrationConfig.getInstance(mContext).getRole();
        if (role == 0) {
            if (mMode != 1) {
                MzLog.debugWithTag("ActionManager", "checkActionCanSendData is retrans, return true");
                return true;
            }
            int size = mSenderFullActionList.size();
            for (int i = 0; i < size; i++) {
                ActionBase ab = mSenderFullActionList.get(i);
                if (ab.isSelected() && ab.getSkipCount() == actionType && !ab.isBatchAddFinished()) {
                    MzLog.debugWithTag("ActionManager", "mSenderFullActionList mIsClientRole " + role + " isBatchAddComplete " + ab.isBatchAddFinished());
                    return false;

                }
            }
        } else {
            int size = mActionList.size();
            for (int i = 0; i < size; i++) {
                ActionBase ab = mActionList.get(i);
                if (ab.isSelected() && ab.getSkipCount() == actionType && !ab.isBatchAddFinished()) {
                    MzLog.debugWithTag("ActionManager", "mIsClientRole " + role + " isBatchAddComplete " + ab.isBatchAddFinished());
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Actions already finished by their own `isFinishedStatus` keep their status.
     */
    public void setStatusAll(int status) {
        final int count = mActionList.size();
        for (int i = 0; i < count; i++) {
            ActionBase action = mActionList.get(i);
            // Status 3 is a finished session whose action is still restoring; its real status
            // comes with message 19. Overwriting it with the share status lost that result. A
            // paused action (also 3) waits for no message and takes the share status.
            if (!action.isFinishedStatus(action.getStatus()) && (action.getStatus() != 3 || action.isPaused())) {
                action.setStatus(status);
            }
        }
    }

    /**
     * Gives unselected, unfinished working-list actions status 200. In mode 2 the full sender list
     * gets the same pass, which reaches those actions even when the working list points elsewhere.
     */
    public void cancelUnselectedActions() {
        final int count = mActionList.size();
        for (int i = 0; i < count; i++) {
            ActionBase action = mActionList.get(i);
            MzLog.debugWithTag("ActionManager", " cleanUnSelectedActions action " + action);
            if (!action.isSelected() && !action.isFinishedStatus(action.getStatus())) {
                action.setStatus(200);
            }
        }
        if (mMode == 2) {
            if (mSenderFullActionList != null && mSenderFullActionList.size() > 0) {
                for (int i = 0; i < mSenderFullActionList.size(); i++) {
                    ActionBase action = mSenderFullActionList.get(i);
                    MzLog.debugWithTag("ActionManager", "mSenderFullActionList cleanUnSelectedActions action " + action);
                    if (!action.isSelected() && !action.isFinishedStatus(action.getStatus())) {
                        action.setStatus(200);
                    }
                }
            }
        }
    }

    /**
     * Matches by type against the configs given to `setExtraConfigs`; false while none are set.
     */
    public boolean isInExtraConfig(int actionType) {
        if (mExtraConfigs != null && mExtraConfigs.size() > 0) {
            for (ReceiverAction action : mExtraConfigs) {
                if (action.actionType == actionType) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Maps each known type to its action class and passes the shared weak handler reference. Every
     * other type, 767 included, becomes a `GenericAction`, so the result is never null.
     * `initHandler` runs on every new action before it is returned.
     */
    public ActionBase createAction(int type) {
        ActionBase action = null;

        switch (type) {
            case 257:
                action = new AppTransferAction(mContext, mHandler);
                break;
            case 258:
                action = new SmsVMsgAction(mContext, mHandler);
                break;
            case 259:
                action = new SmsAction(mContext, mHandler);
                break;
            case 260:
                action = new CallLogAction(mContext, mHandler);
                break;
            case 265:
                action = new SystemSettingsAction(mContext, mHandler);
                break;
            case 520:
                action = new BookmarkAction(mContext, mHandler);
                break;
            case 518:
                action = new GalleryAction(mContext, mHandler);
                break;
            case 519:
                action = new VideoBackupAction(mContext, mHandler);
                break;
            case 769:
                action = new ReportAppAction(mContext, mHandler);
                break;
            case 522:
                action = new SettingAction(mContext, mHandler);
                break;
            case 523:
                action = new MicroMsgAction(mContext, mHandler);
                break;
            case 524:
                action = new DocumentsAction(mContext, mHandler);
                break;
            case 525:
                action = new ConfirmAction(mContext, mHandler);
                break;
            default:
                MzLog.debugWithTag("ActionManager", "Unkown type = " + type);
                action = new GenericAction(mContext, mHandler);
                break;
        }

        action.initHandler();

        return action;
    }

    /**
     * Held while `deleteCacheFiles` removes directories, so overlapping cleanups from several
     * threads do not run together.
     */
    private final ReentrantLock mDelFileLock = new ReentrantLock();

    /**
     * A call that finds the lock held returns at once instead of waiting, leaving the cleanup to
     * the call already running. It clears the current cache directory, through
     * `FileUtils.clearAppCache` when `isSdkAbove25` is true and by deleting the path otherwise,
     * plus two fixed directories under external storage.
     */
    public void deleteCacheFiles() {
        if (mDelFileLock.isLocked()) {
            MzLog.debugWithTag("ActionManager", " mDelFileLock is locked");
            return;
        }
        mDelFileLock.lock();
        try {
            File file = new File(mCacheDir);
            if (file.exists()) {
                if (SystemUtils.isSdkAbove25()) {
                    FileUtils.clearAppCache(mContext);
                } else {
                    FileUtils.deletePath(file.getAbsolutePath());
                }

                MzLog.debugWithTag("ActionManager", "Deleted cache files");
            }
            // This is the fallback cache location chosen in `init`, cleared even when the current
            // cache directory is elsewhere.
            File oldPathFile = new File(EnvironmentUtil.getExternalStorageDirectory(mContext)
                    .getPath() + "/Download/DataMigration");
            if (oldPathFile.exists()) {
                FileUtils.deletePath(oldPathFile.getAbsolutePath());
                MzLog.debugWithTag("ActionManager", "Deleted default files " + oldPathFile);
            }
            File new2PathFile = new File(EnvironmentUtil.getExternalStorageDirectory(mContext)
                    .getPath() + "/backup/DataMigration/");
            if (new2PathFile.exists()) {
                FileUtils.deletePath(new2PathFile.getAbsolutePath());
                MzLog.debugWithTag("ActionManager", "Deleted backup files " + new2PathFile);
            }

        } finally {
            mDelFileLock.unlock();
        }
    }

    /**
     * Trims actions the peer or this device cannot handle. A peer reporting system type 2 loses
     * 265, 257 and 523. Without a protected file, the confirm action 525 goes. A lite system on
     * either side loses 265, 523 and 522. `removeAction` on an absent type changes nothing, so
     * removing 265 or 523 twice is harmless.
     */
    public void removeUnsupportedActions() {
        if (WlanProtocol.getInstance(mContext).getAdoptedCapability().getSystemType() == 2) {
            removeAction(265);
            removeAction(257);
            removeAction(523);
        }

        if (!EnvironmentUtil.hasProtectFile()) {
            removeAction(525);
        }

        boolean isLiteOs = WlanProtocol.getInstance(mContext).getAdoptedCapability().isRemoteFlymeLiteOs();
        if (SystemUtils.isFlymeLite() || isLiteOs) {
            MzLog.debugWithTag("ActionManager", " is lite os, remove action");
            removeAction(265);
            removeAction(523);
            removeAction(522);
        }

    }

    /**
     * The cast relies on type 265 being built as `SystemSettingsAction` by `createAction`; null or
     * any other type gives false.
     */
    public boolean isContinueApkAction(ActionBase actionBase) {
        if (actionBase == null)
            return false;
        boolean result = actionBase.getActionType() == 265
                && ((SystemSettingsAction) actionBase).isContinueApkState() == true;

        return result;
    }

    /**
     * Asks the type-257 `AppTransferAction` to refresh its black list asynchronously; only logs
     * when that action is absent.
     */
    public void stopNotifying() {
        AppTransferAction appAction = (AppTransferAction) getAction(257);
        if (appAction != null) {
            appAction.updateBlackListAsync();
        } else {
            MzLog.debugWithTag("ActionManager", "stop notifying because appAction is null");
        }
    }

    /**
     * Weak, so the singleton does not keep the handler's owner alive; each use calls `get()`,
     * which returns null once the handler is collected.
     */
    private WeakReference<Handler> mHandler = null;

    public void setHandler(WeakReference<Handler> handler) {
        mHandler = handler;
    }

    /**
     * Picks where to look by capability, role and mode. Role 0 with capability 0 searches the full
     * sender list in mode 1, or when `isSdkAbove25()` is false. In other modes it searches the
     * continue list first, then the full list. Every other case searches the working list. The
     * first match by type wins, and null means none.
     */
    @SuppressLint("NewApi")
    public ActionBase getAction(final int actionType) {

        int role = MigrationConfig.getInstance(mContext).getRole();
        WlanProtocol connection = WlanProtocol.getInstance(mContext);
        int capability = connection.compareCapability();
        if (capability == 0) {
            if (role == 0) {
                if (this.mMode == 1 || !SystemUtils.isSdkAbove25()) {

                    for (int i = 0; i < mSenderFullActionList.size(); i++) {

                        ActionBase action = mSenderFullActionList.get(i);
                        if (action.getActionType() == actionType) {
                            return action;
                        }
                    }

                } else {
                    Optional<ActionBase> actionOptional = Optional.empty();
                    // Look in the continue list first, then in the full sender list
                    if (mContinueActionList.size() > 0) {
                        // `findFirst` keeps list order even on a parallel stream, so with
                        // duplicate types the earliest entry wins.
                        actionOptional = mContinueActionList.parallelStream().filter(action -> {

                            return action.getActionType() == actionType;
                        }).findFirst();
                    }
                    if (actionOptional.isPresent()) {
                        return actionOptional.get();
                    }
                    actionOptional = mSenderFullActionList.parallelStream()
                            .filter(item -> item.getActionType() == actionType)
                            .findFirst();
                    if (actionOptional != null && actionOptional.isPresent()) {
                        return actionOptional.get();
                    }
                    return null;
                }
            } else {
                for (int i = 0; i < mActionList.size(); i++) {

                    ActionBase action = mActionList.get(i);
                    if (action.actionType == actionType) {
                        return action;
                    }
                }
            }
        } else {
            for (int i = 0; i < mActionList.size(); i++) {

                ActionBase action = mActionList.get(i);
                if (action.actionType == actionType) {
                    return action;
                }
            }

        }
        return null;
    }

    /**
     * Set by the continue-list builder on completion and polled by `notifyMigrationStarted(3)`
     * from another thread, hence volatile.
     */
    private volatile boolean mContinueListCreated = false;

    /**
     * Rebuilds the continue list only when both continue flags are set. The query runs on an io
     * thread, so the method returns before the list is filled. Completion shows as
     * `mContinueListCreated` and a local broadcast of ACTION_CONTINUE_LIST_CREATED.
     */
    public void notifyCreateContinueActionList() {
        if (mContinueReady && mContinueEnabled) {
            if (mContinueActionList != null) {
                mContinueActionList.clear();
            }
            mContinueListCreated = false;
            // Emits the stored records of the remote device only when there are some. An empty
            // result goes straight to completion, which still adds the report action and raises
            // the flag.
            Observable.create(new ObservableOnSubscribe<List<SenderAction>>() {
                @Override
                public void subscribe(ObservableEmitter<List<SenderAction>> emitter) {
                    List<SenderAction> senderActions = DbDataSource.getInstance(mContext).queryPhotoList(MigrationConfig.getInstance(mContext).getRemoteImei());
                    if (senderActions != null && senderActions.size() > 0) {
                        emitter.onNext(senderActions);
                    }
                    emitter.onComplete();
                }
            }).flatMap(new Function<List<SenderAction>, Observable<SenderAction>>() {
                @Override
                public Observable<SenderAction> apply(List<SenderAction> senderActions) {
                    if (senderActions != null && senderActions.size() > 0) {
                        for (SenderAction senderAction : senderActions) {
                            MzLog.debugWithTag("ActionManager", " notifyCreateContinueActionList senderaction " + senderAction);
                        }
                        return Observable.fromIterable(senderActions);
                    }
                    return null;
                }
            }).filter(new io.reactivex.functions.Predicate<SenderAction>() {
                // Records of type 265 with a non-zero sub type are dropped, as are the types
                // `isAutoStartable` rejects.
                @Override
                public boolean test(SenderAction senderAction) throws Exception {

                    if (null != senderAction) {
                        int actionType = senderAction.actionType;
                        if (actionType == 265 && senderAction.actionSubType != 0) {
                            return false;
                        }
                        return isAutoStartable(actionType);
                    } else {
                        return false;
                    }
                }
            }).doOnComplete(new

                    Action() {
                        // Runs after every record was handled. The type-769 action is prepared for
                        // continuing, started if needed and appended last. If the query throws,
                        // the error consumer runs instead, and neither the flag nor the broadcast
                        // is set.
                        @Override
                        public void run() throws Exception {
                            ActionBase baseAction = getSenderAction(769);
                            if (baseAction != null) {
                                baseAction.prepareContinue();
                                if (!baseAction.isStarted()) {
                                    baseAction.start();
                                }
                                if (!mContinueActionList.contains(baseAction)) {
                                    MzLog.debugWithTag("ActionManager",
                                            " notifyCreateContinueActionList action base be inserted to mContinueActionList " + baseAction);
                                    mContinueActionList.add(baseAction);
                                }
                            }
                            mContinueListCreated = true;
                            Intent intent = new Intent("android.intent.action.ACTION_CONTINUE_LIST_CREATED");
                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                        }
                    }).

                    subscribeOn(Schedulers.io()).

                    subscribe(new Consumer<SenderAction>() {
                                  // A record whose type is not in the extra configs is treated as
                                  // already done, with status and real status 4, and stays out of
                                  // the list. Types in the extra configs are prepared, started and
                                  // added once.
                                  @Override
                                  public void accept(SenderAction senderAction) {
                                      ActionBase action = getSenderAction(senderAction.actionType);
                                      if (action != null) {
                                          boolean isInExtraConfig = isInExtraConfig(action.getActionType());
                                          if (!isInExtraConfig) {
                                              action.setStatus(4);
                                              action.setRealStatus(4);
                                          } else {
                                              action.prepareContinue();
                                              if (!action.isStarted()) {
                                                  action.start();
                                              }
                                          }
                                          if (!mContinueActionList.contains(action) && isInExtraConfig) {

                                              MzLog.debugWithTag("ActionManager",
                                                      " notifyCreateContinueActionList action base be inserted to mContinueActionList " + action);
                                              mContinueActionList.add(action);
                                          }
                                      }
                                  }
                              }

                            , new

                                    Consumer<Throwable>() {
                                        @Override
                                        public void accept(Throwable throwable) throws Exception {
                                            throwable.printStackTrace();
                                            MzLog.debugWithTag("ActionManager", " throwable " + throwable.toString());
                                        }
                                    });
        }
    }

    /**
     * Searches only the full sender list, and only for role 0; any other role gets null.
     */
    public ActionBase getSenderAction(int actionType) {
        int role = MigrationConfig.getInstance(mContext).getRole();

        if (role == 0) {
            for (int i = 0; i < mSenderFullActionList.size(); i++) {
                ActionBase action = mSenderFullActionList.get(i);
                if (action.actionType == actionType) {
                    return action;
                }
            }
        }
        return null;

    }

    /**
     * Does nothing when the handler is gone. Modes 1 and 2 rewrite the database records on an io
     * thread and send message 14 only after that finishes. Mode 3 blocks the caller up to 20 × 300
     * ms = 6 s waiting for the continue list, then sends message 14 anyway. Any other mode sends
     * it at once.
     */
    public void notifyMigrationStarted(final int startMode) {
        if (mHandler.get() != null) {
            MzLog.debugWithTag("ActionManager", " notifyMigrationStarted startMode " + startMode);
            if (startMode == 1 || startMode == 2) {
                // Starts by deleting the stored file record of the remote device, then emits each
                // working-list action.
                Observable.create(new ObservableOnSubscribe<ActionBase>() {
                    @Override
                    public void subscribe(ObservableEmitter<ActionBase> emitter) {
                        // 删除之前传送记录
                        SenderConnection fileRecord = DbDataSource.getInstance(mContext).getFileRecord(MigrationConfig.getInstance(mContext).getRemoteImei());
                        if (fileRecord != null) {
                            DbDataSource.getInstance(mContext).deleteFileRecordItem(fileRecord);
                        }
                        if (mActionList != null && mActionList.size() > 0) {
                            for (ActionBase action : mActionList) {
                                emitter.onNext(action);
                            }
                        }

                        emitter.onComplete();
                    }
                }).filter(new io.reactivex.functions.Predicate<ActionBase>() {
                    @Override
                    public boolean test(ActionBase actionBase) throws Exception {
                        return (actionBase != null) && actionBase.isSelected() && isAutoStartable(actionBase.getActionType());
                    }
                }).flatMap(new Function<ActionBase, Observable<SenderAction>>() {
                    @Override
                    public Observable<SenderAction> apply(ActionBase action) {
                        if (action.actionType != 265) {

                            SenderAction senderAction = new SenderAction();
                            senderAction.actionName = action.getTypeKey();
                            senderAction.receiverImei = MigrationConfig.getInstance(mContext).getRemoteImei();
                            senderAction.actionType = action.getActionType();
                            senderAction.actionSubType = action.getSubType();
                            return Observable.just(senderAction);
                        } else {
                            return Observable.fromIterable(((SystemSettingsAction) action).buildRestoreInfo());
                        }
                    }
                }).doOnComplete(new Action() {
                    @Override
                    public void run() throws Exception {
                        if (mActionList != null && mActionList.size() > 0) {
                            for (ActionBase action : mActionList) {
                                if (action != null && action.isSelected()) {
                                    action.onMigrationStarted();
                                }
                            }
                        }
                        mHandler.get().obtainMessage(14,
                                startMode, -1).sendToTarget();
                    }
                }).subscribeOn(Schedulers.io()).subscribe(new Consumer<SenderAction>() {
                    // Inserts a new file record, with the configured timeout as connectTime, when
                    // none exists after the earlier delete, then calls `deleteItems` for this
                    // record.
                    @Override
                    public void accept(SenderAction senderAction) throws Exception {
                        SenderConnection fileRecord = DbDataSource.getInstance(mContext).getFileRecord(MigrationConfig.getInstance(mContext).getRemoteImei());
                        if (fileRecord == null) {

                            SenderConnection senderConnection = new SenderConnection();
                            senderConnection.connectTime = MigrationConfig.getInstance(mContext).getTimeout();
                            senderConnection.receiverImei = MigrationConfig.getInstance(mContext).getRemoteImei();

                            DbDataSource.getInstance(mContext).insertFileRecord(senderConnection);
                        }

                        DbDataSource.getInstance(mContext).deleteItems(senderAction);
                    }
                }, new Consumer<Throwable>() {
                    // Errors are only logged; message 14 is then not sent for modes 1 and 2.
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        MzLog.debugWithTag("ActionManager", " throwable " + throwable.toString());
                    }
                });
            }
            if (startMode == 3) {
                int times = 0;
                // Polls every 300 ms, at most 20 times. An interrupt is logged, and the loop goes
                // on counting.
                while (!mContinueListCreated) {
                    if (times < 20) {
                        try {
                            Thread.sleep(300);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            MzLog.debugWithTag("ActionManager", e.toString());
                        }
                        MzLog.debugWithTag("ActionManager", "wait for continue list to be created times " + times);
                        times++;
                    } else {
                        break;
                    }
                }
                mHandler.get().obtainMessage(14,
                        startMode, -1).sendToTarget();
            }
            if (startMode != 1
                    && startMode != 2
                    && startMode != 3) {
                mHandler.get().obtainMessage(14,
                        startMode, -1).sendToTarget();
            }
        }
    }

    /**
     * Falls back to the action of type 767; null when neither type exists in the list `getAction`
     * searches.
     */
    public ActionBase getActionOrDefault(int actionType) {
        ActionBase action = getAction(actionType);

        if (action == null) {
            action = getAction(767);
        }

        return action;
    }

    public void selectAction(int actionType) {
        final ActionBase selectAction = getAction(actionType);

        if (selectAction == null) {
            return;
        }

        selectAction.setSelected(true);
        // This runs on the session's looper after the action's posted tasks, so every batch of
        // the action is with the transfer manager now. Nothing else marked the batch add done,
        // and the session waited on it for ever.
        selectAction.setBatchAdded(true);
        // Selecting an action may release the action it batches for: if `getSkipCount` names
        // another type and `canSendData` now allows it, that action sends.
        int batchActionType = selectAction.getSkipCount();
        if (batchActionType == 0)
            return;

        if (canSendData(batchActionType)) {
            final ActionBase batchAction = getAction(batchActionType);
            batchAction.sendData();
        }
    }

    /**
     * Types 522 and 525 (`SettingAction` and `ConfirmAction` in `createAction`) are excluded;
     * every other type counts, unknown ones included.
     */
    public static boolean isAutoStartable(final int actionType) {
        if (actionType != 522
                && actionType != 525) {

            return true;
        }
        return false;
    }

    /**
     * Set only through `setExtraConfigs`, where a null argument keeps the previous list.
     */
    private List<ReceiverAction> mExtraConfigs = null;

    public void setContinueReady(boolean ready) {
        mContinueReady = ready;
    }

    public void setSessionInfo(TransferManager info) {
        mSessionInfo = info;
    }

    private TransferManager mSessionInfo = null;

    /**
     * Record the mode.
     */
    public void setMode(int mode) {
        mMode = mode;
    }

    public boolean isReceiverOpenSoftBox() {
        return mReceiverOpenSoftBox;
    }

    public boolean isContinueReady() {
        return mContinueReady;
    }

    /**
     * A null LiveData value counts as false.
     */
    public boolean getContinueState() {
        return Boolean.TRUE.equals(mContinueState.getValue());
    }

    public long getLastUpdateTime() {
        return mLastUpdateTime;
    }

    /**
     * Get current mode.
     */
    public int getMode() {
        return mMode;
    }

    /**
     * Get migration task status.
     */
    public int getStatus() {
        return mStatus;
    }

    public boolean isContinueEnabled() {
        return mContinueEnabled;
    }

    public void setContinueEnabled(boolean enabled) {
        mContinueEnabled = enabled;
    }

    public String getCacheDir() {
        return mCacheDir;
    }

    /**
     * Get the status reason.
     */
    public int getStatusReason() {
        return mStatusReason;
    }

    /**
     * Get the task's total length.
     */
    public long getTotalLength() {
        return mTotalLength;
    }

    public void setStatus(int status) {
        mStatus = status;
    }

    public long getTransferredBytes() {
        return mTransferredBytes;
    }

    public boolean hasExtraConfigs() {
        return mExtraConfigs != null && mExtraConfigs.size() > 0;
    }

    /**
     * Set the last update time.
     *
     * @param time time.
     */
    public void setLastUpdateTime(long time) {
        mLastUpdateTime = time;
    }

    /**
     * Set the extra config list; a null list is ignored.
     */
    public void setExtraConfigs(List<ReceiverAction> extraConfigs) {
        if (extraConfigs != null)
            mExtraConfigs = extraConfigs;
    }

    /**
     * Whether the migration has stopped.
     */
    public boolean isFinishedStatus() {
        return isFinishedStatusCode(mStatus);
    }

    /**
     * Feeds `getRemainingTime`; `setTransferredBytes(0)` in the resets starts the count over.
     */
    public void addTransferredBytes(long n) {
        mTransferredBytes += n;
    }

    /**
     * Set the transferred bytes.
     */
    public void setTransferredBytes(long bytes) {
        mTransferredBytes = bytes;
    }

    /**
     * Convert the bytes to blocks.
     */
    public long toBlocks(long bytes) {
        // Shifts by 23 bits (8 MiB blocks) when the adopted capability supports 5G, otherwise by
        // 22 bits (4 MiB blocks). The division rounds down, but any non-zero size below one block
        // counts as 1. Example: 10 MiB with the 22-bit shift gives 10 485 760 >> 22 = 2; 1 byte
        // gives 1; 0 gives 0.
        int exp = 0;
        if (WlanProtocol.getInstance(mContext).getAdoptedCapability().isSupport5G()) {
            exp = 23;
        } else {
            exp = 22;
        }
        long blocks = bytes >> exp;

        if (blocks == 0 && bytes != 0)
            blocks = 1;

        return blocks;
    }

    public boolean isContinueListNull() {
        return mContinueActionList == null;
    }

    /**
     * Codes 4 and 5 are the only finished codes; every other value, 3 included, counts as not
     * finished.
     */
    public boolean isFinishedStatusCode(int status) {
        return status == 4
                || status == 5;
    }

    /**
     * Null observers are ignored. `LiveData.observe` must be called on the main thread and ties
     * delivery to the owner's lifecycle.
     */
    public void observeContinueState(LifecycleOwner owner, Observer<Boolean> observer) {
        if (observer != null) {
            mContinueState.observe(owner, observer);
        }
    }

    /**
     * `Observable.empty()` completes as soon as it is subscribed. With `subscribeOn` io, that
     * `onComplete`, and so `deleteCacheFiles`, runs on an io thread instead of the caller's.
     */
    public void deleteFilesAsync() {
        Observable.empty().subscribeOn(Schedulers.io()).subscribe(new io.reactivex.Observer<Object>() {
            @Override
            public void onComplete() {
                MzLog.debugWithTag("ActionManager", "deleteFiles aSync start");
                deleteCacheFiles();
                MzLog.debugWithTag("ActionManager", "deleteFiles aSync done");
            }

            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(Object o) {

            }

            @Override
            public void onError(Throwable e) {

            }
        });
    }
}
