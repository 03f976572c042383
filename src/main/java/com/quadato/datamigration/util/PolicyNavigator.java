package com.quadato.datamigration.util;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.meizu.flyme.policy.sdk.PolicySdk;
import com.quadato.datamigration.R;

/**
 * Opens the privacy policy page ("pp") through the policy SDK, from an activity or from any context
 * that wraps one (a dialog's context).
 */
public class PolicyNavigator {
    private static final String TAG = "PolicyNavigator";

    /**
     * Opens the privacy policy; showTitle is passed on to the SDK. A context that holds no activity
     * opens nothing.
     */
    public static void openPrivacyPage(Context context, boolean showTitle) {
        Activity activity = findActivity(context);
        if (activity == null) {
            MzLog.debugWithTag(TAG, "openPrivacyPage no activity in " + context);
            return;
        }
        PolicySdk.openPolicyByMethod(activity, showTitle, activity.getString(R.string.privacy_policy), "pp");
    }

    private static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
