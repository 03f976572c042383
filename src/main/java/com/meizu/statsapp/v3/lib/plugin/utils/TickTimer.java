/*
 * Calls onTick repeatedly at a fixed interval on a Handler's looper, using the main looper when
 * none is given. start sets the first due time one interval ahead and posts a tick message. The
 * handler then reschedules itself until stop sets the flag and removes pending messages.
 */
package com.meizu.statsapp.v3.lib.plugin.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

public abstract class TickTimer {
    private final long interval;
    private boolean stopped = false;
    private long nextTickTime;
    private Handler handler;

    public abstract void onTick();

    public TickTimer(long interval) {
        this(null, interval);
    }

    public TickTimer(Looper looper, long interval) {
        this.interval = interval;
        this.handler = new Handler(looper == null ? Looper.getMainLooper() : looper) {
            @Override
            public void handleMessage(Message msg) {
                // Locks the same monitor as start and stop, so a stop cannot land halfway through
                // a tick, and onTick runs while holding it.
                synchronized (TickTimer.this) {
                    if (!stopped) {
                        switch (msg.what) {
                            case -1:
                                nextTickTime = SystemClock.elapsedRealtime() + TickTimer.this.interval;
                                break;
                            case 1:
                                long delay = nextTickTime - SystemClock.elapsedRealtime();
                                if (delay <= 0) {
                                    onTick();
                                    // This equals now plus interval: nextTickTime 5000, now 5020,
                                    // delay -20, interval 1000 gives 6020, so lateness does not
                                    // build up.
                                    nextTickTime = nextTickTime + interval - delay;
                                    sendMessageDelayed(obtainMessage(1), interval);
                                } else if (delay <= interval) {
                                    sendMessageDelayed(obtainMessage(1), delay);
                                }
                                break;

                        }
                    }
                }
            }
        };
    }


    public synchronized void stop() {
        stopped = true;
        handler.removeMessages(MessageTags.MSG_ON_TICK);
        handler.removeMessages(MessageTags.MSG_RESET_TIME);
    }


    public synchronized TickTimer start() {
        stopped = false;
        nextTickTime = SystemClock.elapsedRealtime() + interval;
        handler.sendMessage(handler.obtainMessage(MessageTags.MSG_ON_TICK));
        return this;
    }


    private interface MessageTags {
        int MSG_RESET_TIME = -1;
        int MSG_ON_TICK = 1;
    }
}
