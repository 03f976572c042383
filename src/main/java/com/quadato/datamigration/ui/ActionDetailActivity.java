/*
 * Shows the scanned items of one migration action in a multi-select list, lets the user pick which
 * to transfer, and writes those picks back on confirm. onCreate looks up the action from the
 * "action_type" intent extra, picks one of four adapters by action type and class, copies each
 * item's saved selected flag into the list, then binds DataMigrationService so the list refreshes
 * when that action's session stops. The multi-choice listener keeps the title, select-all counter
 * and group headers in step with the checked rows. The confirm button copies the checks back into
 * ScanItem.selected, sets the action's own selected flag and starts a background recount before
 * closing. For letter-indexed lists, a weakly held handler hides the fast-scroll letter bar while
 * scrolling and shows it again 350 ms after scrolling stops.
 */
package com.quadato.datamigration.ui;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quadato.datamigration.R;
import com.quadato.datamigration.data.ActionBase;
import com.quadato.datamigration.data.ActionManager;
import com.quadato.datamigration.share.service.DataMigrationService;
import com.quadato.datamigration.util.IconLoader;
import com.quadato.datamigration.util.MzLog;
import com.quadato.datamigration.util.PackageUtils;
import com.quadato.datamigration.util.SystemUtils;

import flyme.support.v7.app.ActionBar;
import flyme.support.v7.widget.MultiChoiceView;
import flyme.support.v7.widget.MzRecyclerView;
import flyme.support.v7.widget.RecyclerFastScrollLetter;
import flyme.support.v7.widget.TwoStateTextView;

import backup.action.ItemListActionBase;
import backup.action.ScanItem;
import interpolator.CubicBezierInterpolator;
import loader.ActivityCollector;
import app.migration.SessionCallback;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.Observable;
import app.migration.action.AppTransferAction;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.Callable;

public class ActionDetailActivity extends MigrationBaseActivity {
    private static final String TAG = "ActionDetail";
    /**
     * Message code for showing the fast-scroll bar again; the scroll listener removes pending
     * copies before queuing a new one, so only the latest idle state shows it.
     */
    private static final int SHOW_FAST_SCROLL_BAR = 1;

    private ActionManager dataManager;
    private MzRecyclerView recyclerView;
    private ActionBase action;
    private DataMigrationService migrationService = null;
    private ServiceConnection serviceConnection = null;
    private ActivityHandler handler = null;
    private DetailBaseAdapter adapter;
    private boolean ready;
    /**
     * Taken once in loadAction; updateAppDataSelection reads it with the same index it uses for
     * list positions.
     */
    private List<ScanItem> items;
    private RecyclerFastScrollLetter fastScrollLetter;
    private MultiChoiceView multiChoiceView;
    private Button confirmButton;

    private ActionBar actionBar;
    private TwoStateTextView selectAllView;

    // A monitor of data change.
    private SessionCallback dataChangeListener = new SessionCallback() {

        @Override
        public void onStop(int type, boolean cancelled) {
            // Stops for other action types sharing the service are ignored. After the refresh the
            // visible count can fall below the checked count, for example 3 visible rows with 5
            // checked, and then d0 is called and the title is rebuilt.
            if (type == action.getActionType()) {
                adapter.notifyDataSetChanged();

                // Update status for select all.
                if (adapter.getVisibleCount() < recyclerView.getCheckedItemCount()) {
                    recyclerView.d0();
                    updateTitle();
                }
            }
        }
    };

    /**
     * Shared by the fade-out in the scroll listener and the fade-in in ActivityHandler, which
     * reads it through the activity reference.
     */
    Interpolator interpolator = new CubicBezierInterpolator(0.2f, 0f, 0.2f, 1f);
    private View.OnClickListener confirmClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Walks every adapter position and stores the list's check state from C0 in each
            // item's selected field; null items are logged and skipped, so their flag stays as it
            // was.
            int count = adapter.getItemCount();
            for (int i = 0; i < count; i++) {
                ScanItem item = adapter.getDetailItem(i);
                if (item == null) {
                    MzLog.errorMessage(TAG, "The item is null. position = " + i);
                } else {
                    item.selected = recyclerView.C0(i);
                }
            }
            // Deselect this section if no item is checked.
            if (recyclerView.getCheckedItemCount() == 0) {
                action.setSelected(false);
            } else {
                action.setSelected(true);
            }

