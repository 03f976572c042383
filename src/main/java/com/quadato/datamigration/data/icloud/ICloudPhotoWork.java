/*
 * Background worker that downloads each photo item held in the local repository over HTTP into a
 * Downloads/iCloudPic folder, reporting every finished item's size as progress. createWork streams
 * the items through downloadItem, then folds the per-item mDownloaded flags into one boolean that
 * becomes success only if every item succeeded. A wake lock and a Wi-Fi lock are taken when the
 * stream starts; they and the service binding made in the constructor are released when it ends,
 * through guarded methods that tolerate repeated calls. In test mode each item waits 200 ms and is
 * marked downloaded without any network access.
 */
package com.quadato.datamigration.data.icloud;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.work.Data;
import androidx.work.ListenableWorker.Result;
import androidx.work.RxWorker;
import androidx.work.WorkerParameters;

import com.quadato.datamigration.util.EnvironmentUtil;
import com.quadato.datamigration.util.MzLog;

import app.receiver.DbDataSource;
import app.receiver.ICloudPhotoItem;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSource;
import okio.Okio;
import okio.Sink;

public class ICloudPhotoWork extends RxWorker {
    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;
    /**
     * Guards acquireWakeLock and releaseWakeLock so the lock fields are never changed by two
     * threads at once.
     */
    private final Object lockObject = new Object();
    private WifiManager wifiManager = null;
    private ICloudService cloudService;
    private ServiceConnection serviceConnection;
    private boolean isBound;
    /**
     * Set from bindService's return value and cleared on unbind; unlike isBound, which follows the
     * connection callbacks, this flag decides whether unbindCloudService calls unbindService.
     */
    private boolean shouldUnbind;
    private Context context;
    private DbDataSource photoRepository;

    private OkHttpClient httpClient;
    /**
     * Read from the input data key key_test_mode, defaulting to false.
     */
    private boolean testMode;
    private String downloadDir;


