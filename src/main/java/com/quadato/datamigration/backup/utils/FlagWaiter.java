/*
 * A boolean flag guarded by a private lock, which one thread sets or clears while another blocks
 * on it. signal sets the flag and reset clears it, and each wakes one thread waiting on the lock.
 * The await methods block only while the flag is set, then report whether it was cleared.
 */
package com.quadato.datamigration.backup.utils;

public class FlagWaiter {
    private boolean signaled = false;
    private Object lock = new Object();

    public boolean isSignaled() {
        synchronized (this.lock) {
            return this.signaled;
        }
    }

    public void signal() {
        synchronized (this.lock) {
            this.signaled = true;
            this.lock.notify();
        }
    }

    public void reset() {
        synchronized (this.lock) {
            this.signaled = false;
            this.lock.notify();
        }
    }

    /**
     * Returns true at once if the flag is clear. If it is set, waits for one notify and then
     * returns false if the flag is still set (woken by signal) or true if reset cleared it. On
     * interruption it restores the thread's interrupt status and returns false.
     */
    public boolean await() {
        synchronized (this.lock) {
            try {
                if (isSignaled()) {
                    this.lock.wait();
                    if (isSignaled()) {
                        return false;
                    }
                }
                return true;
            } catch (Exception e) {
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                e.printStackTrace();
                return false;
            }
        }
    }

    /**
     * Same as await, but the wait is bounded. A timeout with the flag still set returns false. Any
     * exception, including interruption, also returns false.
     */
    public boolean awaitTimeout(long timeoutMillis) {
        synchronized (this.lock) {
            try {
                if (isSignaled()) {
                    this.lock.wait(timeoutMillis);
                    if (isSignaled()) {
                        return false;
                    }
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
    }
}