            // The counts and total length are recomputed on the io scheduler. finish() below runs
            // without waiting for it; the recount tells the screens (message 23), so the list
            // behind shows the new counts and total.
            Observable.fromCallable(new Callable<Object>() {
                @Override
                public Object call() {
                    action.updateSelectedCount(true);
                    dataManager.updateTotalLength();
                    return new Object();
                }
            }).subscribeOn(Schedulers.io())
                    .subscribe();

            // Goes through the overridden finish, so the slide-out transition plays.
            finish();
        }
    };

    private MzRecyclerView.OnItemClickListener itemClickListener = new MzRecyclerView.OnItemClickListener() {
        @Override
        public void onItemClick(RecyclerView parent, View view, int position, long id) {
            recyclerView.S0(position, !recyclerView.C0(position));
        }
    };

    private MzRecyclerView.l_2 multiChoiceListener = new MzRecyclerView.l_2() {
        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id,
                                              boolean checked) {
            // The title is rebuilt on every check change. For grouped lists only the header of the
            // changed row's group is rebound, and only when it is on screen, because getChildAt
            // takes an index among attached children, not an adapter position.
            updateTitle();
            if (adapter instanceof ActionDetailGroupAdapter) {
                ActionDetailGroupAdapter myAdapter = (ActionDetailGroupAdapter) adapter;

                int headerPosition = myAdapter.findGroupStart(position);
                final int firstVisiblePosition = recyclerView.getFirstPosition();
                final int lastVisiblePosition = recyclerView.getLastPosition();
                if (headerPosition >= firstVisiblePosition && headerPosition <= lastVisiblePosition) {
                    // Adapter position to child index: a header at 12 with first visible 10 gives
                    // child 2.
                    View header = recyclerView.getChildAt(headerPosition - firstVisiblePosition);
                    myAdapter.refreshHolder(recyclerView.getChildViewHolder(header));
                }
            }
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // The bar is created each time choice mode starts; multiChoiceView and selectAllView
            // are set only from here on, and updateTitle uses both.
            multiChoiceView = new MultiChoiceView(ActionDetailActivity.this);
            selectAllView = (TwoStateTextView) multiChoiceView.getSelectAllView();
            // The total is the visible count, the same measure the select-all toggle and onStop
            // compare against.
            selectAllView.setTotalCount(adapter.getVisibleCount());

            // Set up the close and select-all actions.
            multiChoiceView.setOnCloseItemClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            multiChoiceView.setOnSelectAllItemClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When every visible row is checked Z0 is called, otherwise d0; only the
                    // grouped adapter gets a full rebind afterwards.
                    if (adapter.getVisibleCount() == recyclerView.getCheckedItemCount()) {
                        recyclerView.Z0();
                    } else {
                        recyclerView.d0();
                    }

                    if (adapter instanceof ActionDetailGroupAdapter) {
                        adapter.notifyDataSetChanged();
                    }
                    updateTitle();
                }
            });
            mode.setCustomView(multiChoiceView);

            updateTitle();
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // No menu change is needed on prepare.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // No menu items are handled; the custom bar's own buttons do the work.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Leaving choice mode closes the screen without going through the confirm path, so
            // checks made here are not copied back to the items.
            finish();
        }
    };


    private void loadAction(Intent intent) {
        // A missing extra gives type 0; if getAction returns null, items stays unset and onCreate
        // finishes the screen.
        int type = intent.getIntExtra("action_type", 0);
        action = dataManager.getAction(type);

        if (action != null) {
            items = action.getItems();
        }
    }

    private void restoreSelection() {
        // Only positions the adapter marks selectable get S0 with the item's saved flag; null
        // items are logged and skipped.
        int count = adapter.getItemCount();
        for (int i = 0; i < count; i++) {
            ScanItem item = adapter.getDetailItem(i);
            if (item == null) {
                MzLog.errorMessage(TAG, "The item is null. position = " + i);
            } else if (adapter.isSelectable(i)) {
                recyclerView.S0(i, item.selected);
            }
        }
    }

    private void initRecyclerView() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        // The divider container gets its top margin only when SystemUtils.isFlymeOs() returns
        // false.
        if (!SystemUtils.isFlymeOs()) {
            applyTopMargin(findViewById(R.id.divider_container));
        }
        recyclerView = (MzRecyclerView) findViewById(R.id.list);
        // The checks run in order: type 265 takes the flat adapter first, then type 257 takes the
        // letter adapter even when its action is also an ItemListActionBase, then item-list
        // actions are grouped, and the rest use the plain detail adapter.
        if (!supportsSelection(action)) {
            adapter = new FlatActionAdapter(this, action);
        } else if (action.getActionType() == 257) {
            adapter = new LetterIndexAdapter(this, action);
            // Must follow the assignment above, since initFastScroll casts this.adapter to
            // LetterIndexAdapter.
            initFastScroll();
        } else if (action instanceof ItemListActionBase) {
            adapter =
                    new ActionDetailGroupAdapter(this, (ItemListActionBase) action, recyclerView);
        } else {
            adapter = new ActionDetailAdapter(this, action);
        }
        recyclerView.setAdapter(adapter);
        recyclerView.setChoiceMode(5);
        recyclerView.setMultiChoiceModeListener(multiChoiceListener);
        recyclerView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        recyclerView.setOnItemClickListener(itemClickListener);
        recyclerView.setEnableDragSelection(true);
        recyclerView.setLayoutManager(layoutManager);
        IconLoader.attach(recyclerView);

        // Runs last, after the adapter, choice mode and listeners are set on the list.
        restoreSelection();
    }

    private void initFastScroll() {
        // The handler exists only for letter-indexed lists; onDestroy null-checks it for that
        // reason.
        handler = new ActivityHandler(new WeakReference<>(this));
        LetterIndexAdapter adapter = (LetterIndexAdapter) this.adapter;
        fastScrollLetter = (RecyclerFastScrollLetter) findViewById(R.id.fast_scroll_letter);
        fastScrollLetter.setRecyclerView(recyclerView);
        fastScrollLetter.setBackgroundColorSet(adapter.getLetterTexts());
        fastScrollLetter.setVisibility(View.VISIBLE);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {

                super.onScrolled(recyclerView, dx, dy);
            }

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // Any non-idle state cancels a pending show and slides the bar right by its own
                // width while fading it out over 256 ms. Idle queues a show 350 ms later; each new
                // idle restarts that wait, so a quick stop between two drags does not bring the
                // bar back.
                if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                    handler.removeMessages(SHOW_FAST_SCROLL_BAR);
                    fastScrollLetter.animate()
                            .translationX(fastScrollLetter.getWidth())
                            .alpha(0)
                            .setInterpolator(interpolator)
                            .setDuration(256)
                            .start();
                } else {
                    handler.removeMessages(SHOW_FAST_SCROLL_BAR);
                    handler.sendEmptyMessageDelayed(SHOW_FAST_SCROLL_BAR, 350);
                }
            }
        });
    }

    private void bindMigrationService() {
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                MzLog.debugWithTag(TAG, "ServiceConnected");
                DataMigrationService.LocalBinder binder =
                        (DataMigrationService.LocalBinder) iBinder;
                // The cast to LocalBinder works only for an in-process binder. The listener is
                // registered and every row is rebound once the service is connected.
                migrationService = binder.getService();
                migrationService.addListener(dataChangeListener);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                MzLog.debugWithTag(TAG, "onServiceDisconnected!");
            }
        };
        // BIND_AUTO_CREATE starts the service if needed; the binding is released in onDestroy.
        this.bindService(new Intent(this, DataMigrationService.class), serviceConnection,
                Context.BIND_AUTO_CREATE);
    }

    @SuppressLint("StringFormatMatches")
    private void updateTitle() {
        String titleText;
        // With 0 checked the title is select_items formatted with the action's display name; with
        // 4 checked it is selected_items with 4. The select-all counter gets the same count.
        int checkedCount = recyclerView.getCheckedItemCount();

        if (checkedCount == 0) {
            titleText = getResources().getString(R.string.select_items, action.getDisplayName());
            selectAllView.setSelectedCount(0);
        } else {
            titleText = getResources().getString(R.string.selected_items, checkedCount);
            selectAllView.setSelectedCount(checkedCount);
        }
        multiChoiceView.setTitle(titleText);

        updateAppDataSelection();
    }

    // Dims the header item and unchecks it when no item after it is checked.
    private void updateAppDataSelection() {
        // Runs only for an AppTransferAction shown with the plain ActionDetailAdapter when
        // SystemUtils.isFlymeOs() is true. It also needs at least one row after the default
        // position and an item of type 65798 at that position.
        if (!(action instanceof AppTransferAction)) {
            return;
        }
        if (!(adapter instanceof ActionDetailAdapter)) {
            return;
        }
        if (!SystemUtils.isFlymeOs()) {
            return;
        }
        MzLog.debugWithTag(TAG, "updateAppDataSelectItem");

        int count = recyclerView.getCount();
        if (count <= PackageUtils.getDefaultPosition() + 1) {
            return;
        }

        if (items.get(PackageUtils.getDefaultPosition()).itemType != 65798) {
            return;
        }

        ActionDetailAdapter detailAdapter = (ActionDetailAdapter) adapter;
        // The first checked row after the default position restores full text alpha and stops the
        // scan. For example, with default position 0 and count 5 and rows 1 to 4 unchecked, alpha
        // drops to 0.4 and row 0 gets S0 with false if C0 reports it.
        for (int i = PackageUtils.getDefaultPosition() + 1; i < count; i++) {
            if (recyclerView.C0(i)) {
                detailAdapter.setTextAlpha(1f);
                return;
            }
        }

        detailAdapter.setTextAlpha(0.4f);
        if (recyclerView.C0(PackageUtils.getDefaultPosition())) {
            recyclerView.S0(PackageUtils.getDefaultPosition(), false);
        }
    }

    @Override
    public void finish() {
        // Every exit goes through here, including the early exit in onCreate, so the slide
        // transition always plays.
        super.finish();
        this.overridePendingTransition(R.anim.activity_slide_left_in, R.anim.activity_slide_right_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.single_view);
        confirmButton = (Button) findViewById(R.id.ok_btn);
        confirmButton.setOnClickListener(confirmClickListener);

        dataManager = ActionManager.getInstance(this);

        ready = true;

        loadAction(getIntent());
        // With no action, the screen closes before the list and the service binding are set up;
        // onDestroy then skips the service cleanup because both fields are still null.
        if (action == null) {
            MzLog.debugWithTag(TAG, " mAction is null, just return");
            finish();
            return;
        }

        initRecyclerView();

        bindMigrationService();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        actionBar = getSupportActionBar();
        actionBar.z("");
        actionBar.s(false);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityCollector.getInstance().release();

        // The listener is removed before unbinding, and both fields are cleared so this cleanup
        // runs once.
        if (migrationService != null) {
            migrationService.removeListener(dataChangeListener);
            migrationService = null;
        }
        if (serviceConnection != null) {
            unbindService(serviceConnection);
            serviceConnection = null;
        }

        // Drops any queued show so no animation is started after destruction.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    private boolean supportsSelection(ActionBase action) {
        // Only type 265 returns false, and those actions get FlatActionAdapter in
        // initRecyclerView.
        return action.getActionType() != 265;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Holds the activity weakly so a delayed message does not keep a destroyed screen in memory;
     * if the activity is gone, the message is logged and dropped.
     */
    static class ActivityHandler extends Handler {
        WeakReference<ActionDetailActivity> activityRef;

        public ActivityHandler(WeakReference<ActionDetailActivity> activity) {
            this.activityRef = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            final ActionDetailActivity activity = activityRef.get();
            if (activity == null) {
                MzLog.debugWithTag(TAG, "activity is null.");
                return;
            }
            switch (msg.what) {
                case SHOW_FAST_SCROLL_BAR:
                    // Reverses the hide: slides back to translation 0 with full alpha over the
                    // same 256 ms.
                    activity.fastScrollLetter.animate()
                            .translationX(0)
                            .alpha(1)
                            .setDuration(256)
                            .setInterpolator(activity.interpolator)
                            .start();
                    break;
            }
        }
    }
}
