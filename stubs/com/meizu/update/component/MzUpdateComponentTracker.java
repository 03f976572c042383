/*
 * Stand-in for com.meizu.update.component.MzUpdateComponentTracker of the Meizu update SDK
 * (vendor library that no registry serves).
 */
package com.meizu.update.component;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Keeps the activity in the foreground, so the update component can show its prompts there.
 */
public class MzUpdateComponentTracker {

    private static WeakReference<Activity> sForeground = new WeakReference<>(null);

    private MzUpdateComponentTracker() {
    }

    public static synchronized void onStart(Activity activity) {
        sForeground = new WeakReference<>(activity);
    }

    public static synchronized void onStop(Activity activity) {
        if (sForeground.get() == activity) {
            sForeground.clear();
        }
    }

    /**
     * The started activity, or null when none is in the foreground.
     */
    public static synchronized Activity foreground() {
        return sForeground.get();
    }
}
