/*
 * Drives the sending side: the user ticks actions, the start button is enabled or disabled from
 * the selection count and a space check, and the state view shows the total size with an estimated
 * time. Pressing start posts message 1 to a Handler, and handleStartMessage then acts on the
 * session status: from status 1 it switches to status 2, trims the list, picks a mode and notifies
 * the session on an RxJava io thread. Later status 2 and 5 presses ask to exit or quit. The button
 * then waits until sharing has started, or until everything is inserted into the database, before
 * offering the final okay.
 */
package com.quadato.datamigration.ui;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.quadato.datamigration.R;
import com.quadato.datamigration.data.ActionBase;
import com.quadato.datamigration.util.MzLog;
import app.migration.BaseSessionHandler;
import transfer.MigrationItem;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.Observable;
import flyme.support.v7.app.AlertDialog;

import java.util.concurrent.Callable;

public class ActionSendActivity extends ActionBaseActivity {
    private static final String TAG = "ActionSend";

    /**
     * Read from the "key_send_action_start_flag" extra; in mode 3 it makes onServiceReady start
     * sending without a press.
     */
    private boolean autoStart = false;
    /**
     * The total length from the previous updateTotalSize call, used as the start value of the size
     * animation.
     */
    private long totalBytes;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Shows a message dialog that can only be dismissed.
     */
    private void showErrorDialog(String content) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ActionSendActivity.this);
        builder.u(R.string.done, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.y(content);
        builder.g(false);
        builder.c().show();
    }

    private void handleStartMessage() {
        int status = migrationSession.getStatus();
        MzLog.debugWithTag(TAG, "status = " + status);
        // The status is set to 2 before the UI updates below, so they take their status 2
        // branches.
        if (status == 1) {
            showLowBatteryDialog();

            migrationSession.setStatus(2);

            // Entering the transfer drops the unselected rows and marks the group ends again.
            actionAdapter.pruneHiddenItems();
            actionAdapter.refreshExpandFlags();

            actionAdapter.notifyDataSetChanged();

            updateActionItems();

            updateActionBarByStatus();

            updateTotalSize();

            MzLog.debugWithTag(TAG, "notify to start send " + openActionMode);

            // openActionMode 3 selects session mode 2; every other open mode selects mode 1.
            if (openActionMode == 3) {
                migrationSession.setMode(2);
            } else {
                migrationSession.setMode(1);
            }

            Observable.fromCallable(new Callable<Object>() {
                @Override
                public Object call() {
                    migrationSession.notifyMigrationStarted(openActionMode);
                    // Returns a non-null value because RxJava's fromCallable treats a null result
                    // as an error; the call runs off the main thread.
                    return this;
                }
            }).subscribeOn(Schedulers.io()).subscribe();
        } else if (status == 2) {
            showExitDialog(2);
        } else if (status == 5) {
            // In status 5 the start press clears the notification and leaves the migration.
            BaseSessionHandler.removeNotification(this);
            quitMigration();
        }
    }

    private void updateSpaceStatus() {
        // Once sharing has started the button is left as it is.
        if (shareStarted)
            return;
        // The value from getLastUpdateTime is compared as the remote free space; a negative value
        // skips the check. For example 500 against a needed 800 disables the button with the space
        // warning, while 800 against 800 passes.
        long remoteFreeSpace = migrationSession.getLastUpdateTime();
        long spaceNeeded = migrationSession.getTotalLength();
        MzLog.debugWithTag(TAG, "SDCardSize = " + remoteFreeSpace + " and totalLength = " + spaceNeeded);
        if (remoteFreeSpace >= 0 && remoteFreeSpace < spaceNeeded) {
            dotAnimButton.setEnabled(false);
            dotAnimButton.setText(getString(R.string.space_not_enough));
        } else {
            // With enough space but no selected action, the button keeps its current state and
            // text.
            if (migrationSession.countSelectedActions() > 0) {
                dotAnimButton.setEnabled(true);
                dotAnimButton.setText(getString(R.string.sender_start_send));
            }
        }
    }

    @Override
    @SuppressLint("StringFormatMatches")
    protected void updateTotalSize() {
        int status = migrationSession.getStatus();
        // Status 2 still counts as an estimate while sharing has not started, so the size tips
        // keep updating until then.
        boolean isNeedUpdate = status == 1 || (status == 2 && !shareStarted);
        if (isNeedUpdate) {
            stateView.setStatus(1);
            // Animates from the previous total to the new one, then stores the new total for the
            // next call.
            stateView.animateValue(migrationSession.getTotalLength(), totalBytes);

            totalBytes = migrationSession.getTotalLength();
            long totalBlocks = migrationSession.toBlocks(totalBytes);
            // The block count is split with 3600 and 60 for hours and minutes: 7380 gives 2 and 3
            // for the two-value tip, 7200 gives the hour-only tip, 3600 is not above 3600 and
            // shows 60 minutes, and 45 uses the plain tip.
            if (totalBlocks > 3600L) {
                long hours = totalBlocks / 3600L;
                long min = (totalBlocks % 3600L) / 60L;
                if (min == 0) {
                    stateView.setTips(getString(R.string.wait_send_tips_hour, hours));
                } else {
                    stateView.setTips(getString(R.string.wait_send_tips_2, hours, min));
                }
            } else if (totalBlocks > 60L) {
                stateView.setTips(getString(R.string.wait_send_tips_min, totalBlocks / 60L));
            } else {
                stateView.setTips(getString(R.string.wait_send_tips, totalBlocks));
            }
        } else if (status == 2) {
            stateView.setStatus(2);
            updateProgress();
        } else if (status == 5) {
            stateView.setStatus(3);
            status = migrationSession.getStatusReason();
            // These five reason codes show the connection error tip with the retry text; other
            // reasons show the general send error tip.
            if (status == 484 ||
                    status == 483 ||
                    status == 486 ||
                    status == 487 ||
                    status == 481) {
                stateView.setTips(getString(R.string.send_connection_error_tips));
                migrationTipsText.setText(getString(R.string.connection_error_retry));
            } else {
                stateView.setTips(getString(R.string.send_transfer_error_tips));
            }
        }
    }

    @Override
    protected void updateActionItems() {
        topLayout.setVisibility(View.GONE);
        tipsLayout.setVisibility(View.VISIBLE);
        int status = migrationSession.getStatus();
        // In status 1 no selection disables the button; otherwise the space check decides.
        if (status == 1) {
            if (migrationSession.countSelectedActions() == 0) {
                dotAnimButton.setEnabled(false);
                dotAnimButton.setText(getString(R.string.sender_start_send));
            } else {
                updateSpaceStatus();
            }
        } else if (status == 2) {
            // In mode 3 the button waits for sharing to start; in other modes it waits until all
            // items are inserted into the database. While waiting it is disabled with state 1 and
            // the preparing text.
            if (openActionMode == 3) {
                if (!shareStarted) {
                    dotAnimButton.setEnabled(false);
                    dotAnimButton.setState(1);
                    dotAnimButton.setText(getString(R.string.network_restore_preparing));
                } else {
                    dotAnimButton.setEnabled(true);
                    dotAnimButton.setState(0);
                    dotAnimButton.setText(getString(R.string.shake_tip_okay));
                }
            } else {
                if (migrationSession.isAllInsertedToDb()) {
                    dotAnimButton.setEnabled(true);
                    dotAnimButton.setState(0);
                    dotAnimButton.setText(getString(R.string.shake_tip_okay));
                } else {
                    dotAnimButton.setEnabled(false);
                    dotAnimButton.setState(1);
                    dotAnimButton.setText(getString(R.string.network_restore_preparing));
                }
            }
        } else if (status == 5) {
            dotAnimButton.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onShareComplete(int status) {
        MzLog.debugWithTag(TAG, "Status = " + status + ", Background = " + notFocused);
        if (status == 485 || status == 486) {
            finish();
        } else if (status == 488) {
            showRemoteStopDialog(R.string.partner_interrupt_tip);
        } else if (MigrationItem.isErrorStatus(status)) {
            dotAnimButton.setEnabled(false);
            // Every error status disables the button; 494 also shows a plain dialog with the
            // sender's cleanup summary.
            if (status == 494) {
                String summary = getString(R.string.junk_clean_summary_on_sender);
                showErrorDialog(summary);
            }
        } else {
            // A non-error completion goes straight to the completion screen.
            openCompleteRecommend();
        }
    }

    @Override
    protected void onTransferComplete() {

    }

    @Override
    protected void onTransferStarted() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // quitMigration does not return from onCreate, so the intent is still read afterwards.
        if (migrationSession.isContinueListNull()) {
            quitMigration();
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoStart = intent.getBooleanExtra("key_send_action_start_flag", false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refreshing on every resume picks up status changes that happened while the screen was
        // hidden.
        updateActionItems();
    }

    @Override
    protected void onServiceReady() {
        // Auto start applies only in open mode 3 and posts the same message as a start press.
        if (autoStart && (openActionMode == 3)) {
            refreshHandler.obtainMessage(1).sendToTarget();
        }
    }

    @Override
    protected void onSocketError() {
        updateSpaceStatus();
    }

    @Override
    public String getActionBarTitle() {
        return getString(R.string.global_transfer_preparing);
    }

    @Override
    public ActionUpdateCallback createActionProvider() {
        return new ActionUpdateCallback() {
            @Override
            public void onActionUpdated(ActionBase action, boolean checked) {
                // Selects or clears all of the action's entries and then its own flag; the total
                // length is recomputed before the count and space checks read it.
                if (checked) {
                    action.selectAll();
                } else {
                    action.deselectAll();
                }

                action.setSelected(checked);

                migrationSession.updateTotalLength();
                if (migrationSession.countSelectedActions() == 0) {
                    dotAnimButton.setEnabled(false);
                    dotAnimButton.setText(getString(R.string.global_transfer_preparing));
                } else {
                    updateSpaceStatus();
                }
                updateTotalSize();
                // Only a row that is currently on screen is rebound; when getChildViewAt returns
                // null nothing is redrawn.
                int position = actionAdapter.findPosition(action);
                View targetView = getChildViewAt(actionsList, position);
                if (targetView != null) {
                    RecyclerView.ViewHolder holder = actionsList.getChildViewHolder(targetView);
                    actionAdapter.onBindViewHolder(holder, position);
                }
            }
        };
    }

    @Override
    protected View.OnClickListener getClickListener() {
        return clickListener;
    }

    @Override
    protected void onRemoteStateChange() {
        updateActionItems();
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.cancel:
                    quitMigration();
                    break;
                case R.id.role:
                    openRoleActivity();
                    break;
                case R.id.start:
                    String text = dotAnimButton.getText().toString();
                    // A retransfer label restarts the migration; any other label posts message 1,
                    // and handleStartMessage then decides from the session status.
                    if (!TextUtils.isEmpty(text) && text.equals(getString(R.string.retransfer))){
                        startMigrationWithReceiver();
                        return;
                    }
                    refreshHandler.obtainMessage(1).sendToTarget();
                    break;
            }
        }
    };

    private Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Message 1 is handled once per post; unlike the receiver's handler it does not repost
            // itself.
            switch (msg.what) {
                case 1:
                    handleStartMessage();
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };
}
