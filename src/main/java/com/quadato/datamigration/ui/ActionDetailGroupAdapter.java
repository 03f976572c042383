/*
 * Shows an action's detail items in a RecyclerView, grouped under category headers, with a check
 * view on each header that selects or clears its whole group. buildGroups runs once in the
 * constructor: it creates one GroupInfo per category of the action and files each MediaItem under
 * the category that equals its kind. Adapter positions come from walking the groups in order and
 * skipping empty ones, so each non-empty group takes one header position followed by one position
 * per item. getItemViewType, getDetailItem, getItemCount and findGroupStart all repeat that walk
 * and must stay in step. Header selection works on adapter positions through listView.
 */
package com.quadato.datamigration.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.documents.DocumentCategoryItem;

import backup.action.ItemListActionBase;
import backup.action.MediaItem;
import backup.action.ScanItem;

import com.quadato.datamigration.R;
import com.quadato.datamigration.util.MzLog;

import flyme.support.v7.widget.MzRecyclerView;
import flyme.support.v7.widget.TwoStateTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActionDetailGroupAdapter extends ActionDetailAdapter {
    /**
     * One category: its id and the MediaItems whose kind equals that id, kept in the order the
     * action lists them.
     */
    private class GroupInfo {
        public int id;
        public ArrayList<MediaItem> items;

        public GroupInfo(int id) {
            this.id = id;
            items = new ArrayList<>();
        }

        public void addItem(MediaItem item) {
            items.add(item);
        }

        @Override
        public String toString() {
            return "id = " + id + ", size = " + items.size();
        }
    }

    /**
     * Header row. groupIndex is the adapter position of the group's first item, not of the header,
     * so the ranges below cover only item rows.
     */
    private class GroupViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout layout;
        public TextView titleView;

        public TwoStateTextView checkView;
        private int groupIndex;
        private int itemCount;

        public GroupViewHolder(View v) {
            super(v);
            initViews(v);
        }

        private void initViews(View v) {
            layout = v.findViewById(R.id.item_layout);
            titleView = (TextView) v.findViewById(R.id.group_title);

            checkView = (TwoStateTextView) v.findViewById(R.id.check_btn);
            checkView.setOnClickListener(clickListener);
        }

        /**
         * Must run before any click or refreshCount, because both read groupIndex and itemCount.
         */
        public void bind(int index, int count) {
            groupIndex = index;
            itemCount = count;

            checkView.setTotalCount(itemCount);
        }

        /**
         * Covers positions start to start + count - 1 and calls listView.S0 with true for each
         * one.
         */
        private void selectRange(int start, int count) {
            for (int i = start; i < start + count; i++) {
                listView.S0(i, true);
            }
        }

        private void deselectRange(int start, int count) {
            for (int i = start; i < start + count; i++) {
                listView.S0(i, false);
            }
        }

        /**
         * Tapping the header toggles the group. Only when every row in the range is counted as
         * selected does it clear them all; with none or only some selected it selects all. For
         * example, with 3 items of which 1 is selected, all 3 are selected and the count becomes
         * 3.
         */
        private View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int count = countSelected(groupIndex, itemCount);
                if (itemCount == count) {
                    deselectRange(groupIndex, itemCount);
                    checkView.setSelectedCount(0);
                } else {
                    selectRange(groupIndex, itemCount);
                    checkView.setSelectedCount(itemCount);
                }
            }
        };

        /**
         * Re-reads the selection for the group's range so that the header's count matches rows
         * changed elsewhere.
         */
        public void refreshCount() {
            int count = countSelected(groupIndex, itemCount);

            checkView.setSelectedCount(count);
        }
    }

    /**
     * Used for the per-position selection calls made from the header holders.
     */
    private MzRecyclerView listView;
    private ArrayList<GroupInfo> groups;
    /**
     * Both caches are filled lazily; 0 means "not computed", so an adapter with no items
     * recomputes on every call. groups is filled only in the constructor, so the cached values
     * stay valid.
     */
    private int cachedCount = 0;
    private int cachedTotal = 0;

    public ActionDetailGroupAdapter(Context context, ItemListActionBase action, MzRecyclerView listView) {
        super(context, action);
        this.listView = listView;
        groups = new ArrayList<>();

        buildGroups();
    }

    private GroupInfo findGroup(int id) {
        int size = groups.size();
        for (int i = 0; i < size; i++) {
            GroupInfo group = groups.get(i);
            if (id == group.id) {
                return group;
            }
        }

        return null;
    }

    /**
     * Groups keep the order of the action's categories. If two categories share an id, the map
     * keeps the later group, so the earlier one stays empty and is skipped by every position walk.
     */
    private void buildGroups() {
        // one group per category.
        Map<Integer, GroupInfo> indexMap = new HashMap<>();
        // The action must be an ItemListActionBase, or this cast throws.
        List<DocumentCategoryItem> categories = ((ItemListActionBase) action).getItems2();
        int size = categories.size();
        for (int i = 0; i < size; i++) {
            int id = categories.get(i).getCategory();
            GroupInfo info = new GroupInfo(id);

            indexMap.put(id, info);

            groups.add(info);
        }

        // detail items.
        List<ScanItem> items = action.getItems();

        size = items.size();
        for (int i = 0; i < size; i++) {
            // Each scan item of the action must be a MediaItem, or this cast throws.
            MediaItem item = (MediaItem) items.get(i);
            GroupInfo info = indexMap.get(item.kind);
            // An item whose kind matches no category is logged and left out, so it never gets a
            // position.
            if (info == null) {
                MzLog.errorMessage("ActionDetailGroupAdapter", "Can't find the group. id = " + item.kind);
                continue;
            }
            info.addItem(item);
        }
    }

    /**
     * The header's ScanItem is looked up through the action by group id. If it is missing or not a
     * DocumentCategoryItem, the error is logged and the holder is left unbound.
     */
    private void bindGroupHeader(GroupViewHolder holder, int position) {
        ScanItem item = getDetailItem(position);
        if (item == null || !(item instanceof DocumentCategoryItem)) {
            MzLog.errorMessage("ActionDetailGroupAdapter", "The info is invalid position = " + position);
            return;
        }
        holder.titleView.setText(item.getName());

        GroupInfo groupInfo = findGroup(((DocumentCategoryItem) item).getCategory());

        int groupCount = groupInfo.items.size();
        // position + 1 is the first item row of this group, which becomes the start of the
        // holder's selection range.
        holder.bind(position + 1, groupCount);

        holder.refreshCount();
    }

    @Override
    public boolean isSelectable(int position) {
        int value = getItemViewType(position);
        return getItemKind(value) != 0;
    }

    @Override
    public int getItemCount() {
        if (cachedCount > 0) {
            return cachedCount;
        }

        int size = groups.size();
        for (int i = 0; i < size; i++) {
            GroupInfo info = groups.get(i);
            int count = info.items.size();
            if (count > 0) {
                count++;
                cachedCount += count;
            }
        }

        return cachedCount;
    }

    @Override
    public int getItemViewType(int position) {
        int size = groups.size();
        int groupStart = 0;
        for (int i = 0; i < size; i++) {
            GroupInfo group = groups.get(i);
            int count = group.items.size();
            if (count == 0) {
                continue;
            }

            // the second byte holds the kind: 0 for a group header, 1 for an item.
            if (position == groupStart) {
                // Only the low 8 bits of the id are kept, so ids 5 and 261 produce the same view
                // type.
                return (group.id & 0x00FF);
            } else if (position > groupStart && position < groupStart + count + 1) {
                return (0x100 | (group.id & 0x00FF));
            }
            groupStart += (count + 1);
        }

        // A position beyond the last group falls through here: every group is logged and -1 is
        // returned.
        MzLog.errorMessage("ActionDetailGroupAdapter", "The value type is default. position = " + position + ", size = " + groups.size());
        for (int i = 0; i < groups.size(); i++) {
            String val = groups.get(i).toString();
            MzLog.errorMessage("ActionDetailGroupAdapter", val);
        }

        return -1;
    }

    @Override
    public ScanItem getDetailItem(int position) {
        int size = groups.size();
        int groupStart = 0;
        for (int i = 0; i < size; i++) {
            GroupInfo group = groups.get(i);
            int count = group.items.size();
            if (count == 0) {
                continue;
            }

            if (position == groupStart) {
                return ((ItemListActionBase) action).findItemById(group.id);
            } else if (position > groupStart && position < groupStart + count + 1) {
                return group.items.get(position - groupStart - 1);
            }
            groupStart += (count + 1);
        }
        return null;
    }

    @Override
    public int getVisibleCount() {
        if (cachedTotal > 0) {
            return cachedTotal;
        }

        int size = groups.size();
        for (int i = 0; i < size; i++) {
            GroupInfo group = groups.get(i);
            cachedTotal += group.items.size();
        }
        return cachedTotal;
    }

    /**
     * Extracts bits 8–15 of a view type. 261 gives 1 (item) and 5 gives 0 (header).
     */
    private int getItemKind(int value) {
        return (value & 0xFF00) >> 8;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int versionType = getItemViewType(position);
        int kind = getItemKind(versionType);
        if (kind == 1) {
            super.onBindViewHolder(holder, position);
        } else {
            bindGroupHeader((GroupViewHolder) holder, position);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int kind = getItemKind(viewType);
        if (kind == 1) {
            return super.onCreateViewHolder(parent, viewType);
        }

        View v = inflater.inflate(R.layout.group_list_item, parent, false);
        GroupViewHolder holder = new GroupViewHolder(v);
        holder.initViews(v);

        return holder;
    }

    /**
     * Returns the header position of the group that contains position, or -1. In the example, any
     * of positions 3 to 6 returns 3.
     */
    public int findGroupStart(int position) {
        int size = groups.size();
        int groupStart = 0;
        for (int i = 0; i < size; i++) {
            GroupInfo group = groups.get(i);
            int count = group.items.size();
            if (count == 0) {
                continue;
            }

            if (position >= groupStart && position <= groupStart + group.items.size()) {
                return groupStart;
            }

            groupStart += group.items.size() + 1;
        }

        return -1;
    }

    /**
     * The holder must be a header holder, or this cast throws.
     */
    public void refreshHolder(RecyclerView.ViewHolder holder) {
        GroupViewHolder groupHolder = (GroupViewHolder) holder;
        groupHolder.refreshCount();
    }

    /**
     * Counts the positions from index to index + count - 1 for which listView.C0 returns true.
     */
    private int countSelected(int index, int count) {
        int selected = 0;
        for (int i = index; i < index + count; i++) {
            if (listView.C0(i)) {
                selected++;
            }
        }

        return selected;
    }
}
