/*
 * Stand-in for com.meizu.update.push.UpdatePushManager of the Meizu update SDK (vendor library
 * that no registry serves).
 */
package com.meizu.update.push;

import android.content.Context;
import android.text.TextUtils;

/**
 * Remembers a version the user declined, so background checks stop offering it.
 */
public class UpdatePushManager {

    private static final String PREFS = "mz_update";
    private static final String KEY_SKIPPED = "skipped_version";

    private UpdatePushManager() {
    }

    public static void skipCustomVersionIfNeeded(Context context, String versionName) {
        if (!TextUtils.isEmpty(versionName)) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putString(KEY_SKIPPED, versionName).apply();
        }
    }

    /**
     * True when the user declined this version before.
     */
    public static boolean isSkipped(Context context, String versionName) {
        String skipped = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_SKIPPED, null);
        return versionName != null && versionName.equals(skipped);
    }
}
