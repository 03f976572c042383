/*
 * An androidx variant of the same status row that finds its Activity at construction by unwrapping
 * the context and keeps it weakly. State and progress callbacks set fields and post summary
 * changes through updateHandler, onBindViewHolder reads currentState to show or hide the indicator
 * icon, and onCheckEnd shows update info on the handler's thread when a check reports an update.
 * The class neither registers for callbacks nor starts checks itself; it only reacts to the
 * CheckListener and StateListener calls it receives.
 */
package com.meizu.update.component.preference;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.meizu.update.UpdateInfo;
import com.meizu.update.component.CheckListener;
import com.meizu.update.component.MzUpdatePlatform;
import com.meizu.update.component.R;
import com.meizu.update.component.StateListener;
import com.meizu.update.util.Utility;

import java.lang.ref.WeakReference;

public class ManualUpdatePreference2 extends Preference implements  CheckListener, StateListener {

    /**
     * Stays null when no Activity is found in the context chain, and onCheckEnd then does nothing.
     */
    private WeakReference<Activity> activityRef = null;
    /**
     * Bound to the Looper of the constructing thread, so every posted summary change runs there.
     */
    private Handler updateHandler = new Handler();
    private int currentState = 0;
    private int downloadProgress = 0;

    public ManualUpdatePreference2(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWidgetLayoutResource(R.layout.manual_update_preference_widget_layout);
        setTitle(R.string.mzuc_manual_update_title);
        // Unwraps ContextWrapper layers until it reaches an Activity or a context that is not a
        // wrapper; a ContextThemeWrapper around an Activity yields that Activity after one step.
        // Activity is itself a ContextWrapper, which is why the loop tests for Activity before
        // unwrapping.
        Context base = context;
        while (base instanceof ContextWrapper && !(base instanceof Activity)) {
            base = ((ContextWrapper) base).getBaseContext();
        }
        if (base instanceof Activity) {
            activityRef = new WeakReference<Activity>((Activity) base);
        }
    }

    // Sets the summary text for the given update state
    private void updatePreference(int state, boolean success) {
        if (getContext() == null) {
            return;
        }
        // Maps states to summaries the same way ManualUpdatePreference does, with success taken
        // from the backgroud flag and states outside 0 to 10 left unchanged.
        switch(state) {
            case 0:
                setSummary(String.format(getContext().getString(R.string.mzuc_manual_current_version),
                        Utility.getAppVersionString(getContext(), getContext().getPackageName())));
                break;
            case 1:
                setSummary(getContext().getString(R.string.mzuc_manual_checking_update));
                break;
            case 2:
                if (success) {
                    setSummary(String.format(getContext().getString(R.string.mzuc_manual_current_version),
                            Utility.getAppVersionString(getContext(), getContext().getPackageName())));
                } else {
                    setSummary(getContext().getString(R.string.mzuc_manual_latest_version));
                }
                break;
            case 3:
                setSummary(getContext().getString(R.string.mzuc_manual_found_new_version));
                break;
            case 4:
                // The progress int is turned into a String, so a progress of 42 fills the
                // downloading string with "42".
                setSummary(String.format(getContext().getString(R.string.mzuc_manual_downloading),
                        "" + downloadProgress));
                break;
            case 5:
                setSummary(getContext().getResources().getString(R.string.mzuc_manual_install_new_version));
                break;
            case 6:
                if (!success) {
                    setSummary(getContext().getResources().getString(R.string.mzuc_manual_download_fail));
                } else {
                    setSummary(getContext().getString(R.string.mzuc_manual_found_new_version));
                }
                break;

            case 7:
                if (!success) {
                    setSummary(getContext().getResources().getString(R.string.mzuc_manual_download_cancel));
                } else {
                    setSummary(getContext().getString(R.string.mzuc_manual_found_new_version));
                }
                break;

            case 8:
                setSummary(getContext().getResources().getString(R.string.mzuc_manual_installing));
                break;
            case 9:
                if (!success) {
                    setSummary(getContext().getResources().getString(R.string.mzuc_manual_install_fail));
                } else {
                    setSummary(getContext().getString(R.string.mzuc_manual_install_new_version));
                }
                break;
            case 10:
                setSummary(getContext().getString(R.string.mzuc_manual_install_new_version));
                break;
            default:
                break;
        }
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        // A null holder skips the icon update but is still passed to super below.
        if (holder != null) {
            ImageView icon = (ImageView) holder.findViewById(R.id.indicator);
            if (icon != null) {
                // The icon is visible only for states 3, 5, 6, 7 and 10 and hidden otherwise.
                switch (currentState) {
                    case 3:
                    case 5:
                    case 10:
                    case 6:
                    case 7:
                        icon.setVisibility(View.VISIBLE);
                        break;
                    default:
                        icon.setVisibility(View.GONE);
                        break;
                }
            }
        }
        // Called after the icon is set, so the base class binds title and summary last.
        super.onBindViewHolder(holder);
    }

    @Override
    public void onCheckEnd(int resultCode, final UpdateInfo info) {
        // Without an Activity found in the constructor, check results are dropped.
        if (activityRef == null || activityRef.get() == null) {
            return;
        }
        // Only resultCode 0 together with mExistsUpdate true leads to a display.
        if (resultCode == 0 && info.mExistsUpdate) {
            updateHandler.post(new Runnable() {

                @Override
                public void run() {
                    // Checked again on the handler's thread because the Activity may be collected
                    // after posting.
                    if (activityRef != null && activityRef.get() != null) {
                        MzUpdatePlatform.displayUpdateInfoManual(activityRef.get(), info);
                    }
                }
            });
        }
    }

    @Override
    public void onPorgressChanged(int progress) {
        downloadProgress = progress;
        // Outside state 4 the value is only stored for updatePreference to show later.
        if (currentState == 4) {
            runOnUi(updateRunnable);
        }
    }

    /**
     * Shared runnable that reads downloadProgress when it runs, so queued ticks all display the
     * newest value.
     */
    private Runnable updateRunnable = new Runnable() {

        @Override
        public void run() {
            if (getContext() == null) {
                return;
            }
            setSummary(String.format(getContext().getString(R.string.mzuc_manual_downloading),
                    "" + downloadProgress));
        }
    };

    private void runOnUi(Runnable runnable) {
        updateHandler.post(runnable);
    }

    @Override
    public void onStateChanged(int state, final boolean backgroud) {
        // Stored immediately; the posted runnable reads the field when it runs, so it shows the
        // newest state rather than the one passed in.
        currentState = state;
        runOnUi(new Runnable() {
            @Override
            public void run() {
                updatePreference(currentState, backgroud);
            }
        });
    }
}
