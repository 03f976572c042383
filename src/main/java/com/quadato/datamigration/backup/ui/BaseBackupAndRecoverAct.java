/*
 * Runs the shared screen for backing up and restoring a chosen set of data categories. The user
 * ticks item rows, and their sub-selections of settings, apps and photos are gathered into
 * selectedItems. startBackup wraps that list in an ActionRequest and passes it to the bound
 * ActionService, whose messages come back through progressHandler. Three main-thread handlers
 * split the work: itemHandler reacts to checkbox changes, stateHandler runs the start sequence and
 * stage changes, and progressHandler turns service messages into row states, progress values and
 * dialogs. The mode field (0 backup, 1 restore) chooses between the two flows in many branches,
 * and subclasses supply layout, data and stage handling through the abstract hooks.
 */
package com.quadato.datamigration.backup.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.CheckBox;
import android.widget.ScrollView;
import android.widget.TextView;

import interpolator.CubicBezierInterpolator;
import app.backup.BackupConfig;
import app.backup.PermissionPrefs;
import flyme.support.v7.app.p_2;
import app.ui.frames.PlaybackListener;
import resources.ResourceHolder;
import backup.select.SelectionState;
import net.lingala.zip4j.progress.ProgressMonitor;
import io.reactivex.disposables.CompositeDisposable;

import com.quadato.datamigration.R;
import com.quadato.datamigration.backup.controll.ActionService;
import com.quadato.datamigration.backup.controll.BackupWorkThread;
import com.quadato.datamigration.backup.data.ActionRequest;
import com.quadato.datamigration.backup.data.AppInfo;
import com.quadato.datamigration.backup.data.ItemInfo;
import com.quadato.datamigration.backup.data.PhotoInfo;
import com.quadato.datamigration.backup.data.RecordItem;
import com.quadato.datamigration.backup.data.RecordList;
import com.quadato.datamigration.backup.utils.AppLog;
import com.quadato.datamigration.backup.utils.BackupUtils;
import com.quadato.datamigration.backup.utils.DataServiceFlags;
import com.quadato.datamigration.backup.utils.MzBackupDataManager;
import com.quadato.datamigration.backup.utils.ReadWriteBlockArrayList;
import com.quadato.datamigration.backup.utils.SimCardUtils;
import com.quadato.datamigration.backup.utils.StatsHelper;
import com.quadato.datamigration.backup.utils.StorageHelper;
import com.quadato.datamigration.backup.utils.StorageUtils;
import com.quadato.datamigration.backup.utils.SystemUtils;
import com.quadato.datamigration.backup.utils.TaskExecutor;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Set;

/**
 * Subclasses provide the nine row fields and the app, photo and setting lists through initData and
 * setupLayout. A row field may stay null; refreshItemView, clearItemView and the second loop of
 * resetItemViews skip null rows.
 */
public abstract class BaseBackupAndRecoverAct extends BackupBaseAct implements PlaybackListener {

    private static final String TAG = "BaseBackupAndRecoverAct";

    // progressHandler messages
    private static final int MSG_RESET_SCROLL = 0;
    /**
     * Codes 0 to 13 belong to progressHandler. MSG_ZIP_STARTED starts a repeating
     * MSG_UPDATE_ZIPPING tick, and MSG_PROGRESS and MSG_STORAGE_RESULT cancel it.
     */
    private static final int MSG_ITEM_QUEUED = 1;
    private static final int MSG_PROGRESS = 2;
    private static final int MSG_ACTION_FINISHED = 3;
    private static final int MSG_ITEM_STOPPED = 4;
    private static final int MSG_ITEM_FAILED = 5;
    private static final int MSG_ERROR = 6;
    private static final int MSG_SCAN_FINISHED = 7;
    private static final int MSG_UPDATE_TEXT = 8;
    private static final int MSG_SHOW_CONFIRM_DIALOG = 9;
    private static final int MSG_CALCULATE_FINISH = 10;
    private static final int MSG_ZIP_STARTED = 11;
    private static final int MSG_STORAGE_RESULT = 12;
    private static final int MSG_UPDATE_ZIPPING = 13;

    // stateHandler messages
    private static final int MSG_START_ACTION = 104;
    /**
     * MSG_ACTION_DONE is also used as a stage value: stateHandler stores it in stage, and the
     * action button compares stage against it to decide that the next tap closes the screen.
     */
    private static final int MSG_FINISH_ACTIVITY = 105;
    private static final int MSG_STAGE_CHANGED = 106;
    private static final int MSG_ACTION_DONE = 107;
    /**
     * arg1 of this message is -1 to clear isReady and 1 to set it; any other value leaves isReady
     * as it is.
     */
    private static final int MSG_SET_RUNNING = 111;
    private static final int MSG_START_ANIMATION = 112;

    /**
     * The request codes are matched by the switch in onActivityResult to tell which sub-screen
     * returned a selection.
     */
    private static final int REQUEST_SYSTEM_SETTING_CODE = 100;
    private static final int REQUEST_APP_DATA_CODE = 101;
    private static final int REQUEST_CHOOSE_FILE = 102;

    /**
     * The mode value is also used as an index into R.array.actions to name the action in the
     * cancel and confirm dialogs, so its values must stay 0 and 1.
     */
    private static final int MODE_BACKUP = 0;
    private static final int MODE_RESTORE = 1;

    /**
     * These values are compared with ItemContentViewData.type. Only settings, app data and photos
     * carry their own sub-selection; the other rows are handled by count alone.
     */
    private static final int TYPE_CALL_LOG = 1;
    private static final int TYPE_SMS = 2;
    private static final int TYPE_SYSTEM_SETTING = 5;
    private static final int TYPE_APP_DATA = 6;
    private static final int TYPE_PHOTO = 12;

    /**
     * This holds a dimension resource id, not pixels; applyTopPadding resolves it to a pixel size.
     */
    private static final int SCROLL_CONTENT_TOP_PADDING = R.dimen.scroll_content_padding_top;

    /**
     * Milliseconds between two zipping ticks of MSG_UPDATE_ZIPPING.
     */
    private static final int UPDATE_INTERVAL = 1000;

    protected TaskExecutor taskExecutor;
    protected DotAnimButton actionButton;
    protected View loadingView;
    protected RecordItem record;
    protected Context appContext;

    protected ItemContentViewData contactsView;
    protected ItemContentViewData callLogView;
    protected ItemContentViewData smsView;
    protected ItemContentViewData calendarView;
    protected ItemContentViewData bookmarkView;
    protected ItemContentViewData systemSettingView;
    protected ItemContentViewData appDataView;
    protected ItemContentViewData photoView;
    protected ItemContentViewData fileView;
    protected StorageHelper storageManager;
    /**
     * Rows picked for the next run. Every add path checks contains() first so that a row appears
     * only once. startBackup sorts the list in place by type index before building the request.
     */
    protected ArrayList<ItemContentViewData> selectedItems = new ReadWriteBlockArrayList<>();

    protected TextView summaryView;
    private ScrollView scrollView;
    protected ActionService actionService;
    protected TextView emptyHint;
    protected int mode;
    /**
     * The cancel dialog is created on first use and kept, so later calls show the same instance
     * again.
     */
    private AlertDialog dialog = null;
    protected String backupPath;
    /**
     * Set from the storage helper at start and updated by storageListener when the watched volume
     * mounts or unmounts.
     */
    protected boolean isSdcard = false;
    /**
     * True from the end of the start animation until the run finishes, is cancelled or storage
     * changes. It decides whether back, up and the action button hide the screen, cancel or start,
     * and whether onStop posts a notification.
     */
    protected boolean isReady = false;
    private TopProgressLayout progressLayout;
    private View progressContainer;
    protected MenuItem shareMenuItem;
    /**
     * MSG_FINISH_ACTIVITY closes the screen only while this is true. The storage listener clears
     * it so a scan result after a storage change keeps the screen open, and a confirmed cancel
     * sets it again.
     */
    protected boolean shouldFinish = true;
    private boolean needRefresh = false;
    /**
     * Read from the launching intent, with the top_transmitting_height dimension as the default.
     */
    private int topViewHeight = 0;
    /**
     * The three flags below are set by onActivityResult when a sub-screen returns a selection. If
     * the setChecked(true) call there posts to itemHandler, filterItem clears the flag and drops
     * that one message, so addItemView does not replace the returned selection with the full
     * default list.
     */
    private boolean appDataAdded = false;
    private boolean photoAdded = false;
    private boolean settingAdded = false;
    /**
     * Set by onItemFailed to whether the failed row is of a special type. While it is true,
     * onItemStopped treats a stopped special row as failed too.
     */
    private boolean wasRunning = false;
    /** Set when an item of the run fails; the finished run's title then says it is not complete. */
    private boolean itemFailed = false;

