/*
 * A settings row that shows manual-update status in its summary text and starts a manual update
 * check when tapped. The host passes its Activity to onStart, which keeps the Activity weakly,
 * installs the click handler and registers the row as a state listener; onStop unregisters the row
 * and clears the reference. State and progress callbacks store their values in fields and post
 * summary changes through mUpdateHandler, and onBindView reads mCurrentState to show or hide the
 * indicator icon. When a check reports an update, the update info is shown through
 * MzUpdatePlatform on the handler's thread.
 */
package com.meizu.update.component.preference;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.meizu.update.UpdateInfo;
import com.meizu.update.component.CheckListener;
import com.meizu.update.component.MzUpdatePlatform;
import com.meizu.update.component.R;
import com.meizu.update.component.StateListener;
import com.meizu.update.util.Utility;

import java.lang.ref.WeakReference;

public class ManualUpdatePreference extends Preference implements  CheckListener, StateListener {

    /**
     * Held weakly so the row does not keep the Activity alive; it stays null until onStart runs.
     */
    private WeakReference<Activity> mActivityWeakReference = null;
    /**
     * A no-argument Handler binds to the Looper of the thread that builds the preference, and
     * every summary change is posted here so setSummary runs on that thread wherever the callbacks
     * arrive from.
     */
    private Handler mUpdateHandler = new Handler();
    /**
     * Last state given to onStateChanged; it picks the summary text, the icon visibility in
     * onBindView and whether a tap starts a check.
     */
    private int mCurrentState = 0;
    /**
     * Latest value from onPorgressChanged, shown in the summary only while mCurrentState is 4.
     */
    private int mDownloadProgress = 0;

    public ManualUpdatePreference(Context context) {
        this(context, null);
    }

