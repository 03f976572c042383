/*
 * Stand-in for com.meizu.update.component.MzUpdatePlatform of the Meizu update SDK (vendor
 * library that no registry serves). Checks are answered by the local update server stand-in
 * (com.meizu.update.server.LocalUpdateServer); the prompts are the SDK's UpdateAlertDisplay.
 */
package com.meizu.update.component;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.meizu.update.UpdateInfo;
import com.meizu.update.display.UpdateAlertDisplay;
import com.meizu.update.push.UpdatePushManager;
import com.meizu.update.server.LocalUpdateServer;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Entry points of the update component: checks on a worker thread, the update prompt, and the
 * listeners told about check, download and install states.
 */
public class MzUpdatePlatform {

    private static final String TAG = "MzUpdatePlatform";

    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();

    private static final List<StateListener> STATE_LISTENERS = new CopyOnWriteArrayList<>();

    private MzUpdatePlatform() {
    }

    /**
     * Background check: a version the user chose to skip is not offered.
     */
    public static void checkUpdate(Context context, CheckListener listener) {
        runCheck(context.getApplicationContext(), listener, false);
    }

    /**
     * Check the user asked for: every newer version is offered, and the state listeners follow it.
     */
    public static void checkUpdateManual(Context context, CheckListener listener) {
        runCheck(context.getApplicationContext(), listener, true);
    }

    private static void runCheck(final Context context, final CheckListener listener, final boolean manual) {
        WORKER.execute(new Runnable() {
            @Override
            public void run() {
                if (manual) {
                    dispatchState(1, false);
                }
                UpdateInfo info;
                try {
                    info = LocalUpdateServer.check(context);
                } catch (IOException e) {
                    Log.w(TAG, "update check failed", e);
                    if (manual) {
                        dispatchState(2, true);
                    }
                    if (listener != null) {
                        listener.onCheckEnd(2, null);
                    }
                    return;
                }
                if (!manual && info.mExistsUpdate && UpdatePushManager.isSkipped(context, info.mVersionName)) {
                    info.mExistsUpdate = false;
                }
                if (manual) {
                    dispatchState(info.mExistsUpdate ? 3 : 2, false);
                }
                if (listener != null) {
                    listener.onCheckEnd(0, info);
                }
            }
        });
    }

    /**
     * Shows the update prompt for a found update.
     */
    public static void displayUpdateInfo(Activity activity, UpdateInfo info) {
        new UpdateAlertDisplay(activity, null, info, false).display();
    }

    /**
     * Shows the update prompt after a check the user asked for.
     */
    public static void displayUpdateInfoManual(Activity activity, UpdateInfo info) {
        new UpdateAlertDisplay(activity, null, info, false).display();
    }

    public static void registerStateListener(Context context, StateListener listener) {
        if (listener != null && !STATE_LISTENERS.contains(listener)) {
            STATE_LISTENERS.add(listener);
        }
    }

    public static void unRegisterStateListener(Context context, StateListener listener) {
        STATE_LISTENERS.remove(listener);
    }

    /**
     * Tells the state listeners about a new state.
     */
    public static void dispatchState(int state, boolean flag) {
        for (StateListener listener : STATE_LISTENERS) {
            listener.onStateChanged(state, flag);
        }
    }

    /**
     * Tells the state listeners the download progress, in percent.
     */
    public static void dispatchProgress(int progress) {
        for (StateListener listener : STATE_LISTENERS) {
            listener.onPorgressChanged(progress);
        }
    }
}
