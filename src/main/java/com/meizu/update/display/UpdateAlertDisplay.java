/*
 * Builds an update alert from UpdateInfo and, on acceptance, drives the download and install.
 * getDisplayInfo picks the title, description and button labels, preferring custom text when it is
 * non-empty. It returns a listener whose positive choice calls startDownload, which shows a
 * progress dialog and asks MzUpdateComponentService to download with a binder callback. That
 * callback posts each final response onto the main-looper handler. handleResponse then closes the
 * progress dialog and, unless silent, installs the APK, ends the display or takes the error path.
 */
package com.meizu.update.display;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;

import com.meizu.update.UpdateInfo;
import com.meizu.update.component.R;
import com.meizu.update.iresponse.UpdateResponse;
import com.meizu.update.push.UpdatePushManager;
import com.meizu.update.service.MzUpdateComponentService;
import com.meizu.update.usage.UpdateUsageCollector;
import com.meizu.update.util.Utility;
import callback.DisplayCallback;

/**
 * The fields context, info and isSilent come from DisplayBase, since they are used here without
 * being declared.
 */
public class UpdateAlertDisplay extends DisplayBase {
    /**
     * Created on the first showProgress call and reused for later downloads; only dismissProgress
     * closes it.
     */
    private ProgressDialog progressDialog;

    /**
     * Defaults to false. When true, a negative choice does not call skipCustomVersionIfNeeded. Its
     * value goes with every UpdateUsageCollector call.
     */
    private boolean forceUpdate;
    /**
     * Bound to the main looper so that response handling, which touches dialogs, runs on the UI
     * thread whatever thread delivers onResponse.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Only onResponse is acted on; onStatus calls are ignored.
     */
    private UpdateResponse responseListener = new UpdateResponse.Stub() {
        @Override
        public void onStatus(int status, Bundle bundle) throws RemoteException {
        }

        @Override
        public void onResponse(final int code, final Bundle bundle) throws RemoteException {
            UpdateAlertDisplay.this.postToHandler(new Runnable() {
                @Override
                public void run() {
                    UpdateAlertDisplay.this.handleResponse(code, bundle);
                }
            });
        }
    };

    /**
     * When isSilent is true, every later download response just ends the display, with no install
     * step.
     */
    public UpdateAlertDisplay(Context context, DisplayCallback callback, UpdateInfo info, boolean isSilent) {
        super(context, info);
        this.setSilent(isSilent);
    }

    protected void onDismissed() {

    }

    /**
     * The isShowing check skips a dialog that was never shown. Any exception from dismiss is
     * swallowed so handleResponse still reaches its switch.
     */
    private void dismissProgress() {
        try {
            if (this.progressDialog != null && this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }
        } catch (Exception ignored) {
            ;
        }

    }

    /**
     * Always reached through postToHandler, so it runs on the main thread.
     */
    private void handleResponse(int code, Bundle bundle) {
        this.dismissProgress();
        if (this.isSilent) {
            this.onDismissed();
        } else {
            switch (code) {
                // The download succeeded. The bundle must be non-null and carry "apk_path", which
                // is handed to ApkInstallTask.
                case 0:
                    String apkPath = bundle.getString("apk_path");
                    new ApkInstallTask(this.context, null, this.info, apkPath).show();
                    break;
                case 1:
                    this.onDismissed();
                    break;
                case 2:
                    // Codes other than 0, 1 and 2 only close the progress dialog.
                    this.handleError();
            }
        }

    }

    private void handleError() {
    }

    private void postToHandler(Runnable runnable) {
        this.handler.post(runnable);
    }

    private void showProgress() {
        if (this.progressDialog == null) {
            this.progressDialog = new ProgressDialog(this.context);
        }
        if (this.progressDialog != null) {
            this.progressDialog.show();
        }
    }

    public void setForceUpdate(boolean forceUpdate) {
        this.forceUpdate = forceUpdate;
    }

