/*
 * Builds the view for a SIM picking dialog, with one row per SIM showing its name, message count
 * and a checkbox. setData has to come before createView, because createView attaches an adapter
 * only once setData has run. The adapter keeps one view per position, and each row's checked state
 * lives in that view's checkbox; getSelection copies those states back into the boolean array. If
 * setData was given no click listener, a row click toggles that row's checkbox.
 */
package com.quadato.datamigration.backup.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.quadato.datamigration.R;

import java.util.ArrayList;

public class SimSelectionView {

    private ArrayList<SimCountInfo> simInfos;
    private ListView listView;
    private boolean[] selection;
    private AdapterView.OnItemClickListener itemClickListener;
    private Context context;
    private Resources resources;
    /**
     * Set only by setData; until then createView returns a list with no adapter.
     */
    private boolean ready = false;


    /**
     * Does not override equals or hashCode, so the sets in ItemContentViewData compare entries by
     * identity; containsItem matches on simId instead.
     */
    public static class SimCountInfo {
        int simId = -1;
        String simName;
        int messageCount;

        public int getSimId() {
            return simId;
        }

        @Override
        public String toString() {
            return "SimCountInfo [simId=" + simId + ", simName=" + simName + ", messageCount=" + messageCount + "]";
        }

    }

    public static SimCountInfo createSimInfo(int simId, String simName, int messageCount) {
        SimCountInfo simCountInfo = new SimCountInfo();
        simCountInfo.simId = simId;
        simCountInfo.simName = simName;
        simCountInfo.messageCount = messageCount;
        return simCountInfo;
    }

    /**
     * Before createView this returns the array from setData unchanged. After it, the adapter
     * writes the checkbox states into that same array, so a caller's array passed to setData is
     * overwritten as well.
     */
    public boolean[] getSelection() {
        if (listView != null) {
            selection = ((SimCountAdapter) listView.getAdapter()).readSelection();
        }
        return selection;
    }

    public SimSelectionView(Context context) {

        this.context = context;
        resources = context.getResources();
    }

    public View createView() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Each call builds a new adapter with empty view caches, so earlier checkbox changes are
        // not carried into a new view.
        View root = inflater.inflate(R.layout.sim_selection_dialog, null);
        listView = (ListView) root.findViewById(R.id.lv_sim_num);
        if (ready) {
            final SimCountAdapter countAdapter = new SimCountAdapter(context, simInfos, selection);
            listView.setAdapter(countAdapter);
            if (itemClickListener != null) {
                listView.setOnItemClickListener(itemClickListener);
            } else {
                listView.setOnItemClickListener(new CheckBoxItemClickListener());
            }
        }
        return root;

    }

    /**
     * Never recycles rows: the first request for a position inflates and fills a view, and every
     * later request returns that cached view, which keeps checkbox state that readSelection can
     * read back.
     */
    class SimCountAdapter extends BaseAdapter {

        private ArrayList<SimCountInfo> infos = new ArrayList();
        private boolean[] selection;
        private Context context;
        SparseArray<View> viewCache = new SparseArray();

        public SimCountAdapter(Context context, ArrayList<SimCountInfo> infos, boolean[] selection) {
            super();
            this.infos = infos;
            this.selection = selection;
            this.context = context;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public boolean[] readSelection() {
            for (int i = 0; i < getCount(); i++) {
                // getView ignores the null convertView and parent and returns the cached view,
                // creating it if needed, so this reads each row's current checkbox. selection must
                // have at least getCount entries.
                View item = getView(i, null, null);
                CheckBox checkbox = (CheckBox) item.findViewById(R.id.item_checkbox);
                selection[i] = checkbox.isChecked();
            }
            return selection;
        }

        private LayoutInflater inflater;

        private class ViewHolder {
            public TextView nameText;

            public TextView countText;

            public CheckBox checkBox;
        }

        @Override
        @SuppressLint("StringFormatMatches")
        public View getView(int position, View view, ViewGroup viewGroup) {

            if (viewCache.get(position) == null) {
                view = inflater.inflate(R.layout.sim_select_item, null);
                ViewHolder viewHolder = new ViewHolder();
                viewHolder.nameText = (TextView) view.findViewById(R.id.tv_sim_name);
                viewHolder.countText = (TextView) view.findViewById(R.id.tv_sim_message_count);
                viewHolder.checkBox = (CheckBox) view.findViewById(R.id.item_checkbox);
                if (infos.isEmpty()) {
                    view.setTag(viewHolder);
                    viewCache.put(position, view);
                    return view;
                }
                String simName = infos.get(position).simName;
                int messageCount = infos.get(position).messageCount;
                viewHolder.nameText.setText(simName);
                viewHolder.countText.setText(context.getString(R.string.selected_str, messageCount));
                // The initial state comes from the selection array, but a SIM with no messages is
                // forced to unchecked just below.
                viewHolder.checkBox.setChecked(selection[position]);
                // Rows with no messages get the dimmed color, unchecked and enabled; rows with
                // messages are set not enabled and not clickable.
                if (messageCount == 0) {
                    viewHolder.nameText.setTextColor(resources.getColor(R.color.sim_item_title_text_null_color));
                    viewHolder.countText.setTextColor(resources.getColor(R.color.sim_item_title_text_null_color));
                    viewHolder.checkBox.setChecked(false);
                    view.setEnabled(true);
                    view.setClickable(true);
                } else {
                    view.setEnabled(false);
                    view.setClickable(false);
                }
                view.setTag(viewHolder);
                viewCache.put(position, view);
            } else {
                view = viewCache.get(position);
            }

            return view;
        }

        @Override
        public int getCount() {

            return infos.size();
        }

        @Override
        public Object getItem(int position) {

            return infos.get(position);
        }

        @Override
        public long getItemId(int position) {

            return position;
        }

    }

    class CheckBoxItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Works because the adapter returns the same cached view for each position, so the
            // toggled state is what readSelection later reads.
            CheckBox checkBox = (CheckBox) view.findViewById(R.id.item_checkbox);
            if (checkBox.isChecked()) {
                checkBox.setChecked(false);
            } else {
                checkBox.setChecked(true);
            }
        }

    }

    public void setData(ArrayList<SimCountInfo> infos, boolean[] selection, AdapterView.OnItemClickListener listener, boolean ischangedDefaultSim) {
        ready = true;
        this.simInfos = infos;
        // A null selection becomes an all-false array with one entry per SIM; a null listener
        // makes createView use the checkbox toggling listener.
        if (selection != null) {
            this.selection = selection;
        } else {
            this.selection = new boolean[infos.size()];
        }
        this.itemClickListener = listener;
    }

}
