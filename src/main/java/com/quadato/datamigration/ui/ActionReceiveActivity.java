/*
 * Drives the receiving side of a migration: the session status selects which layouts, button text
 * and tips are shown, and a rocket animation plays while data arrives. Once status 3 is reached,
 * updateActionItems fades the bottom bar out, starts the rocket and starts a Handler loop that
 * rewrites the status text from the paused action every 500 ms. onTransferComplete with reason 200
 * stops that loop, flies the rocket off screen and opens the completion screen.
 * startMigrationService is called from both onStart and onServiceReady, and the migrationStarted
 * flag limits onServerReady to one call per start/stop cycle. pendingStart and forceExit link
 * onStatusChanged, the exit confirmation dialog and onActivityResult.
 */
package com.quadato.datamigration.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.PathInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quadato.datamigration.R;
import com.quadato.datamigration.data.ActionBase;
import com.quadato.datamigration.util.LayoutAnimationHelper;
import com.quadato.datamigration.util.MzLog;
import com.quadato.datamigration.util.NetworkUtils;
import com.quadato.datamigration.util.WindowUtil;
import app.migration.action.ReportAppAction;
import transfer.MigrationItem;
import app.wlan.WlanProtocol;
import flyme.support.v7.app.AlertDialog;

import java.util.List;

public class ActionReceiveActivity extends ActionBaseActivity {
    private static final String TAG = "ActionReceiveActivity";

