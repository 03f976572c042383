/*
 * Lists the items in ActionManager's continue list and lets the user either restart the migration
 * or continue it; both choices open ActionSendActivity in different open modes. onCreate loads
 * MigrationConfig, ActionManager and a local broadcast receiver, fills the list and the time
 * estimate, and then binds DataMigrationService. The service's SessionCallback reports error and
 * status codes. Errors, list refreshes and the continue tap become RetransHandler messages, which
 * show dialogs, reload the adapter or launch the next screen. onDestroy drops a pending continue
 * message, detaches the listener, unbinds and unregisters the receiver.
 */
package com.quadato.datamigration.ui;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.quadato.datamigration.R;
import com.quadato.datamigration.capture.AppInstallTipActivity;
import com.quadato.datamigration.data.ActionManager;
import com.quadato.datamigration.share.service.DataMigrationService;
import com.quadato.datamigration.util.MzLog;
import app.migration.MigrationConfig;
import app.migration.SessionCallback;
import transfer.MigrationItem;

import flyme.support.v7.app.ActionBar;
import flyme.support.v7.app.AlertDialog;
import flyme.support.v7.widget.MzRecyclerView;

import java.lang.ref.WeakReference;

public class RetransSelectedActivity extends MigrationBaseActivity {

    private static final String TAG = "RetransSelectedActivity";

    private MzRecyclerView recyclerView;
    private RetransAdapter adapter;
    private StateView stateView;
    private Button restartButton, continueButton;
    
    /**
     * Null until onServiceConnected, so the exit dialog and onDestroy check it before use.
     */
    private DataMigrationService migrationService = null;
    private ServiceConnection serviceConnection = null;

    private ActionManager migrationData = null;
    /**
     * The handler is built with the activity, so it handles messages on the thread that
     * constructed the activity. The weak reference only guards the null case, because the handler
     * calls outer methods directly.
     */
    private final RetransHandler retransHandler = new RetransHandler(this);
    private ActionBar actionBar;
    protected MigrationConfig settingsManager = null;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * The listener is added only once the binder arrives, so callbacks from before the connection
     * are not seen here. BIND_AUTO_CREATE creates the service if it is not running. The cast to
     * DataMigrationService.LocalBinder assumes the service runs in this process.
     */
    private void bindMigrationService() {
        serviceConnection =
                new ServiceConnection() {
                    @Override
                    public void onServiceConnected(final ComponentName name, final IBinder binder) {
                        MzLog.debugWithTag(TAG, "ServiceConnected");
                        DataMigrationService.LocalBinder localBinder =
                                (DataMigrationService.LocalBinder) binder;
                        migrationService = localBinder.getService();
                        migrationService.addListener(migrationListener);
                    }

                    @Override
                    public void onServiceDisconnected(final ComponentName name) {
                        MzLog.debugWithTag(TAG, "onServiceDisconnected!");
                    }
                };
        Intent bindingIntent = new Intent(this, DataMigrationService.class);
        bindService(bindingIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Must run before initViews, which reads migrationData. It registers continueListReceiver with
     * the local broadcast manager, and onDestroy unregisters it.
     */
    private void initData() {
        settingsManager = MigrationConfig.getInstance(this);
        migrationData = ActionManager.getInstance(this);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.ACTION_CONTINUE_LIST_CREATED");
        localBroadcastManager.registerReceiver(continueListReceiver, intentFilter);
    }

    /**
     * Fills the adapter from the continue list as it stands now; newer lists arrive later through
     * continueListReceiver. Posting MSG_UPDATE_STATUS moves the time estimate to the handler
     * instead of computing it here.
     */
    private void initViews() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        restartButton = (Button) findViewById(R.id.restart_btn);
        continueButton = (Button) findViewById(R.id.continue_btn);
        stateView = (StateView) findViewById(R.id.item_status_view);
        stateView.setStatus(1);
        recyclerView = (MzRecyclerView) findViewById(R.id.recycler);
        MzLog.debugWithTag(TAG, "initViews " + migrationData.getContinueActionList());
        adapter = new RetransAdapter(this, migrationData.getContinueActionList());
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);

        restartButton.setOnClickListener(clickListener);
        continueButton.setOnClickListener(clickListener);

        retransHandler.sendEmptyMessage(MSG_UPDATE_STATUS);
    }

