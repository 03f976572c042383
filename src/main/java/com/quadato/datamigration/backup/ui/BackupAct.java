/*
 * Runs the backup screen: it builds one selectable row per data category, fills in each row's
 * count from background tasks, and checks storage space, the backup folder and an optional account
 * step before the base class starts the backup. Each RefreshTask queued on taskExecutor computes
 * counts off the UI thread and posts them to progressHandler as message 10. Starting a backup goes
 * canStartAction, then the space checks, then prepareBackupPath, then handleAccountSwitch. When
 * the account switch is on, the backup starts only after the account fetch succeeds. Records from
 * a finished run are returned to the caller with result code 200.
 */
package com.quadato.datamigration.backup.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import app.backup.PermissionPrefs;
import com.meizu.common.widget.Switch;
import com.quadato.datamigration.R;
import com.quadato.datamigration.backup.data.AccountInfo;
import com.quadato.datamigration.backup.data.AppInfo;
import com.quadato.datamigration.backup.data.PhotoInfo;
import com.quadato.datamigration.backup.data.RecordItem;
import com.quadato.datamigration.backup.utils.AppLog;
import com.quadato.datamigration.backup.utils.BackupUtils;
import com.quadato.datamigration.backup.utils.MzBackupDataManager;
import com.quadato.datamigration.backup.utils.SimUtils;
import com.quadato.datamigration.backup.utils.SimCardUtils;
import com.quadato.datamigration.backup.utils.StatsHelper;
import com.quadato.datamigration.backup.utils.StorageHelper;
import com.quadato.datamigration.backup.utils.StorageUtils;
import com.quadato.datamigration.backup.utils.WeakObjectCache;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

public class BackupAct extends BaseBackupAndRecoverAct {

	private static final String TAG = "BackupAct";
	private LinearLayout contentLayout;
	private View switchRow;
	private Switch backupSwitch;
	private View resultView;
	/**
	 * Set only by setStoragePath: true for storage type 1, false for every other value.
	 */
	private boolean useExternalStorage = false;
	/**
	 * A value of -1 means the per-SIM count has not been computed, so computeItemCount falls back
	 * to the total from the data manager.
	 */
	private int sim1SmsCount = -1;
	private int sim2SmsCount = -1;

	private int sim1MmsCount = -1;
	private int sim2MmsCount = -1;

	/**
	 * Mirrors the account switch. While it is true, handleAccountSwitch holds the backup back
	 * until an account has been fetched.
	 */
	private boolean accountBackup = false;
	/**
	 * Stays null until onAccountLoaded stores the fetched account. The switch listener reads it to
	 * decide whether to prompt for a login.
	 */
	private AccountInfo accountInfo = null;
	/**
	 * The records this screen has backed up, returned to the record list under "addedRecordItem".
	 */
	private ArrayList<RecordItem> addedItem = new ArrayList<>();


	/**
	 * Holds its row only weakly, so a queued task does not keep the row alive. It skips the work
	 * if its thread was interrupted before it ran.
	 */
	private class RefreshTask implements Runnable {
		private WeakReference<ItemContentViewData> mItemContentViewData;

		RefreshTask(ItemContentViewData data) {
			mItemContentViewData = new WeakReference<>(data);
		}

		@Override
		public void run() {
			if (!Thread.currentThread().isInterrupted()) {
				if (mItemContentViewData.get() != null)
					sendCountMessage(mItemContentViewData.get());
			}
		}
	}

	private void addRefreshTask(ItemContentViewData contentViewData) {
		taskExecutor.enqueue(new RefreshTask(contentViewData));
	}

	@Override
	protected void initData() {
		// Mode 0 is passed into every row built below.
		mode = 0;
		initCategoryViews();
	}