    public ICloudPhotoWork(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        isBound = false;
        serviceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                MzLog.debugWithTag("ICloudPhotoWork", "onServiceConnected");
                ICloudService.LocalBinder binder = (ICloudService.LocalBinder) iBinder;
                cloudService = binder.getService();
                isBound = true;
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                MzLog.debugWithTag("ICloudPhotoWork", "onServiceDisconnected");
                isBound = false;
                cloudService = null;
            }
        };
        this.context = context;
        // Ends with a separator so item.mFileName can be appended directly.
        downloadDir = EnvironmentUtil.getExternalStorageDirectory(this.context).getAbsolutePath()
                + File.separator + Environment.DIRECTORY_DOWNLOADS + File.separator + "iCloudPic" + File.separator;
        photoRepository = DbDataSource.getInstance(this.context);
        httpClient = new OkHttpClient.Builder().build();
        testMode = workerParams.getInputData().getBoolean("key_test_mode", false);
        bindCloudService();

        wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Binds only while the callbacks have not recorded a connection; a false return from
     * bindService leaves shouldUnbind false, so the later unbind does nothing.
     */
    private synchronized void bindCloudService() {
        MzLog.debugWithTag("ICloudPhotoWork", " doBindGattService mShouldUnbind " + isBound);
        if (!isBound) {
            final Intent bindIntent = new Intent(context, ICloudService.class);
            final boolean result = context.bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            shouldUnbind = result;
            if (!result) {
                MzLog.errorMessage("ICloudPhotoWork", "Error: The requested service doesn't "
                        + "exist, or this client isn't allowed access to it.");
            }
        }
    }

    /**
     * Guarded by shouldUnbind, so the second call made from doFinally after map has already
     * unbound is a no-op.
     */
    private synchronized void unbindCloudService() {
        MzLog.debugWithTag("ICloudPhotoWork", " doUnbindGattService mShouldUnbind " + isBound);
        if (shouldUnbind) {
            context.unbindService(serviceConnection);
            shouldUnbind = false;
        }
    }

    /**
     * Returns true when the target file already exists with the item's size or when a successful
     * response was fully written, and false for a null or invalid item, a target outside
     * downloadDir, a failed request or a write error. A stale file of a different size is deleted
     * first so the download starts from an empty file.
     */
    @SuppressLint("NewApi")
    private boolean downloadItem(ICloudPhotoItem item) {
        MzLog.debugWithTag("ICloudPhotoWork", "downloadItem " + item);
        if (item == null || !item.isValid()) {
            return false;
        }
        File itemTargetFile = new File(downloadDir + item.mFileName);
        // Compares canonical paths, so a file name such as ../x that resolves outside the folder
        // is rejected before anything is written.
        if (!isInsideDownloadDir(itemTargetFile)) {
            MzLog.debugWithTag("ICloudPhotoWork", "downloadItem " + item + " target outside download dir");
            return false;
        }
        if (itemTargetFile.exists() && item.mFileSize == itemTargetFile.length()) {
            MzLog.debugWithTag("ICloudPhotoWork", "downloadItem " + item + " exists, pass it");
            return true;
        }

        if (itemTargetFile.exists()) {
            MzLog.debugWithTag("ICloudPhotoWork", " delete itemTargetFile " + itemTargetFile.getAbsolutePath());
            itemTargetFile.delete();
        }
        Request request = new Request.Builder()
                .url(item.mUrl)
                .build();
        Response urlResp = null;
        try {
            // execute() blocks the worker thread; an IOException leaves urlResp null, so the item
            // counts as not downloaded.
            urlResp = httpClient.newCall(request).execute();
        } catch (IOException e) {
            e.printStackTrace();
        }
        MzLog.debugWithTag("ICloudPhotoWork", " urlResp " + urlResp);
        boolean downloaded = false;
        if (urlResp != null && urlResp.isSuccessful()) {
            Sink sink = null;
            BufferedSource source = null;
            try {
                sink = Okio.sink(itemTargetFile);
                source = Okio.buffer(Okio.source(urlResp.body().byteStream()));
                // readAll drains the whole body into the sink and returns the byte count moved; a
                // second call on the exhausted source returns 0, which ends the loop.
                for (long len; (len = source.readAll(sink)) > 0; ) {
                    System.out.println(" len " + len);
                }
                sink.flush();
                downloaded = true;
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (sink != null) {
                    try {
                        sink.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (source != null) {
                    try {
                        source.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Closing the response releases its body and connection whether or not the body was read.
        if (urlResp != null) {
            urlResp.close();
        }

        // Carry the item's modify time (or its creation time) over to the downloaded file
        if (itemTargetFile.exists()) {
            long timeMills = item.mModifyTime;
            // Long.MIN_VALUE marks a missing time: the modify time is tried first, then the
            // created time, and if both are missing the file keeps the time it was written.
            if (timeMills == Long.MIN_VALUE) {
                timeMills = item.mCreatedTime;
            }
            if (timeMills != Long.MIN_VALUE) {
                Path itemTargetPath = FileSystems.getDefault().getPath(itemTargetFile.getPath());
                FileTime modTime = FileTime.fromMillis(timeMills);
                if (modTime != null && itemTargetPath != null) {
                    try {
                        // With NOFOLLOW_LINKS a symbolic link is not a regular file, so the
                        // timestamp is only set on a plain file at this path.
                        if (Files.exists(itemTargetPath, LinkOption.NOFOLLOW_LINKS)
                                && Files.isRegularFile(itemTargetPath, LinkOption.NOFOLLOW_LINKS)) {
                            Files.setLastModifiedTime(itemTargetPath, modTime);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return downloaded;
    }

    /**
     * Items are emitted only when the repository returns a non-empty list, after the download
     * folder is created if absent. A null or empty list still completes, and reduce's seed of true
     * then yields success. For items whose flags are true, false, true the fold gives false and
     * the result is failure.
     */
    @Override
    public Single<Result> createWork() {
        return Observable.create(new ObservableOnSubscribe<ICloudPhotoItem>() {
            @Override
            public void subscribe(ObservableEmitter<ICloudPhotoItem> emitter) throws Exception {
                // The lock is taken before any item work and released when the chain below
                // ends.
                acquireWakeLock();
                List<ICloudPhotoItem> itemList = photoRepository.queryAllIcloudPhotos();

                if (itemList != null && itemList.size() > 0) {
                    File file = new File(downloadDir);
                    if (!file.exists()) {
                        MzLog.debugWithTag("ICloudPhotoWork", " mkdir " + file.getAbsolutePath());
                        file.mkdir();
                    }

                    for (ICloudPhotoItem item : itemList) {
                        emitter.onNext(item);
                    }
                }
                emitter.onComplete();
            }
        })
                .doOnNext(item -> {

                    MzLog.debugWithTag("ICloudPhotoWork", "useTestMode " + testMode);
                    if (testMode) {
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        item.mDownloaded = true;
                    } else {
                        item.mDownloaded = downloadItem(item);
                    }
                    MzLog.debugWithTag("ICloudPhotoWork", "doOnNext " + item);

                    // Progress carries the size of this one item, not a running total, and is sent
                    // only for items that downloaded.
                    if (item.mDownloaded) {
                        Data progress;
                        Data.Builder progressBuilder = new Data.Builder();
                        progressBuilder.putLong("key_photo_item_len", item.mFileSize);
                        progress = progressBuilder.build();

                        setProgressAsync(progress);
                    } else {
                        MzLog.debugWithTag("ICloudPhotoWork", " download failed " + item);
                    }
                })
                .cache()
                .reduce(true, (allDownloaded, item) -> allDownloaded && item.mDownloaded)
                .map(allDownloaded -> {
                    // allDownloaded, true only when every item was downloaded, becomes
                    // Result.success() when true, otherwise Result.failure().
                    MzLog.debugWithTag("ICloudPhotoWork", " final aBoolean " + allDownloaded);
                    unbindCloudService();
                    releaseWakeLock();
                    return allDownloaded ?
                            Result.success() :
                            Result.failure();
                })
                .doFinally(() -> {
                    unbindCloudService();
                    releaseWakeLock();
                });
    }

    @Override
    protected Scheduler getBackgroundScheduler() {
        return Schedulers.io();
    }

    private boolean isInsideDownloadDir(File file) {
        try {
            // Adding the separator keeps a sibling folder such as iCloudPic2 from matching the
            // prefix; an IOException while resolving either path rejects the file.
            String base = new File(downloadDir).getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The wake lock timeout is 60*60*12*1000 = 43,200,000 ms, twelve hours, after which the system
     * releases it by itself. The Wi-Fi lock is created once with WIFI_MODE_FULL, has no timeout,
     * and is skipped when no WifiManager was obtained.
     */
    private void acquireWakeLock() {
        synchronized (lockObject) {
            final PowerManager pm = (PowerManager) context
                    .getSystemService(Context.POWER_SERVICE);
            if (wakeLock == null) {
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                        "datamigration:DataMigration-lock");
            }
            wakeLock.acquire(60 * 60 * 12L * 1000L);
            if (wifiManager != null) {
                if (wifiLock == null) {
                    wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "DataMigration-lock");
                }
                wifiLock.acquire();
            }
            MzLog.debugWithTag("ICloudPhotoWork", "Acquire wake lock");
        }
    }

    /**
     * The Wi-Fi lock is released only inside the branch for a held wake lock; the wake lock field
     * is set to null so the next acquire builds a new one.
     */
    private void releaseWakeLock() {
        synchronized (lockObject) {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
                wakeLock = null;
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
                MzLog.debugWithTag("ICloudPhotoWork", "Release wake lock");
            }
        }
    }
}