    protected ArrayList<AppInfo> appList = new ArrayList<>();
    protected ArrayList<PhotoInfo> photoList = new ArrayList<>();
    protected ArrayList<PhotoInfo> selectedPhotos = new ArrayList<>();
    protected ArrayList<Integer> settingList = new ArrayList<>();
    protected ArrayList<Integer> selectedSettings = new ArrayList<>();
    /**
     * Parallel to appList by index: entry i tells whether appList.get(i) is selected. It is filled
     * with true by initItemData, with false by clearItemData, and replaced by the array returned
     * from the app picker.
     */
    protected boolean[] appSelection;
    /**
     * While true, updateActionButton keeps the action button disabled. It is cleared when
     * MSG_CALCULATE_FINISH delivers the app data row's count and size.
     */
    protected boolean isCalculating = false;

    /**
     * When set, special-type rows do not add to progressValue in onItemQueued.
     */
    private boolean skipProgress = false;
    private int progressValue;

    /**
     * The latest stage from MSG_STAGE_CHANGED, or MSG_ACTION_DONE once the run is finished.
     */
    private int stage;
    /**
     * The last percentage shown. onStop reuses it to build the notification when the screen goes
     * to the background during a run.
     */
    private int progress;
    /**
     * While true, taps on the action button are ignored.
     */
    protected boolean isLocked = false;
    protected ResourceHolder resourceHolder = new ResourceHolder();
    private PowerManager.WakeLock wakeLock;
    /**
     * False only while the start animation plays; onBackPressed ignores back in that window.
     */
    private boolean isIdle = true;

    /**
     * actionService stays null until the bind started in initContent connects. startAction2 needs
     * it and only logs when it is missing.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            AppLog.logDebugTagged(TAG, "onServiceConnected");
            actionService = ((ActionService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            AppLog.logDebugTagged(TAG, "onServiceDisconnected");
        }
    };

    /**
     * Built by startBackup and read by startAction2 about 500 ms later, when MSG_START_ACTION
     * arrives.
     */
    protected ActionRequest request;

