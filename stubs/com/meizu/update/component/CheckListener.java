/*
 * Stand-in for com.meizu.update.component.CheckListener of the Meizu update SDK (vendor library
 * that no registry serves).
 */
package com.meizu.update.component;

import com.meizu.update.UpdateInfo;

/**
 * Told when an update check ends, on a worker thread. Codes: 0 success (info says whether an
 * update exists), 1 cancelled, 2 failed (info is null).
 */
public interface CheckListener {
    void onCheckEnd(int code, UpdateInfo info);
}
