/*
 * Shows the list of iCloud data actions, drives their loading and then their download, and reports
 * progress until the copy is complete. The view model pushes action lists into handleActions,
 * which works out loadState and downloadState; updateButtonState then sets the button and the
 * state view from those two fields. Progress pairs go to updateProgress. onClick reads both fields
 * to choose between reloading, starting or retrying the download, or offering to leave. When
 * downloadState reaches 2, the view model's work is cancelled, the local cache is cleared on an io
 * thread, and the complete screen replaces this one.
 */
package com.quadato.datamigration.capture;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.Button;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import action.ICloudAction;
import ui.adapter.ICloudActionItemAdapter;
import app.receiver.DbDataSource;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import icloud.viewmodel.ICloudViewModel;

import com.quadato.datamigration.R;
import com.quadato.datamigration.ui.CompleteRecommendActivity;
import com.quadato.datamigration.ui.MigrationBaseActivity;
import com.quadato.datamigration.ui.StateView;
import com.quadato.datamigration.ui.UiUtils2;
import com.quadato.datamigration.util.MzLog;
import com.quadato.datamigration.util.NetworkUtils;
import com.quadato.datamigration.util.SystemUtils;

import flyme.support.v7.app.q_2;
import flyme.support.v7.widget.MzRecyclerView;

import java.util.List;

public class ICloudLoadDataActivity extends MigrationBaseActivity implements View.OnClickListener {
    private Button actionButton;
    private StateView stateView;
    private MzRecyclerView recyclerView;
    private ICloudActionItemAdapter adapter;
    private ICloudViewModel viewModel;
    /**
     * Only onClick and handleActions change this: 0 while reloading or while any action is
     * pending, 2 once no action is pending and at least two actions loaded, -1 once nothing is
     * pending but fewer than two loaded. The value 2 switches onClick from reloading to
     * downloading.
     */
    private int loadState = 0;
    /**
     * Set only in handleActions, and only while loadState is 2: 1 if any action is in status 1,
     * else -1 if any is in status -1, else 2 if isLoadSuccess. If none of these holds it keeps its
     * last value, because nothing sets it back to 0.
     */
    private int downloadState = 0;
    private ColorStateList[] colorStates;
    private static final String TAG = "ICloudLoadDataActivity";
    /**
     * Static, so every instance shares it; it is set each time a download starts or is retried,
     * and updateProgress measures elapsed seconds from it.
     */
    private static long startTime;
    /**
     * Holds the previous pair from the branch where first is not positive; its second value is
     * passed to the animation together with the new one.
     */
    private Pair<Long, Long> lastProgress = null;
    private CharSequence[] dialogItems = null;

    /**
     * A tap toggles an action in the view model only while that action's download status is 0. The
     * listener can disable the button but never enables it; it is enabled again only when a new
     * action list reaches updateButtonState.
     */
    private MzRecyclerView.OnItemClickListener itemClickListener =
            new MzRecyclerView.OnItemClickListener() {
                @Override
                public void onItemClick(RecyclerView recyclerView, View view, int position, long id) {
                    MzLog.debugWithTag(TAG, " view " + view + " i " + position + " l " + id);
                    Object item = adapter.getItem(position);
                    // A position with no action is ignored.
                    if (item == null) {
                        return;
                    }
                    ICloudAction iCloudAction = (ICloudAction) item;
                    if (iCloudAction.getDownloadStatus() == 0) {
                        viewModel.onClickActionBase(iCloudAction.getActionType());
                    }
                    if (viewModel.hasNoActiveAction()) {
                        actionButton.setEnabled(false);
                    }
                }
            };

    /**
     * Deletes every cached iCloud photo row and empties the icloud_contact_file preferences. It
     * takes the emitted Integer and declares Exception so it fits the subscribe consumer in
     * prepareCleanup; commit writes synchronously, which runs on the io thread there.
     */
    private void clearLocalCache(Integer integer) throws Exception {
        DbDataSource.getInstance(this).deleteAllIcloudPhoto();
        SharedPreferences.Editor editor =
                getSharedPreferences("icloud_contact_file", Context.MODE_PRIVATE).edit();
        editor.clear();
        editor.commit();
    }

