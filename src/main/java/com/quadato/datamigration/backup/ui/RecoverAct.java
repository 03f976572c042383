/*
 * Runs the restore screen for one backup record. It builds a selectable row for each item type the
 * record holds, fills the app row off the main thread, and lets a restore start only if the
 * battery is high enough and the account matches. initData sets restore mode and passes the
 * record's items to loadRecoverItemContentView, which creates rows through createItemContentView
 * and keeps them in the inherited per-type fields. When a restore is requested, canStartAction
 * checks the battery and then either allows it at once or, for a record bound to an account, runs
 * checkAuth. checkAuth compares accounts asynchronously and then either starts the restore itself
 * or shows a switch or login dialog. Those dialogs open account screens with request code 103, and
 * onActivityResult runs checkAuth again when one returns RESULT_OK.
 */
package com.quadato.datamigration.backup.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import com.quadato.datamigration.R;
import com.quadato.datamigration.backup.data.AccountInfo;
import com.quadato.datamigration.backup.data.ItemInfo;
import com.quadato.datamigration.backup.data.RecordItem;
import com.quadato.datamigration.backup.utils.AppLog;
import com.quadato.datamigration.backup.utils.BackupUtils;
import com.quadato.datamigration.backup.utils.MzBackupDataManager;
import com.quadato.datamigration.backup.utils.StatsHelper;
import com.quadato.datamigration.backup.utils.StorageUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import io.reactivex.functions.Consumer;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class RecoverAct extends BaseBackupAndRecoverAct {
    private static final String TAG = "RecoverAct";
    /**
     * Held from the start of checkAuth until one of its result callbacks runs, so a repeated
     * request while an account check is pending returns early instead of starting a second check.
     */
    private final ReentrantLock authLock = new ReentrantLock();

    /**
     * Checks the logged-in account against the record's account and starts the restore.
     */
    private void checkAuth() {
        synchronized (disposables) {
            if (authLock.isLocked()) {
                AppLog.logDebugTagged(TAG, " checkAuth mAuthLock isLocked");
                return;
            }
            // isLocked and the button state set here are reset in both result callbacks below,
            // except that the error path leaves the button state to the login dialog's dismiss
            // listener.
            isLocked = true;
            actionButton.setText(getResources().getString(2131820703));
            actionButton.setState(1);
            // The lock is taken on the calling thread; the matching unlock happens in the
            // main-thread callbacks, not in this method.
            authLock.lock();

            // Reads the logged-in account on a computation thread; a missing account is turned
            // into an error so the login dialog is shown instead of a comparison. Results are
            // observed on the main thread after a 500 ms delay, so the callbacks can touch the
            // button and show dialogs.
            disposables.add(Observable.create(new ObservableOnSubscribe<AccountInfo>() {
                        @Override
                        public void subscribe(ObservableEmitter<AccountInfo> emitter) throws Exception {
                            AccountInfo accountInfo = MzBackupDataManager.getMeizuAccount(appContext);
                            if (accountInfo == null) {
                                emitter.onError(new Exception("accountInfo is null..."));
                                return;
                            }
                            emitter.onNext(accountInfo);
                        }
                    }).delay(500L, TimeUnit.MILLISECONDS)
                            .subscribeOn(Schedulers.computation())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Consumer<AccountInfo>() {
                                        @Override
                                        public void accept(AccountInfo accountInfo) throws Exception {
                                            // Matching user ids start the restore directly through
                                            // startBackup(false), but only when
                                            // checkStorageState() returns false; a different id
                                            // opens the switch-account dialog instead.
                                            if (record.getAccountInfo().getUserId().equals(accountInfo.getUserId())) {
                                                if (!checkStorageState()) {
                                                    StatsHelper.onEvent(StatsHelper.restoreStartEvent, StatsHelper.recoverPage);
                                                    startBackup(false);
                                                }
                                            } else {
                                                showSwitchAccountDialog(record.getAccountInfo());
                                            }
                                            isLocked = false;
                                            actionButton.setState(0);

                                            // isLocked() reports whether any thread holds the
                                            // lock, so this unlocks only while the check's own
                                            // lock is still held.
                                            if (authLock.isLocked()) {
                                                authLock.unlock();
                                            }
                                        }
                                    },
                            new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable throwable) throws Exception {
                                    AppLog.logThrowableTagged(TAG, throwable);
                                    // A failed or missing account read ends in the login dialog
                                    // for the record's account.
                                    showLoginDialog(record.getAccountInfo());
                                    isLocked = false;

                                    if (authLock.isLocked()) {
                                        authLock.unlock();
                                    }
                                }
                            }));
        }

    }

    /**
     * Maps a view type to its layout stub and wraps it in a row bound to the current mode and
     * itemHandler, storing the row in the matching per-type field. Types 0 to 6, 12 and 13 are
     * handled; any other type returns null, which the caller skips. Type 5 reuses an existing
     * settings row, so several settings entries share one row.
     */
    private ItemContentViewData createItemContentView(int viewType) {
        View rootView;
        ItemContentViewData contentView = null;
        switch (viewType) {
            case 0: {
                rootView = findStubView(R.id.stub_contacts);
                contentView = new ItemContentViewData(this, rootView, 0, mode, new WeakReference<Handler>(itemHandler));
                contactsView = contentView;
                break;
            }
            case 1:
                rootView = findStubView(R.id.stub_call_log);
                contentView = new ItemContentViewData(this, rootView, 1, mode, new WeakReference<Handler>(itemHandler));
                callLogView = contentView;
                break;
            case 2:
                rootView = findStubView(R.id.stub_sms);
                contentView = new ItemContentViewData(this, rootView, 2, mode, new WeakReference<Handler>(itemHandler));
                smsView = contentView;
                break;
            case 3:
                rootView = findStubView(R.id.stub_calendar);
                contentView = new ItemContentViewData(this, rootView, 3, mode, new WeakReference<Handler>(itemHandler));
                calendarView = contentView;
                break;
            case 4:
                rootView = findStubView(R.id.stub_bookmark);
                contentView = new ItemContentViewData(this, rootView, 4, mode, new WeakReference<Handler>(itemHandler));
                bookmarkView = contentView;
                break;
            case 5:
                rootView = findStubView(R.id.stub_setting);
                if (systemSettingView == null) {
                    systemSettingView = new ItemContentViewData(this, rootView, 5, mode, new WeakReference<Handler>(itemHandler));
                }
                contentView = systemSettingView;
                break;
            case 6:
                rootView = findStubView(R.id.stub_app);
                contentView = new ItemContentViewData(this, rootView, 6, mode, new WeakReference<Handler>(itemHandler));
                appDataView = contentView;
                break;
            case 12:
                rootView = findStubView(R.id.stub_gallery);
                contentView = new ItemContentViewData(this, rootView, 12, mode, new WeakReference<Handler>(itemHandler));
                photoView = contentView;
                break;
            case 13: {
                rootView = findStubView(R.id.stub_file);
                contentView = new ItemContentViewData(this, rootView, 13, mode, new WeakReference<Handler>(itemHandler));
                fileView = contentView;
                break;
            }
        }
        // The activity is set as listener on every call, including when the shared settings row is
        // returned again.
        if (contentView != null) {
            contentView.setListener(this);
        }
        return contentView;
    }

    /**
     * Initialize the sub items in restore mode.
     */
    private void loadRecoverItemContentView(final Set<ItemInfo> itemInfos) {
        AppLog.logDebugTagged(TAG, ">>>>>>>>loadRecoverItemContentView = " + itemInfos);
        // index numbers settings entries in the order met: the first type-5 item gets count 1 and
        // the third gets 3. Each count is written to the shared settings row, so after the loop
        // that row shows how many settings entries there were.
        int index = 0;
        for (final ItemInfo itemInfo : itemInfos) {
            if (itemInfo == null) {
                continue;
            }
            int type = itemInfo.getViewType();
            ItemContentViewData contentView = createItemContentView(type);
            if (contentView == null) continue;
            if (type == 5) {
                itemInfo.setCount(++index);
                // Each settings subtype goes into the row's type list, its selected ids and
                // settingList, so every settings entry starts selected.
                contentView.systemSettingTypes.add(itemInfo.getSubViewType());
                contentView.selectedIds.add(itemInfo.getSubViewType());
                settingList.add(itemInfo.getSubViewType());
            }
            if (type == 6) {
                // The record's stored app list is used until the queued task replaces it. The task
                // picks its source in turn: the record's own app infos when the record is
                // initialized, otherwise the app info list in the record directory, and if that
                // list is empty, a scan of APKs in the item's base directory.
                appList = record.getAppInfos();
                isCalculating = true;
                appDataView.setPosition(itemInfo.getCount());

                taskExecutor.enqueue(new Runnable() {

                    @Override
                    public void run() {

                        try {
                            if (record.isInitialized()) {
                                appList = MzBackupDataManager.readRecordAppInfos(record);
                            } else {
                                appList = MzBackupDataManager.readAppInfoList(record.getRecordDir());
                                if (appList.isEmpty()) {
                                    appList = MzBackupDataManager.getApkInfos(appContext, itemInfo.getBaseFileDir());
                                }
                            }
                            AppLog.logDebugTagged(TAG, ">>>>>appList = " + appList);
                            itemInfo.setCount(appList.size());
                            long size = BackupUtils.getFolderSize(new File(itemInfo.getBaseFileDir()));
                            // appSelection is sized after sorting and filled with true, so every
                            // listed app starts selected.
                            Collections.sort(appList, appNameComparator);
                            appSelection = new boolean[appList.size()];
                            Arrays.fill(appSelection, true);
                            appDataView.addAppData(appList);
                            appDataView.setCount(appDataView.getAppDataList().size());
                            appDataView.size = size;
                            // The result goes back to the main thread as message 10 on
                            // progressHandler. It carries the app row plus a bundle with the app
                            // count as text under count_info and the folder size under app_size.
                            Message message = Message.obtain(progressHandler);
                            message.what = 10;
                            message.obj = appDataView;
                            Bundle bundle = new Bundle();
                            bundle.putString("count_info", String.valueOf(appList.size()));
                            bundle.putLong("app_size", size);
                            message.setData(bundle);

                            progressHandler.sendMessage(message);
                        } catch (Exception e) {
                            // Failures are only logged, so the app row keeps whatever was set on
                            // it before the task ran.
                            AppLog.logErrorTagged(TAG, "loadRecoverItemContentView -> " + e);
                        }
                    }
                });
                taskExecutor.executeQueued();
            }
            if (type == 12) {
                // An empty gallery keeps the item's stored count and makes the row's checkbox
                // unclickable; otherwise the count becomes the number of photos found.
                photoList = MzBackupDataManager.getGalleryFromDir(itemInfo.getBaseFileDir());
                if (photoList.isEmpty()) {
                    contentView.checkBox.setClickable(false);
                } else {
                    itemInfo.setCount(photoList.size());
                }
                contentView.setDisplayMode(itemInfo.getCount());
            }

            // A zero count leaves the row unchecked and any other count checks it. For the app row
            // this runs right after the task is queued, so it uses the count from before the task
            // updates it.
            contentView.setCount(itemInfo.getCount());
            if (itemInfo.getCount() == 0) {
                contentView.setChecked(false);
            } else {
                contentView.setChecked(true);
            }
            // The gallery row always hides its detail and icon; call-log and SMS rows (types 1 and
            // 2) hide them only while their extra area is visible.
            if (contentView.type == 12) {
                contentView.detailView.setVisibility(View.GONE);
                contentView.iconView.setVisibility(View.GONE);
            }
            if (contentView.isExtraVisible()) {
                if (contentView.type == 1
                        || contentView.type == 2) {
                    contentView.detailView.setVisibility(View.GONE);
                    contentView.iconView.setVisibility(View.GONE);
                }
            }
            setItemCount(contentView, String.valueOf(contentView.getCount()));
        }
        // Copies are taken after the loop, so the selection starts with every settings subtype and
        // every photo found.
        selectedSettings = new ArrayList<>(settingList);
        selectedPhotos = new ArrayList<>(photoList);
    }

    /**
     * Shows the record account's first identifier field, or its phone number when that field is
     * empty, after a prompt string. The confirm handler opens the account settings screen with
     * request 103, whose result reaches onActivityResult; dismissing resets only the button text.
     */
    private void showSwitchAccountDialog(AccountInfo recordAccountInfo) {
        flyme.support.v7.app.AlertDialog.Builder alertDialog = new flyme.support.v7.app.AlertDialog.Builder(this);
        alertDialog.x(2131820748);

        String phone = recordAccountInfo.getFlyme();
        if (TextUtils.isEmpty(phone)) {
            phone = recordAccountInfo.getPhone();
        }
        StringBuilder builder = new StringBuilder();
        builder.append(getResources().getString(2131820749))
                .append(phone);
        alertDialog.n(builder.toString());
        alertDialog.u(2131821376, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent("com.meizu.account.action.START_SETTING");
                startActivityForResult(intent, 103);
            }
        });
        alertDialog.o(2131820699, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.s(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                actionButton.setText(getResources().getString(2131821418));
            }
        });
        alertDialog.c().show();
    }

    private void showBatteryLowDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Mode 1 (restore) picks one message and every other mode the other. The dialog cannot be
        // cancelled with back, and its only button has no handler, so pressing it just dismisses
        // the dialog.
        builder.setMessage(getString(mode == 0 ? 2131821369 : (mode != 1) ? 2131821369 : 2131821370));
        builder.setCancelable(false);
        builder.create();
        builder.setPositiveButton(2131820769, null);
        builder.show();
    }

    /**
     * Uses the same identity text as the switch dialog, but the confirm handler opens the normal
     * login screen with request 103, and dismissing resets both the button text and its state.
     */
    private void showLoginDialog(AccountInfo recordAccountInfo) {
        flyme.support.v7.app.AlertDialog.Builder alertDialog = new flyme.support.v7.app.AlertDialog.Builder(RecoverAct.this);
        alertDialog.x(2131821387);

        String phone = recordAccountInfo.getFlyme();
        if (TextUtils.isEmpty(phone)) {
            phone = recordAccountInfo.getPhone();
        }
        StringBuilder builder = new StringBuilder();
        builder.append(getResources().getString(2131821388))
                .append(phone);
        alertDialog.n(builder.toString());
        alertDialog.v(getString(2131820788), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent("com.meizu.account.action.normal_login");
                startActivityForResult(intent, 103);
            }
        });
        alertDialog.o(2131820699, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.s(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                actionButton.setText(getResources().getString(2131821418));
                actionButton.setState(0);
            }
        });
        alertDialog.g(false);
        alertDialog.c().show();
    }


    @Override
    protected void onStageChanged(int stage) {
        // Stage 107 gets its own label and skips the ready check; any other stage shows one of two
        // labels depending on isReady.
        if (stage == 107) {
            actionButton.setText(2131820711);
            return;
        }
        if (isReady) {
            actionButton.setText(2131821421);
        } else {
            actionButton.setText(2131821418);
        }
    }

    @Override
    protected void setupLayout() {
        getSupportActionBar().y(2131821386);
        setTitle(2131821386);
    }

    protected boolean isBatteryEnough() {
        boolean enough = false;
        // Passing a null receiver registers nothing and returns the last sticky battery broadcast;
        // if there is none, the method returns false without a dialog.
        Intent batteryService = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryService == null) {
            return enough;
        }
        int level = batteryService.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        int scale = batteryService.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        // Integer percentage: level 39 on scale 200 gives 19 and fails with the low-battery
        // dialog, while level 20 on scale 100 gives exactly 20 and passes.
        int batteryPct = level * 100 / scale;
        if ((batteryPct >= 20)) {
            return true;
        }
        showBatteryLowDialog();
        AppLog.logDebugTagged(TAG, "battery is not enough.");
        return false;
    }


    @Override
    protected void initData() {
        // Mode 1 marks restore; rows created afterwards in loadRecoverItemContentView receive it.
        mode = 1;

        if (record == null) {
            AppLog.logErrorTagged(TAG, ">>>>>missing records");
            finish();
            return;
        }
        Set<ItemInfo> itemInfos = loadRecordItems();
        // Returns after finishing (it went on to build rows from a null or empty set).
        if (itemInfos == null || itemInfos.isEmpty()) {
            finish();
            return;
        }
        loadRecoverItemContentView(itemInfos);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // 103 is the request code used by both account dialogs; RESULT_OK (-1) runs the account
        // check again, and any other result resets the button text and state.
        if (requestCode == 103) {
            if (resultCode == -1) {
                checkAuth();
            } else {
                actionButton.setText(2131821418);
                actionButton.setState(0);
            }
        }
    }

    @Override
    protected void onStart() {
        // Page timing is recorded before the base start and ended before the base stop.
        StatsHelper.onPageStart(StatsHelper.recoverPage);
        super.onStart();
    }

    @Override
    protected void onStop() {
        StatsHelper.onPageStop(StatsHelper.recoverPage);
        super.onStop();
    }


    @Override
    protected void initListeners() {
        if (record != null) {
            // The empty hint shows a prefix string followed by the record's formatted display
            // time, and only when a record is present.
            emptyHint.setText(getResources().getString(2131820671) + record.formatDisplayTime());
        }
    }

    @Override
    protected boolean isStorageReady(boolean showDialog) {
        // Returns true, after showing the finish dialog, only when the record has content and its
        // directory lies outside the current storage path; any other record returns false.
        if (RecordItem.hasContent(record) && !record.getRecordDir().startsWith(StorageUtils.getStoragePath())) {
            showFinishDialog(2131821416);
            return true;
        }
        return false;
    }


    @Override
    protected boolean canStartAction() {
        // Returning false keeps the caller from starting. For an account-bound record, checkAuth
        // starts the restore itself once the accounts match and logs the start event there, so
        // this path logs it only for records without an account.
        if (!isBatteryEnough()) {
            return false;
        }
        if (record.getAccountInfo() != null) {
            checkAuth();
            return false;
        }
        StatsHelper.onEvent(StatsHelper.restoreStartEvent, StatsHelper.recoverPage);
        return true;
    }

    @Override
    public void onPlayStateChanged(boolean started) {
        // Flips the check state of the call-log row built for view type 1.
        callLogView.toggleChecked();
    }

    @Override
    public void onStart2() {
        // Flips the check state of the gallery row built for view type 12.
        photoView.toggleChecked();
    }

    @Override
    protected void onRestoreFinished() {
        StatsHelper.onEvent(StatsHelper.restoreDoneEvent, StatsHelper.recoverPage);
    }

    @Override
    public void onRepeatChanged(boolean repeat) {
        // Flips the check state of the SMS row built for view type 2.
        smsView.toggleChecked();
    }

    @Override
    protected void clearSelection() {
        // Only records the restore-stop statistics event; no row or selection list is changed
        // here.
        StatsHelper.onEvent(StatsHelper.restoreStopEvent, StatsHelper.recoverPage);
    }
}