    /**
     * A continue tap removes any pending continue message and posts a new one 500 ms later with
     * arg1 1. Taps inside that window therefore collapse into a single launch with autoStart true,
     * and onDestroy removes the message if the screen closes first.
     */
    private View.OnClickListener clickListener =
            new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    int btnId = v.getId();
                    if (btnId == R.id.restart_btn) {
                        showEraseConfirmDialog(getResources().getString(R.string.receiver_ok));
                    } else if (btnId == R.id.continue_btn) {
                        retransHandler.removeMessages(MSG_CONTINUE);
                        Message message = retransHandler.obtainMessage(MSG_CONTINUE, 1, 0);
                        retransHandler.sendMessageDelayed(message, 500);
                    }
                }
            };

    /**
     * The positive button finishes this screen, restarts the migration in ActionManager and opens
     * ActionSendActivity in mode 2 without auto start. Any other button does nothing in this
     * listener. Nothing is shown if the activity is already finishing.
     */
    private void showEraseConfirmDialog(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    MzLog.debugWithTag(TAG, "erase retrans information and start a new transmission.");
                    dialog.dismiss();
                    finish();
                    migrationData.startMigration();
                    startActionSendActivity(2, false);
                }
            }
        };
        builder.v(getText(R.string.receiver_confirm_ok), listener);
        builder.p(getText(R.string.receiver_cancel), listener);
        builder.y(msg);
        builder.g(true);
        if (this.isFinishing()) {
            MzLog.debugWithTag(TAG, "The activity is finishing when show error dialog..");
            return;
        }
        builder.A();
    }

    private void showErrorDialog(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.u(R.string.action_receive_ok, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int which) {
                dialog.dismiss();
            }
        });
        builder.y(msg);
        builder.g(false);
        builder.c().show();
    }

    /**
     * Confirming finishes the screen and stops the transfer with code 486, which is also a code
     * that onCount answers with finish. The dialog cannot be cancelled and is skipped while the
     * activity is finishing.
     */
    private void showSocketErrorDialog(int stringId) {
        ConfirmDialog dialog = new ConfirmDialog(this);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    MzLog.debugWithTag(TAG, "Socket connect error, need finish.");
                    dialog.dismiss();
                    finish();
                    migrationService.stopTransfer(486);
                }
            }
        };
        dialog.addButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.receiver_confirm_ok), listener);
        dialog.setTitle(stringId);
        dialog.setCancelable(false);
        if (this.isFinishing()) {
            MzLog.debugWithTag(TAG, "The activity is finishing when show error dialog..");
            return;
        }
        dialog.show();
    }

    /**
     * openMode and autoStart travel as the extras key_openmode_activity and
     * key_send_action_start_flag. The restart path passes mode 2 with false; the continue path
     * passes mode 3 with the tap's flag. Besides finishing itself, it closes AppInstallTipActivity
     * through its static finishActivity.
     */
    private void startActionSendActivity(int openMode, boolean autoStart) {
        Intent openIntent = new Intent();
        openIntent.setClass(this, ActionSendActivity.class);
        openIntent.putExtra("key_openmode_activity", openMode);
        openIntent.putExtra("key_send_action_start_flag", autoStart);
        startActivity(openIntent);
        finish();
        AppInstallTipActivity.finishActivity();
    }

    /**
     * Animates the continue list's total size and shows an estimate from migrationData.toBlocks,
     * which this code treats as seconds. Above 3600 it shows hours, plus minutes when they are
     * nonzero: 7500 gives 2 h 5 min and 7200 gives 2 h. From 61 to 3600 it shows whole minutes,
     * truncated, so 3600 shows 60 and 90 shows 1. At 60 or below it shows seconds.
     */
    private void updateStateTips() {
        if (stateView != null) {
            long totalSize = migrationData.getContinueActionTotalLength();
            stateView.animateValue(totalSize, 0L);

            long totalTime = migrationData.toBlocks(totalSize);
            if (totalTime > 3600) {
                long hours = totalTime / 3600;
                long minutes = (totalTime % 3600) / 60;
                if (minutes == 0) {
                    stateView.setTips(getString(R.string.time_consume_all_hour1, Long.toString(hours)));
                } else {
                    stateView.setTips(getString(
                            R.string.time_consume_all_hour2, Long.toString(hours), Long.toString(minutes)));
                }
            } else if (totalTime > 60) {
                long minutes = totalTime / 60;
                stateView.setTips(getString(R.string.time_consume_all_minute, Long.toString(minutes)));
            } else {
                stateView.setTips(getString(R.string.time_consume_all_second, Long.toString(totalTime)));
            }
        }
    }

    /**
     * On confirm it only finishes the screen; unlike showSocketErrorDialog, it does not stop the
     * transfer.
     */
    protected void showRemoteStopDialog(int stringId) {
        ConfirmDialog dialog = new ConfirmDialog(this);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    MzLog.debugWithTag(TAG, "Remote stop the transfer, need finish.");
                    dialog.dismiss();
                    finish();
                }
            }
        };
        dialog.addButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.receiver_confirm_ok), listener);
        dialog.setTitle(stringId);
        dialog.setCancelable(false);
        if (this.isFinishing()) {
            MzLog.debugWithTag(TAG, "The activity is finishing when show error dialog..");
            return;
        }
        dialog.show();
    }

    /**
     * Type 1 shows a title, and its confirm button stops the transfer with 485 and reopens the
     * migration screen through startMigrationAction. Any other type shows a message chosen by
     * whether the stored migration type is 0, and its confirm button stops with 483. The stop is
     * skipped while the service is unbound, but the dialog still closes.
     */
    protected void showExitConfirmDialog(int type) {
        ConfirmDialog dialog = new ConfirmDialog(this);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.dismiss();
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        if (type == 1) {
                            if (migrationService != null) {
                                migrationService.stopTransfer(485);
                            }
                            dialog.dismiss();
                            startMigrationAction();
                        } else {
                            if (migrationService != null) {
                                migrationService.stopTransfer(483);
                            }
                            dialog.dismiss();
                        }
                        break;
                }
            }
        };

        dialog.addButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.receiver_cancel), listener);
        if (type == 1) {
            dialog.setTitle(getString(R.string.send_confirm));
            dialog.addButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.send_confirm_ok), listener);
        } else {
            final String message =
                    getString(settingsManager.getMigrationType() == 0 ?
                            R.string.recv_confirm : R.string.wait_recv_confirm);
            dialog.setMessageText(message);
            dialog.addButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.wait_recv_confirm_ok), listener);
        }
        if (this.isFinishing()) {
            MzLog.debugWithTag(TAG, "The activity is finishing.");
            return;
        }
        dialog.show();
    }

    /**
     * With ActionManager status 1, back shows a toast when the transfer state is 2 and otherwise
     * asks through exit dialog type 1. In any other status it sends the user to the home screen
     * and leaves this activity running instead of finishing it.
     */
    @Override
    public void onBackPressed() {
        if (migrationData.getStatus() == 1) {
            if (settingsManager.getTransferState() == 2) {
                showToastMessage(R.string.cancel_with_transfering_apk);
            } else {
                showExitConfirmDialog(1);
            }
        } else {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);
        }
    }

    /**
     * initData must come before initViews, because the list and the estimate read ActionManager;
     * binding comes last, once the views exist.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_retrans_selected);

        initData();
        initViews();
        configureActionBar();

        bindMigrationService();
    }

    /**
     * Listener removal happens only once the service has connected.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        MzLog.debugWithTag(TAG, "onDestroy ; mService = " + migrationService);
        // Removing MSG_CONTINUE stops a pending continue tap from opening ActionSendActivity after
        // this screen is gone.
        retransHandler.removeMessages(MSG_CONTINUE);

        if (migrationService != null) {
            migrationService.removeListener(migrationListener);
        }
        // bindService was always issued in onCreate, so there is a binding to release even if
        // onServiceConnected never fired.
        unbindService(serviceConnection);

        localBroadcastManager.unregisterReceiver(continueListReceiver);
    }

    @Override
    protected void configureActionBar() {
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.l();
        }
    }

    protected void showToastMessage(final int stringId) {
        Toast.makeText(this, getString(stringId), Toast.LENGTH_SHORT).show();
    }

    /**
     * onError reports through the handler, while onCount acts directly; codes not listed in either
     * switch are ignored.
     */
    private SessionCallback migrationListener =
            new SessionCallback() {
                @Override
                public void onError(int errorCode) {
                    // Codes 1 and 2 both lead to the timeout dialog.
                    switch (errorCode) {
                        case 1:
                        case 2:
                            retransHandler.obtainMessage(MSG_SOCKET_TIMEOUT).sendToTarget();
                            break;
                        case 3:
                            retransHandler.obtainMessage(MSG_CONNECTION_ERROR).sendToTarget();
                            break;
                        case 4:
                            // arg2 1 marks the error as before the transfer, which is always so on
                            // this screen; the handler shows the dialog only then.
                            retransHandler.obtainMessage(MSG_SOCKET_ERROR, 0, 1).sendToTarget();
                            break;
                        default:
                            break;
                    }
                }

                @Override
                public void onCount(int state) {
                    MzLog.debugWithTag(TAG, "Status = " + state);
                    switch (state) {
                        // 485 and 486 are the same codes this screen passes to stopTransfer from
                        // its exit and socket dialogs.
                        case 485:
                        case 486:
                            finish();
                            break;
                        case 488:
                            showRemoteStopDialog(R.string.progress_cancel);
                            break;
                        default:
                            // Of the statuses MigrationItem.isErrorStatus accepts, only 494 raises
                            // a dialog here.
                            if (MigrationItem.isErrorStatus(state)) {
                                switch (state) {
                                    case 494:
                                        showErrorDialog(getString(R.string.no_enough_space));
                                        break;
                                    default:
                                        break;
                                }
                            }
                    }
                }
            };

    /**
     * Message what codes used only by RetransHandler; MSG_CONTINUE is the only one removed before
     * posting and again on destroy.
     */
    private static final int MSG_SOCKET_TIMEOUT = 1;
    private static final int MSG_SOCKET_ERROR = 2;
    private static final int MSG_CONNECTION_ERROR = 3;
    private static final int MSG_CONTINUE = 4;
    private static final int MSG_UPDATE_LIST = 5;
    private static final int MSG_UPDATE_STATUS = 6;

    private class RetransHandler extends Handler {
        private final WeakReference<RetransSelectedActivity> activityRef;

        private RetransHandler(RetransSelectedActivity activity) {
            activityRef = new WeakReference<RetransSelectedActivity>(activity);
        }

        @Override
        public void handleMessage(final Message msg) {
            RetransSelectedActivity actionBaseActivity = activityRef.get();
            if (actionBaseActivity == null) {
                MzLog.warn(TAG, "ActionBaseActivity is null.");
                return;
            }

            MzLog.debugWithTag(TAG, "Handle message : " + msg.what);
            switch (msg.what) {
                case MSG_SOCKET_ERROR:
                    // Any arg2 other than 1 drops the message with no dialog.
                    if (msg.arg2 == 1) {
                        showSocketErrorDialog(R.string.dialog_socket_error_before_transfer);
                    }
                    break;
                case MSG_CONNECTION_ERROR:
                    showSocketErrorDialog(R.string.dialog_connection_error);
                    break;
                case MSG_SOCKET_TIMEOUT:
                    showSocketErrorDialog(R.string.dialog_socket_timeout);
                    break;
                case MSG_CONTINUE:
                    // arg1 1, set by the continue tap, becomes autoStart true for mode 3.
                    boolean autoStart = (msg.arg1 == 1);
                    startActionSendActivity(3, autoStart);
                    break;
                case MSG_UPDATE_LIST:
                    // Reloads the adapter from ActionManager's current continue list and redraws
                    // all rows.
                    if (adapter != null) {
                        adapter.addItems(migrationData.getContinueActionList());
                        adapter.notifyDataSetChanged();
                    }
                    break;
                case MSG_UPDATE_STATUS:
                    updateStateTips();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Only the continue-list-created action posts MSG_UPDATE_LIST; the receiver does no list work
     * itself, so the refresh runs through the handler.
     */
    private BroadcastReceiver continueListReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                MzLog.debugWithTag(TAG, " mBroadcastReceiver " + intent.getAction());
                if ("android.intent.action.ACTION_CONTINUE_LIST_CREATED".equals(intent.getAction())) {
                    retransHandler.obtainMessage(MSG_UPDATE_LIST).sendToTarget();
                }
            }
        }
    };
}
