// Stand-in for androidx.work.RxWorker of androidx.work:work-rxjava2, which no registry serves at a
// version that fits work-runtime 2.8.1. It has the members the iCloud works use: the constructor,
// createWork() and getBackgroundScheduler(); startWork() and onStopped() let WorkManager run it.
package androidx.work;

import android.content.Context;

import androidx.work.impl.utils.futures.SettableFuture;

import com.google.common.util.concurrent.ListenableFuture;

import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * A worker whose work is an RxJava 2 {@link Single}: WorkManager calls {@link #startWork()}, which
 * subscribes to {@link #createWork()} on {@link #getBackgroundScheduler()} and completes the
 * returned future with the Single's result (or its error). Stopping the worker disposes the
 * subscription.
 */
public abstract class RxWorker extends ListenableWorker {

    private volatile Disposable disposable;

    public RxWorker(Context appContext, WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    @Override
    public ListenableFuture<Result> startWork() {
        final SettableFuture<Result> future = SettableFuture.create();
        createWork().subscribeOn(getBackgroundScheduler()).subscribe(new SingleObserver<Result>() {
            @Override
            public void onSubscribe(Disposable d) {
                disposable = d;
            }

            @Override
            public void onSuccess(Result result) {
                future.set(result);
            }

            @Override
            public void onError(Throwable e) {
                future.setException(e);
            }
        });
        return future;
    }

    /**
     * The scheduler createWork() is subscribed on; by default WorkManager's background executor.
     */
    protected Scheduler getBackgroundScheduler() {
        return Schedulers.from(getBackgroundExecutor());
    }

    /**
     * The work to run; called on the main thread, subscribed on the background scheduler.
     */
    public abstract Single<Result> createWork();

    @Override
    public void onStopped() {
        super.onStopped();
        Disposable d = disposable;
        if (d != null) {
            d.dispose();
        }
    }
}