    @Override
    public DisplayInfo getDisplayInfo() {
        // Without a custom title, the version name fills the format slot of mzuc_found_update_s.
        String message1 = TextUtils.isEmpty(this.getCustomTitle()) ? String.format(this.context.getString(R.string.mzuc_found_update_s), new Object[]{this.info.mVersionName}) :
                this.getCustomTitle();
        String message2 = TextUtils.isEmpty(this.getCustomDescription()) ? this.info.mVersionDesc :
                this.getCustomDescription();
        // On Wi-Fi the plain label is used. Otherwise the roaming label is formatted with mSize,
        // so the user sees the download size before accepting.
        String positiveButtonName = Utility.isWifiActive(this.context) ? this.context.getResources().getString(R.string.mzuc_update_immediately) :
                String.format(this.context.getResources().getString(R.string.mzuc_update_immediately_roaming), new Object[]{this.info.mSize});
        String negitiveButtonName = this.context.getResources().getString(R.string.mzuc_update_later);
        // Runs on every getDisplayInfo call, so building the info twice reports
        // UpdateDisplay_Alert twice.
        UpdateUsageCollector.a(this.context).d(UpdateUsageCollector.UpdateAction.UpdateDisplay_Alert,
                this.info.mVersionName, Utility.getAppVersionString(this.context, this.context.getPackageName()), this.forceUpdate);
        return new DisplayInfo(message1, null, message2, positiveButtonName, negitiveButtonName, null,
                new DisplayInfo.SelectedListener() {
                    @Override
                    public void onSelected(DisplayInfo.SelectedListener.SelectedCode code) {
                        // forceUpdate is read when the user chooses, not when the info is built,
                        // so a later setForceUpdate still takes effect.
                        switch (code) {
                            case POSITIVE:
                                UpdateUsageCollector.a(UpdateAlertDisplay.this.context).d(UpdateUsageCollector.UpdateAction.UpdateAlert_Yes,
                                        UpdateAlertDisplay.this.info.mVersionName, Utility.getAppVersionString(UpdateAlertDisplay.this.context, UpdateAlertDisplay.this.context.getPackageName()), UpdateAlertDisplay.this.forceUpdate);
                                UpdateAlertDisplay.this.startDownload();
                                break;
                            case NEGATIVE:
                                UpdateUsageCollector.a(UpdateAlertDisplay.this.context).d(UpdateUsageCollector.UpdateAction.UpdateAlert_No,
                                        UpdateAlertDisplay.this.info.mVersionName, Utility.getAppVersionString(UpdateAlertDisplay.this.context, UpdateAlertDisplay.this.context.getPackageName()), UpdateAlertDisplay.this.forceUpdate);
                                // Only an optional update may be skipped. A forced update will be
                                // offered again.
                                if (!UpdateAlertDisplay.this.forceUpdate) {
                                    UpdatePushManager.skipCustomVersionIfNeeded(UpdateAlertDisplay.this.context, UpdateAlertDisplay.this.info.mVersionName);
                                }

                                UpdateAlertDisplay.this.onDismissed();
                                break;
                            // Reports the same action as NEGATIVE but never skips the version,
                            // even when the update is not forced.
                            case CANCELED:

                                UpdateUsageCollector.a(UpdateAlertDisplay.this.context).d(UpdateUsageCollector.UpdateAction.UpdateAlert_No,
                                        UpdateAlertDisplay.this.info.mVersionName, Utility.getAppVersionString(UpdateAlertDisplay.this.context, UpdateAlertDisplay.this.context.getPackageName()), UpdateAlertDisplay.this.forceUpdate);
                                UpdateAlertDisplay.this.onDismissed();
                        }

                    }
                });
    }

    protected void startDownload() {
        // The dialog is shown before the request so it stays up until handleResponse closes it.
        this.showProgress();
        MzUpdateComponentService.requestDownload(this.context, this.info, responseListener);
    }

}
