/*
 * Backs the iCloud import screen by binding to ICloudService; once connected it becomes the
 * service's Boolean listener, copies the service's tasks into actionsLiveData and starts loading
 * contact and photo metadata. The service owns the tasks, index 0 for contacts and 1 for photos,
 * and most changes pass through updateActionValue, which stores a new or cloned ICloudAction and
 * republishes the task list plus a (downloaded, total) pair over selected tasks. Loads run on
 * RxJava new threads, downloads run as unique WorkManager jobs the service observes, and the
 * service calls accept to request refreshes. Most public methods return early until connected.
 */
package icloud.viewmodel;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Pair;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.SavedStateHandle;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import action.ContactsAction;
import action.ICloudAction;
import action.PhotoAction;

import app.cloud.sync.PhotoRecord;
import app.icloud.contacts.BaseResult;
import app.icloud.contacts.ContactsResult;
import app.icloud.contacts.IndexPair;
import app.icloud.contacts.ItemsResult;
import app.receiver.DbDataSource;
import app.receiver.ICloudPhotoItem;

import cloudapi.ICloudClient;
import cloudapi.ICloudContactsFetcher;
import cloudapi.ICloudPhotoFetcher;

import com.google.common.collect.Lists;
import com.localebro.okhttpprofiler.OkHttpProfilerInterceptor;
import com.quadato.datamigration.data.icloud.ICloudContactsWork;
import com.quadato.datamigration.data.icloud.ICloudPhotoWork;
import com.quadato.datamigration.data.icloud.ICloudService;
import com.quadato.datamigration.util.MzLog;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class ICloudViewModel extends AndroidViewModel implements Consumer<Boolean> {

    private static final String TAG = "ICloudViewModel";

    /**
     * Shared by the contacts and photo fetchers created in the load methods.
     */
    private ICloudClient apiService;
    private final SavedStateHandle savedStateHandle;
    /**
     * A new list copied from the service is posted on every change, so observers receive a fresh
     * object each time.
     */
    private MutableLiveData<List<ICloudAction>> actionsLiveData = new MutableLiveData<>();
    /**
     * Pair of downloaded length and total length, summed only over selected tasks; starts as (0,
     * 0).
     */
    private MutableLiveData<Pair<Long, Long>> progressLiveData = new MutableLiveData<>();

    /**
     * Guards against binding twice and makes unbindCloudService act only when a binding was made.
     */
    private boolean shouldUnbind;

    /**
     * Null until onServiceConnected runs and again after a disconnect; most methods check it and
     * return early.
     */
    private ICloudService cloudService;

    public ICloudViewModel(Application application, SavedStateHandle savedStateHandle) {
        super(application);
        apiService = null;
        this.savedStateHandle = savedStateHandle;
        shouldUnbind = false;
        MzLog.debugWithTag(TAG, "created");

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // Connecting may take up to one minute and each read up to 30 seconds; the profiler
        // interceptor is added only for debuggable builds.
        builder.connectTimeout(1, TimeUnit.MINUTES)
                .readTimeout(30, TimeUnit.SECONDS);
        if ((application.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            builder.addInterceptor(new OkHttpProfilerInterceptor());
        }
        apiService = ICloudClient.create(application.getApplicationContext(), builder);

        // Binding completes asynchronously, so cloudService is still null here and loading starts
        // from onServiceConnected instead.
        bindCloudService();

        progressLiveData.postValue(new Pair<>(0L, 0L));
    }


    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            MzLog.debugWithTag(TAG, "onServiceConnected");
            // We've bound to LocalService, cast the IBinder and get LocalService instance
            ICloudService.LocalBinder binder = (ICloudService.LocalBinder) service;
            // The listener and cloudService must be set before the load calls below, which return
            // early while cloudService is null.
            cloudService = binder.getService();
            cloudService.setListener(ICloudViewModel.this);
            // ServiceConnection callbacks arrive on the main thread, so setValue can be used here.
            actionsLiveData.setValue(Lists.newArrayList(cloudService.getTasks()));
            loadContactsInfo();
            loadPhotoInfo();
            // Also set as soon as the bind succeeds, so unbindCloudService unbinds even before a
            // connection exists.
            shouldUnbind = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            MzLog.debugWithTag(TAG, "onServiceDisconnected");
            // Clears the listener so the lost service stops calling back, and resets the flag so a
            // later bindCloudService would bind again.
            if (cloudService != null) {
                cloudService.clearListener();
            }
            shouldUnbind = false;
            cloudService = null;
        }
    };

    /**
     * Turns a finished contacts load into a fresh ContactsAction and stores it. On success the
     * item count is the number of index pairs (0 when the list is null) and the total length is
     * the fixed value 1048576, whatever the contact count; progress is recomputed only on success.
     * Results of other types are ignored.
     */
    private void postContactsResult(BaseResult ret) {
        if (ret == null) {
            MzLog.debugWithTag(TAG, " postContactsResult null ret");
            return;
        }
        MzLog.debugWithTag(TAG, "postContactsResult result " + ret);

        if (ret instanceof ContactsResult) {
            ICloudAction action = new ContactsAction(getApplication());
            // load status: 2 loaded, -1 failed
            action.setLoadStatus((ret.mSuccess) ? 2 : -1);
            if (ret.mSuccess) {
                List<IndexPair> indexPairs = ((ContactsResult) ret).getIndexPairs();
                action.setItemCount((indexPairs == null) ? 0 : indexPairs.size());
                action.setTotalLen(1048576);
            }
            updateActionValue(action, ret.mSuccess);
        }
    }

    /**
     * Builds a fresh PhotoAction whose total length is the sum of every record's file size;
     * records of 100, 200 and 300 give 600. On failure only load status -1 is set and progress is
     * left alone. Results that are not ItemsResult are ignored.
     */
    private void postPhotoResult(BaseResult ret) {
        if (ret == null) {
            MzLog.debugWithTag(TAG, " postPhotoResult null ret");
            return;
        }
        MzLog.debugWithTag(TAG, "postPhotoResult result " + ret);

        if (ret instanceof ItemsResult) {
            ICloudAction action = new PhotoAction(getApplication());
            ItemsResult itemsResult = (ItemsResult) ret;
            List<PhotoRecord> photoRecords = itemsResult.getItems();

            if (itemsResult.mSuccess) {
                action.setLoadStatus(2);
                action.setItemCount(photoRecords.size());

                long sum = 0;
                Iterator<PhotoRecord> iterator = photoRecords.iterator();
                while (iterator.hasNext()) {
                    sum += iterator.next().getFileSize();
                }
                action.setTotalLen(sum);
            } else {
                action.setLoadStatus(-1);
            }
            updateActionValue(action, itemsResult.mSuccess);
        }
    }

    /**
     * putTask stores the action under its type, replacing the previous one, and the list is then
     * republished. postValue is used because the load callbacks call this from background threads.
     * With updateLenProgress, only selected tasks count: contacts selected with 0 of 1048576
     * downloaded and photos unselected give (0, 1048576).
     */
    private void updateActionValue(ICloudAction action, boolean updateLenProgress) {
        if (cloudService == null) {
            MzLog.debugWithTag(TAG, "updateActionValue mICloudLocalService is null");
            return;
        }
        cloudService.putTask(action.getActionType(), action);

        if (updateLenProgress) {
            ICloudAction actionContact = cloudService.getTask(0);
            ICloudAction actionPhoto = cloudService.getTask(1);

            long curDownloadLen = (actionContact.isSelected() ? actionContact.getDownloadedLen() : 0)
                    + (actionPhoto.isSelected() ? actionPhoto.getDownloadedLen() : 0);
            long totalDownloadlen = (actionContact.isSelected() ? actionContact.getTotalLen() : 0)
                    + (actionPhoto.isSelected() ? actionPhoto.getTotalLen() : 0);
            progressLiveData.postValue(new Pair<>(curDownloadLen, totalDownloadlen));
        }
        actionsLiveData.postValue(Lists.newArrayList(cloudService.getTasks()));
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        MzLog.debugWithTag(TAG, " onCleared ");
        // Releases the service binding when the view model is cleared.
        unbindCloudService();
    }

    /**
     * Synchronized with unbindCloudService so the flag and the bind call change together; if
     * bindService returns false, the flag stays clear.
     */
    private synchronized void bindCloudService() {
        MzLog.debugWithTag(TAG, " doBindGattService mShouldUnbind " + shouldUnbind);

        if (!shouldUnbind) {
            Intent intent = new Intent(getApplication(), ICloudService.class);
            boolean binded = getApplication().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            if (!binded) {
                MzLog.errorMessage(TAG,
                        "Error: The requested service doesn't " +
                                "exist, or this client isn't allowed access to it.");
            } else {
                shouldUnbind = true;
            }
        }
    }

    private synchronized void unbindCloudService() {
        MzLog.debugWithTag(TAG, " doUnbindGattService mShouldUnbind " + shouldUnbind);
        // unbindService throws IllegalArgumentException for a connection that isn't bound, hence
        // the check.
        if (shouldUnbind) {
            getApplication().unbindService(serviceConnection);
        }
    }

    /**
     * Skips when photo info is already loaded (status 2). From any other non-zero status, such as
     * -1 after a failure, it first stores a new PhotoAction, then fetches again. The fetch starts
     * after a 3-second delay, and both subscriber callbacks run on the new thread because there is
     * no observeOn.
     */
    public void loadPhotoInfo() {
        if (cloudService == null) {
            MzLog.debugWithTag(TAG, " mICloudLocalService is null");
            return;
        }
        ICloudAction actionPhoto = cloudService.getTask(1);
        int state = actionPhoto.getLoadStatus();
        // load status: 0 not loaded, 2 loaded
        if (state == 2) {
            MzLog.debugWithTag(TAG," photo info is loaded success, return");
            return;
        } else if (state != 0) {
            ICloudAction action = new PhotoAction(getApplication());
            updateActionValue(action, false);
        }
        MzLog.debugWithTag(TAG, " loadingPhotoInfo ");

        Observable.create(new ObservableOnSubscribe<BaseResult>() {

            @Override
            public void subscribe(ObservableEmitter<BaseResult> source) throws Exception {
                MzLog.debugWithTag(TAG, " loadingPhotoInfo Observable.create");

                // All stored iCloud photo rows are deleted before the fetch, so the table holds
                // nothing from earlier loads when the new result is posted.
                DbDataSource.getInstance(getApplication()).deleteAllIcloudPhoto();
                BaseResult photoResult = new ICloudPhotoFetcher(apiService).fetchPhotos();
                source.onNext(photoResult);
                source.onComplete();
                MzLog.debugWithTag(TAG, " loadingPhotoInfo Observable.create onComplete");
            }
        })
        .delaySubscription(3,TimeUnit.SECONDS)
        .doAfterNext(new Consumer<BaseResult>() {
            @Override
            public void accept(BaseResult baseResult) throws Exception {
                // Runs after postPhotoResult has handled the result: it keeps the records that
                // pass isValid and deletes their rows from the database, doing nothing when none
                // are valid. The cast relies on fetchPhotos returning an ItemsResult.
                ItemsResult photoResult = (ItemsResult) baseResult;
                MzLog.debugWithTag(TAG, " loadingPhotoInfo photoResult " + photoResult);
                List<PhotoRecord> photoItemList = photoResult.getItems();
                List<ICloudPhotoItem> cloudPhotoItemList = new ArrayList<>();

                if (photoItemList != null && photoItemList.size() > 0) {
                    for (PhotoRecord photoItem : photoItemList) {
                        if (photoItem.isValid()) {
                            cloudPhotoItemList.add(new ICloudPhotoItem(photoItem));
                        }
                    }
                }
                if (cloudPhotoItemList.size() > 0) {
                    DbDataSource dbDataSource = DbDataSource.getInstance(getApplication());
                    dbDataSource.deleteIcloudPhotos(cloudPhotoItemList);
                }
            }
        }).subscribeOn(Schedulers.newThread())
        .subscribe(new Consumer<BaseResult>() {
            @Override
            public void accept(BaseResult baseResult) throws Exception {
                postPhotoResult(baseResult);
            }
        },
        new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                throwable.printStackTrace();
                // Errors from the chain mark the photo task failed (-1) without touching progress,
                // so retryLoadingInfo will load it again.
                ICloudAction action = new PhotoAction(getApplication());
                action.setLoadStatus(-1);
                updateActionValue(action, false);
            }
        });

    }

    /**
     * Toggles selection of the task at position (0 contacts, 1 photos) on a clone, so the stored
     * object changes only through putTask, then recomputes progress with the new selection.
     */
    public void onClickActionBase(int position) {
        if (cloudService == null) {
            MzLog.debugWithTag(TAG, "onClickActionBase mICloudLocalService is null");
            return;
        }
        MzLog.debugWithTag(TAG, "onClickActionBase actionType" + position);
        ICloudAction action = cloudService.getTask(position);

        if (action != null) {
            ICloudAction clone = (ICloudAction)action.clone();
            boolean isSelected = !action.isSelected();
            clone.setSelected(isSelected);
            updateActionValue(clone, true);
        }
    }

    /**
     * Republishes the task list, plus the progress pair when updateLenProgress is true, using the
     * same selected-only sums as updateActionValue but without storing an action. Unlike the other
     * methods it has no null check, so it relies on cloudService being set.
     */
    public void postActionValue(boolean updateLenProgress) {
        MzLog.debugWithTag(TAG, "postActionValue updateLenProgress = " + updateLenProgress);

        if (updateLenProgress) {

            ICloudAction actionContact = cloudService.getTask(0);
            ICloudAction actionPhoto = cloudService.getTask(1);

            long curDownloadLen = (actionContact.isSelected() ? actionContact.getDownloadedLen() : 0)
                    + (actionPhoto.isSelected() ? actionPhoto.getDownloadedLen() : 0);
            long totalDownloadlen = (actionContact.isSelected() ? actionContact.getTotalLen() : 0)
                    + (actionPhoto.isSelected() ? actionPhoto.getTotalLen() : 0);

            progressLiveData.postValue(new Pair<>(curDownloadLen, totalDownloadlen));
        }
        actionsLiveData.postValue(Lists.newArrayList(cloudService.getTasks()));
    }

    /**
     * Re-enqueues the download for each selected task whose download status is not 2, the value
     * treated as finished here and in isLoadSuccess.
     */
    public void retryDownload(LifecycleOwner owner) {
        if (cloudService == null) {
            MzLog.debugWithTag(TAG, "retryDownload mICloudLocalService is null");
            return;
        }

        ICloudAction actionContact = cloudService.getTask(0);
        ICloudAction actionPhoto = cloudService.getTask(1);

        if (actionContact.getDownloadStatus() != 2 && actionContact.isSelected()) {
            MzLog.debugWithTag(TAG, " retryDownload contact");
            downloadContacts(owner);
        }
        if (actionPhoto.getDownloadStatus() != 2 && actionPhoto.isSelected()) {
            MzLog.debugWithTag(TAG, " retryDownload photo");
            downloadAllPhoto(owner);
        }
    }

    /**
     * Reloads any task whose load status is not 2; the load methods reset a failed task before
     * fetching.
     */
    public void retryLoadingInfo() {
        if (cloudService == null) {
            MzLog.debugWithTag(TAG, "retryLoadingInfo mICloudLocalService is null");
            return;
        }

        ICloudAction actionContact = cloudService.getTask(0);
        ICloudAction actionPhoto = cloudService.getTask(1);

        if (actionContact.getLoadStatus() != 2) {
            MzLog.debugWithTag(TAG, " retryLoadingInfo contact");
            loadContactsInfo();
        }
        if (actionPhoto.getLoadStatus() != 2) {
            MzLog.debugWithTag(TAG, " retryLoadingInfo photo");
            loadPhotoInfo();
        }
    }

    @Override
    public void accept(Boolean baseRet) throws Exception {
        postActionValue(baseRet);
    }

    public void cancelAllWork() {
        MzLog.debugWithTag(TAG, " workmanager cancel all work");
        // Cancels every WorkManager job of the app, not only the two unique iCloud jobs.
        WorkManager.getInstance(getApplication()).cancelAllWork();
    }

    /**
     * Queues the photo download as unique work named ICloudPhotoWork; APPEND_OR_REPLACE chains it
     * after an unfinished job of that name, or replaces a chain that has failed or been cancelled.
     * The request id is passed to the service for task 1, and a clone of that task is stored with
     * download status 1.
     */
    public void downloadAllPhoto(LifecycleOwner owner) {
        MzLog.debugWithTag(TAG, "downloadAllPhoto");
        if (cloudService == null) {
            MzLog.debugWithTag(TAG, "downloadAllPhoto mICloudLocalService is null");
            return;
        }

        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(ICloudPhotoWork.class)
                .setInputData(new Data.Builder().putBoolean("key_test_mode", false).build())
                .build();

        WorkManager.getInstance(getApplication()).enqueueUniqueWork("ICloudPhotoWork", ExistingWorkPolicy.APPEND_OR_REPLACE,request);

        cloudService.observeWork(1, request.getId());

        ICloudAction action = (ICloudAction) cloudService.getTask(1).clone();
        action.setDownloadStatus(0x01);
        updateActionValue(action, false);
    }

    /**
     * Same steps as downloadAllPhoto, for task 0 under the name ICloudContactsWork and with no
     * input data.
     */
    public void downloadContacts(LifecycleOwner owner) {
        MzLog.debugWithTag(TAG, "downloadContacts");
        if (cloudService == null) {
            MzLog.debugWithTag(TAG, "downloadContacts mICloudLocalService is null");
            return;
        }

        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(ICloudContactsWork.class)
                .build();

        WorkManager.getInstance(getApplication()).enqueueUniqueWork("ICloudContactsWork", ExistingWorkPolicy.APPEND_OR_REPLACE,request);

        cloudService.observeWork(0, request.getId());

        ICloudAction action = (ICloudAction) cloudService.getTask(0).clone();
        action.setDownloadStatus(0x01);
        updateActionValue(action, false);
    }

    /**
     * Sum of the total lengths of selected tasks, 0 while not connected; contacts selected at
     * 1048576 and photos selected at 600 give 1049176.
     */
    public long getDownloadLen() {
        long totalLen = 0;
        if (cloudService == null) {
            MzLog.debugWithTag(TAG, "getDownloadLen mICloudLocalService is null");
            return totalLen;
        }
        ICloudAction actionContact = cloudService.getTask(0);
        ICloudAction actionPhoto = cloudService.getTask(1);

        totalLen += (actionContact.isSelected() ? actionContact.getTotalLen() : 0);
        totalLen += (actionPhoto.isSelected() ? actionPhoto.getTotalLen() : 0);
        return totalLen;
    }

    /**
     * True when at least one selected task has the given download status; false when not connected
     * or when there are no tasks.
     */
    public boolean hasOneActionInStatus(int status) {
        boolean result = false;
        if (cloudService != null && cloudService.getTaskCount() > 0) {
            for (ICloudAction actionBase : cloudService.getTasks()) {
                if (actionBase.getDownloadStatus() == status && actionBase.isSelected()) {
                    MzLog.debugWithTag(TAG,
                            "hasOneActionInStatus in " + status + ", actionBase " + actionBase);
                    result = true;
                    break;
                }
            }
        }
        MzLog.debugWithTag(TAG,
                "hasOneActionInStatus result = " + result + " status = " + status);
        return result;
    }


    /**
     * True when no task is selected, which includes having no connection or an empty task list.
     */
    public boolean hasNoActiveAction() {
        boolean result = (cloudService != null && cloudService.getTaskCount() > 0);
        if (result) {
            result = false;
            for (ICloudAction actionBase : cloudService.getTasks()) {
                if (actionBase.isSelected()) {
                    result = true;
                    break;
                }
            }
        }
        return !result;
    }

    /**
     * True when every selected task has download status 2; with no connection, no tasks or nothing
     * selected it is also true, since nothing fails the check.
     */
    public boolean isLoadSuccess() {
        boolean result = true;
        if (cloudService != null && cloudService.getTaskCount() > 0) {
            for (ICloudAction actionBase : cloudService.getTasks()) {
                if (actionBase.getDownloadStatus() != 2 && actionBase.isSelected()) {
                    MzLog.debugWithTag(TAG,"isLoadSuccess actionBase " + actionBase);
                    result = false;
                    break;
                }
            }
        }
        MzLog.debugWithTag(TAG,"isLoadSuccess result " + result);
        return result;
    }

    /**
     * Same skip and reset rules as loadPhotoInfo, applied to task 0, but the fetch starts at once
     * with no delay.
     */
    public void loadContactsInfo() {
        if (cloudService == null) {
            MzLog.debugWithTag(TAG, "loadContactsInfo mICloudLocalService is null");
            return;
        }
        ICloudAction actionContact = cloudService.getTask(0);
        int state = actionContact.getLoadStatus();
        // load status: 0 not loaded, 2 loaded
        if (state == 2) {
            MzLog.debugWithTag(TAG," contact info is loaded success, return");
            return;
        } else if (state != 0) {
            ICloudAction action = new ContactsAction(getApplication());
            updateActionValue(action, false);
        }

        Observable.create(new ObservableOnSubscribe<BaseResult>() {

            @Override
            public void subscribe(ObservableEmitter<BaseResult> source) throws Exception {
                MzLog.debugWithTag(TAG, " loadContactsInfo Observable.create");
                String contactStr = new ICloudContactsFetcher(apiService).fetchContacts();
                boolean result = false;
                List<IndexPair> indexPairList = null;

                // An empty response leaves result false and the index pairs null; a non-empty
                // response counts as success only if it contains "[".
                if (!TextUtils.isEmpty(contactStr)) {
                    indexPairList = ICloudContactsFetcher.parseIndexPairs(contactStr);
                    result = contactStr.contains("[");
                }
                MzLog.debugWithTag(TAG, "loadContactsInfo result " + result + ", contactStr " + contactStr);

                ContactsResult contractResult = new ContactsResult(result, contactStr, indexPairList);
                source.onNext(contractResult);
                source.onComplete();
            }
        }).doAfterNext(new Consumer<BaseResult>() {

            @Override
            public void accept(BaseResult baseResult) throws Exception {
                // Runs after postContactsResult. A successful result is saved to the
                // icloud_contact_file preferences: the raw text always, and the index pairs as
                // JSON only when there is at least one. commit writes synchronously on the Rx
                // thread this runs on.
                ContactsResult contractResult = (ContactsResult) baseResult;
                if (contractResult.mSuccess) {
                    SharedPreferences sp = getApplication().getSharedPreferences("icloud_contact_file", Context.MODE_PRIVATE);

                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString("icloud_contact_key", contractResult.getText());
                    if (contractResult.getIndexPairs() != null && contractResult.getIndexPairs().size() > 0) {
                        editor.putString("icloud_contact_key_index_pair", contractResult.toJson());
                    }
                    editor.commit();
                }
            }
        }).subscribeOn(Schedulers.newThread())
        .subscribe(new Consumer<BaseResult>() {
            @Override
            public void accept(BaseResult baseResult) throws Exception {
                postContactsResult(baseResult);
            }
        },
        new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                throwable.printStackTrace();
                // Errors mark the contacts task failed (-1) without recomputing progress.
                ICloudAction action = new ContactsAction(getApplication());
                action.setLoadStatus(-1);
                updateActionValue(action, false);
            }
        });

    }

    /**
     * Returned as LiveData, so callers can observe the list but cannot post to it.
     */
    public LiveData<List<ICloudAction>> getActionsLiveData() {
        return actionsLiveData;
    }

    public LiveData<Pair<Long, Long>> getProgressLiveData() {
        return progressLiveData;
    }
}
