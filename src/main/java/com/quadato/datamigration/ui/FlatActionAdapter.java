/*
 * Lists an action's scan items as a flat RecyclerView with one text row per item and no headers.
 * The item list is taken from the action once, in the constructor. getItemCount and getDetailItem
 * both read that list, and onBindViewHolder goes through getDetailItem, so positions map
 * one-to-one onto list indices.
 */
package com.quadato.datamigration.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import backup.action.ScanItem;

import com.quadato.datamigration.R;
import com.quadato.datamigration.data.ActionBase;

import java.util.List;

public class FlatActionAdapter extends DetailBaseAdapter {
    private class ItemViewHolder extends BaseViewHolder {
        public TextView titleView;

        public ItemViewHolder(View v) {
            super(v);
        }

        @Override
        public View getContentView() {
            return null;
        }
    }

    private Context context;
    private LayoutInflater inflater;
    private final List<ScanItem> items;

    public FlatActionAdapter(Context context, ActionBase action) {
        this.context = context;
        items = action.getItems();

        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ScanItem item = getDetailItem(position);
        bindItem((ItemViewHolder) holder, item);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = inflater.inflate(R.layout.flat_detail_item, parent, false);
        ItemViewHolder holder = new ItemViewHolder(v);
        // titleView is set here rather than in the holder's constructor, so a holder built any
        // other way has a null titleView.
        holder.titleView = (TextView) v.findViewById(R.id.item_title);

        return holder;
    }

    private void bindItem(ItemViewHolder holder, ScanItem item) {
        // The title comes from the item's name field.
        holder.titleView.setText(item.name);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public ScanItem getDetailItem(int position) {
        // List.get throws for a position outside 0 to size - 1.
        return items.get(position);
    }
}