    /**
     * A pair with a positive first value is read as bytes done and total bytes. Otherwise only
     * second is used, as a remaining amount. Example of the first case: first 25 and second 100
     * give 25 percent.
     */
    private void updateProgress(Pair<Long, Long> remainProgress) {
        MzLog.debugWithTag(
                TAG,
                "subcribeLenProgress first "
                        + remainProgress.first
                        + " second "
                        + remainProgress.second);
        if (remainProgress.first > 0) {
            double aProcess = Long.valueOf(remainProgress.first).doubleValue();
            double aTotal = Long.valueOf(remainProgress.second).doubleValue();
            double percentage = aProcess / aTotal * 100;
            stateView.setProcess(percentage);
            double remainBytes = Math.max(aTotal - aProcess, 0);
            MzLog.debugWithTag(
                    TAG,
                    "percentage="
                            + percentage
                            + " aTotal="
                            + aTotal
                            + " aProcess="
                            + aProcess
                            + " remainBytes="
                            + remainBytes);
            long cost = (System.currentTimeMillis() - startTime) / 1000;
            // cost is in whole seconds, so during the first second it is 0 and the tips keep their
            // old text, which also avoids dividing by zero. With nothing left there is no time to
            // show.
            if (remainBytes > 0 && cost > 0) {
                // For example, 5,000,000 done in 10 s gives a speed of 500,000; with 5,000,000
                // left that is 10 s remaining.
                // Divided as double: a long division truncates slow speeds to 0 (time = Infinity).
                double speed = (double) remainProgress.first / cost;
                long remainTime = Double.valueOf(remainBytes / speed).longValue();
                MzLog.debugWithTag(TAG, " speed " + speed + " remainTime " + remainTime);
                stateView.setTips(SystemUtils.formatDuration(this, remainTime));
            }
        } else {
            // The new value and the previous one (0 on the first call) are handed to the state
            // view before lastProgress is replaced.
            stateView.animateValue(
                    remainProgress.second, lastProgress != null ? lastProgress.second : 0);
            lastProgress = remainProgress;
            // The division is done on longs before the conversion, so fractions are dropped:
            // 614400 gives 2 seconds and 400000 gives 1.
            long remainTime =
                    Double.valueOf(remainProgress.second / 307200L).longValue();
            MzLog.debugWithTag(TAG, " remainTime " + remainTime);
            stateView.setTips(SystemUtils.formatDuration(this, remainTime));
        }
    }

    /**
     * A null list is ignored. An empty list only clears the adapter and leaves both states and the
     * button unchanged.
     */
    private void handleActions(List<ICloudAction> tempActions) {
        if (tempActions == null) {
            return;
        }
        adapter.setActions(tempActions);
        if (tempActions.size() > 0) {
            // Once loadState is 2 it is never recomputed here, so later lists only move
            // downloadState.
            if (loadState != 2) {
                int loadstate = 0;
                boolean pending = false;
                // Every successful action doubles the bit counter after the first one sets it to
                // 1. One success gives 1 (retry), two give 2 and three give 4 (loaded). A single
                // pending action overrides the count.
                for (ICloudAction action : tempActions) {
                    int aState = action.getLoadStatus();
                    if (aState == 2) {
                        if (loadstate == 0) {
                            loadstate = 1;
                        } else {
                            loadstate <<= 1;
                        }
                    }
                    if (aState == 0) {
                        MzLog.debugWithTag(
                                TAG,
                                " aICloudActionBase " + action.getActionType() + " = pending ");
                        pending = true;
                    }
                }
                MzLog.debugWithTag(TAG, " loadStateBit " + loadstate + " hasPendingAction " + pending);
                if (pending) {
                    loadState = 0;
                } else {
                    /**
                     * not any action in pending and when there more than one loading success this time
                     */
                    if (loadstate >= 2) {
                        loadState = 2;
                    } else {
                        /*
                         * in other case show the retry button
                         */
                        loadState = -1;
                    }
                }
            }
            // Download progress is only read once loading is complete; status 1 is checked before
            // -1, so a running action hides a failed one.
            if (loadState == 2) {
                if (viewModel.hasOneActionInStatus(1)) {
                    downloadState = 1;
                } else if (viewModel.hasOneActionInStatus(-1)) {
                    downloadState = -1;
                } else if (viewModel.isLoadSuccess()) {
                    downloadState = 2;
                }
            }
            MzLog.debugWithTag(
                    TAG, " mAllLoadingState = " + loadState + " mAllDownloadState = " + downloadState);
            updateButtonState();
            // Cleanup runs before openCompleteActivity because that method finishes this activity.
            if (downloadState == 2) {
                prepareCleanup();
                openCompleteActivity();
            }
        }
    }

    /**
     * Cancels the view model's work first, then clears the cache on an io thread without waiting,
     * so the caller can finish at once.
     */
    private void prepareCleanup() {
        viewModel.cancelAllWork();
        Observable.just(1).subscribeOn(Schedulers.io()).subscribe(integer -> clearLocalCache(integer));
    }

