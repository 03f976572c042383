package com.quadato.datamigration.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Rect;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quadato.datamigration.R;
import com.quadato.datamigration.data.ActionBase;
import com.quadato.datamigration.data.ActionManager;
import com.quadato.datamigration.share.service.DataMigrationService;
import com.quadato.datamigration.util.EnvironmentUtil;
import com.quadato.datamigration.util.MzLog;

import app.migration.BaseSessionHandler;
import app.migration.MigrationConfig;
import app.migration.SessionCallback;
import app.migration.action.AppTransferAction;

import flyme.support.v7.app.ActionBar;
import flyme.support.v7.app.AlertDialog;
import flyme.support.v7.widget.MzRecyclerView;

import java.util.List;

/**
 * Base of the two transfer screens (ActionSendActivity, ActionReceiveActivity). It lays out the
 * action list, the state header and the bottom bar, binds DataMigrationService and turns the
 * session's events into the hooks the subclasses implement. While the transfer runs (status 2) it
 * refreshes the progress every second. A tap on a row opens the item picker of that action while
 * items can still be chosen, or the failed-apps list of action 257 once the transfer is over.
 */
public abstract class ActionBaseActivity extends MigrationBaseActivity {
    private static final String TAG = "ActionBaseActivity";
    private static final int MSG_REFRESH_PROGRESS = 1;
    private static final long REFRESH_INTERVAL = 1000L;
    private static final int LOW_BATTERY_LEVEL = 20;

    protected Context appContext;
    protected ActionManager migrationSession;
    protected DataMigrationService migrationService;
    protected ActionBaseItemAdapter actionAdapter;
    protected MzRecyclerView actionsList;
    protected View actionsView;
    protected View topLayout;
    protected View tipsLayout;
    protected TextView migrationTipsText;
    protected StateView stateView;
    protected View footerView;
    protected View bottomBarLayout;
    protected View bottomLayout;
    protected DotAnimButton dotAnimButton;
    protected Button startButton;
    /**
     * 1 new transfer, 2 restart, 3 continue an interrupted one (extra "key_openmode_activity").
     */
    protected int openActionMode = 1;
    /**
     * True once the session reported that the share started.
     */
    protected boolean shareStarted = false;
    protected boolean needAnimateActions = true;
    /**
     * True while the screen is not in the foreground.
     */
    protected boolean notFocused = false;

    private ServiceConnection serviceConnection;
    private ActionBar actionBar;

