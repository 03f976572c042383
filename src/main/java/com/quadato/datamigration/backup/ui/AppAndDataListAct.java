/*
 * Shows the apps passed in by the launching intent in a multi-select list, pre-checks the ones
 * flagged in the incoming boolean array, and returns the edited flags to the caller. The list, its
 * adapter and the action-mode callback all share appList and selectedApps, which are read from the
 * intent in initContent before the views are built. While the action mode is active, its custom
 * title bar shows a prompt or the checked count and keeps the select-all control in step with the
 * list. Confirming through either the action menu or the options menu writes the checked state
 * back into selectedApps and sends it as "app_data_item" with RESULT_OK.
 */
package com.quadato.datamigration.backup.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.quadato.datamigration.R;
import com.quadato.datamigration.backup.data.AppInfo;
import com.quadato.datamigration.backup.utils.StatsHelper;
import com.quadato.datamigration.util.MzLog;

import flyme.support.v7.app.ActionBar;
import flyme.support.v7.widget.MultiChoiceView;
import flyme.support.v7.widget.MzRecyclerView;
import flyme.support.v7.widget.TwoStateTextView;

import java.util.ArrayList;

public class AppAndDataListAct extends BackupBaseAct {
    /**
     * Read from the "app_date" extra and handed to the adapter, so adapter position i is the same
     * entry as selectedApps[i].
     */
    private ArrayList<AppInfo> appList;
    /**
     * Read from the "app_data_select" extra; index i flags adapter position i. collectSelection
     * overwrites it in place, and the same array object is returned to the caller.
     */
    private boolean[] selectedApps;
    private MzRecyclerView recyclerView;
    private AppInfoAdapter adapter;
    private MultiChoiceView choiceView;
    /**
     * Assigned in onCreateActionMode, so the listeners and onItemCheckedStateChanged can only use
     * it once the action mode exists.
     */
    private TwoStateTextView selectAllView;


    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the onPageStop call in onStop so the page is timed only while the activity
        // is visible.
        StatsHelper.onPageStart(StatsHelper.appAndDataListPage);
    }

    @Override
    protected void onStop() {
        super.onStop();
        StatsHelper.onPageStop(StatsHelper.appAndDataListPage);
    }

    @Override
    protected void setupActionBar() {
        super.setupActionBar();
        ActionBar actionBar = getSupportActionBar();
        actionBar.t(false);
        actionBar.s(false);
        actionBar.z("");
    }

    @Override
    public void initContent(Bundle savedInstanceState) {
        setUiOptions(ActivityInfo.UIOPTION_SPLIT_ACTION_BAR_WHEN_NARROW);
        Intent intent = getIntent();
        // Both extras must be read before initViews, because the adapter is built from appList and
        // the action mode restores checks from selectedApps.
        appList = intent.getParcelableArrayListExtra("app_date");
        MzLog.debugWithTag("AppAndDataListAct", ">>>>>>appList = " + appList);
        selectedApps = intent.getBooleanArrayExtra("app_data_select");
        MzLog.debugWithTag("AppAndDataListAct", ">>>>>>mSelectedApp = " + selectedApps.toString() + " length " + selectedApps.length);

        setContentView(R.layout.act_app_and_data_list);
        initViews();
    }

    private void initViews() {
        recyclerView = (MzRecyclerView) findViewById(R.id.recycler_view);
        NpaLinearLayout layoutManager = new NpaLinearLayout(this);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new AppInfoAdapter(appList, this, 0);
        recyclerView.setAdapter(adapter);
        recyclerView.setChoiceMode(5);
        recyclerView.setMultiChoiceModeListener(new MultiChoiceCallback());
        recyclerView.setEnableDragSelection(true);
        int padding = getResources().getDimensionPixelSize(R.dimen.top_padding_height);
        recyclerView.setPadding(recyclerView.getPaddingLeft(), padding, recyclerView.getPaddingRight(),
                recyclerView.getPaddingBottom());
    }

    private class MultiChoiceCallback implements MzRecyclerView.l_2 {

        // Builds the multi-choice title bar and restores the previously selected items
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MzLog.debugWithTag("AppAndDataListAct", " onCreateActionMode ");
            choiceView = new MultiChoiceView(AppAndDataListAct.this);
            choiceView.setTitle(getResources().getString(R.string.select_item));
            selectAllView = (TwoStateTextView) choiceView.getSelectAllView();
            TextView closeView = (TextView) choiceView.getCloseItemView();
            selectAllView.setTextColor(getResources().getColor(R.color.mz_text_title));
            selectAllView.setTotalCount(adapter.getItemCount());
            closeView.setTextColor(getResources().getColor(R.color.mz_text_title));
            // Each position flagged true is passed to the list one by one. The title and counter
            // are then set from the list's own checked count, so a restored selection of 3 items
            // shows the plural title with 3.
            if (selectedApps != null) {
                for (int i = 0; i < selectedApps.length; ++i) {
                    if (selectedApps[i] == true) {
                        recyclerView.S0(i, true);
                    }
                }
                if (recyclerView.getCheckedItemCount() == 0) {
                    choiceView.setTitle(getResources().getString(R.string.select_item));
                    selectAllView.setSelectedCount(0);
                } else {
                    choiceView.setTitle(getResources().getQuantityString(
                            R.plurals.selected_item_list, recyclerView.getCheckedItemCount(),
                            recyclerView.getCheckedItemCount()));
                    selectAllView.setSelectedCount(recyclerView.getCheckedItemCount());
                }
            }

            // Closing finishes without calling setResult, so the caller receives no
            // "app_data_item" array.
            choiceView.setOnCloseItemClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            choiceView.setOnSelectAllItemClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String title;
                    // Works as a toggle. When every item is checked (for example 5 of 5), the
                    // first branch runs and the title goes back to the plain prompt. Otherwise the
                    // second branch runs and the title shows the count read after the call.
                    if (adapter.getItemCount() == recyclerView.getCheckedItemCount()) {
                        recyclerView.Z0();
                        title = getResources().getString(R.string.select_item);
                    } else {
                        recyclerView.d0();
                        title = getResources().getQuantityString(
                                R.plurals.selected_item_list,
                                recyclerView.getCheckedItemCount(), recyclerView.getCheckedItemCount());
                    }
                    choiceView.setTitle(title);
                    selectAllView.setSelectedCount(recyclerView.getCheckedItemCount());
                }
            });

            // The custom view takes the place of the default action-mode title, so every title
            // update goes through choiceView.
            mode.setCustomView(choiceView);
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.app_and_data_action_menu, menu);
            return true;
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Leaving the action mode ends the activity. Because setResult is not called here, a
            // selection is only returned after the action_list item has been used first.
            finish();
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_list:
                    Intent intent = new Intent();
                    // Must run before putExtra, because the extra is the same selectedApps array
                    // that this call refreshes from the list.
                    collectSelection();
                    intent.putExtra("app_data_item", selectedApps);
                    setResult(RESULT_OK, intent);
                    finish();
                    return true;
                default:
                    return false;
            }
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return true;
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
            MzLog.debugWithTag("AppAndDataListAct", ">>>>>>>>>listView-postion =  " + position);
            String title;
            // Read once, so the title and the select-all counter always show the same number.
            int checkedItemCount = recyclerView.getCheckedItemCount();
            if (checkedItemCount == 0) {
                title = getResources().getString(R.string.select_item);
            } else {
                title = getResources().getQuantityString(R.plurals.selected_item_list,
                        checkedItemCount, checkedItemCount);
            }
            choiceView.setTitle(title);
            selectAllView.setSelectedCount(checkedItemCount);
        }
    }

    /**
     * Sets selectedApps[i] for each adapter position from C0 at that index, so flags unchecked
     * since launch are cleared as well. The array must be at least as long as the adapter's item
     * count.
     */
    private void collectSelection() {
        for(int i = 0; i < adapter.getItemCount(); i++) {
            if (recyclerView.C0(i)) {
                selectedApps[i] = true;
            } else {
                selectedApps[i] = false;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Inflates the same menu that the action mode uses, so the action_list confirm item is
        // also reachable from the options menu.
        inflater.inflate(R.menu.app_and_data_action_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Follows the action-mode confirm path: collect, return with RESULT_OK, finish. It then
        // still falls through to the superclass handler.
        if (item.getItemId() == R.id.action_list) {
            Intent intent = new Intent();
            collectSelection();
            intent.putExtra("app_data_item", selectedApps);
            setResult(RESULT_OK, intent);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