    public ManualUpdatePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The widget layout supplies the R.id.indicator image that onBindView shows or hides.
        setWidgetLayoutResource(R.layout.manual_update_preference_widget_layout);
        setTitle(R.string.mzuc_manual_update_title);
    }

    public ManualUpdatePreference(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        setWidgetLayoutResource(R.layout.manual_update_preference_widget_layout);
        setTitle(R.string.mzuc_manual_update_title);
    }

    // Sets the summary text for the given update state
    private void updatePreference(int state, boolean success) {
        if (getContext() == null) {
            return;
        }
        // States 2, 6, 7 and 9 choose between two strings by success, which is the backgroud flag
        // passed to onStateChanged; any state outside 0 to 10 leaves the summary unchanged.
        switch(state) {
            case 0:
                // The format string is filled with this app's own version string, looked up by its
                // package name.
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
                // The progress int is concatenated into a String before formatting, so a progress
                // of 42 fills the downloading string with "42".
                setSummary(String.format(getContext().getString(R.string.mzuc_manual_downloading),
                        "" + mDownloadProgress));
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
    protected void onBindView(View view) {
        super.onBindView(view);
        // The layout may lack the indicator, so a missing view is skipped rather than
        // dereferenced.
        ImageView icon = (ImageView) view.findViewById(R.id.indicator);
        if (icon != null) {
            // The icon is visible only for states 3, 5, 6, 7 and 10; every other state, including
            // the initial 0, hides it.
            switch (mCurrentState) {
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

    @Override
    public void onCheckEnd(int resultCode, final UpdateInfo info) {
        // Returns before info is read when there is no live Activity to display it in.
        if (mActivityWeakReference == null || mActivityWeakReference.get() == null) {
            return;
        }
        // Only resultCode 0 together with mExistsUpdate true shows anything; every other result is
        // ignored.
        if (resultCode == 0 && info.mExistsUpdate) {
            mUpdateHandler.post(new Runnable() {

                @Override
                public void run() {
                    // Checked again on the handler's thread because the Activity may be collected
                    // between posting and running.
                    if (mActivityWeakReference != null && mActivityWeakReference.get() != null) {
                        MzUpdatePlatform.displayUpdateInfoManual(mActivityWeakReference.get(), info);
                    }
                }
            });
        }
    }

    @Override
    public void onPorgressChanged(int progress) {
        mDownloadProgress = progress;
        // Outside state 4 the value is only stored, and updatePreference shows it once state 4 is
        // entered.
        if (mCurrentState == 4) {
            runOnUi(mUpdateRunnable);
        }
    }

    /**
     * One shared runnable for progress ticks; it reads mDownloadProgress when it runs, so ticks
     * queued together all display the newest value.
     */
    private Runnable mUpdateRunnable = new Runnable() {

        @Override
        public void run() {
            if (getContext() == null) {
                return;
            }
            setSummary(String.format(getContext().getString(R.string.mzuc_manual_downloading),
                    "" + mDownloadProgress));
        }
    };

    /**
     * 调用时，放到onStart()内
     * @param activity
     */
    public void onStart(Activity activity){
        if (activity == null) {
            // Failing here guarantees the weak reference and the click handler are built around a
            // real Activity.
            throw new NullPointerException("Activity can't be null!!!");
        }
        mActivityWeakReference = new WeakReference<Activity>(activity);
        // Replaces any earlier click listener, so calling onStart again rebinds the row to the new
        // Activity.
        setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (mActivityWeakReference != null && mActivityWeakReference.get() != null) {
                   // Taps are ignored while the state is 1, 4 or 8; any other state, including the
                   // initial 0, starts a new check.
                   if (mCurrentState != 1
                            && mCurrentState != 4
                                    && mCurrentState != 8) {
                       // Passing the application context keeps the check from holding the
                       // Activity, and the result goes to ManualCheckListener, which refers back
                       // to this row only weakly.
                       MzUpdatePlatform.checkUpdateManual(mActivityWeakReference.get().getApplicationContext(),
                                new ManualCheckListener(ManualUpdatePreference.this));
                    }
                }
                // Returning true reports the click as handled whether or not a check was started.
                return true;
            }
        });
        MzUpdatePlatform.registerStateListener(getContext(), this);
    }

    /**
     * 调用时，放到onStop()内
     */
    public void onStop(){
        // Pairs with the registration in onStart, so no state callbacks reach this row after the
        // host stops.
        MzUpdatePlatform.unRegisterStateListener(getContext(), this);
        if (mActivityWeakReference.get() != null) {
            mActivityWeakReference.clear();
        }
    }

    private void runOnUi(Runnable runnable) {
        mUpdateHandler.post(runnable);
    }

    @Override
    public void onStateChanged(int state, final boolean backgroud) {
        // Stored at once on the caller's thread so taps and progress ticks see the new state; the
        // posted runnable reads the field when it runs, so if several states arrive first, each
        // runnable shows the newest one.
        mCurrentState = state;
        runOnUi(new Runnable() {
            @Override
            public void run() {
                updatePreference(mCurrentState, backgroud);
            }
        });
    }


    /**
     * Static and weakly linked so a pending check does not keep the preference alive; it displays
     * update info through the preference's own context.
     */
    public static class ManualCheckListener implements CheckListener {

        private WeakReference<ManualUpdatePreference> preferenceRef = null;

        public ManualCheckListener(ManualUpdatePreference preference) {
            preferenceRef = new WeakReference<ManualUpdatePreference>(preference);
        }

        @Override
        public void onCheckEnd(int resultCode, final UpdateInfo info) {
            if (preferenceRef == null || preferenceRef.get() == null) {
                return;
            }

            if (resultCode == 0 && info.mExistsUpdate) {
                if (preferenceRef.get() != null && preferenceRef.get().mUpdateHandler != null) {
                    preferenceRef.get().mUpdateHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            // Checked again on the handler's thread because the preference may be
                            // collected after the post.
                            if (preferenceRef == null || preferenceRef.get() == null) {
                                return;
                            }
                            // Inflation can give a wrapped context; when the context is not itself
                            // an Activity, nothing is displayed.
                            if (preferenceRef.get().getContext() instanceof Activity) {
                                MzUpdatePlatform.displayUpdateInfoManual(
                                        (Activity)(preferenceRef.get().getContext()), info);
                            }
                        }
                    });
                }
            }
        }

    }
}