    /**
     * The button is enabled only when loading has settled (2 or -1) and no download state is
     * known. It then offers the download for 2 or a reload for -1. The failure block below needs
     * the button to be enabled already, because the first block cannot run while downloadState is
     * -1.
     */
    private void updateButtonState() {
        if ((loadState == 2 || loadState == -1)
                && downloadState == 0) {
            actionButton.setEnabled(true);
            actionButton.setText(
                    (loadState == 2)
                            ? R.string.icloud_ui_button_cellular
                            : R.string.icloud_ui_button_get_other_part);
            /*loading failed: show the retry state*/
            if (loadState == -1) {
                stateView.setStatus(3);
                stateView.setTips(getString(R.string.icloud_ui_internet_error));
            }
        }
        /*download failed: offer to retry*/
        if (actionButton.isEnabled() && downloadState == -1) {
            actionButton.setText(R.string.icloud_ui_button_get_other_part);
            stateView.setStatus(3);
            stateView.setTips(getString(R.string.download_fail));
        }
    }

    /**
     * Passes a flag and the downloaded length to the complete screen, then finishes so that back
     * does not return here.
     */
    protected void openCompleteActivity() {
        Intent intent = new Intent(this, CompleteRecommendActivity.class);
        intent.putExtra("KEY_FROM_ICLOUD", true);
        intent.putExtra("key_download_len", viewModel.getDownloadLen());
        startActivity(intent);
        finish();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.next) {
            // The load is not complete: with no network the settings dialog opens. Otherwise the
            // button is disabled, loadState goes back to 0 and the view model reloads, and
            // handleActions enables the button again when the new list settles.
            if (loadState != 2) {
                if (!NetworkUtils.isNetConnected(this)) {
                    UiUtils2.showWifiSettingsDialog(this);
                    return;
                }
                actionButton.setEnabled(false);
                actionButton.setText(R.string.icloud_ui_button_cellular);
                loadState = 0;
                viewModel.retryLoadingInfo();
                stateView.setStatus(2);
            } else {
                // downloadState stays 0 until a later action list reports an action in status 1,
                // so the button text alone marks the download as started.
                if (downloadState == 0) {
                    actionButton.setText(R.string.icloud_ui_button_leave);
                    startTime = System.currentTimeMillis();
                    stateView.setStatus(2);
                    // The view model has no startDownload: retryDownload starts every selected
                    // action not yet downloaded, which before the first start is all of them.
                    viewModel.retryDownload(this);
                } else if (downloadState == 1) {
                    // While a download runs, the tap only acts if the button shows the leave text.
                    // Choosing the single dialog item cancels the work, clears the cache, starts
                    // the migration action and finishes.
                    String downloadText = actionButton.getText().toString();
                    if (getResources().getString(R.string.icloud_ui_button_leave)
                            .equals(downloadText)) {
                        new q_2.b_2(this)
                                .l(
                                        dialogItems,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(
                                                    DialogInterface dialogInterface, int which) {
                                                prepareCleanup();
                                                startMigrationAction();
                                                finish();
                                            }
                                        },
                                        true,
                                        colorStates)
                                .A();
                    }
                } else if (downloadState == -1) {
                    // A failed download is retried like the first start, but only with a network
                    // connection.
                    if (!NetworkUtils.isNetConnected(this)) {
                        UiUtils2.showWifiSettingsDialog(this);
                        return;
                    }
                    actionButton.setText(R.string.icloud_ui_button_leave);
                    startTime = System.currentTimeMillis();
                    stateView.setStatus(2);
                    viewModel.retryDownload(this);
                }
            }
        }
    }

    /**
     * Views and the adapter are set up before the observers are registered, since handleActions
     * and updateProgress use them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_item_list);
        configureActionBar();
        // The single colour and the single item are used by the leave dialog in onClick.
        colorStates =
                new ColorStateList[]{getResources().getColorStateList(R.color.new_blue_color)};
        dialogItems = new CharSequence[]{getResources().getString(R.string.icloud_ui_button_leave)};
        actionButton = (Button) findViewById(R.id.next);
        actionButton.setOnClickListener(this);
        stateView = findViewById(R.id.stateView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView = (MzRecyclerView) findViewById(R.id.data_item_list);
        recyclerView.setLayoutManager(layoutManager);
        // ViewModelProvider scoped to this activity returns the same view model across
        // configuration changes.
        viewModel = new ViewModelProvider(this).get(ICloudViewModel.class);
        adapter = new ICloudActionItemAdapter(this);
        recyclerView.setAdapter(adapter);
        recyclerView.setOnItemClickListener(itemClickListener);
        observeActions(viewModel.getActionsLiveData());
        observeProgress(viewModel.getProgressLiveData());
    }

    private void observeProgress(LiveData<Pair<Long, Long>> liveData) {
        // LiveData observers tied to this activity get values only while it is started and are
        // removed when it is destroyed.
        liveData.observe(this, pair -> updateProgress(pair));
    }

    private void observeActions(LiveData<List<ICloudAction>> liveData) {
        liveData.observe(this, list -> handleActions(list));
    }
}