	private void initCategoryViews() {
		View contactsStub = findStubView(R.id.contact_stub);
		// The integer after the stub is the row's type code. getItemSize, computeItemCount and
		// showSelectionDialog all switch on it.
		contactsView = new ItemContentViewData(this, contactsStub, 0, mode, new WeakReference<Handler>(itemHandler));
		contactsView.setListener(this);
		setItemCount(contactsView, "0");
		View callLogStub = findStubView(R.id.call_log_stub);
		callLogView = new ItemContentViewData(this, callLogStub, 1, mode, new WeakReference<Handler>(itemHandler));
		callLogView.setListener(this);
		setItemCount(callLogView, "0");
		View calendarStub = findStubView(R.id.calendar_stub);
		calendarView = new ItemContentViewData(this, calendarStub, 3, mode, new WeakReference<Handler>(itemHandler));
		calendarView.setListener(this);
		setItemCount(calendarView, "0");
		// MMS (2) and calendar (4) rows, as the restore screen builds them: the sizes, counts and
		// SIM dialog here handle both types, but no row offered them, so they were never backed up.
		smsView = new ItemContentViewData(this, findStubView(R.id.stub_sms), 2, mode, new WeakReference<Handler>(itemHandler));
		smsView.setListener(this);
		setItemCount(smsView, "0");
		bookmarkView = new ItemContentViewData(this, findStubView(R.id.stub_bookmark), 4, mode, new WeakReference<Handler>(itemHandler));
		bookmarkView.setListener(this);
		setItemCount(bookmarkView, "0");
		View fileListStub = findStubView(R.id.file_list_stub);
		// The file row, type 13, starts checked with a fixed count of 1. It gets no refresh task,
		// and getItemSize falls to its default of 0 for it.
		fileView = new ItemContentViewData(this, fileListStub, 13, mode, new WeakReference<Handler>(itemHandler));
		setItemCount(fileView, String.valueOf(1));
		fileView.toggleChecked();
		fileView.setListener(this);
		View ssStub = findStubView(R.id.system_setting_stub);
		systemSettingView = new ItemContentViewData(this, ssStub, 5, mode, new WeakReference<Handler>(itemHandler));
		systemSettingView.setListener(this);
		setItemCount(systemSettingView, "0");

		View appDataStub = findStubView(R.id.app_data_stub);
		appDataView = new ItemContentViewData(this, appDataStub, 6, mode, new WeakReference<Handler>(itemHandler));
		appDataView.setListener(this);
		// The app row shows a loading text and takes no clicks while its refresh task loads the
		// app list.
		appDataView.countText.setText(R.string.downloading);
		appDataView.checkBox.setClickable(false);
		appDataView.setClickableAll(false);
		appDataView.updateText();
		View photoViewStub = findStubView(R.id.photo_stub);
		photoView = new ItemContentViewData(this, photoViewStub, 12, mode, new WeakReference<Handler>(itemHandler));
		photoView.setListener(this);
		setItemCount(photoView, "0");
		addRefreshTask(contactsView);
		addRefreshTask(callLogView);
		addRefreshTask(calendarView);
		addRefreshTask(smsView);
		addRefreshTask(bookmarkView);
		addRefreshTask(systemSettingView);
		addRefreshTask(appDataView);
		addRefreshTask(photoView);
		// Runs the eight refresh tasks queued above, one per row except the file row.
		taskExecutor.executeQueued();
	}

	/**
	 * Uses the external-storage check when useExternal is true and the internal check otherwise.
	 * Either way, the backup can go ahead only when this returns true.
	 */
	private boolean hasEnoughSpace(boolean useExternal) {
		if (useExternal)
			return isSpaceLimited();
		else
			return hasInsufficientSpace();
	}

	@Override
	public void startBackup(boolean useExternal) {
		// The base class runs first. The layout swaps from the selection list to the result view
		// only when at least one item is selected.
		super.startBackup(useExternal);
		if (!selectedItems.isEmpty()) {
			contentLayout.setVisibility(View.GONE);
			resultView.setVisibility(View.VISIBLE);
			request.setSelected(accountBackup);
			request.setAccountInfo(accountInfo);
		}
	}

	@Override
	public void onStart2() {
		// Passes the current photo selection to the picker started with request code 102.
		// Select-all is flagged when the counts match, for example 12 selected out of 12 photos.
		ArrayList<Uri> selectedPhotosUri = toUriList(selectedPhotos);
		WeakObjectCache.getInstance().put("resultPhotoListUri", selectedPhotosUri);
		boolean selectAll = false;
		if (photoList.size() == selectedPhotosUri.size())
			selectAll = true;
		Intent intent = new Intent("android.intent.action.GET_CONTENT");
		intent.putExtra("gallery-multi-select", true);
		intent.putExtra("gallery-select-all", selectAll);
		intent.putParcelableArrayListExtra("backup_fileList", (ArrayList) WeakObjectCache.getInstance().get("resultPhotoListUri"));
		intent.putExtra("gallery-no-camera", true);
        intent.setClassName("com.meizu.media.gallery", "com.meizu.media.gallery.AlbumManagerActivity");
		startActivityForResult(intent, 102);
	}