    /**
     * Subscriptions of the account checks of both screens, disposed with the screen.
     */
    protected CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Handles the start sequence and stage changes on the main thread. Each case removes any
     * pending messages with its own code, so a burst of the same message is handled once. After
     * the activity is destroyed, every message is ignored.
     */
    protected Handler stateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            final int what = msg.what;
            if (!isDestroyed()) {
                switch (what) {
                    case MSG_STAGE_CHANGED:
                        // The stage is stored before the hook runs, so onStageChanged already sees
                        // the new value in stage.
                        stage = msg.arg1;
                        onStageChanged(msg.arg1);
                        removeMessages(MSG_STAGE_CHANGED);
                        break;
                    case MSG_FINISH_ACTIVITY:
                        AppLog.logDebugTagged(TAG, ">>>>>>>mShouldFinish = " + shouldFinish);
                        if (shouldFinish) {
                            finish();
                        }
                        removeMessages(MSG_FINISH_ACTIVITY);
                        break;
                    case MSG_ACTION_DONE:
                        stage = MSG_ACTION_DONE;
                        onStageChanged(MSG_ACTION_DONE);
                        removeMessages(MSG_ACTION_DONE);
                        break;
                    case MSG_SET_RUNNING:
                        int arg = msg.arg1;
                        if (arg == -1) {
                            isReady = false;
                        } else if (arg == 1) {
                            isReady = true;
                        }
                        removeMessages(MSG_SET_RUNNING);
                        break;
                    case MSG_START_ACTION:
                        // Runs 500 ms after startBackup posted it, the same length as the fade in
                        // playStartAnimation.
                        startAction2();
                        removeMessages(MSG_START_ACTION);
                        break;
                    case MSG_START_ANIMATION:
                        playStartAnimation();
                        removeMessages(MSG_START_ANIMATION);
                        break;
                }
            }
        }
    };

    /**
     * Receives the service's messages through the WeakReference given in startAction2 and applies
     * them to the rows, the progress bar and dialogs. Nothing runs after the activity is
     * destroyed.
     */
    protected Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int msgWhat = msg.what;
            if (!isDestroyed()) {
                switch (msgWhat) {
                    case MSG_RESET_SCROLL:
                        resetScroll();
                        break;
                    case MSG_PROGRESS:
                        // Real progress cancels the pending zipping tick, so an estimated value
                        // cannot overwrite a newer real one.
                        removeMessages(MSG_UPDATE_ZIPPING);
                        int progress = (Integer) msg.obj;
                        updateProgress(progress);
                        break;
                    case MSG_ITEM_QUEUED:
                        ItemContentViewData item = (ItemContentViewData) msg.obj;
                        onItemQueued(item);
                        // Non-special rows show "1/total" as soon as they are queued;
                        // MSG_UPDATE_TEXT advances the numerator later.
                        if (!item.isSpecialType()) {
                            item.countText.setText("1/" + item.getCount());
                        }
                        break;
                    case MSG_ITEM_STOPPED:
                        ItemContentViewData stoppedItem = (ItemContentViewData) msg.obj;
                        onItemStopped(stoppedItem);
                        break;
                    case MSG_ITEM_FAILED:
                        item = (ItemContentViewData) msg.obj;
                        onItemFailed(item);
                        break;
                    case MSG_ACTION_FINISHED:
                        SelectionState state = (SelectionState) msg.obj;
                        // The record from the finished state replaces the one from the intent and
                        // is later used by the share menu. When it is null, the title falls back
                        // to an empty string.
                        record = state.getRecord();
                        if (actionService != null) {
                            actionService.stopNormally();
                        }
                        // The title tells whether every item went through (it was given
                        // mode == MODE_BACKUP, so each restore read "Not completed" and each backup
                        // "Completed", whatever happened).
                        setTopTitle(record != null ? record.formatDisplayTime() : "", !itemFailed);
                        // finishAction posts MSG_ACTION_DONE and stops the service before the
                        // subclass hook runs.
                        finishAction(state);
                        onRestoreFinished();
                        break;
                    case MSG_ERROR:
                        state = (SelectionState) msg.obj;
                        showErrorDialog(state);
                        break;
                    case MSG_SCAN_FINISHED:
                        ArrayList<RecordItem> toDeleted = (ArrayList<RecordItem>) msg.obj;
                        onScanFinished(toDeleted);
                        break;
                    case MSG_UPDATE_TEXT:
                        ItemContentViewData text = (ItemContentViewData) msg.obj;
                        int count = msg.arg1;
                        // Shows "done/total", for example "3/10". For a count of -1 this text is
                        // replaced by the overwrite string below.
                        text.countText.setText(count + "/" + text.getCount());

                        // During a restore, the app data row names the app at index count in its
                        // summary. For example, a count of 2 with five apps shows the third app's
                        // name; an index outside the list clears the summary.
                        if (text.getType() == TYPE_APP_DATA && mode == MODE_RESTORE) {
                            if(count >= 0 && count < text.getAppDataList().size()){
                                text.summaryText.setText(getResources().getString(R.string.checksum) + " "
                                        + text.getAppDataList().get(count).getName());
                            }else{
                                text.summaryText.setText("");
                            }
                        }
                        if (count == -1) {
                            text.countText.setText(R.string.overwrite);
                        }
                        break;
                    case MSG_SHOW_CONFIRM_DIALOG:
                        final BackupWorkThread.StepListener listener = (BackupWorkThread.StepListener) msg.obj;
                        // The confirm dialog is shown only in backup mode; in restore mode the
                        // listener receives neither onStep nor onFailed.
                        if (mode == MODE_BACKUP) {
                            showConfirmDialog(listener);
                        }
                        break;
                    case MSG_CALCULATE_FINISH:
                        ItemContentViewData itemViewData = (ItemContentViewData) msg.obj;
                        Bundle bundle = msg.getData();
                        // The count arrives as a string in the bundle. A missing value becomes
                        // "0", and Integer.parseInt throws on anything that is not a number.
                        String countStr = bundle.getString("count_info");
                        if (null == countStr) {
                            countStr = "0";
                        }
                        itemViewData.setCount(Integer.parseInt(countStr));
                        // Only the app data result ends the calculating state. It stores the total
                        // byte size and re-enables the action button if something is selected.
                        if(itemViewData.type == TYPE_APP_DATA){
                            isCalculating = false;
                            itemViewData.size = bundle.getLong("app_size");
                            updateCountView2(itemViewData);
                            updateActionButton();
                        }
                        updateCheckState(itemViewData);
                        setItemCount(itemViewData, countStr);
                        break;
                    case MSG_ZIP_STARTED:
                        actionButton.setText(getResources().getString(R.string.recovering));
                        actionButton.setState(1);
                        actionButton.setEnabled(false);
                        // Starts the zipping tick. arg1 carries the base progress and obj the
                        // ProgressMonitor, and both are passed on to each later tick.
                        sendMessageDelayed(obtainMessage(MSG_UPDATE_ZIPPING, msg.arg1, -1, msg.obj), UPDATE_INTERVAL);
                        break;
                    case MSG_STORAGE_RESULT:
                        boolean notEmpty = (Boolean) msg.obj;
                        // The storage result ends the zipping tick. When it reports data, the
                        // junk-clean dialog opens with finish=true; otherwise the subclass hook
                        // onNoActionNeeded runs.
                        removeMessages(MSG_UPDATE_ZIPPING);
                        if (notEmpty) {
                            showJunkCleanDialog(R.string.backup_type_junk, true);
                        } else {
                            onNoActionNeeded();
                        }
                        break;
                    case MSG_UPDATE_ZIPPING:
                        // The next tick is posted before the monitor is read, so the loop keeps
                        // going until MSG_PROGRESS, MSG_STORAGE_RESULT or onDestroy removes it.
                        sendMessageDelayed(obtainMessage(MSG_UPDATE_ZIPPING, msg.arg1, -1, msg.obj), UPDATE_INTERVAL);
                        ProgressMonitor monitor = (ProgressMonitor) msg.obj;
                        if(monitor.getWorkCompleted() > 0 && monitor.getTotalWork() > 0){
                            // While zipping, nudge the bar up to 5 points past the base progress
                            // in arg1. For example, a base of 90 with 600 of 1000 units done gives
                            // 90 + 3 = 93. Nothing is added until some work is completed, nor
                            // while the total is unknown (zip4j sets it only for a zip run in its
                            // own thread; BackupWorkThread zips on its own, and 0 divided).
                            int calculateProgress = (int)(5 * monitor.getWorkCompleted()/monitor.getTotalWork());
                            updateProgress(msg.arg1 + calculateProgress);
                        }
                        break;
                }
            }
        }
    };

    /**
     * Reacts only when the volume that changed is the one at the current storage path; other
     * mounts are ignored.
     */
    private StorageHelper.MountListener storageListener = new StorageHelper.MountListener() {
        @Override
        public void onMountChanged(Intent intent, boolean mounted) {
            AppLog.logDebugTagged(TAG, ">>>>>>>>>" + intent.getData().getPath() + "    is   " + mounted);
            // An intent without a data string is ignored.
            if (TextUtils.isEmpty(intent.getDataString())) {
                return;
            }
            AppLog.logDebugTagged(TAG, ">>>>>>sdcardpath = " + storageManager.getExternalPath());
            // The path is looked up for the new mount state, so both a mount and an unmount are
            // compared against the matching path.
            final String sdPath = storageManager.getCurrentPath(mounted);
            // The mount path gets a trailing separator so it matches the form returned by
            // getCurrentPath.
            if (sdPath.equals(intent.getData().getPath() + File.separator)) {
                isSdcard = mounted;
                storageManager.scanVolumes(BaseBackupAndRecoverAct.this);
                // When the subclass reports that the storage change affects the run, the action is
                // stopped through unbindActionService and the run flags are cleared. shouldFinish
                // is cleared so a later MSG_FINISH_ACTIVITY keeps the screen open.
                if (isStorageReady(mounted)) {
                    unbindActionService();
                    isReady = false;
                    BackupConfig.setEnabled(false);
                    shouldFinish = false;
                }
            }
        }
    };

    /**
     * Shows a message with a single OK button that does nothing else. The dialog is not
     * cancelable, so only that button closes it.
     */
    private void showMessageDialog(int title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(title);
        builder.setCancelable(false);
        builder.create();
        builder.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    /**
     * Reacts to a row's checkbox being changed. While BackupConfig is enabled, from startBackup
     * until finishAction or a storage change, every message is dropped so the selection cannot
     * change during a run.
     */
    protected Handler itemHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (BackupConfig.isEnabled()) {
                return;
            }
            ItemContentViewData itemViewData = (ItemContentViewData) msg.obj;
            AppLog.logDebugTagged(TAG, ">>>>>>>>>>handler current item view = " + itemViewData);
            // The checked state is read when the message is handled, not when it was posted.
            final boolean checked = itemViewData.checkBox.isChecked();
            if (filterItem(itemViewData, checked)) {
                AppLog.logDebugTagged(TAG, ">>>>filter some itemViewData");
                return;
            }
            if (itemViewData.checkBox.isChecked()) {//checked
                addItemView(itemViewData);
                // While app sizes are still being calculated, the app row shows a placeholder
                // instead of a count; MSG_CALCULATE_FINISH replaces it later.
                if(itemViewData.type == TYPE_APP_DATA && isCalculating){
                    AppLog.logDebugTagged(TAG, ">>>>>>>>AppLoading 正在计算中" + isCalculating);
                    itemViewData.countText.setText(R.string.app_calculating);
                }
            } else {
                AppLog.logDebugTagged(TAG, ">>>>>>>>>remove itemview data = " + itemViewData.type);
                clearItemData(itemViewData);
                selectedItems.remove(itemViewData);
                updateCountView2(itemViewData);
                if (itemViewData.type == TYPE_SYSTEM_SETTING || itemViewData.type == TYPE_PHOTO) {
                    setItemCount(itemViewData, "0");
                }
            }
            // Runs on both paths, so the button follows the size of selectedItems after every
            // change.
            updateActionButton();
        }
    };

    /**
     * Returns true when the message should be dropped. An unchecked row always has its data
     * cleared and is removed first. The true result comes only from the one-shot flags set by
     * onActivityResult, each reset as it is used; for example, with settingAdded set, one settings
     * message is dropped and the next one is handled.
     */
    private boolean filterItem(ItemContentViewData data, boolean checked) {
        if (!checked) {//unChecked
            clearItemData(data);
            selectedItems.remove(data);
            updateCountView2(data);
            if (data.type == TYPE_SYSTEM_SETTING || data.type == TYPE_PHOTO) {
                setItemCount(data, "0");
            }
        }

        if (data.type == TYPE_SYSTEM_SETTING && settingAdded) {
            settingAdded = false;
            return true;
        } else if (data.type == TYPE_APP_DATA && appDataAdded) {
            appDataAdded = false;
            return true;
        } else if (data.type == TYPE_PHOTO && photoAdded) {
            photoAdded = false;
            return true;
        }

        return false;
    }

    /**
     * Prefers the item list of the cached record with the same directory. If no record is cached,
     * the current record is cached instead. When the cached list is null or empty, the current
     * record's own list is used. record must be non-null.
     */
    protected Set<ItemInfo> loadRecordItems() {
        Set<ItemInfo> itemInfo = null;
        RecordItem current = RecordList.findRecordByFileName(record.getRecordDir());
        if (current != null) {
            itemInfo = current.getItemInfos();
        } else {
            RecordList.cacheAllRecord(record);
        }
        if (itemInfo == null || itemInfo.isEmpty()) {
            AppLog.logDebugTagged(TAG, "--will get item info list from current recordItem");
            itemInfo = record.getItemInfos();
        }

        return itemInfo;
    }

    /**
     * Only settings, app data and photos keep a sub-selection, so only these are reset. Each one
     * also empties the matching screen-level selection: selectedSettings, every appSelection flag,
     * or selectedPhotos.
     */
    private void clearItemData(ItemContentViewData viewData) {
        switch (viewData.type) {
            case TYPE_SYSTEM_SETTING:
                viewData.systemSettingTypes.clear();
                viewData.setCount(0);
                selectedSettings.clear();
                break;
            case TYPE_APP_DATA:
                viewData.getAppDataList().clear();
                viewData.setCount(0);
                viewData.size = 0;
                if (appSelection != null) {
                    Arrays.fill(appSelection, false);
                }
                break;
            case TYPE_PHOTO:
                viewData.getPhotoList().clear();
                viewData.setCount(0);
                selectedPhotos.clear();
                break;
        }
    }

    /**
     * Hides a row's detail and icon once the run view is shown. Rows other than app data are also
     * made unclickable, so the app row stays reachable when its detail is needed after a failure.
     */
    private void refreshItemView(ItemContentViewData viewData) {
        AppLog.logDebugTagged(TAG, ">>>>>>>>updateItemViewData = " + viewData);
        if (viewData != null) {
            if(viewData.getType() != TYPE_APP_DATA) {
                viewData.setClickableAll(false);
            }
            if (viewData.detailView != null) {
                viewData.detailView.setVisibility(View.GONE);
                viewData.iconView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs when the start animation ends. Selected rows swap their checkbox for a loading
     * indicator in state 0 and stop taking clicks, and every row that is not selected is hidden.
     */
    private void resetItemViews() {
        ArrayList<ItemContentViewData> itemViewDatas = buildItemViewList();
        int i;
        for (i = 0; i < selectedItems.size(); i++) {
            ItemContentViewData viewData = selectedItems.get(i);
            viewData.setCheckVisibility(View.GONE);
            viewData.setLoadingVisibility(View.VISIBLE);
            viewData.setLoadingStatus(0);
            viewData.setLayoutClickable(false);
            if (viewData.rowLayout != null) {
                viewData.setRowClickable(false);
            }
        }

        // removeAll uses equals() to match rows, so every selected row is excluded from the hiding
        // loop that follows.
        itemViewDatas.removeAll(selectedItems);
        for (i = 0; i < itemViewDatas.size(); i++) {
            ItemContentViewData viewData = itemViewDatas.get(i);
            if (viewData != null) {
                viewData.setItemVisibility(View.GONE);
            }
        }
    }

    /**
     * Orders rows by ascending getTypeIndex(), and equal indexes compare as 0, so rows are queued
     * in type-index order.
     */
    private class ItemSortComparator implements Comparator<ItemContentViewData> {

        @Override
        public int compare(ItemContentViewData viewData, ItemContentViewData other) {
            if (viewData.getTypeIndex() > other.getTypeIndex()) {
                return 1;
            } else if (viewData.getTypeIndex() == other.getTypeIndex()) {
                return 0;
            } else {
                return -1;
            }
        }
    }

    /**
     * Makes a row checkable only when it has something to transfer. The app row depends on whether
     * appList has entries; every other row depends on its count. A row with content starts checked
     * only when its count is above zero.
     */
    private void updateCheckState(ItemContentViewData itemViewData) {
        CheckBox box = itemViewData.checkBox;

        // An empty photoList locks the photo row first. The general branch below still checks the
        // row and re-enables it when its count is above zero.
        if (itemViewData.type == TYPE_PHOTO && photoList.size() == 0) {
            itemViewData.setLayoutClickable(false);
            itemViewData.setRowClickable(false);
        }

        if (itemViewData.getType() == TYPE_APP_DATA) {
            if (appList != null && appList.size() > 0) {
                if(itemViewData.getCount() == 0){
                    box.setChecked(false);
                    box.setClickable(true);
                    itemViewData.contentLayout.setClickable(true);
                    if (itemViewData.rowLayout != null) {
                        itemViewData.rowLayout.setClickable(true);
                    }
                } else {
                    box.setChecked(true);
                    box.setClickable(true);
                    itemViewData.setLayoutClickable(true);
                    if (itemViewData.rowLayout != null) {
                        itemViewData.rowLayout.setClickable(true);
                    }
                }
            } else {
                box.setChecked(false);
                box.setClickable(false);
                itemViewData.contentLayout.setClickable(false);
                if (itemViewData.rowLayout != null) {
                    itemViewData.rowLayout.setClickable(false);
                }
            }
        } else {
            if (itemViewData.getCount() == 0) {
                box.setChecked(false);
                box.setClickable(false);
                itemViewData.contentLayout.setClickable(false);
                if (itemViewData.rowLayout != null) {
                    itemViewData.rowLayout.setClickable(false);
                }
            } else {
                box.setChecked(true);
                box.setClickable(true);
                itemViewData.setLayoutClickable(true);
                if (itemViewData.rowLayout != null) {
                    itemViewData.rowLayout.setClickable(true);
                }

            }
        }
    }

    /**
     * Ends a run: it posts MSG_ACTION_DONE to stateHandler, clears isReady and BackupConfig, shows
     * the final status notification and releases the wake lock. stopForeground(false) takes the
     * service out of the foreground but keeps its notification, and stopSelf then stops the
     * service.
     */
    private void finishAction(SelectionState state) {
        stateHandler.obtainMessage(MSG_ACTION_DONE, state).sendToTarget();
        isReady = false;
        BackupConfig.setEnabled(false);
        BackupNotification.showStatus(BackupConfig.getAppContext(), mode);
        releaseWakeLock();
        if (actionService != null) {
            actionService.stopForeground(false);
            actionService.stopSelf();
        }
    }

    /**
     * Lists all nine row fields in a fixed order; fields a subclass left unset appear as null
     * entries.
     */
    private ArrayList<ItemContentViewData> buildItemViewList() {
        ArrayList<ItemContentViewData> list = new ArrayList<>();
        list.add(contactsView);
        list.add(callLogView);
        list.add(smsView);
        list.add(calendarView);
        list.add(bookmarkView);
        list.add(systemSettingView);
        list.add(appDataView);
        list.add(photoView);
        list.add(fileView);
        return list;
    }

    /**
     * Stores the value so that onStop can build the background notification from the latest
     * progress.
     */
    private void updateProgress(int progress) {
        this.progress = progress;
        progressLayout.setProgress(progress);
        BackupNotification.showProgress(this, progress, mode);
    }

    /**
     * Acquires the lock only once, with no timeout; it is held until releaseWakeLock runs from
     * finishAction or onDestroy. PARTIAL_WAKE_LOCK keeps the CPU running with the screen off
     * during the transfer.
     */
    private void acquireWakeLock(Context context) {
        if (wakeLock == null) {
            AppLog.logDebugTagged(TAG, "WakeLock: acquireWakeLock");
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK |
                            PowerManager.ON_AFTER_RELEASE, "mzbackup:BackupAndRecoverAct");
            if (wakeLock != null) {
                wakeLock.acquire();
            }
        }
    }

    private void releaseWakeLock() {
        if (wakeLock != null) {
            AppLog.logDebugTagged(TAG, "WakeLock: releaseWakeLock");
            wakeLock.release();
            wakeLock = null;
        }
    }

    /**
     * Adds the top padding for the selection layout; resetLayout sets it back to 0 when the
     * progress header appears.
     */
    private void applyTopPadding() {
        int padding = getResources().getDimensionPixelSize(SCROLL_CONTENT_TOP_PADDING);
        scrollView.setPadding(0, padding, 0, 0);
    }

    /**
     * Only settings and app data failures get a message naming the row's title. Any other type
     * shows the dialog with an empty message.
     */
    private void showErrorDialog(SelectionState state) {
        ItemContentViewData item = state.getView();
        String errorMessage = "";
        switch (item.type) {
            case TYPE_SYSTEM_SETTING:
                errorMessage = getString(R.string.io_error, item.titleText.getText().toString());
                break;
            case TYPE_APP_DATA:
                errorMessage = getString(R.string.io_error, item.titleText.getText().toString());
                break;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(errorMessage);
        builder.setCancelable(false);
        builder.create();
        builder.setPositiveButton(R.string.alert_dialog_ok, null);
        builder.show();
    }

    /**
     * In backup mode, the records the scan listed are deleted first. The screen is then asked to
     * finish, which still depends on shouldFinish. A run still marked ready is stopped by clearing
     * isReady and BackupConfig.
     */
    private void onScanFinished(ArrayList<RecordItem> toDeleted) {
        if (mode == MODE_BACKUP) {
            BackupUtils.deleteRecords(toDeleted);
        }
        stateHandler.sendEmptyMessage(MSG_FINISH_ACTIVITY);
        if (isReady) {
            needRefresh = true;
            isReady = false;
            BackupConfig.setEnabled(false);
        }
    }

    /**
     * count must be a decimal string, because Integer.parseInt throws on anything else. Settings
     * show "count/settingList size". In restore mode photos show "count/getDisplayMode()". In
     * backup mode the denominator is the larger of count and photoList: count 7 with 5 photos
     * gives "7/7", and count 3 with 5 gives "3/5". Other types only store the count before
     * updateText.
     */
    protected void setItemCount(ItemContentViewData item, String count) {
        TextView textView = item.countText;
        item.setCount(Integer.parseInt(count));
        int type = item.type;
        switch (type) {
            case TYPE_SYSTEM_SETTING:
                textView.setText(getString(R.string.settings_count, count + "/" + settingList.size()));
                break;
            case TYPE_PHOTO:
                if(mode == MODE_RESTORE) {
                    textView.setText(getString(R.string.photo_count, count + "/" + item.getDisplayMode()));
                }else{//BACKUP
                    textView.setText(getString(R.string.photo_count, count + "/" +
                            (Integer.parseInt(count) > photoList.size() ? count : photoList.size()+"")));
                }
                break;
        }
        item.updateText();
    }

    /**
     * With a SIM present in backup mode, call log and SMS counts are recomputed first. A row not
     * yet selected with a count above zero is initialized for the current mode and added.
     * Otherwise the app, photo and settings rows get their full default selection, unless a
     * sub-screen result was just applied.
     */
    private void addItemView(ItemContentViewData itemViewData) {
        if (SimCardUtils.isSimAvailable(appContext)) {
            int type = itemViewData.type;
            if ((type == TYPE_CALL_LOG || type == TYPE_SMS)
                    && mode == MODE_BACKUP) {
                initItemData(itemViewData);
            }
        }
        if (!selectedItems.contains(itemViewData) && itemViewData.count > 0) {
            AppLog.logDebugTagged(TAG, ">>>>>>>>>>>add itemview data = " + itemViewData.type);
            if (mode == MODE_BACKUP) {
                initItemData(itemViewData);
            } else if (mode == MODE_RESTORE) {
                loadSettingItemData(itemViewData);
                initPhotoCount(itemViewData);
            }
            selectedItems.add(itemViewData);
        } else {
            if (itemViewData.type == TYPE_APP_DATA && !appDataAdded) {
                AppLog.logDebugTagged(TAG, ">>>>>>add item for app");
                initItemData(itemViewData);
                if (!selectedItems.contains(appDataView)) {
                    selectedItems.add(appDataView);
                }
            } else if (itemViewData.type == TYPE_PHOTO && !photoAdded) {
                AppLog.logDebugTagged(TAG, ">>>>>add item for photo");
                initItemData(itemViewData);
                if (!selectedItems.contains(photoView)) {
                    selectedItems.add(photoView);
                }
            } else if (itemViewData.type == TYPE_SYSTEM_SETTING && !settingAdded) {
                AppLog.logDebugTagged(TAG, ">>>>>>>add item for setting");
                initItemData(itemViewData);
                if (!selectedItems.contains(systemSettingView)) {
                    selectedItems.add(systemSettingView);
                }
            }
        }
    }

    /**
     * The order matters: record and height are read before initData, so subclass data loading can
     * use them. onStageChanged(-1) runs after setupLayout has built the views. record is null when
     * the intent carries no "action_record".
     */
    private void initFromIntent(final Bundle savedInstanceState) {
        Intent intent = getIntent();
        record = intent.getParcelableExtra("action_record");
        topViewHeight = intent.getIntExtra("topView_height", getTopViewHeight());
        initData();
        initListeners();
        setupLayout();
        onStageChanged(-1);
        applyTopPadding();
    }

    private int getTopViewHeight() {
        return (int) getResources().getDimension(R.dimen.top_transmitting_height);
    }

    /**
     * Looks up the fixed views; it must run before initFromIntent, because the subclass hooks
     * called there use these fields.
     */
    private void initViews() {
        progressLayout = (TopProgressLayout) findViewById(R.id.transmitting_top_layout);
        progressContainer = findViewById(R.id.top_view_container);
        actionButton = (DotAnimButton) findViewById(R.id.action_button);
        if (SystemUtils.isForeignLanguage()) {
            actionButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        }
        actionButton.setText(R.string.start_backup);
        // A locked button does nothing, and after a finished run a tap closes the screen. During a
        // run a tap asks to cancel. Otherwise the run starts only if no storage or service block
        // is shown and the subclass allows it.
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isLocked) {
                    return;
                }
                if (stage == MSG_ACTION_DONE) {
                    finish();
                    return;
                }
                if (isReady) {
                    showCancelDialog();
                } else if (!checkStorageState()) {
                    if(canStartAction()){
                        startBackup(false);
                    }
                }
            }
        });

        scrollView = (ScrollView) findViewById(R.id.scrollView);
        emptyHint = findViewById(R.id.empty_hint);
    }

    /**
     * Hooks for subclasses. The ones that set up the screen are called once from initFromIntent,
     * in the order initData, initListeners, setupLayout.
     */
    protected abstract void setupLayout();

    protected abstract void initData();

    protected abstract void onRestoreFinished();

    /**
     * Receives -1 when the layout is set or reset, arg1 from MSG_STAGE_CHANGED, or MSG_ACTION_DONE
     * when the run is over.
     */
    protected abstract void onStageChanged(int stage);

    protected abstract void initListeners();

    /**
     * Called by storageListener with the new mount state; returning true stops the running action.
     */
    protected abstract boolean isStorageReady(boolean isSdcard);

    /**
     * Called when the user confirms the cancel dialog during a run.
     */
    protected abstract void clearSelection();

    /**
     * Called when the storage result reports nothing to clean. By default it does nothing.
     */
    protected void onNoActionNeeded() {
    }

    /**
     * The last check before the action button starts a run; returning false keeps the screen idle.
     */
    protected abstract boolean canStartAction();

    /**
     * The positive button checks isReady again, because the run may have ended while the dialog
     * was open. Confirming clears the selection, stops the action through the service, re-allows
     * finishing and stops the progress animation without its completion effect.
     */
    protected void showCancelDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setMessage(getResources().getString(R.string.cancel_backup, getResources().getStringArray(R.array.actions)[mode]));
        builder.setPositiveButton(R.string.cancel_backup_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (!isReady) {
                    return;
                }
                clearSelection();
                unbindActionService();
                shouldFinish = true;
                progressLayout.stopAnimation(false);
            }
        });
        builder.setNegativeButton(R.string.cancel_backup_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        if (dialog == null) {
            dialog = builder.create();
        }
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    /**
     * Starts the transmitting process for the selected items.
     */
    public void startBackup(boolean newFolder) {
        Collections.sort(selectedItems, new ItemSortComparator());
        if (selectedItems.isEmpty()) {
            return;
        }

        BackupConfig.setEnabled(true);
        itemFailed = false;
        AppLog.logDebugTagged(TAG, ">>>>select list = " + selectedItems);
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }

        request = new ActionRequest(appContext, selectedItems, mode, getBackupPath(newFolder));
        if (record != null) {
            request.setFileName(record.getRecordDir());
        }
        stateHandler.sendEmptyMessage(MSG_START_ANIMATION);
        Message message = stateHandler.obtainMessage();
        message.what = MSG_START_ACTION;
        stateHandler.sendMessageDelayed(message, 500);

    }

    /**
     * The service gets only a weak reference to progressHandler, so it does not keep this activity
     * alive. The wake lock is taken only after the work thread has started. If the service is not
     * bound yet, nothing starts and only a log line is written.
     */
    protected void startAction2() {
        if (actionService != null) {
            actionService.setHandler(new WeakReference<>(progressHandler));
            actionService.setRequest(request);
            actionService.startWorkThread();
            acquireWakeLock(this);
        } else {
            AppLog.logDebugTagged(TAG, ">>>>>>startAction() mService null");
        }
    }

    /**
     * The path is worked out once and then kept. When none is set, it is the storage path followed
     * by "backup/".
     */
    private String getBackupPath(boolean newFolder) {
        if (TextUtils.isEmpty(backupPath)) {
            backupPath = StorageUtils.getStoragePath() + "backup/";
        } else {
            AppLog.logDebugTagged(TAG, "------the real backup path = " + backupPath);
        }
        return backupPath;
    }

    /**
     * Gives a row its default full selection. Call log sums messageCount over the row's smsInfos,
     * and SMS over its mmsInfos; for example, entries of 30 and 12 give "42". Settings take every
     * entry of settingList, and apps take every app with all appSelection flags set. Photos take
     * all of photoList and count the display mode in restore mode or the list size in backup mode.
     */
    private void initItemData(ItemContentViewData viewData) {
        int count = 0;
        switch (viewData.type) {
            case TYPE_CALL_LOG:
                if (SimCardUtils.isSimAvailable(appContext) && SystemUtils.isSupportedDevice()) {
                    for (SimSelectionView.SimCountInfo simCount : viewData.smsInfos) {
                        count += simCount.messageCount;
                    }
                    AppLog.logDebugTagged(TAG, ">>>>>>>>>update count = " + count);
                    setItemCount(callLogView, String.valueOf(count));
                }
                break;
            case TYPE_SMS:
                if (SimCardUtils.isSimAvailable(appContext) && SystemUtils.isSupportedDevice()) {
                    for (SimSelectionView.SimCountInfo simCount : viewData.mmsInfos) {
                        count += simCount.messageCount;
                    }
                    setItemCount(smsView, String.valueOf(count));
                }
                break;
            case TYPE_SYSTEM_SETTING:
                AppLog.logDebugTagged(TAG, ">>>>>>>mSettngList = " + settingList);
                // Entries are appended to systemSettingTypes, and the count set below is that
                // list's size after appending.
                for (Integer settingType : settingList) {
                    viewData.systemSettingTypes.add(settingType);
                }
                selectedSettings = new ArrayList<>(settingList);
                viewData.setCount(viewData.systemSettingTypes.size());
                setItemCount(viewData, String.valueOf(viewData.getCount()));
                break;
            case TYPE_APP_DATA:
                initAppSubItems(viewData);
                if (appSelection != null) {
                    Arrays.fill(appSelection, true);
                }
                AppLog.logDebugTagged(TAG, ">>>>now handler itemViewData = " + viewData);
                updateCountView2(viewData);
                break;
            case TYPE_PHOTO:
                viewData.clearPhotos();
                viewData.addPhotos(photoList);
                if (mode == MODE_RESTORE) {
                    viewData.setCount(viewData.getDisplayMode());
                } else {
                    viewData.setCount(photoList.size());
                }
                selectedPhotos = new ArrayList<>(photoList);
                setItemCount(viewData, String.valueOf(viewData.getCount()));
                break;
        }
    }

    /**
     * Replaces the checkbox with the running state (1) and adds the row's indent to progressValue.
     */
    public void onItemQueued(ItemContentViewData item) {
        item.setCheckVisibility(View.GONE);
        item.setLoadingStatus(1);
        if (!item.isSpecialType() || !skipProgress) {
            progressValue += item.getIndentPx();
        }
    }

    /**
     * Stops the running action and drops the reference, so startAction2 only logs from then on.
     * The binding itself is released in onDestroy.
     */
    protected void unbindActionService() {
        if (actionService != null) {
            actionService.stopAction();
            actionService = null;
        }
    }

    /**
     * Fades the selection list out over 500 ms. During the fade the button is disabled and back is
     * ignored. At the end the run is marked ready, the rows switch to their loading state, the
     * hints are hidden and the progress header replaces the selection padding.
     */
    public void playStartAnimation() {
        AlphaAnimation animation = new AlphaAnimation(1, 0);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                actionButton.setEnabled(false);
                isIdle = false;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                actionButton.setEnabled(true);
                isReady = true;
                isIdle = true;
                resetItemViews();
                hideViews();
                resetLayout();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        animation.setDuration(500);
        // These control points give a symmetric ease-in-out curve.
        animation.setInterpolator(new CubicBezierInterpolator(0.33f, 0.0f, 0.67f, 1.0f));
        scrollView.startAnimation(animation);
    }

    /**
     * A stopped special row counts as failed when the last failure was also a special row;
     * otherwise the row shows the stopped state (2).
     */
    public void onItemStopped(ItemContentViewData item) {
        if (item.isSpecialType() && wasRunning) {
            onItemFailed(item);
        } else {
            item.setCheckVisibility(View.GONE);
            item.setLoadingStatus(2);
        }
    }

    /**
     * Setting itemFailed makes the finished title mark the run as incomplete. An app data row
     * stays clickable and its "checking" summary is cleared.
     */
    public void onItemFailed(ItemContentViewData item) {
        itemFailed = true;
        wasRunning = item.isSpecialType();
        item.setCheckVisibility(View.GONE);
        item.setLoadingStatus(-1);
        if(item.getType() == TYPE_APP_DATA) {
            item.setLayoutClickable(true);
            item.summaryText.setText("");
        }
    }

    /**
     * Scrolls back to the top and locks the five rows that have sub-details.
     */
    public void resetScroll() {
        scrollView.scrollTo(0, 0);

        refreshItemView(callLogView);
        refreshItemView(smsView);
        refreshItemView(appDataView);
        refreshItemView(systemSettingView);
        refreshItemView(photoView);

    }

    public void hideViews() {
        if (emptyHint != null) {
            emptyHint.setVisibility(View.GONE);
        }

        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
    }

    /**
     * Inflates the stub and returns the inflated view. A ViewStub removes itself from the layout
     * when inflated, so a second call with the same id finds nothing and returns null.
     */
    protected View findStubView(int id) {
        ViewStub stub = (ViewStub) findViewById(id);
        if (stub != null) {
            return stub.inflate();
        }
        return null;
    }

    /**
     * The two arrays are parallel: each message explains the permission at the same index, so they
     * must keep the same length and order. Declining finishes the screen. Accepting starts
     * statistics and stores the always-allow preference, which makes initContent skip this dialog
     * next time.
     */
    public void requestPermissions() {
        String[] permissions = {
                Manifest.permission.INTERNET,
                Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.READ_CALL_LOG,
                Manifest.permission.WRITE_CALL_LOG,
                Manifest.permission.READ_SMS
        };
        String[] perMessages = {
                getString(R.string.permission_internet),
                getString(R.string.permission_contacts_read),
                getString(R.string.permission_contacts_modify),
                getString(R.string.permission_phone_calllog_read),
                getString(R.string.permission_phone_calllog_modify),
                getString(R.string.permission_sms),
        };

        p_2 dialog = new p_2(this);
        dialog.i(getString(R.string.splash_screen_display_permission));
        dialog.o(permissions, perMessages);
        dialog.n(new p_2.h_2() {
            @Override
            public void a(DialogInterface dialogInterface, boolean isAlwayAllow, boolean isOk) {
                AppLog.logDebugTagged(TAG, ">>>>isAlwayAllow = " + isAlwayAllow + ",   isOk = " + isOk);
                if (!isOk) {
                    BaseBackupAndRecoverAct.this.finish();
                    return;
                }
                StatsHelper.init(BaseBackupAndRecoverAct.this.getApplication());
                PermissionPrefs.setAlwaysAllow(BaseBackupAndRecoverAct.this, isOk);
            }
        });
        dialog.t(false);

        dialog.e().show();
    }

    /**
     * Returns true when a run must not start, after showing the reason. The data-service flag is
     * checked before the low-storage flag, so only the first matching message appears.
     */
    protected boolean checkStorageState() {
        if (DataServiceFlags.isBit2Set(this)) {
            showMessageDialog(R.string.data_service_disabled);
            return true;
        } else if (DataServiceFlags.isBit4Set(this)) {
            showMessageDialog(R.string.flymeos_low_storage);
            return true;
        }

        return false;
    }

    /**
     * A null result, such as a picker closed without a choice, changes nothing. Before the
     * setChecked calls below, the settings and app rows get itemHandler again so their checkbox
     * changes reach it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data == null) {
            AppLog.logDebugTagged(TAG, ">>>onActivityResult requestCode = " + requestCode + ", data is null.");
            return;
        }

        if(systemSettingView != null) {
            systemSettingView.setHandlerRef(new WeakReference<>(itemHandler));
        }
        if(appDataView != null) {
            appDataView.setHandlerRef(new WeakReference<>(itemHandler));
        }

        switch (requestCode) {
            case REQUEST_SYSTEM_SETTING_CODE:
                // An empty list unchecks the settings row. Otherwise the returned types replace
                // the row's list, the flag is set for filterItem and the row is added to the
                // selection once.
                selectedSettings = data.getIntegerArrayListExtra("system_setting_item");
                if (selectedSettings.isEmpty()) {
                    AppLog.logDebugTagged(TAG, "mResultSettingList is empty.");
                    systemSettingView.checkBox.setChecked(false);
                } else {
                    settingAdded = true;
                    systemSettingView.setChecked(true);
                    systemSettingView.systemSettingTypes.clear();
                    for (int i = 0; i < selectedSettings.size(); i++) {
                        Integer type = selectedSettings.get(i);
                        systemSettingView.systemSettingTypes.add(type);
                    }
                    systemSettingView.setCount(systemSettingView.systemSettingTypes.size());
                    AppLog.logDebugTagged(TAG, ">>>>>>>systemSettingViewData = " + systemSettingView);
                    setItemCount(systemSettingView, String.valueOf(systemSettingView.getCount()));
                    if (!selectedItems.contains(systemSettingView)) {
                        selectedItems.add(systemSettingView);
                    }
                    updateActionButton();
                }
                break;
            case REQUEST_APP_DATA_CODE:
                // size counts unticked entries, and the loop runs only when appList has at least
                // as many entries as the array. For example, [true,false,true] adds two apps and
                // gives size 1, so the row is checked with count 2 and the total size of both
                // apps. Only an array with every entry unticked unchecks the row.
                appSelection = data.getBooleanArrayExtra("app_data_item");
                AppLog.logDebugTagged(TAG, ">>>>>>>>>>selectAppDataItem = " + appSelection);
                appDataView.getAppDataList().clear();
                int size = 0;
                long appSize = 0;
                if(appList != null && appList.size() >= appSelection.length) {
                    for (int i = 0; i < appSelection.length; i++) {
                        if (appSelection[i]) {
                            AppInfo appItem = appList.get(i);
                            appDataView.getAppDataList().add(appItem);
                            appSize += appItem.getSize();
                        } else {
                            size++;
                        }
                    }
                }
                if(size != 0 && size == appSelection.length){
                    appDataView.setChecked(false);
                }else{
                    appDataAdded = true;
                    appDataView.setChecked(true);
                    appDataView.setCount(appDataView.getAppDataList().size());
                    AppLog.logDebugTagged(TAG, ">>>>>>>>>>>appDataViewdata = " + appDataView);
                    appDataView.size = appSize;
                    updateCountView2(appDataView);
                    if (!selectedItems.contains(appDataView)) {
                        selectedItems.add(appDataView);
                    }
                    updateActionButton();
                }
                break;
            case REQUEST_CHOOSE_FILE:
                // A multi-select picker returns its URIs in "fileList"; otherwise the single URI
                // in the intent data is used.
                ArrayList<Uri> fileList = data.getParcelableArrayListExtra("fileList");
                ArrayList<PhotoInfo> resultPhotoList = new ArrayList<>();
                if (fileList == null || fileList.isEmpty()) {
                    addPhotoFromUri(resultPhotoList, data.getData());
                } else {
                    for (int i = 0; i < fileList.size(); i++) {
                        addPhotoFromUri(resultPhotoList, fileList.get(i));
                    }

                }
                selectedPhotos.clear();
                selectedPhotos.addAll(resultPhotoList);
                photoAdded = true;
                AppLog.logDebugTagged(TAG, ">>>>>>fileList = " + selectedPhotos);
                // The photo row's list is rebuilt from the returned URIs, with null entries
                // skipped, and it is counted and added to the selection once.
                photoView.setChecked(true);
                photoView.getPhotoList().clear();
                for (int i = 0; i < selectedPhotos.size(); i++) {
                    PhotoInfo item = selectedPhotos.get(i);
                    if (item != null) {
                        photoView.getPhotoList().add(item);
                    }
                }
                photoView.setCount(photoView.getPhotoList().size());
                setItemCount(photoView, String.valueOf(photoView.getCount()));
                if (!selectedItems.contains(photoView)) {
                    selectedItems.add(photoView);
                }
                updateActionButton();
                break;
        }
    }

    /**
     * A null URI adds nothing. The stored size comes from MzBackupDataManager.getUriSize for the
     * given URI.
     */
    private void addPhotoFromUri(ArrayList<PhotoInfo> resultPhotoList, Uri uri) {
        if (uri == null) {
            return;
        }
        PhotoInfo info = new PhotoInfo();
        info.setUri(uri);
        long size = MzBackupDataManager.getUriSize(appContext, uri);
        info.setSize(size);
        resultPhotoList.add(info);
    }

    /**
     * Back is ignored during the start animation. During a run it sends the task to the background
     * instead of finishing, so the transfer goes on.
     */
    @Override
    public void onBackPressed() {
        if(!isIdle){
            return;
        }
        if (!isReady) {
            super.onBackPressed();
        } else {
            moveTaskToBack(true);
        }
    }

    /**
     * Adds a share item tinted with the primary color. Its click builds the location text from the
     * record's directory. For a record at ".../backup/rec1", the parent folder name gives
     * "backup/", and the text becomes "/backup/" plus getName2() plus ".zip" when the record is
     * initialized, or "/" when it is not. Any other parent folder uses "backups/". On Android 11
     * and later, the Downloads directory name is put in front.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        String share = getResources().getString(R.string.menu_share);
        SpannableString spanText = new SpannableString(share);
        spanText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.flyme_color_primary)), 0, share.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

        shareMenuItem = menu.add(spanText);
        shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                String recordDir = record.getRecordDir();
                String year = recordDir.substring(0, recordDir.lastIndexOf(File.separator));
                year = year.substring(year.lastIndexOf(File.separator) + 1, year.length()) + File.separator;

                String destUrl;
                if(year.equals("backup/")){
                    if (SystemUtils.isAndroid11OrLater()) {
                        destUrl = File.separator + Environment.DIRECTORY_DOWNLOADS + File.separator + "backup/" + record.getName2() + (record.isInitialized() ? ".zip" : File.separator);
                    } else {
                        destUrl = File.separator + "backup/" + record.getName2() + (record.isInitialized() ? ".zip" : File.separator);
                    }
                } else if (SystemUtils.isAndroid11OrLater()) {
                    destUrl = File.separator + Environment.DIRECTORY_DOWNLOADS + File.separator + "backups/" +  record.getName2() + (record.isInitialized() ? ".zip" : File.separator);
                } else {
                    destUrl = File.separator + "backups/" + record.getName2() + (record.isInitialized() ? ".zip" : File.separator);
                }
                // Records outside the internal storage path get an extra SD card label segment in
                // the title.
                String title = record.getRecordDir().contains(StorageUtils.getStoragePath()) ? getResources().getString(R.string.destination_folder) + destUrl :
                        getResources().getString(R.string.destination_folder) + File.separator + getResources().getString(R.string.destination_folder_sdcard) + destUrl;
                showShareDialog(title);
                return false;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Used as a method reference for the share dialog's button; it only closes the dialog.
     */
    private static void dismissDialog(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }

    /**
     * Shows where the backup is stored.
     *
     * @param destUrl the storage location text
     */
    protected void showShareDialog(String destUrl) {
        new flyme.support.v7.app.AlertDialog.Builder(this).x(R.string.dialog_title).n(destUrl).u(R.string.mz_share_ok, BaseBackupAndRecoverAct::dismissDialog).c().show();
    }

    /**
     * Tears the screen down: it removes the storage listener and row listeners, then unbinds and
     * stops the service and cancels its notification. Clearing all three handlers drops queued
     * messages, including a pending zipping tick. Subscriptions, queued executor tasks, held
     * resources and the wake lock are released last, and the progress layout is stopped and
     * dropped.
     */
    @Override
    protected void onDestroy() {
        AppLog.logDebugTagged(TAG, "BackupAndRecoveryAct onDestroy!");
        super.onDestroy();
        actionButton.setState(0);
        storageManager.removeListener(storageListener);
        releaseItemViews();
        if (actionService != null) {
            AppLog.logDebugTagged(TAG, "-----mService.setActionListener(null)");
        }
        unbindService(serviceConnection);
        stopService(new Intent(this, ActionService.class));
        BackupNotification.cancelNotification(BackupConfig.getAppContext());
        stateHandler.removeCallbacksAndMessages(null);
        progressHandler.removeCallbacksAndMessages(null);
        itemHandler.removeCallbacksAndMessages(null);
        disposables.dispose();
        taskExecutor.clearQueue();
        resourceHolder.release();
        releaseWakeLock();
        progressLayout.stopAnimation(true);
        progressLayout = null;
    }

    /**
     * Detaches the listener from every row, so rows no longer call back into this destroyed
     * screen.
     */
    private void releaseItemViews() {
        clearItemView(contactsView);
        clearItemView(calendarView);
        clearItemView(bookmarkView);
        clearItemView(callLogView);
        clearItemView(smsView);
        clearItemView(photoView);
        clearItemView(appDataView);
        clearItemView(systemSettingView);
        clearItemView(fileView);

    }

    private void clearItemView(ItemContentViewData viewData) {
        if (viewData != null) {
            viewData.setListener(null);
        }
    }

    /**
     * When the screen comes back during a run, the progress animation restarts.
     */
    @Override
    protected void onStart() {
        super.onStart();
        AppLog.logDebugTagged(TAG, "onChange: onStart");
        if (isReady) {
            if (progressLayout != null) {
                progressLayout.startProgress(false);
            }
        }
    }

    /**
     * When the screen leaves the foreground during a run, the animation stops and the service is
     * put in the foreground with notification id 1, built from the last progress. A
     * RuntimeException from that call is only logged, and the notification is still posted below.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (isReady) {
            if (progressLayout != null) {
                progressLayout.stopAnimation(true);
            }
            if (actionService != null) {
                AppLog.logDebugTagged(TAG, "Service startForeground!");
                try {
                    actionService.startForegroundNotification(1, BackupNotification.buildNotification(BackupConfig.getAppContext(), progress, mode));
                } catch (RuntimeException rex) {
                    AppLog.logDebugTagged(TAG, "startForeground error!  " + rex);
                }

            }
            BackupNotification.showNotification(BackupConfig.getAppContext(), progress, mode);
        }
    }

    /**
     * During a run, up behaves like back: the task goes to the background and the screen stays
     * open.
     */
    @Override
    public boolean onSupportNavigateUp() {
        if (isReady) {
            moveTaskToBack(true);
            return false;
        }
        return super.onSupportNavigateUp();
    }

    /**
     * Restore only: numbers the saved settings entries 1, 2, 3 and so on in the set's iteration
     * order and collects their sub-types. For example, entries of view types [5, 1, 5] number the
     * two settings entries 1 and 2, and the row count becomes 2.
     */
    private void loadSettingItemData(ItemContentViewData viewData) {
        if (viewData.type != TYPE_SYSTEM_SETTING) {
            return;
        }
        Set<ItemInfo> settingInfos = loadRecordItems();
        if (settingInfos == null || settingInfos.isEmpty()) {
            settingInfos = record.getItemInfos();
        }
        int count = 0;
        for (ItemInfo itemInfo : settingInfos) {
            if (itemInfo == null || itemInfo.getViewType() != TYPE_SYSTEM_SETTING) {
                continue;
            }
            itemInfo.setCount(++count);
            viewData.systemSettingTypes.add(itemInfo.getSubViewType());
        }
        viewData.setCount(count);
    }

    /**
     * Needs both the app list and appSelection. Frame 0 opens the app picker for a result, which
     * returns under REQUEST_APP_DATA_CODE. Frame 1 opens the reinstall list without expecting a
     * result.
     */
    @Override
    public void onFrameChanged(int frameIndex) {
        AppLog.logDebugTagged(TAG, ">>>>>appList = " + appList + ",       resultAppList = " + appSelection);
        if (appSelection == null || appList == null) {
            return;
        }
        if(frameIndex == 0) {
            Intent intent = new Intent(appContext, AppAndDataListAct.class);
            intent.putParcelableArrayListExtra("app_date", appList);
            intent.putExtra("app_data_select", appSelection);
            startActivityForResult(intent, REQUEST_APP_DATA_CODE);
        }else if(frameIndex == 1){
            Intent intent = new Intent(appContext, ReinstallAppAndDataListAct.class);
            // As a parcelable list, which ReinstallAppAndDataListAct reads (AppInfo is not
            // Serializable).
            intent.putParcelableArrayListExtra("app_date", appList);
            startActivity(intent);
        }
    }

    /**
     * Opens the settings picker with the full list and the current selection. Its answer arrives
     * in onActivityResult under REQUEST_SYSTEM_SETTING_CODE.
     */
    @Override
    public void onStop2() {
        AppLog.logDebugTagged(TAG, "onSettingsCLick: settingList = " + settingList + ",  resultSettingList = " + selectedSettings);
        Intent intent = new Intent(this, SystemSettingAct.class);
        intent.putIntegerArrayListExtra("system_setting", settingList);
        intent.putIntegerArrayListExtra("system_setting_select", selectedSettings);
        startActivityForResult(intent, REQUEST_SYSTEM_SETTING_CODE);
    }

    /**
     * Orders apps by the natural order of getFirstName().
     */
    protected Comparator<AppInfo> appNameComparator = new Comparator<AppInfo>() {

        @Override
        public int compare(AppInfo lhs, AppInfo rhs) {
            return lhs.getFirstName().compareTo(rhs.getFirstName());
        }
    };

    /**
     * The button is enabled only when at least one row is selected and no app size calculation is
     * pending.
     */
    public void updateActionButton() {
        if (actionButton == null) {
            return;
        }
        if (selectedItems.isEmpty() || isCalculating) {
            actionButton.setEnabled(false);
        } else {
            actionButton.setEnabled(true);
        }
    }

    /**
     * Sets up the screen in order. The storage listener is registered here and removed in
     * onDestroy, and the views are found before initFromIntent runs the subclass hooks. The
     * service binds asynchronously, so actionService may still be null right after this method.
     * The permission dialog appears only when not always-allowed and not on an international
     * build.
     */
    @Override
    public void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.backup_and_recovery_act);
        appContext = getApplicationContext();
        taskExecutor = TaskExecutor.getInstance();
        storageManager = StorageHelper.getInstance();
        isSdcard = storageManager.isAvailable();
        storageManager.addListener(storageListener);
        initViews();
        initFromIntent(savedInstanceState);
        Intent intent = new Intent(this, ActionService.class);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        if (!PermissionPrefs.isAlwaysAllow(getApplicationContext()) && !SystemUtils.isInternational()) {
            requestPermissions();
        } else {
            StatsHelper.init(getApplication());
        }
    }

    /**
     * The dialog is not cancelable, and its OK button finishes the screen unless it is already
     * finishing.
     */
    protected void showFinishDialog(int stringRes) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(stringRes));
        builder.setCancelable(false);
        builder.create();
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (!isFinishing()) {
                    finish();
                }
            }
        });
        builder.show();
    }

    /**
     * The dialog is not cancelable, so it closes only through one of its two buttons. Cancel
     * reports onFailed and Next reports onStep to the waiting step listener.
     */
    @SuppressLint("StringFormatInvalid")
    private void showConfirmDialog(final BackupWorkThread.StepListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setMessage(getResources().getString(R.string.backup_confirm, getResources().getStringArray(R.array.actions)[mode]));
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                listener.onFailed();
            }
        });
        builder.setPositiveButton(R.string.backup_next, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                listener.onStep();
            }
        });
        builder.create().show();
    }

    /**
     * The positive button opens the cleaning screen in a new task. With finish set, it resumes the
     * service and closes this screen, but only if startActivity did not throw; a failure is logged
     * and the screen stays. The negative button closes the screen only when finish is set. Both
     * paths need actionService to be non-null when finish is true.
     */
    protected void showJunkCleanDialog(int stringRes, final boolean finish) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(stringRes);
        builder.setCancelable(false);
        builder.create();
        builder.setPositiveButton(R.string.junk_clean, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent();
                intent.setData(Uri.parse("content://com.meizu.safe.junkclean/source?event=backup"));
                intent.setAction("com.meizu.safe.junkclean");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    startActivity(intent);
                    if(finish) {
                        actionService.setSuspended(false);
                        finish();
                    }
                } catch (Exception e) {
                    AppLog.logErrorTagged(TAG, "has some exception can not start activity " + e);
                }
            }
        });
        builder.setNegativeButton(R.string.cancel_backup_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(finish) {
                    actionService.setSuspended(false);
                    finish();
                }
            }
        });
        builder.show();
    }

    /**
     * Only the app row is updated, with "selected/total apps". The numerator is the app row's
     * count when a size is known, otherwise the size of its app list. For example, 4 of 10 apps
     * with a size above zero gives "4/10".
     */
    protected void updateCountView2(ItemContentViewData viewData) {
        long selectedSize = viewData.size;

        if (viewData.type == TYPE_APP_DATA) {
            String countStr;
            if (selectedSize > 0) {
                countStr = getString(R.string.app_download, appDataView.getCount() + "/" + appList.size());
            } else {
                countStr = getString(R.string.app_download, appDataView.getAppDataList().size() + "/" + appList.size());
            }
            AppLog.logDebugTagged(TAG, ">>>>>>updateCountView() countStr: " + countStr);
            viewData.countText.setText(countStr);
        }
    }

    /**
     * Restore only: the photo count becomes the larger of the current count and photoList, so 3
     * with 8 photos gives 8.
     */
    private void initPhotoCount(ItemContentViewData viewData){
        if(viewData.type != TYPE_PHOTO){
            return;
        }
        int count = Math.max(viewData.getCount(), photoList.size());
        setItemCount(viewData, String.valueOf(count));
    }

    /**
     * Appends every non-null app to the row's list and sums their sizes. An exception is only
     * logged, which leaves the count and size from before the call.
     */
    private void initAppSubItems(ItemContentViewData viewData) {
        if (viewData.type != TYPE_APP_DATA) {
            return;
        }
        try {
            long size = 0;
            for (int i = 0; i < appList.size(); i++) {
                AppInfo appItem = appList.get(i);
                if (appItem != null) {
                    viewData.getAppDataList().add(appItem);
                    size += appItem.getSize();
                }
            }
            viewData.setCount(viewData.getAppDataList().size());
            viewData.size = size;
        } catch (Exception e) {
            AppLog.logErrorTagged(TAG, "initAppSubViewData -> " + e);
        }
    }

    /**
     * The enabled flag tells the progress header whether to show the run as complete.
     */
    private void setTopTitle(String title, boolean enabled) {
        progressLayout.showComplete(title, enabled);
    }

    /**
     * Switches from the selection view to the progress view: the progress header is shown and
     * started, the top padding is removed and the stage is reset to -1.
     */
    private void resetLayout() {
        getSupportActionBar().q(null);
        progressLayout.startProgress(true);
        progressLayout.setVisibility(View.VISIBLE);
        progressContainer.setVisibility(View.VISIBLE);
        scrollView.setPadding(0, 0, 0, 0);
        onStageChanged(-1);
    }
}
