/*
 * Backs a ListView of apps from an AppItemInfo list shared with the caller: getView inflates a row
 * once, caches its icon, name and check-mark views in a tag holder, and rebinds them from the item
 * at that position on each call. The adapter keeps the caller's list rather than a copy, so
 * getCount and getView read whatever that list holds at the time they run. A null list yields zero
 * rows.
 */
package com.quadato.datamigration.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quadato.datamigration.R;
import com.quadato.datamigration.data.AppItemInfo;

import java.util.concurrent.CopyOnWriteArrayList;

public class AppListAdapter extends BaseAdapter {
    private CopyOnWriteArrayList<AppItemInfo> apps;
    private Context context;

    public AppListAdapter(Context context, CopyOnWriteArrayList<AppItemInfo> apps) {
        this.context = context;
        this.apps = apps;
    }

    @Override
    public int getCount() {
        if (apps != null) {
            return apps.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, boxed, rather than the AppItemInfo at that position.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    class AppViewHolder {
        ImageView icon; /* 图标 */
        TextView nameView;
        ImageView checkMark; /* 是否选中的标识 */
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AppViewHolder viewHolder;
        // A new row is inflated and its views are looked up only the first time; after that the
        // holder stored in the tag is reused, which saves repeated findViewById calls on scrolled
        // rows.
        if (convertView == null) {
            viewHolder = new AppViewHolder();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.select_app_item, parent, false);

            viewHolder.icon = (ImageView) convertView.findViewById(R.id.select_app_icon);
            viewHolder.checkMark = (ImageView) convertView.findViewById(R.id.check_mark);
            viewHolder.nameView = (TextView) convertView.findViewById(R.id.select_app_name);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (AppViewHolder) convertView.getTag();
        }

        // If apps is null, a recycled row keeps whatever content it showed before. position must
        // be below the size: apps.get(size) would throw.
        if (apps != null && apps.size() > position) {
            AppItemInfo item = apps.get(position);
            viewHolder.icon.setImageBitmap(item.getBitmap());
            // The check mark uses GONE rather than INVISIBLE, so it takes no space when the app is
            // not selected.
            if (item.isCheck()) {
                viewHolder.checkMark.setVisibility(View.VISIBLE);
            } else {
                viewHolder.checkMark.setVisibility(View.GONE);
            }
            viewHolder.nameView.setText(item.getName());
        }

        return convertView;
    }
}