    private RelativeLayout container;
    private ImageView rocketImage;
    private TextView statusText;
    private ActionBase currentAction;
    /**
     * Set once onServerReady has been called and cleared in onStop, so the next onStart signals
     * the service again.
     */
    private boolean migrationStarted = false;
    /**
     * Set by onStatusChanged when requestDefaultSmsApp returns true; read and cleared around
     * requestCode 1 in onActivityResult.
     */
    protected boolean pendingStart = false;
    /**
     * Set by the exit confirmation dialog so the next requestCode 1 result cancels the transfer
     * whatever the result code is.
     */
    private boolean forceExit = false;
    private AnimationDrawable rocketAnimation;
    /**
     * Set when the cover fade starts; the status 4 branch of updateActionItems checks it.
     */
    private boolean animating = false;

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The button ids cover both the normal bottom bar and the layout shown after a
            // failure.
            switch (view.getId()) {
                case R.id.cancel:
                    // Cancel quits the session and also closes this screen.
                    quitMigration();
                    finish();
                    break;
                case R.id.role:
                    openRoleActivity();
                    break;
                case R.id.start:
                    // The start button's action depends on the text it currently shows; an empty
                    // text is ignored.
                    String text = dotAnimButton.getText().toString();
                    if (TextUtils.isEmpty(text)) {
                        return;
                    }
                    if (text.equals(getString(R.string.retransfer))) {
                        // With an adopted capability version code of 0, a retry also needs pending
                        // apps from hasPendingFiles; any other version only needs a network. In
                        // both cases, if the condition fails the migration is restarted through
                        // startMigrationWithReceiver.
                        int code = WlanProtocol.getInstance(appContext).getAdoptedCapability().getVersionCode();
                        if (code == 0) {
                            if (hasPendingFiles() && NetworkUtils.isNetworkAvailable(ActionReceiveActivity.this)) {
                                retryAction();
                            } else {
                                startMigrationWithReceiver();
                            }
                        } else {
                            if (NetworkUtils.isNetworkAvailable(ActionReceiveActivity.this)) {
                                retryAction();
                            } else {
                                startMigrationWithReceiver();
                            }
                        }
                        return;
                    }
                    if (text.equals(getString(R.string.extend_retry))) {
                        retryAction();
                        return;
                    }

                    // For any other label the button only acts in status 2, where it asks to exit.
                    int status = migrationSession.getStatus();
                    MzLog.debugWithTag(TAG, "status = " + status);

                    if (status == 2) {
                        showExitDialog(2);
                    }
                    break;
                case R.id.cancel_transfer_btn:
                    openRoleActivity();
                    break;
                case R.id.back_to_trusted_tool:
                    backToTrustedTool();
                    break;

            }
        }
    };

    // Refreshes the current action's status every 500 ms.
    private Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                refreshActionStatus();
                // Each message reposts itself, so the loop runs until message 1 is removed, which
                // flyAwayRocket and onDestroy do.
                refreshHandler.sendMessageDelayed(refreshHandler.obtainMessage(1), 500L);
            }
        }
    };

    /**
     * Clears the pending start request and asks the session to refresh its data channel.
     */
    private void cancelTransfer() {
        pendingStart = false;
        migrationSession.refreshDataChannel();
    }

    private void retryAction() {
    }

    /**
     * True only when action 769 is a ReportAppAction whose valid package list is non-null and not
     * empty; any other type or a null action gives false.
     */
    private boolean hasPendingFiles() {
        ActionBase action = migrationSession.getAction(769);
        if (!(action instanceof ReportAppAction)) {
            return false;
        }
        List<String> pendingApps = ((ReportAppAction) action).getValidPackageNames();
        return !(pendingApps == null || pendingApps.size() == 0);
    }

    private void initViews() {
        container = (RelativeLayout) findViewById(R.id.error_status_layout);
        rocketImage = (ImageView) findViewById(R.id.rocket);
        statusText = (TextView) findViewById(R.id.status_text);
        // The cast assumes the rocket view's background is an AnimationDrawable; another drawable
        // type throws ClassCastException.
        rocketAnimation = (AnimationDrawable) rocketImage.getBackground();
    }

    private void startMigrationService() {
        // Runs only when the service is bound and sharing has not begun; onStart and
        // onServiceReady can arrive in either order, so both call this.
        if (!migrationStarted && migrationService != null && !shareStarted) {
            migrationService.onServerReady();
            migrationStarted = true;
        }
    }

    private void showExitConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Confirming sets forceExit before the request, so the result coming back through
                // requestCode 1 cancels the transfer instead of reopening this dialog.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    forceExit = true;
                    requestDefaultSmsApp(1);
                } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                    cancelTransfer();
                }

            }

        };

        builder.u(R.string.ok, listener);
        builder.o(R.string.cancel, listener);
        builder.m(R.string.quit_transfer);
        builder.g(false);
        builder.c().show();
    }

    private void showJunkCleanDialog(String src) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog text is the src argument; confirming launches the intent built from a
                // fixed content URI and action, and either button dismisses the dialog.
                if (which == DialogInterface.BUTTON_NEGATIVE) {
                    dialog.dismiss();
                } else if (which == DialogInterface.BUTTON_POSITIVE) {
                    Intent intent = new Intent();
                    intent.setData(Uri.parse("content://com.meizu.safe.junkclean/source?event=free_momery"));
                    intent.setAction("com.meizu.safe.junkclean");

                    startActivity(intent);
                    dialog.dismiss();
                }
            }

        };

        builder.u(R.string.go_to_free_memory, listener);
        builder.o(R.string.retry_cancel, listener);
        builder.y(src);
        builder.g(false);
        builder.c().show();
    }

    private void showRocketAnimation() {
        bottomBarLayout.setVisibility(View.GONE);
        container.setVisibility(View.VISIBLE);
        // The background is replaced, so the AnimationDrawable is fetched again; the one read in
        // initViews no longer belongs to the view.
        rocketImage.setBackgroundResource(R.drawable.animation_rocket);
        rocketAnimation = (AnimationDrawable) rocketImage.getBackground();
        rocketAnimation.start();
    }

    @SuppressLint("StringFormatMatches")
    private void loadCurrentAction() {
        // currentAction is replaced on every call, becoming null when the session has no paused
        // action.
        ActionBase action = migrationSession.getPausedAction();

        if (action != null) {
            currentAction = action;
        } else {
            MzLog.debugWithTag(TAG, "There's no recovering actions.");
            currentAction = null;
        }
    }

    @SuppressLint("StringFormatMatches")
    private void refreshActionStatus() {
        // With no current action the previous status text stays on screen.
        loadCurrentAction();

        MzLog.debugWithTag(TAG, "mCurrentAction : " + currentAction);
        if (currentAction == null) {
            return;
        }

        // The format string gets the action's display name and its progress.
        String status = getString(R.string.refreshing, currentAction.getDisplayName(), currentAction.getProgress());
        statusText.setText(status);
    }

    private void fadeOutCover() {
        animating = true;

        // A 90 ms fade of the bottom bar from opaque to transparent; the view does not keep the
        // faded state, so showRocketAnimation hides the bar with GONE once the fade ends.
        AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0f);
        alphaAnimation.setDuration(90);
        alphaAnimation.setRepeatCount(0);
        alphaAnimation.setInterpolator(new PathInterpolator(0.33f, 0.0f, 0.67f, 1.0f));
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Do nothing.
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                showRocketAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // Do nothing.
            }
        });

        bottomBarLayout.startAnimation(alphaAnimation);

    }

    @Override
    protected void openCompleteRecommend() {
        Intent intent = new Intent(this, CompleteRecommendActivity.class);
        intent.putExtra("key_from_os", false);
        startActivity(intent);
        finish();
    }

    @Override
    protected void updateTotalSize() {
        // Only statuses 2 and 5 update the state view; other statuses leave it unchanged.
        int statusValue = migrationSession.getStatus();
        if (statusValue == 2) {
            stateView.setStatus(2);
            updateProgress();
        } else if (statusValue == 5) {
            stateView.setStatus(3);
            int status = migrationSession.getStatusReason();
            // These five reason codes select the connection error tips; any other reason in status
            // 5 shows the general transfer error tip.
            if (status == 484 ||
                    status == 483 ||
                    status == 486 ||
                    status == 487 ||
                    status == 481) {
                stateView.setTips(getString(R.string.connection_error_tips));
                // In full-window mode the tips text gets the receiver wording and the primary tips
                // color; otherwise it shows the retry text.
                if (fullWindowEnabled) {
                    migrationTipsText.setText(R.string.connection_error_tips_for_receiver);
                    migrationTipsText.setTextColor(getResources().getColor(R.color.color_tips_primary));
                } else {
                    migrationTipsText.setText(getString(R.string.connection_error_retry));
                }
            } else {
                stateView.setTips(getString(R.string.transfer_error_tips));
            }
        }
    }

    @Override
    protected void updateActionItems() {
        int statusValue = migrationSession.getStatus();
        // Status 1 shows the top layout; every other status shows the tips layout and then
        // branches on the status.
        if (statusValue == 1) {
            topLayout.setVisibility(View.VISIBLE);
            tipsLayout.setVisibility(View.GONE);
        } else {
            topLayout.setVisibility(View.GONE);
            tipsLayout.setVisibility(View.VISIBLE);
            if (statusValue == 2) {
                updateActionBarByStatus();
                dotAnimButton.setText(getString(R.string.transferring));
            } else if (statusValue == 3) {
                actionsList.setVisibility(View.GONE);
                footerView.setVisibility(View.GONE);
                dotAnimButton.setState(1);
                // Starts the 500 ms refresh loop that ends in flyAwayRocket or onDestroy.
                refreshHandler.obtainMessage(1).sendToTarget();
                fadeOutCover();
            } else if (statusValue == 5) {
                dotAnimButton.setVisibility(View.GONE);
                if (fullWindowEnabled) {
                    footerView.setVisibility(View.GONE);
                    updateActionBarByStatus();
                    actionsView.setVisibility(View.VISIBLE);
                    // Puts the list above the bottom global layout so the back-to-tool button does
                    // not cover it.
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) actionsList.getLayoutParams();
                    params.addRule(RelativeLayout.ABOVE, R.id.bottom_layout_global);
                    actionsList.setLayoutParams(params);
                    startButton.setText(R.string.back_to_trusted_tool);

                } else {
                    bottomLayout.setVisibility(View.VISIBLE);
                }
            } else if (statusValue == 4 && !animating) {
                MzLog.debugWithTag(TAG, "Skip rocket animation");
            }

            // While the button is shown on API level 27 or lower, the status bar color is set to
            // 0; newer levels only log.
            if (dotAnimButton.getVisibility() == View.VISIBLE) {
                Window window = getWindow();
                int sdkVersion = Build.VERSION.SDK_INT;
                if (sdkVersion > 27) {
                    MzLog.debugWithTag(TAG, " sdk version" + sdkVersion);
                } else {
                    WindowUtil.setStatusBarColor(window, 0, false);
                }
            }

        }
    }

    @Override
    protected void onTransferComplete() {
        int status = migrationSession.getStatusReason();

        MzLog.debugWithTag(TAG, "handleMigrationComplete -> status : " + status);
        // Only reason 200 triggers the fly-away; other reasons leave the screen as it is.
        if (200 == status) {
            flyAwayRocket();
        }

    }

    @Override
    protected void onShareComplete(int status) {
        MzLog.debugWithTag(TAG, "status = " + status + ", background = " + notFocused);
        // 485, 486 and 488 are tested before isErrorStatus, so they get their own handling even if
        // that method counts them as errors.
        if (status == 485 || status == 486) {
            finish();
        } else if (status == 488) {
            showRemoteStopDialog(R.string.partner_interrupt_tip);
        } else if (MigrationItem.isErrorStatus(status)) {
            dotAnimButton.setEnabled(false);
            // Every error status disables the button; only 494 also offers the memory cleanup
            // dialog.
            if (status == 494) {
                String summary = getString(R.string.junk_clean_summary);
                showJunkCleanDialog(summary);
            }
        } else {
            // A non-error completion only refreshes the layout when the session is in status 3.
            if (migrationSession.getStatus() == 3) {
                updateActionItems();
            }
        }
    }

    protected void flyAwayRocket() {
        // The refresh loop is stopped first so it cannot rewrite the status text while the rocket
        // leaves.
        refreshHandler.removeMessages(1);
        if (rocketAnimation != null) {
            rocketAnimation.stop();
        }
        // Moves the rocket 3000 px up over 450 ms; the completion screen opens only when this
        // animation ends.
        ObjectAnimator anim = ObjectAnimator.ofFloat(rocketImage, "translationY", -3000f);
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                openCompleteScreen();
            }
        });

        anim.setDuration(450);
        anim.start();

        statusText.setVisibility(View.INVISIBLE);
    }

    protected void openCompleteScreen() {
        openCompleteRecommend();
    }

    @Override
    protected void onTransferStarted() {
        LayoutAnimationHelper.applyLayoutAnimation(actionsList);
        // Clearing needAnimateActions keeps the list's layout animation from running again.
        needAnimateActions = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        MzLog.debugWithTag(TAG, "requestCode : " + requestCode + ", resultCode : " + resultCode);
        switch (requestCode) {
            case 1:
                // The transfer is cancelled when the request succeeded with a start pending, or
                // after the user confirmed exit; any other result shows the confirmation dialog.
                if ((resultCode == RESULT_OK && pendingStart) || forceExit) {
                    cancelTransfer();
                    return;
                }

                showExitConfirmDialog();
                break;
            case 2:
                // Request 2 only drops the pending start; its result code is ignored.
                pendingStart = false;
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // initViews must run before updateActionItems, which in status 3 starts the rocket and the
        // refresh loop that use these views.
        initViews();

        updateActionItems();

        showLowBatteryDialog();

        checkDeviceStatus();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing message 1 ends the self-reposting loop so it does not touch views after
        // destruction.
        refreshHandler.removeMessages(1);

        if (rocketAnimation != null && rocketAnimation.isRunning()) {
            rocketAnimation.stop();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        startMigrationService();
    }

    @Override
    protected void onStop() {
        super.onStop();

        migrationStarted = false;
    }

    @Override
    protected void onServiceReady() {
        startMigrationService();
    }

    @Override
    protected void startMigrationWithReceiver() {
        super.startMigrationWithReceiver();
    }

    @Override
    protected void onItemCompleted() {
        super.onItemCompleted();
        refreshActionStatus();
    }

    @Override
    protected void onSocketError() {
    }

    @Override
    protected void onStatusChanged(int code) {
        // pendingStart is set only when requestDefaultSmsApp reports that it made a request.
        if (requestDefaultSmsApp(code)) {
            pendingStart = true;
        }
    }

    @Override
    protected View.OnClickListener getClickListener() {
        return clickListener;
    }

    @Override
    public String getActionBarTitle() {
        return getString(R.string.receive_action_title);
    }

    @Override
    public ActionUpdateCallback createActionProvider() {
        return new ActionUpdateCallback();
    }
}