	@Override
	protected void onRestoreFinished() {
		// The finished run's record (set from the result message) joins the added records.
		if (record != null && !addedItem.contains(record)) {
			addedItem.add(record);
		}
		actionButton.setEnabled(true);
		StatsHelper.onEvent(StatsHelper.backupDoneEvent, StatsHelper.backupPage);
		if (!addedItem.isEmpty()) {
			Intent intent = new Intent();
			// As a parcelable list: RecordItem is Parcelable, not Serializable.
			intent.putParcelableArrayListExtra("addedRecordItem", addedItem);
			BackupAct.this.setResult(200, intent);
			if (shareMenuItem != null) {
				shareMenuItem.setVisible(true);
			}
		}
	}


	/**
	 * Returns an estimated size in bytes from fixed per-item sizes. For example, 10 contacts give
	 * 10*80*1024 = 819200 bytes and 100 type-1 entries give 17000. Type 2 adds the measured MMS
	 * total on top of 300 KB per item. Any type not listed here, such as 13, counts as 0.
	 */
	protected long getItemSize(int type) {
		long itemSize = 0;
		switch (type) {
		case 0:
			if (contactsView != null) {
				itemSize = contactsView.count * 80 * 1024L;
			}
			break;
		case 1:
			if (callLogView != null) {
				itemSize = callLogView.count * 170L;
			}
			break;
		case 2:
			if (smsView != null) {
				AppLog.logDebugTagged("BackupAct", "---flyme mms size = " + MzBackupDataManager.mmsTotalSize);
				itemSize = itemSize + smsView.count * 300 * 1024L + MzBackupDataManager.mmsTotalSize;
			}
			break;
		case 3:
			if (calendarView != null) {
				itemSize = calendarView.count * 1024L;
			}
			break;
		case 4:
			if (bookmarkView != null) {
				itemSize = bookmarkView.count * 1024L;
			}
			break;
		case 5:
			// Estimates 4 MB per system setting. Unlike the other cases, it has no null check on
			// its row.
			itemSize = systemSettingView.count * 4 * 1024 * 1024L;
			break;
		case 6:
			// Sums the sizes of the selected apps only. The length check keeps every index i valid
			// for appList.get(i).
			if ((appSelection != null) && (appSelection.length <= appList.size())) {
				for (int i = 0; i < appSelection.length; i++) {
					if (appSelection[i]) {
						AppInfo info = appList.get(i);
						if (info != null) {
							itemSize += info.getSize();
						}
					}
				}
			}
			break;
		case 12:
			for (int i = 0; i < selectedPhotos.size(); i++) {
				PhotoInfo info = selectedPhotos.get(i);
				if (info != null) {
					itemSize += info.getSize();
				}
			}
			AppLog.logDebugTagged("BackupAct", ">>>>photoInfo size = " + itemSize);
			break;
		default:
			itemSize = 0;
		}
		return itemSize;
	}

	private boolean isSpaceLimited() {
		// Returns true only on an SD card when the estimated total is smaller than the space the
		// storage manager reports as free.
		return isSdcard && (getTotalBackupSize() < storageManager.getAvailableSize());
	}

	/**
	 * Adds one estimate per entry in selectedItems. For example, 10 contacts and 100 type-1
	 * entries give 819200 + 17000 = 836200 bytes.
	 */
	public long getTotalBackupSize() {
		long totalSize = 0;
		for (int i = 0; i < selectedItems.size(); i++) {
			totalSize += getItemSize(selectedItems.get(i).type);
		}
		return totalSize;
	}

	/**
	 * A null or empty input gives a new empty list rather than null.
	 */
	public ArrayList<Uri> toUriList(ArrayList<PhotoInfo> photoLists) {
		ArrayList<Uri> uriLists = new ArrayList<>();
		if (photoLists == null || photoLists.isEmpty()) {
			return uriLists;
		}
		for (PhotoInfo photo : photoLists) {
			uriLists.add(photo.getUri());
		}
		return uriLists;
	}

	@Override
	protected void clearSelection() {
		StatsHelper.onEvent(StatsHelper.backupStopEvent, StatsHelper.backupPage);
	}

