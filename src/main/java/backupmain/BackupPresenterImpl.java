package backupmain;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;

import com.quadato.datamigration.R;
import com.quadato.datamigration.backup.data.RecordItem;
import com.quadato.datamigration.backup.utils.BackupUtils;
import com.quadato.datamigration.backup.utils.MzBackupDataManager;
import com.quadato.datamigration.backup.utils.SystemUtils;
import com.quadato.datamigration.util.MzLog;

import app.backup.PermissionPrefs;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Loads the backup records from storage (MzBackupDataManager scans the backup folders and reads
 * each zip's record details) off the main thread and shows them; opens a record for restore, the
 * backup screen, and deletes records.
 */
public class BackupPresenterImpl implements BackupPresenter {

    private static final String TAG = "BackupPresenterImpl";

    /** updateView type: no records. */
    private static final int VIEW_EMPTY = 10;
    /** updateView type: records listed. */
    private static final int VIEW_RECORDS = 11;

    private final Activity activity;
    private BackupMainView view;
    private List<RecordItem> records = new ArrayList<>();
    private final CompositeDisposable disposables = new CompositeDisposable();
    private boolean permissionAsked = false;

    public BackupPresenterImpl(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void attachView(BackupMainView view) {
        this.view = view;
        loadRecords();
    }

    @Override
    public void detachView() {
        disposables.clear();
        view = null;
    }

    /**
     * Rescans storage from scratch, so deleted and new records show as they are on disk.
     */
    private void loadRecords() {
        disposables.add(Observable.fromCallable(new Callable<List<RecordItem>>() {
                    @Override
                    public List<RecordItem> call() {
                        MzBackupDataManager.clearCache();
                        return new ArrayList<>(MzBackupDataManager.getBackupRecords());
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onRecordsLoaded, this::onLoadFailed));
    }

    private void onRecordsLoaded(List<RecordItem> loaded) {
        if (view == null) {
            return;
        }
        records = loaded;
        askPermissionOnce();
        showCurrentRecords();
        view.onLoadFinished();
    }

    private void onLoadFailed(Throwable error) {
        MzLog.errorMessage(TAG, "loading records failed: " + error);
        if (view == null) {
            return;
        }
        records = new ArrayList<>();
        showCurrentRecords();
        view.onLoadFinished();
    }

    /**
     * The permission dialog comes once per screen, unless the user chose "always allow" or the
     * build is international.
     */
    private void askPermissionOnce() {
        if (permissionAsked) {
            return;
        }
        permissionAsked = true;
        if (!PermissionPrefs.isAlwaysAllow(activity.getApplicationContext()) && !SystemUtils.isInternational()) {
            view.showPermissionDialog();
        }
    }

    private void showCurrentRecords() {
        view.showRecords(records);
        if (records.isEmpty()) {
            view.refreshView(VIEW_EMPTY, new String[]{"", ""}, true);
            return;
        }
        Resources res = view.getAppResources();
        String count = res.getQuantityString(R.plurals.backup_record_count, records.size(), records.size());
        String last = res.getString(R.string.backup_last_time, records.get(0).formatDisplayTime());
        view.refreshView(VIEW_RECORDS, new String[]{count, last}, true);
    }

    @Override
    public void onItemClick(int position) {
        if (view == null || position < 0 || position >= records.size()) {
            return;
        }
        view.openRecover(records.get(position));
    }

    @Override
    public void onBackupClick() {
        if (view != null) {
            view.openBackup();
        }
    }

    @Override
    public void onRecordResult(Intent data) {
        MzLog.debugWithTag(TAG, "record result, reloading");
        loadRecords();
    }

    @Override
    public void deleteRecords(long[] ids) {
        if (ids == null || ids.length == 0) {
            return;
        }
        ArrayList<RecordItem> toDelete = new ArrayList<>();
        for (Iterator<RecordItem> it = records.iterator(); it.hasNext(); ) {
            RecordItem record = it.next();
            for (long id : ids) {
                if (record.hashCode() == id) {
                    toDelete.add(record);
                    it.remove();
                    break;
                }
            }
        }
        MzLog.debugWithTag(TAG, "delete " + toDelete.size() + " records");
        // The files go on the task executor; the list shows the remaining records at once.
        BackupUtils.deleteRecords(toDelete);
        if (view != null) {
            showCurrentRecords();
        }
    }
}
