/*
 * Stand-in for com.meizu.update.usage.UpdateUsageCollector of the Meizu update SDK (vendor
 * library that no registry serves). The events are kept in the log on this machine; nothing is
 * sent anywhere.
 */
package com.meizu.update.usage;

import android.content.Context;
import android.util.Log;

/**
 * Records what the user did with an update prompt. a() gives the collector, d() records.
 */
public class UpdateUsageCollector {

    private static final String TAG = "UpdateUsageCollector";

    private static UpdateUsageCollector sInstance;

    private final String mPackageName;

    private UpdateUsageCollector(Context context) {
        mPackageName = context.getPackageName();
    }

    /** getInstance */
    public static synchronized UpdateUsageCollector a(Context context) {
        if (sInstance == null) {
            sInstance = new UpdateUsageCollector(context.getApplicationContext());
        }
        return sInstance;
    }

    /** onUpdateAction: the action, the offered version, the installed version, forced or not */
    public void d(UpdateAction action, String newVersion, String currentVersion, boolean force) {
        Log.i(TAG, mPackageName + " " + action + " new=" + newVersion + " current=" + currentVersion
                + " force=" + force);
    }

    /**
     * What happened to the prompt.
     */
    public enum UpdateAction {
        UpdateDisplay_Alert,
        UpdateAlert_Yes,
        UpdateAlert_No
    }
}