	@Override
	public void onPlayStateChanged(boolean isChecked) {
		// If the type-1 row is already checked, this opens its SIM selection dialog. Otherwise it
		// only toggles the row's check.
		if (callLogView.isChecked()) {
			showSelectionDialog(isChecked, callLogView);
		} else {
			callLogView.toggleChecked();
		}

	}

	@Override
	public void onRepeatChanged(boolean isChecked) {
		if (smsView.isChecked()) {
			showSelectionDialog(isChecked, smsView);
		} else {
			smsView.toggleChecked();
		}

	}

	protected boolean hasInsufficientSpace() {
		// Returns true when free space exceeds the backup estimate by more than 200 MB (209715200
		// bytes). For example, 1 GB free against a 500 MB estimate gives 1073741824 > 734003200,
		// which is true.
		Long availSize = StorageUtils.getExternalAvailableSize();
		Long currentBackupSize = getTotalBackupSize();
		AppLog.logDebugTagged(TAG, ">>>" + "availSize = " + availSize + "currentBackupSize = " + currentBackupSize);
		return availSize > currentBackupSize + 200 * 1024 * 1024;
	}

	protected void showBackupWarning() {
		// On external storage the hint adds the backup folder name under the storage name. The
		// result is put into the warning text through String.format.
		String pathhint = (useExternalStorage) ? getResources().getString(R.string.backup_external)
				+ File.separator
				+ getResources().getString(R.string.backup_flyme_foler)
				: getResources().getString(R.string.backup_external);
		String dialog_message = String.format(getResources().getString(
				R.string.backup_warnning), pathhint);
		new flyme.support.v7.app.AlertDialog.Builder(this)
				.x(R.string.backup_path_technical_hint)
				.n(dialog_message)
				.g(false)
				.u(R.string.i_know,new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).c()
				.show();
	}

	protected void showConfirmDialog(int resId, final boolean useExternal) {
		new AlertDialog.Builder(this)
				.setMessage(getString(resId))
				.setCancelable(false)
				.setPositiveButton(R.string.continue_backup, (dialog, which) -> onBackupConfirmed(useExternal, dialog, which))
				.setNegativeButton(R.string.page_no, null)
				.create()
				.show();
	}

	private void onBackupConfirmed(boolean useExternal, DialogInterface dialog, int which) {
		// setStoragePath also updates useExternalStorage, so the startBackup call below sees the
		// storage the user just confirmed.
		if (useExternal)
			setStoragePath(1);
		else
			setStoragePath(0);
		boolean pathReady = prepareBackupPath();
		if (pathReady) {
			// When the account switch is on, this starts the account fetch instead, and
			// onAccountLoaded starts the backup later.
			if (handleAccountSwitch()) {
				startBackup(useExternalStorage);
			}
		} else {
			dialog.dismiss();
			showBackupWarning();
		}
	}

	@Override
	protected void initListeners() {
		// On an SD card that is not ready yet, the storage picker row is shown. Otherwise the
		// loading view is hidden and internal storage is chosen.
		if (isSdcard && !isReady) {
			showStorageSection();
		} else {
			if (loadingView != null) {
				loadingView.setVisibility(View.GONE);
			}
			setStoragePath(0);
			emptyHint.setText(getString(R.string.no_files));
		}
	}

	@Override
	protected boolean isStorageReady(boolean hasSd) {
		// Returns true only with no SD card, storage ready and storage type 1. In that case it
		// asks whether to back up to internal storage instead.
		if (hasSd && !isReady) {
			showStorageSection();
			return false;
		}
		if (!hasSd && isReady && StorageUtils.getStorageType() == 1) {
			// The confirm dialog that offers to go on in internal storage (false: not external).
			showConfirmDialog(R.string.backup_confirm_goto_internal, false);
			return true;
		} else if (!hasSd && !isReady) {
			if (loadingView != null) {
				loadingView.setVisibility(View.GONE);
			}
			return false;
		}
		return false;
	}

	@Override
	protected void setupLayout() {
		setTitle(R.string.drawer_backup);
		getSupportActionBar().y(R.string.drawer_backup);
	}

