/*
 * Shows labels for integer setting codes passed in the launching intent, lets the user check them
 * in a multi-choice list, and returns the chosen codes to the caller. initContent reads the code
 * list and the earlier choices from the intent. initRecyclerView then builds a SettingAdapter over
 * the codes, sets the choice mode and listener, and walks the earlier choices by their position in
 * the list. MultiChoiceCallback keeps the action-mode title and the select-all control in step
 * with the checked count. Its OK action calls saveSelection to turn the list's per-position state
 * into a set of codes, copies that set into selectedItems and returns it under
 * "system_setting_item". Leaving the action mode by any other route finishes the activity without
 * setting a result.
 */
package com.quadato.datamigration.backup.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quadato.datamigration.R;
import com.quadato.datamigration.backup.utils.AppLog;
import com.quadato.datamigration.backup.utils.StatsHelper;

import flyme.support.v7.app.ActionBar;
import flyme.support.v7.widget.MultiChoiceView;
import flyme.support.v7.widget.MzRecyclerView;
import flyme.support.v7.widget.TwoStateTextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class SystemSettingAct extends BackupBaseAct {

    private static final String TAG = "SystemSettingAct";

    private MzRecyclerView recyclerView;
    private SettingAdapter settingAdapter;
    private TwoStateTextView selectAllText;

    /**
     * selectedItems starts as the intent's earlier selection and is replaced by the final choice
     * on OK. selectedSet starts empty and collects the final codes in saveSelection.
     */
    private ArrayList<Integer> selectedItems = new ArrayList<Integer>();
    private Set<Integer> selectedSet = new HashSet<>();
    /**
     * Setting codes in display order. Adapter position i shows settingList.get(i), because
     * SettingAdapter copies this list in order.
     */
    private ArrayList<Integer> settingList = new ArrayList<Integer>();
    private ArrayList<Integer> initialSelection = new ArrayList<Integer>();
    private MultiChoiceView multiChoiceView;

    /**
     * Adds the code at position i to selectedSet when recyclerView.C0(i) is true and removes it
     * otherwise. Every shown code is either added or removed, so calling this again after more
     * changes leaves no stale codes in the set.
     */
    private void saveSelection() {
        for (int i = 0; i < settingAdapter.getItemCount(); i++) {
            int check = settingList.get(i);
            if (recyclerView.C0(i)) {
                AppLog.logDebugTagged(TAG, ">>>>>>>>>add " + check);
                selectedSet.add(check);
            } else {
                AppLog.logDebugTagged(TAG, ">>>>>>>>>remove " + check);
                selectedSet.remove(check);
            }
        }
    }

    private void initRecyclerView() {
        recyclerView = findViewById(R.id.recycler_view);

        NpaLinearLayout layout = new NpaLinearLayout(this);
        recyclerView.setLayoutManager(layout);

        settingAdapter = new SettingAdapter(settingList);
        recyclerView.setAdapter(settingAdapter);
        recyclerView.setChoiceMode(5);
        recyclerView.setMultiChoiceModeListener(new MultiChoiceCallback());
        recyclerView.setEnableDragSelection(true);
        // Pre-check the items that were selected before
        for (int i = 0; i < initialSelection.size(); i++) {
            // The loop bound is initialSelection's size, while the values come from selectedItems;
            // initContent reads both from the same extra. indexOf gives -1 for a code that is not
            // in settingList.
            int index = settingList.indexOf(selectedItems.get(i));
            recyclerView.S0(index, true);
        }
    }

    /**
     * The result follows the set's iteration order, so a HashSet such as selectedSet yields codes
     * that are not in display order.
     */
    private ArrayList<Integer> toList(Set<Integer> set) {
        ArrayList<Integer> list = new ArrayList<>();
        for (Integer integer : set) {
            list.add(integer);
        }
        return list;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.system_setting_menu, menu);
        // The same menu is inflated again into the action mode in onCreateActionMode.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with onPageStop in onStop, so the page is reported for as long as the activity is
        // visible.
        StatsHelper.onPageStart(StatsHelper.systemSettingPage);
    }

    @Override
    protected void onStop() {
        super.onStop();
        StatsHelper.onPageStop(StatsHelper.systemSettingPage);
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
        AppLog.logDebugTagged(TAG, ">>>>>>>initView ");
        setUiOptions(1);
        Intent intent = getIntent();
        // Both extras must be present. A missing "system_setting" list makes SettingAdapter fail
        // on size(), and a missing selection list fails in the loop in initRecyclerView.
        settingList = intent.getIntegerArrayListExtra("system_setting");
        AppLog.logDebugTagged(TAG, ">>>>>>get settingList = " + settingList);
        initialSelection = intent.getIntegerArrayListExtra("system_setting_select");
        selectedItems = intent.getIntegerArrayListExtra("system_setting_select");
        AppLog.logDebugTagged(TAG, ">>>>>>get result settingList = " + initialSelection);
        // The layout must be set before initRecyclerView looks up recycler_view, and settingList
        // must already hold the intent's list because the adapter copies it when it is
        // constructed.
        setContentView(R.layout.activity_system_setting);
        initRecyclerView();
    }

    public void setSelectedItems(Set<Integer> selectedItems) {
        // Replaces selectedItems with a new list built from the set, so later changes to the set
        // do not reach it.
        this.selectedItems = toList(selectedItems);
    }

    /**
     * Works from a copy of the codes taken at construction, so changes to the list afterwards are
     * not shown.
     */
    class SettingAdapter extends MzRecyclerView.c_2<SettingAdapter.SettingViewHolder> {
        private Integer[] settingItems = null;

        class SettingViewHolder extends RecyclerView.ViewHolder {
            TextView titleView;

            SettingViewHolder(View view) {
                super(view);
            }
        }

        public SettingAdapter(ArrayList<Integer> systemSettingSelect) {
            initItems(systemSettingSelect);
        }

        /**
         * Setting values 7 to 11 map in order to entries 0 to 4 of R.array.system_setting, so 9
         * gives entry 2. Any other value shows "unknow".
         */
        private String getItemLabel(int setting) {
            String ret;
            switch (setting) {
                case 7:
                    ret = getResources().getStringArray(R.array.system_setting)[0];
                    break;
                case 8:
                    ret = getResources().getStringArray(R.array.system_setting)[1];
                    break;
                case 9:
                    ret = getResources().getStringArray(R.array.system_setting)[2];
                    break;
                case 10:
                    ret = getResources().getStringArray(R.array.system_setting)[3];
                    break;
                case 11:
                    ret = getResources().getStringArray(R.array.system_setting)[4];
                    break;
                default:
                    ret = "unknow";
                    break;
            }
            return ret;
        }

        /**
         * Each entry is unboxed to int, so a null element throws NullPointerException.
         */
        private void initItems(ArrayList<Integer> systemSettingSelect) {
            AppLog.logDebugTagged(TAG, "initListItem systemSettingSelect "
                    + systemSettingSelect);
            int length = systemSettingSelect.size();
            settingItems = new Integer[length];
            for (int i = 0; i < systemSettingSelect.size(); i++) {
                int item = systemSettingSelect.get(i);
                settingItems[i] = item;
            }
        }

        @Override
        public int getItemCount() {
            AppLog.logDebugTagged(TAG, "getItemCount " + settingItems.length);
            return settingItems.length;
        }

        @Override
        public void onBindViewHolder(SettingViewHolder holder, int position) {
            AppLog.logDebugTagged(TAG, "onBindViewHolder " + holder + " "
                    + position);
            if (holder != null) {
                holder.titleView.setText(getItemLabel(settingItems[position]));
            }
        }

        @Override
        public SettingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(SystemSettingAct.this)
                    .inflate(R.layout.sys_item_view, parent, false);
            SettingViewHolder viewHolder = new SettingViewHolder(v);
            viewHolder.titleView = (TextView) v.findViewById(R.id.item_label);
            AppLog.logDebugTagged(TAG, "view " + v);

            return viewHolder;
        }

        @Override
        public boolean isSelectable(int positon) {
            return true;
        }

        @Override
        public long getItemId(int position) {
            // Ids are the codes themselves, so they follow the items rather than their positions;
            // duplicate codes would give duplicate ids.
            return settingItems[position];
        }
    }

    private class MultiChoiceCallback implements MzRecyclerView.l_2 {

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_ok:
                    Intent intent = new Intent();
                    // saveSelection must run before setSelectedItems so the set holds the final
                    // choice. The resulting list is then returned under "system_setting_item" with
                    // RESULT_OK.
                    saveSelection();
                    setSelectedItems(selectedSet);
                    AppLog.logDebugTagged(TAG,
                            ">>>>>>>>>>Intent-mSelectSystemSettingItem = "
                                    + selectedItems);
                    intent.putIntegerArrayListExtra(
                            "system_setting_item", selectedItems);
                    setResult(RESULT_OK, intent);
                    finish();
                    return true;
            }
            // Any other action item is left unhandled.
            return false;
        }

        @Override
        public boolean onCreateActionMode(final ActionMode mode, Menu menu) {
            multiChoiceView = new MultiChoiceView(SystemSettingAct.this);
            multiChoiceView.setTitle(getResources().getString(R.string.N_selected_items));
            selectAllText = (TwoStateTextView) multiChoiceView.getSelectAllView();
            TextView closeTextView = (TextView) multiChoiceView.getCloseItemView();
            selectAllText.setTextColor(getResources().getColor(flyme.support.v7.appcompat.R.color.mz_btn_textcolor));
            closeTextView.setTextColor(getResources().getColor(flyme.support.v7.appcompat.R.color.mz_btn_textcolor));
            // The total is given to the select-all control once, here. The checked count is pushed
            // in the select-all handler and in onItemCheckedStateChanged.
            selectAllText.setTotalCount(settingAdapter.getItemCount());
            multiChoiceView.setOnCloseItemClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Finishing the mode leads to onDestroyActionMode, which closes the activity.
                    mode.finish();
                }
            });
            multiChoiceView.setOnSelectAllItemClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String title;
                    // Toggle between selecting everything and clearing the selection
                    if (settingAdapter.getItemCount() == recyclerView.getCheckedItemCount()) {
                        // When every item is checked, Z0 is called and the title reverts to the
                        // plain string. Otherwise d0 is called and the title uses the checked
                        // count read after that call.
                        recyclerView.Z0();
                        title = getResources().getString(R.string.N_selected_items);
                    } else {
                        recyclerView.d0();
                        title = getResources()
                                .getQuantityString(R.plurals.mz_plural_items_selected,
                                        recyclerView.getCheckedItemCount(),
                                        recyclerView.getCheckedItemCount());
                    }
                    multiChoiceView.setTitle(title);
                    selectAllText.setSelectedCount(recyclerView.getCheckedItemCount());
                }
            });
            mode.setCustomView(multiChoiceView);
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.system_setting_menu, menu);
            return true;
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int postion, long id,
                                              boolean checked) {
            AppLog.logDebugTagged(TAG, ">>>>>>>>>listView-postion =  " + postion);

            // With 0 checked, the plain N_selected_items string is used. Otherwise the plural
            // resource gets the count both as quantity and as format argument, so 3 checked picks
            // the plural form for 3 and fills in 3.
            int selected = recyclerView.getCheckedItemCount();
            String title;
            if (selected == 0) {
                title = getResources().getString(R.string.N_selected_items);
            } else {
                title = getResources()
                        .getQuantityString(R.plurals.mz_plural_items_selected, selected,
                                selected);
            }
            multiChoiceView.setTitle(title);
            selectAllText.setSelectedCount(selected);
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Ending the action mode always closes the screen. Only the OK path sets a result
            // beforehand, so every other exit returns the default canceled result.
            finish();
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return true;
        }
    }

}
