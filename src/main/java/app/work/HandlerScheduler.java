package app.work;

import android.os.Handler;
import android.os.Looper;

import androidx.core.os.HandlerCompat;

import androidx.work.RunnableScheduler;

public class HandlerScheduler implements RunnableScheduler {
    /**
     * Tasks run on the main thread. Messages from an async handler are not held back by
     * synchronization barriers.
     */
    private final Handler handler = HandlerCompat.createAsync(Looper.getMainLooper());

    @Override
    public void scheduleWithDelay(long delayMillis, Runnable runnable) {
        handler.postDelayed(runnable, delayMillis);
    }

    @Override
    public void cancel(Runnable runnable) {
        // Removes every pending post of this same runnable.
        handler.removeCallbacks(runnable);
    }
}