	private void showStorageSection() {
		// Inflates the stub only the first time. Later calls reuse the same views and just show
		// them again.
		if (loadingView == null) {
			loadingView = findStubView(R.id.no_storage_btn_stub);
			summaryView = loadingView.findViewById(R.id.mz_list_primary);
			loadingView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showStorageChooser();
				}
			});
		}
		loadingView.setVisibility(View.VISIBLE);
		long avail_size;
		// The stored storage type picks both the free-space source (0 for internal, anything else
		// from StorageHelper) and the label in storage_option_entries.
		int selectedItem = StorageUtils.getStorageType();
		if (selectedItem == 0) {
			avail_size = StorageUtils.getInternalAvailableSize();
		} else {
			avail_size = StorageHelper.getInstance().getAvailableSize();
		}
		summaryView.setText(getResources().getStringArray(R.array.storage_option_entries)[StorageUtils.getStorageType()]
				+ ": " + BackupUtils.formatFileSize(appContext, avail_size, true));
		setStoragePath(StorageUtils.getStorageType());
		emptyHint.setText(getString(R.string.no_files));
	}


	protected void showStorageChooser() {
		int selectIndex = StorageUtils.getStorageType();

		new flyme.support.v7.app.AlertDialog.Builder(this)
				.x(R.string.storage_selectable_title)
				.w(R.array.storage_option_entries, selectIndex, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Saves the choice first, so the path and the label below are read back
						// from the saved storage type.
						StorageUtils.setStorageType(which);
						setStoragePath(StorageUtils.getStorageType());
						long avail_size;
						if (which == 0)
							avail_size = StorageUtils.getInternalAvailableSize();
						else
							avail_size = storageManager.getAvailableSize();
						summaryView.setText(getResources().getStringArray(R.array.storage_option_entries)[StorageUtils.getStorageType()] + ": "
								+ BackupUtils.formatFileSize(appContext, avail_size, true));
						if (dialog != null) {
							dialog.dismiss();
						}
					}

				}).A();


	}

	/**
	 * Returns true at once unless a regular file already sits at the backup path. If one does, it
	 * switches the folder name between "backup/" and "backups/" on the current storage. For
	 * example, a file at ".../backup/" moves the path to ".../backups/". It then returns true only
	 * if that new path is not a regular file either.
	 */
	private boolean prepareBackupPath() {
		if (!BackupUtils.isRegularFile(backupPath))
			return true;

		if (backupPath.contains("backup/"))
			backupPath = (useExternalStorage ? storageManager.getExternalPath() : StorageUtils.getStoragePath()) + "backups/";
		else
			backupPath = (useExternalStorage ? storageManager.getExternalPath() : StorageUtils.getStoragePath()) + "backup/";
		return !BackupUtils.isRegularFile(backupPath) ? true : false;
	}

	@Override
	protected boolean canStartAction() {
		// Returns false whenever a dialog is shown. In those cases the backup goes on only if the
		// user confirms it through onBackupConfirmed.
		StatsHelper.onEvent(StatsHelper.backupStartEvent, StatsHelper.backupPage);

		if (hasEnoughSpace(useExternalStorage)) {
			boolean pathReady = prepareBackupPath();
			if (pathReady) {
				return handleAccountSwitch();
			}
			showBackupWarning();
			return false;
		}
		// If the chosen check failed but the other storage's check passes, it offers that other
		// route. Otherwise it falls back to the junk-cleaner dialog.
		if (useExternalStorage && hasInsufficientSpace()) {
			showConfirmDialog(R.string.backup_confirm, false);
		} else if (!useExternalStorage && isSpaceLimited()) {
			showConfirmDialog(R.string.confirm_backup_internal, true);
		} else {
			// The dialog that offers the junk cleaner, without closing the screen.
			showJunkCleanDialog(R.string.space_insufficient, false);
		}

		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);
		// The share item stays hidden until onRestoreFinished shows it after records have been
		// added.
		shareMenuItem.setVisible(false);
		return result;
	}

	@Override
	protected void onStart() {
		StatsHelper.onPageStart(StatsHelper.backupPage);
		super.onStart();
	}

	@Override
	protected void onStop() {
		StatsHelper.onPageStop(StatsHelper.backupPage);
		super.onStop();
	}

	@Override
	public void initContent(Bundle savedInstanceState) {
		super.initContent(savedInstanceState);
		contentLayout = findViewById(R.id.content_layout);
		// The selection list starts visible and the result view hidden. startBackup swaps them.
		contentLayout.setVisibility(View.VISIBLE);
		resultView = findViewById(R.id.layout_result);
		resultView.setVisibility(View.GONE);
		switchRow = findViewById(R.id.backup_account_switch_row);
		switchRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicks are ignored while the switch is made unclickable during an account fetch.
				if (!backupSwitch.isClickable())
					return;
				if (accountBackup)
					backupSwitch.setChecked(false);
				else
					backupSwitch.setChecked(true);//模拟switch点击
			}
		});
		backupSwitch = findViewById(R.id.backup_account_switch);
		backupSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				accountBackup = isChecked;
				//show login dialog if backup account.
				if (accountBackup && accountInfo == null){
					showAccountLoginDialog();
				}
			}
		});
	}

	private void showAccountLoginDialog(){
		// The notice is shown only while the preference asks for it, and the preference is cleared
		// right after, so later toggles skip it.
		if (PermissionPrefs.isNeedNotifyEncry(BackupAct.this))
		{
			flyme.support.v7.app.AlertDialog.Builder builder = new flyme.support.v7.app.AlertDialog.Builder(this);
			builder.x(R.string.login_account);
			builder.m(R.string.need_login_account);
			builder.u(R.string.i_know, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.c().show();
			PermissionPrefs.clearNeedNotify(BackupAct.this);
		}
	}

	private void startAccountFetch() {
		// Locks the screen and disables the switch until the fetch ends. onAccountLoaded or the
		// cancelled login in onActivityResult undoes this.
		isLocked = true;
		backupSwitch.setClickable(false);
		actionButton.setText(getResources().getString(R.string.storage_refreshing));
		actionButton.setState(1);
		//start fetching account info.
		disposables.add(
				Observable.<AccountInfo>create(flow -> fetchAccount(flow))
						.delay(500, TimeUnit.MILLISECONDS)
						.subscribeOn(Schedulers.computation())
						.observeOn(AndroidSchedulers.mainThread())
						.subscribe(this::onAccountLoaded, this::onAccountError));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode,resultCode,data);
		// Request 103 is the login screen opened by onAccountError. A successful login retries the
		// fetch, and any other result restores the switch, the lock and the button.
		if (requestCode == 103) {
			if(resultCode == Activity.RESULT_OK) {
				startAccountFetch();
			} else {
				//reset up states.
				backupSwitch.setClickable(true);
				isLocked = false;
				actionButton.setText(getResources().getString(R.string.storage_refresh));
				actionButton.setState(0);
			}
		}
	}

	private void onContinueConfirmed(DialogInterface dialog, int which) {
		// Continuing marks the service suspended. Exiting clears that mark and then closes the
		// screen.
		actionService.setSuspended(true);
	}

	private void onExitConfirmed(DialogInterface dialog, int which) {
		actionService.setSuspended(false);
		finish();
	}

	@Override
	protected void onNoActionNeeded() {
		new flyme.support.v7.app.AlertDialog.Builder(this)
				.x(R.string.backup_zero_item_dialog_title)
				.g(false)
				.u(R.string.backup_zero_item_dialog_continue, (dialog, which) -> onContinueConfirmed(dialog, which))
				.o(R.string.simcard_selector_cancel, (dialog, which) -> onExitConfirmed(dialog, which))
				.c()
				.show();
	}


	private boolean hasSimAvailable() {
		return SimCardUtils.isSimAvailable(appContext);
	}

	private void computeMmsSmsCounts(ItemContentViewData viewData) {
		// Type 1 reads the SMS total and the count in slot 1, and gives slot 0 the difference. For
		// example, a total of 50 with 20 in slot 1 gives SIM 1 a count of 30. SIM 1's entry is
		// added before SIM 2's in each list. Type 2 does the same with MMS counts.
		if (viewData.type == 1) {
			int simSmsTotalCount = MzBackupDataManager.getSmsCount(appContext);

			sim2SmsCount = MzBackupDataManager.getSmsCountBySlot(appContext, 1);
			SimSelectionView.SimCountInfo Sim2SmsInfo = SimSelectionView.createSimInfo(
					1, getResources().getString(R.string.sim_card2) + "(" + getSimLabel(1) + ")", sim2SmsCount);
			AppLog.logDebugTagged(TAG, ">>>>>>>simSmsAllCount= " + simSmsTotalCount + " >>>>>>>>>mSim2SmsMessageCount = " + sim2SmsCount);
			sim1SmsCount = simSmsTotalCount - sim2SmsCount;
			SimSelectionView.SimCountInfo Sim1SmsInfo = SimSelectionView.createSimInfo(
					0, getResources().getString(R.string.sim_card1) +
							"(" + getSimLabel(0) + ")", sim1SmsCount);
			viewData.items.add(Sim1SmsInfo);
			viewData.smsInfos.add(Sim1SmsInfo);

			viewData.items.add(Sim2SmsInfo);
			viewData.smsInfos.add(Sim2SmsInfo);
			AppLog.logDebugTagged(TAG, ">>>>>>>>>mSim1SmsMessageCount = " + sim1SmsCount);
		} else if (viewData.type == 2) {
			int mmsAllCount = MzBackupDataManager.getMmsCount(appContext);
			sim2MmsCount = MzBackupDataManager.getMmsCountBySlot(appContext, 1);
			SimSelectionView.SimCountInfo Sim2MsgInfo = SimSelectionView.createSimInfo(
					1, getResources().getString(R.string.sim_card2) + "(" + getSimLabel(1) + ")", sim2MmsCount);
			AppLog.logDebugTagged(TAG, ">>>>>>>>>mSim2MmsMessageCount = " + sim2MmsCount);
			sim1MmsCount = mmsAllCount - sim2MmsCount;
			SimSelectionView.SimCountInfo Sim1MsgInfo = SimSelectionView.createSimInfo(
					0, getResources().getString(R.string.sim_card1) + "(" + getSimLabel(0) + ")", sim1MmsCount);
			viewData.items.add(Sim1MsgInfo);
			viewData.mmsInfos.add(Sim1MsgInfo);

			viewData.items.add(Sim2MsgInfo);
			viewData.mmsInfos.add(Sim2MsgInfo);
			AppLog.logDebugTagged(TAG, ">>>>>>>>>mSim1MmsMessageCount = " + sim1MmsCount);
		}
	}

	private boolean handleAccountSwitch() {
		// Returns true only when account backup is off. Otherwise it starts the asynchronous fetch
		// and returns false so the caller waits for it.
		if (accountBackup)
			startAccountFetch();
		else
			return true;
		return false;
	}

	private String getSimLabel(int simIndex) {
		String simName = SimUtils.getSimCardName(appContext, simIndex);
		// Falls back to a generic label when the SIM has no name or an empty one.
		if (TextUtils.isEmpty(simName))
			simName = getString(R.string.simcard_number_info);
		return simName;
	}

	private String computeItemCount(ItemContentViewData viewData) {
		switch (viewData.type) {
		case 0:
			return String.valueOf(MzBackupDataManager.getContactCount(appContext));
		case 1:
			//Mms/Sms of each sim
			if (sim1SmsCount != -1 && sim2SmsCount != -1)
				return String.valueOf(sim1SmsCount + sim2SmsCount);
			else
				return String.valueOf(MzBackupDataManager.getSmsCount(appContext));
		case 2:
			//Mms/Sms of each sim
			if (sim1MmsCount != -1 && sim2MmsCount != -1)
				return String.valueOf(sim1MmsCount + sim2MmsCount);
			else
				return String.valueOf(MzBackupDataManager.getMmsCount(appContext));

		case 3:
			return String.valueOf(MzBackupDataManager.getCallLogCount(appContext));
		case 4:
			return String.valueOf(MzBackupDataManager.getCalendarCount(appContext));
		case 5:
			// Also loads the default setting list and marks every entry selected, so the count is
			// that list's size.
			this.settingList = MzBackupDataManager.getDefaultMsgTypes();
			AppLog.logDebugTagged(TAG, ">>>>>>getcount setting list = " + settingList);
			this.selectedSettings = new ArrayList<>(settingList);
			return String.valueOf(settingList.size());
		case 6:
			// Loads and sorts the app list and clears every selection. The count returned is "0"
			// because no app is selected yet.
			appList = MzBackupDataManager.getAllAppInfo(appContext);
			appSelection = new boolean[appList.size()];
			Arrays.fill(appSelection, false);
			// use the legacy merge sort for the app comparator
			System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
			Collections.sort(appList, appNameComparator);
			AppLog.logDebugTagged(TAG, "----after sort app is " + appList);
			return "0";
		case 12:
			// Stores the gallery photo list that onStart2 compares against, and adds those photos
			// to the row.
			photoList = MzBackupDataManager.getGalleryPhotos(appContext);
			viewData.addPhotos(photoList);
			return String.valueOf(photoList.size());
		default:
			return "0";
		}
	}

	/**
	 * Runs on a refresh task. The per-SIM counts are filled first so computeItemCount can sum
	 * them, and the result goes to progressHandler as message 10 with the row as obj and the text
	 * under "count_info".
	 */
	private void sendCountMessage(ItemContentViewData viewData) {

		//Mms/Sms of each sim
		if (hasSimAvailable()) {
			computeMmsSmsCounts(viewData);
		}
		String countInfo = computeItemCount(viewData);
		Message progressMsg = Message.obtain(progressHandler);
		progressMsg.what = 10;
		progressMsg.obj = viewData;
		Bundle bundle = new Bundle();
		bundle.putString("count_info", countInfo);
		progressMsg.setData(bundle);
		progressHandler.sendMessage(progressMsg);


	}

	protected void showSelectionDialog(final boolean isCheck, final ItemContentViewData item) {
		// Each SIM's box starts checked when the row already holds that SIM's entry. OK writes the
		// new selection back with the row's type, and Cancel only logs.
		boolean sim1State = item.containsItem(0);
		boolean sim2State = item.containsItem(1);
		final SimSelectionView selectionView = new SimSelectionView(this);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		switch (item.type) {
		case 1:
			selectionView.setData(item.getItems(), new boolean[] {
					sim1State, sim2State }, null, false);
			builder.setPositiveButton(R.string.simcard_select_ok,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							item.updateSelection(selectionView.getSelection(), 1);
						}
					});
			builder.setNegativeButton(R.string.simcard_selector_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

							AppLog.logDebugTagged(TAG, ">>>>>>onclick cancel = " + which);
						}
					});

			break;
		case 2:
			selectionView.setData(item.getItems(), new boolean[] {
					sim1State, sim2State }, null, false);
			builder.setPositiveButton(R.string.simcard_select_ok,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							item.updateSelection(selectionView.getSelection(), 2);
						}
					});
			builder.setNegativeButton(R.string.simcard_selector_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

							AppLog.logDebugTagged(TAG, ">>>>>>onclick cancel = " + which);
						}
					});

			break;
		}
		builder.setView(selectionView.createView());
		builder.show();
	}

	private void fetchAccount(ObservableEmitter flow) throws Exception {
		// Emits either one account or an error. The subscriber reacts to the first of these only.
		AccountInfo accountInfo = MzBackupDataManager.getMeizuAccount(appContext);
		if (accountInfo == null)
			flow.onError(new Exception("accountInfo is null..."));
		else
			flow.onNext(accountInfo);
	}

	private void onAccountLoaded(AccountInfo info) throws Exception {
		accountInfo = info;
		// The lock is cleared only after startBackup has been called with the fetched account
		// stored.
		startBackup(useExternalStorage);
		isLocked = false;
	}

	private void onAccountError(Throwable error) throws Exception {
		// Any fetch failure opens the login screen under request 103. onActivityResult retries or
		// resets from there.
		AppLog.logErrorTagged(TAG, error.toString());
		//relogin meizu account.
		startActivityForResult(new Intent("com.meizu.account.action.normal_login"), 103);
	}

	public void setStoragePath(int selectedItem) {
		// Type 1 uses the external path. Type 0 and any other value use internal storage, each
		// with "backup/" appended.
		switch (selectedItem) {
		case 0:
			backupPath = StorageUtils.getStoragePath() + "backup/";
			useExternalStorage = false;
			break;
		case 1:
			backupPath = storageManager.getExternalPath() + "backup/";
			useExternalStorage = true;
			break;
		default:
			backupPath = StorageUtils.getStoragePath() + "backup/";
			useExternalStorage = false;
			break;
		}
		AppLog.logDebugTagged(TAG, "----the real path = " + backupPath);
	}

	@Override
	protected void onStageChanged(int stage) {
		// Stage 107 shows the setting-data text. Otherwise the button reads start while storage is
		// ready, or refresh if it is not, and in that last case its state is left unchanged.
		if (stage == 107) {
			actionButton.setState(0);
			actionButton.setText(R.string.is_setting_data);
		} else if (isReady) {
			actionButton.setState(0);
			actionButton.setText(R.string.start_backup);
		} else {
			actionButton.setText(R.string.storage_refresh);
		}
	}
}
