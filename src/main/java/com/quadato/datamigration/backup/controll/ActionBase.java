/*
 * Holds the shared state and plumbing for one backup or restore action on a single item: the
 * context, record, item and UI data passed in, a progress listener and a cached result code.
 * runStep dispatches once to the subclass's backupStep or recoverStep and afterwards keeps
 * returning the same result. notifyProgress and notifyFailure forward to the listener given to
 * setListener. InstallResultReceiver turns package-install broadcasts into a session id or -1 on
 * the static installResultSubject, which every action shares.
 */
package com.quadato.datamigration.backup.controll;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import com.quadato.datamigration.backup.data.ItemInfo;
import com.quadato.datamigration.backup.data.RecordItem;
import com.quadato.datamigration.backup.exception.BackupException;
import com.quadato.datamigration.backup.ui.ItemContentViewData;
import com.quadato.datamigration.backup.utils.AppLog;
import com.quadato.datamigration.backup.utils.BackupUtils;
import com.quadato.datamigration.backup.utils.FileUtils;

import java.io.File;

public abstract class ActionBase {
    /**
     * Step counters for subclasses; this class never changes them.
     */
    protected int stepIndex = 0;
    protected int subStepIndex = 0;
    protected int totalSteps;
    protected Context context;

    /**
     * -1 means no step has run yet; runStep stores the first result here and returns it on later
     * calls.
     */
    protected int resultCode = -1;
    /**
     * Set only through markStopped, which ActionService.stopAction calls on the running action.
     */
    protected boolean stopped;
    protected FileUtils configManager;

    protected RecordItem recordItem;
    protected ItemContentViewData uiCallback;
    protected ItemInfo itemInfo;

    private ActionService.ActionListener listener;

    /**
     * Static, so one subject serves every action, and a subscriber can tell installs apart only by
     * session id. A PublishSubject delivers only to observers already subscribed when onNext runs,
     * so a subscriber must be in place before the install result arrives.
     */
    protected static io.reactivex.subjects.PublishSubject<Integer> installResultSubject = io.reactivex.subjects.PublishSubject.create();

    public ActionBase(Context context, RecordItem recordItem, ItemInfo itemInfo, ItemContentViewData uiCallback) {
        this.context = context;
        this.recordItem = recordItem;
        this.itemInfo = itemInfo;
        this.uiCallback = uiCallback;

        // 初始化配置管理者
        configManager = FileUtils.getInstance();
    }

    /**
     * The mkdirs result is ignored, so a directory that cannot be created is not reported here.
     */
    protected void ensureDirectory(String path) {
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    public void setListener(ActionService.ActionListener listener) {
        this.listener = listener;
    }

    /**
     * 执行每一步操作
     *
     * @param actionType 操作类型
     */
    public int runStep(int actionType) throws BackupException {
        // Returns the cached result, so a step runs at most once per action: if backupStep
        // returned 0, the next call returns 0 without running it. A step that itself returns -1
        // lets a later call run again.
        if (resultCode != -1) {
            return resultCode;
        }

        // 0 selects backup and 1 restore; any other type leaves resultCode at -1 and returns -1.
        if (actionType == 0) {
            resultCode = backupStep();
        } else if (actionType == 1) {
            resultCode = recoverStep();
        }

        return resultCode;
    }

    public abstract void prepare() throws BackupException;

    public abstract void execute() throws BackupException;

    /**
     * With no listener set, failure and progress notifications are dropped.
     */
    public void notifyFailure(Object... args) {
        if (listener != null) {
            listener.onFail(args);
        }
    }

    public abstract void setFinished(boolean b);

    public void notifyProgress() {
        if (listener != null) {
            listener.onIncrease();
        }
    }

    public void saveRecord() {
        recordItem.addContentId(itemInfo.getItemType());
    }

    public void saveRecordInfo() {
        recordItem.removeItemInfo(itemInfo);
    }

    public abstract int backupStep() throws BackupException;

    public abstract int recoverStep() throws BackupException;

    public void writeLogEntry(String path, int percent, String infoType) throws BackupException {
        try {
            BackupUtils.writeBackupXml(path, percent, infoType);
        } catch (BackupException e) {
            // Names this action: the work thread reads the failed action from the exception, and
            // the one writeBackupXml throws has none (a NullPointerException followed).
            throw new BackupException(this);
        }
    }

    protected void markStopped() {
        stopped = true;
    }

    public class InstallResultReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            // The work moves to a new thread so onReceive returns quickly; the intent is captured
            // as an effectively final parameter.
            new Thread() {
                @Override
                public void run() {
                    String action = intent.getAction();
                    AppLog.logDebugTagged("ActionBase-InstallResultReceiver", " intent action " + action);
                    if (action != null && action.equals("intent_action_install_app")) {
                        int error = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
                        // STATUS_SUCCESS (0) or status 5 emits the session id, or -1 when that
                        // extra is missing; any other status, with STATUS_FAILURE as the default
                        // for a missing one, emits -1.
                        if (error == PackageInstaller.STATUS_SUCCESS || error == 5) {
                            AppLog.logDebugTagged("ActionBase-InstallResultReceiver", "install success");
                            int pid = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1);
                            if (installResultSubject != null) {
                                installResultSubject.onNext(pid);
                            }
                        } else {
                            AppLog.logDebugTagged("ActionBase-InstallResultReceiver",
                                    intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
                            if (installResultSubject != null) {
                                installResultSubject.onNext(-1);
                            }
                        }
                    }
                }
            }.start();
        }
    }
}
