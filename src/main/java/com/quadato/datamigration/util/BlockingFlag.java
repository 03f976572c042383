/*
 * Keeps a boolean flag under a private monitor so threads can block until it is cleared. signal
 * sets the flag and reset clears it, and each wakes one thread waiting on that monitor. Both wait
 * methods block only while the flag is set, and they return true once it reads false.
 */
package com.quadato.datamigration.util;

public class BlockingFlag {
    private Object lock = new Object();

    private boolean signaled = false;

    public boolean isSignaled() {
        boolean current;
        synchronized(this.lock) {
            current = this.signaled;
        }

        return current;
    }

    public void signal() {
        synchronized(this.lock) {
            this.signaled = true;
            this.lock.notify();
        }
    }

    public void reset() {
        synchronized(this.lock) {
            this.signaled = false;
            this.lock.notify();
        }
    }

    // Waits once while signaled; returns true if the flag is no longer set afterwards.
    public boolean waitForSignal() {
        synchronized(this.lock) {
            try {
                // Java monitors are reentrant, so calling isSignaled while this thread already
                // holds the lock does not deadlock.
                if (this.isSignaled()) {
                    this.lock.wait();
                    // A wake from signal leaves the flag set, so this returns false; only a wake
                    // from reset returns true.
                    boolean stillSignaled = this.isSignaled();
                    return !stillSignaled;
                } else {
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
    }

    public boolean waitForSignalTimeout(long timeout) {
        synchronized(this.lock) {
            try {
                if (this.isSignaled()) {
                    // Object.wait(0) has no time limit, so a timeout of zero behaves like
                    // waitForSignal; a timeout that expires with the flag still set returns false.
                    this.lock.wait(timeout);
                    boolean stillSignaled = this.isSignaled();
                    return !stillSignaled;
                } else {
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
    }
}
