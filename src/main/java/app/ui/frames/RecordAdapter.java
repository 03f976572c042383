/*
 * Shows a list of RecordItem rows in an MzRecyclerView. onCreateViewHolder inflates one layout per
 * row and keeps the row's icon view in the holder. onBindViewHolder hands the item at that
 * position to the row when the row is a RecordItemView, and shows or hides the icon according to
 * the shared hideImages flag.
 */
package app.ui.frames;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.quadato.datamigration.backup.data.RecordItem;
import com.quadato.datamigration.backup.ui.RecordItemView;

import flyme.support.v7.widget.MzRecyclerView;

import java.util.ArrayList;
import java.util.List;

public class RecordAdapter extends MzRecyclerView.c_2<RecordAdapter.RecordViewHolder> {
    private Activity activity;
    private boolean hideImages;
    private List<RecordItem> items;

    static class RecordViewHolder extends RecyclerView.ViewHolder {
        ImageView iconView;

        RecordViewHolder(View view) {
            super(view);
        }
    }

    public RecordAdapter(Activity activity, List<RecordItem> items) {
        new ArrayList<>();
        this.hideImages = false;
        this.activity = activity;
        this.items = items;
    }

    /**
     * Ids come from the item's hashCode, so items with equal hash codes share an id; positions
     * past the end get -1.
     */
    public long getItemId(int position) {
        if (position >= this.items.size()) {
            return -1L;
        }
        return (long) this.items.get(position).hashCode();
    }

    public void onBindViewHolder(RecordViewHolder viewHolder, final int position) {
        View itemView = viewHolder.itemView;
        if ((itemView instanceof RecordItemView) && !this.items.isEmpty()) {
            ((RecordItemView) itemView).bind(this.items.get(position));
        }
        if (this.hideImages) {
            // 8 is View.GONE, so a hidden icon takes no space; 0 is View.VISIBLE.
            viewHolder.iconView.setVisibility(8);
        } else {
            viewHolder.iconView.setVisibility(0);
        }
    }

    public RecordViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(this.activity).inflate(2131493178, parent, false);
        RecordViewHolder viewHolder = new RecordViewHolder(view);
        viewHolder.iconView = (ImageView) view.findViewById(2131296403);
        return viewHolder;
    }

    public boolean e(int position) {
        return true;
    }

    public int getItemCount() {
        List<RecordItem> list = this.items;
        return list == null ? 0 : list.size();
    }

    /**
     * Only swaps the reference; nothing here tells the RecyclerView to redraw.
     */
    public void setItems(List<RecordItem> items) {
        this.items = items;
    }

    /**
     * Takes effect as rows are next bound.
     */
    public void setImagesHidden(boolean hideImages) {
        this.hideImages = hideImages;
    }
}