    private final Handler progressHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_REFRESH_PROGRESS) {
                if (migrationSession.getStatus() == 2) {
                    updateProgress();
                    sendEmptyMessageDelayed(MSG_REFRESH_PROGRESS, REFRESH_INTERVAL);
                }
            }
        }
    };

    private final SessionCallback sessionListener = new SessionCallback() {
        @Override
        public void onError(int type) {
            MzLog.debugWithTag(TAG, "onError " + type);
            onSocketError();
            switch (type) {
                case 1:
                case 2:
                    showSocketErrorDialog(R.string.dialog_socket_timeout);
                    break;
                case 3:
                    showSocketErrorDialog(R.string.dialog_connection_error);
                    break;
                case 4:
                    if (!shareStarted) {
                        showSocketErrorDialog(R.string.dialog_socket_error_before_transfer);
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onRetry() {
            // The share started: the session status is now 2.
            shareStarted = true;
            onTransferStarted();
            refreshAll();
            startProgressRefresh();
        }

        @Override
        public void onCount(int status) {
            // The share ended with this status.
            MzLog.debugWithTag(TAG, "share complete " + status);
            progressHandler.removeMessages(MSG_REFRESH_PROGRESS);
            refreshAll();
            onShareComplete(status);
        }

        @Override
        public void onPauseCallback() {
            // Every action is over.
            onTransferComplete();
        }

        @Override
        public void onActionBegin(ActionBase action) {
            refreshAction(action);
        }

        @Override
        public void onActionEnd(ActionBase action) {
            refreshAction(action);
        }

        @Override
        public void onActionComplete(ActionBase action) {
            refreshAction(action);
            onItemCompleted();
        }

        @Override
        public void onActionAdded(ActionBase action) {
            int position = actionAdapter.addAction(action);
            if (position >= 0) {
                actionAdapter.notifyDataSetChanged();
            }
            updateTotalSize();
            updateActionItems();
        }

        @Override
        public void onBackupDataReady(int actionType) {
            refreshActionType(actionType);
            updateTotalSize();
            updateActionItems();
        }

        @Override
        public void onStop(int actionType, boolean sizeChanged) {
            refreshActionType(actionType);
            if (sizeChanged) {
                updateTotalSize();
                updateActionItems();
            }
        }

        @Override
        public void onAvailableSizeChanged() {
            onRemoteStateChange();
        }

        @Override
        public void onChangeDefaultSms(int code) {
            onStatusChanged(code);
        }

        @Override
        public void onAllInsertedToDb() {
            updateActionItems();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = getApplicationContext();
        migrationSession = ActionManager.getInstance(this);
        Intent intent = getIntent();
        if (intent != null) {
            openActionMode = intent.getIntExtra("key_openmode_activity", 1);
        }
        setContentView(R.layout.activity_action_base);
        initViews();
        configureActionBar();
        updateActionBarByStatus();
        updateTotalSize();
        bindMigrationService();
        if (migrationSession.getStatus() == 2) {
            startProgressRefresh();
        }
    }

    private void initViews() {
        topLayout = findViewById(R.id.top_layout);
        tipsLayout = findViewById(R.id.tips_layout);
        migrationTipsText = (TextView) findViewById(R.id.migration_tips_text);
        stateView = (StateView) findViewById(R.id.state_view);
        actionsView = findViewById(R.id.actions_view);
        actionsList = (MzRecyclerView) findViewById(R.id.actions_list);
        footerView = findViewById(R.id.footer_view);
        bottomBarLayout = findViewById(R.id.bottom_bar_layout);
        bottomLayout = findViewById(R.id.bottom_layout);
        dotAnimButton = (DotAnimButton) findViewById(R.id.start);
        startButton = (Button) findViewById(R.id.back_to_trusted_tool);
        // The way back to the tool that opened the migration exists only in full-window mode.
        startButton.setVisibility(fullWindowEnabled ? View.VISIBLE : View.GONE);

        View.OnClickListener listener = getClickListener();
        dotAnimButton.setOnClickListener(listener);
        startButton.setOnClickListener(listener);
        findViewById(R.id.cancel).setOnClickListener(listener);
        findViewById(R.id.role).setOnClickListener(listener);
        findViewById(R.id.cancel_transfer_btn).setOnClickListener(listener);

        // The sender shows the list of the open mode (switchActionList makes it the active list);
        // the receiver shows the list the session built.
        List<ActionBase> actions;
        if (MigrationConfig.getInstance(this).getRole() == 0) {
            actions = migrationSession.switchActionList(openActionMode);
        } else {
            actions = migrationSession.getSenderActionList();
        }
        actionAdapter = new ActionBaseItemAdapter(this, openActionMode, actions, createActionProvider());
        actionsList.setLayoutManager(new LinearLayoutManager(this));
        actionsList.setAdapter(actionAdapter);
        actionsList.addOnItemTouchListener(new RowTapListener());
    }

    private void bindMigrationService() {
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                MzLog.debugWithTag(TAG, "onServiceConnected");
                migrationService = ((DataMigrationService.LocalBinder) binder).getService();
                migrationService.addListener(sessionListener);
                onServiceReady();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                MzLog.debugWithTag(TAG, "onServiceDisconnected");
                migrationService = null;
            }
        };
        bindService(new Intent(this, DataMigrationService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        notFocused = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        notFocused = true;
    }

    @Override
    protected void onDestroy() {
        progressHandler.removeCallbacksAndMessages(null);
        if (migrationService != null) {
            migrationService.removeListener(sessionListener);
            migrationService = null;
        }
        if (serviceConnection != null) {
            unbindService(serviceConnection);
            serviceConnection = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        int status = migrationSession.getStatus();
        if (status == 1) {
            showExitDialog(1);
        } else if (status == 2) {
            showExitDialog(2);
        } else {
            openRoleActivity();
        }
    }

    @Override
    protected void configureActionBar() {
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.s(false);
            actionBar.q(null);
        }
    }

    // ---- hooks of the two screens ----

    /**
     * The share ended with status (200 on success, 48x on a stop or an error).
     */
    protected abstract void onShareComplete(int status);

    /**
     * Every action is over.
     */
    protected abstract void onTransferComplete();

    /**
     * The share started.
     */
    protected abstract void onTransferStarted();

    /**
     * DataMigrationService is bound and migrationService is set.
     */
    protected abstract void onServiceReady();

    /**
     * The connection to the other phone reported an error.
     */
    protected abstract void onSocketError();

    /**
     * Rebuilds the state header: size estimate, progress or error tips.
     */
    protected abstract void updateTotalSize();

    /**
     * Sets the layouts and the start button for the session status.
     */
    protected abstract void updateActionItems();

    protected abstract View.OnClickListener getClickListener();

    public abstract String getActionBarTitle();

    /**
     * The callback the action list reports checkbox changes to.
     */
    public abstract ActionUpdateCallback createActionProvider();

    /**
     * The other phone told its free space.
     */
    protected void onRemoteStateChange() {
        updateActionItems();
    }

    /**
     * An action finished.
     */
    protected void onItemCompleted() {
        updateTotalSize();
        updateActionItems();
    }

    /**
     * The session asks to change the default SMS app (code 1 this app, 2 the saved one).
     */
    protected void onStatusChanged(int code) {
    }

    /**
     * Opens the summary screen and closes this one.
     */
    protected void openCompleteRecommend() {
        Intent intent = new Intent(this, CompleteRecommendActivity.class);
        startActivity(intent);
        finish();
    }

    // ---- helpers ----

    private void startProgressRefresh() {
        progressHandler.removeMessages(MSG_REFRESH_PROGRESS);
        progressHandler.sendEmptyMessage(MSG_REFRESH_PROGRESS);
    }

    private void refreshAll() {
        actionAdapter.notifyDataSetChanged();
        updateActionBarByStatus();
        updateTotalSize();
        updateActionItems();
    }

    private void refreshAction(ActionBase action) {
        if (action == null) {
            return;
        }
        refreshActionType(action.getActionType());
    }

    private void refreshActionType(int actionType) {
        int position = actionAdapter.findPositionByCode(actionType);
        if (position >= 0) {
            actionAdapter.notifyItemChanged(position);
        }
    }

    /**
     * Shows the share of the total already moved and the time still needed, and redraws the rows
     * in progress.
     */
    protected void updateProgress() {
        long total = migrationSession.getTotalLength();
        long done = migrationSession.getTransferredBytes();
        double percent = total > 0 ? Math.min(100d, done * 100d / total) : 0d;
        stateView.setProcess(percent);
        String remaining = migrationSession.getRemainingTime();
        if (remaining != null) {
            stateView.setTips(getString(R.string.action_base_transfer_remaining, remaining));
        }
        actionAdapter.refreshInProgress();
    }

    /**
     * Titles the action bar after the session status.
     */
    protected void updateActionBarByStatus() {
        if (actionBar == null) {
            return;
        }
        int status = migrationSession.getStatus();
        String title;
        if (status == 2) {
            title = getString(R.string.transferring);
        } else if (status == 4) {
            title = getString(R.string.action_base_operation_complete);
        } else if (status == 5) {
            title = getString(R.string.action_base_transfer_stopped);
        } else {
            title = getActionBarTitle();
        }
        actionBar.z(title);
    }

    /**
     * Warns once when the battery is low and not charging.
     */
    protected void showLowBatteryDialog() {
        Intent battery = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            return;
        }
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        int plugged = battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
        if (level < 0 || scale <= 0 || plugged != 0 || level * 100 / scale >= LOW_BATTERY_LEVEL) {
            return;
        }
        if (isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.m(R.string.migration_battery_low_dialog_msg);
        builder.u(R.string.migration_battery_low_dialog_confirm, null);
        builder.g(true);
        builder.c().show();
    }

    /**
     * Receiver side: warns when the storage cannot hold the data announced so far.
     */
    protected void checkDeviceStatus() {
        long needed = migrationSession.getTotalLength();
        long available = EnvironmentUtil.getAvailableSize(appContext);
        MzLog.debugWithTag(TAG, "checkDeviceStatus needed " + needed + " available " + available);
        if (needed > 0 && available >= 0 && available < needed && !isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.m(R.string.no_enough_space);
            builder.u(R.string.ok, null);
            builder.c().show();
        }
    }

    /**
     * Type 1 (before the transfer) stops with 485 and returns to the entry screen; any other type
     * stops the running transfer with 483. Negative only dismisses.
     */
    protected void showExitDialog(final int type) {
        ConfirmDialog dialog = new ConfirmDialog(this);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.dismiss();
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        dialog.dismiss();
                        if (type == 1) {
                            quitMigration();
                        } else if (migrationService != null) {
                            migrationService.stopTransfer(483);
                        }
                        break;
                    default:
                        break;
                }
            }
        };
        dialog.addButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.receiver_cancel), listener);
        if (type == 1) {
            dialog.setTitle(getString(R.string.send_confirm));
            dialog.addButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.send_confirm_ok), listener);
        } else {
            final String message = getString(MigrationConfig.getInstance(this).getMigrationType() == 0
                    ? R.string.recv_confirm : R.string.wait_recv_confirm);
            dialog.setMessageText(message);
            dialog.addButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.wait_recv_confirm_ok), listener);
        }
        if (isFinishing()) {
            return;
        }
        dialog.show();
    }

    /**
     * The other phone stopped the transfer: says so and closes the screen.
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
        if (isFinishing()) {
            return;
        }
        dialog.show();
    }

    private void showSocketErrorDialog(int stringId) {
        ConfirmDialog dialog = new ConfirmDialog(this);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    dialog.dismiss();
                    finish();
                    if (migrationService != null) {
                        migrationService.stopTransfer(486);
                    }
                }
            }
        };
        dialog.addButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.receiver_confirm_ok), listener);
        dialog.setTitle(stringId);
        dialog.setCancelable(false);
        if (isFinishing()) {
            return;
        }
        dialog.show();
    }

    /**
     * Stops the session with 485 (the user left) and returns to the entry screen.
     */
    protected void quitMigration() {
        if (migrationService != null) {
            migrationService.stopTransfer(485);
        }
        startMigrationAction();
        finish();
    }

    /**
     * Back to the entry screen, where the role is chosen.
     */
    protected void openRoleActivity() {
        startMigrationAction();
        finish();
    }

    /**
     * Full-window mode (started by the setup tool): leaves the migration and returns to the tool.
     */
    protected void backToTrustedTool() {
        BaseSessionHandler.removeNotification(this);
        finish();
    }

    /**
     * The confirmation action (type 525) needs the user's consent before it can be ticked: asks,
     * stores the answer and completes the pending tick.
     */
    public void requestAuthorization() {
        if (isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.m(R.string.action_base_authorization_message);
        builder.u(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                migrationSession.setNotifyStatus(true);
                actionAdapter.toggleSpecialItem();
            }
        });
        builder.o(R.string.cancel, null);
        builder.c().show();
    }

    /**
     * The row view at an adapter position, or null when it is not laid out.
     */
    protected View getChildViewAt(RecyclerView recyclerView, int position) {
        if (position < 0 || recyclerView.getLayoutManager() == null) {
            return null;
        }
        return recyclerView.getLayoutManager().findViewByPosition(position);
    }

    private void openActionDetail(ActionBase action) {
        Intent intent = new Intent(this, ActionDetailActivity.class);
        intent.putExtra("action_type", action.getActionType());
        startActivity(intent);
    }

    /**
     * Row taps: while items can be chosen (status 1, sender) the tap opens the item picker of an
     * action holding items, except on the checkbox area, which ticks the action; once the transfer is
     * over a tap on the apps row lists the apps that failed.
     */
    private class RowTapListener implements RecyclerView.OnItemTouchListener {
        private final GestureDetector detector = new GestureDetector(ActionBaseActivity.this,
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onSingleTapUp(MotionEvent e) {
                        onRowTapped(e);
                        return false;
                    }
                });

        @Override
        public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
            detector.onTouchEvent(e);
            return false;
        }

        @Override
        public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }
    }

    private void onRowTapped(MotionEvent e) {
        View row = actionsList.findChildViewUnder(e.getX(), e.getY());
        if (row == null) {
            return;
        }
        int position = actionsList.getChildAdapterPosition(row);
        if (position < 0 || !(actionAdapter.getItem(position) instanceof ActionBase)) {
            return;
        }
        ActionBase action = (ActionBase) actionAdapter.getItem(position);
        int status = migrationSession.getStatus();
        if (status == 1 && MigrationConfig.getInstance(this).getRole() == 0) {
            View checker = row.findViewById(R.id.select_checker);
            Rect checkerRect = new Rect();
            if (checker != null && checker.isShown() && checker.getGlobalVisibleRect(checkerRect)
                    && checkerRect.contains((int) e.getRawX(), (int) e.getRawY())) {
                return;
            }
            if (action.getItems() != null && !action.getItems().isEmpty()) {
                openActionDetail(action);
            }
        } else if (migrationSession.isFinishedStatus() && action instanceof AppTransferAction) {
            List<?> failed = ((AppTransferAction) action).getResultApps();
            if (failed != null && !failed.isEmpty()) {
                startActivity(new Intent(this, AppFailedDetailsActivity.class));
            }
        }
    }
}
