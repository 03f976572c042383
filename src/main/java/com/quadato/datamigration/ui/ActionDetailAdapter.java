/*
 * Lists the ScanItems of one ActionBase as detail rows, with an icon, a name and an optional type
 * label. The action's type code, read once in the constructor, decides in onCreateViewHolder
 * whether the icon and checkbox get a wide or narrow layout. Binding takes the icon from the item
 * or from IconLoader, and it applies a shared title alpha only to items of one item type.
 */
package com.quadato.datamigration.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.meizu.common.widget.AnimCheckBox;
import com.quadato.datamigration.R;
import com.quadato.datamigration.data.ActionBase;
import com.quadato.datamigration.util.MzLog;
import com.quadato.datamigration.util.PackageUtils;
import com.quadato.datamigration.util.IconLoader;
import backup.action.ScanItem;

import java.util.List;

public class ActionDetailAdapter extends DetailBaseAdapter {

    /**
     * Item list taken from the action at construction; rows and the item count both index into it.
     */
    protected final List<ScanItem> detailItems;
    protected LayoutInflater inflater;
    protected Context context;
    /**
     * Starts at 1.0, fully opaque, and changes only through setTextAlpha.
     */
    private float textAlpha;
    /**
     * Fixed for the adapter's lifetime, so every holder gets the same layout adjustment.
     */
    private int actionCode;
    protected ActionBase action;

    public ActionDetailAdapter(Context context, ActionBase actionDetail) {
        this.context = context;
        action = actionDetail;
        detailItems = actionDetail.getItems();
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        actionCode = action.getActionType();
        textAlpha = 1.0f;
    }

    protected class DetailViewHolder extends BaseViewHolder {

        public ImageView icon;
        public TextView title;
        public TextView subtitle;
        public AnimCheckBox checkBox;
        public RelativeLayout container;
        /**
         * Set on each bind to the item's fullPath.
         */
        public String tag;

        public DetailViewHolder(View v) {
            super(v);
        }

        @Override
        public View getContentView() {
            return this.icon;
        }
    }

    /**
     * Does nothing for an unchanged value. Otherwise it rebinds only the row at
     * PackageUtils.getDefaultPosition(). bindItem applies the alpha only to items of type 65798.
     */
    public void setTextAlpha(float value) {

        if (textAlpha == value) {
            return;
        }

        textAlpha = value;
        notifyItemChanged(PackageUtils.getDefaultPosition());
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder h, int pos) {
        super.onBindViewHolder(h, pos);
        DetailViewHolder holder = (DetailViewHolder) h;
        ScanItem item = getDetailItem(pos);
        if (item == null) {
            MzLog.warn("ActionDetailAdapter", "The item is null. position = " + pos);
            return;
        }
        holder.tag = item.fullPath;
        bindItem(holder, item);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup r, int v) {
        View view = inflater.inflate(R.layout.action_detail_item, r, false);
        DetailViewHolder result = new DetailViewHolder(view);

        result.icon = (ImageView) view.findViewById(R.id.app_icon);
        result.title = (TextView) view.findViewById(2131296334);
        result.subtitle = (TextView) view.findViewById(R.id.app_size);
        result.checkBox = (AnimCheckBox) view.findViewById(android.R.id.checkbox);
        result.container = (RelativeLayout) view.findViewById(2131296333);
        if (actionCode == 518
                || actionCode == 257) {
            applyWideLayout(result);
        } else if (actionCode == 519) {
            applyNarrowLayout(result);
        }
        return result;
    }

    @Override
    public int getItemCount() {
        return detailItems.size();
    }

    @Override
    public ScanItem getDetailItem(int position) {
        // Throws IndexOutOfBoundsException for a position outside the list.
        return detailItems.get(position);
    }

    /**
     * Holders are recycled, so the title alpha is set again on every bind: textAlpha for item type
     * 65798 and 1.0 for all others. The subtitle is hidden when the action hides details or the
     * item has no type label.
     */
    private void bindItem(DetailViewHolder holder, ScanItem item) {

        Drawable iconDrawable = item.getIcon();
        if (iconDrawable != null) {
            holder.icon.setTag(null);
            holder.icon.setImageDrawable(iconDrawable);
        } else {
            // Used only when the item carries no drawable of its own.
            IconLoader.loadIcon(context, holder.icon, item);
        }
        holder.title.setText(item.name);
        if (item.itemType == 65798) {
            holder.title.setAlpha(textAlpha);
        } else {
            holder.title.setAlpha(1.0f);
        }
        String desc = item.getTypeLabel();
        if ((action.isDetailHidden())
                || desc == null) {
            holder.subtitle.setVisibility(View.GONE);
        } else {
            holder.subtitle.setVisibility(View.VISIBLE);
            holder.subtitle.setText(desc);
        }
    }

    /**
     * Sets the icon size and top padding from dimension resources and gives the icon a background
     * drawable.
     */
    private void applyNarrowLayout(DetailViewHolder holder) {
        final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.icon.getLayoutParams();
        lp.width = context.getResources().getDimensionPixelOffset(R.dimen.detail_item_settings_icon_size);
        lp.height = context.getResources().getDimensionPixelOffset(2131165316);
        holder.icon.setLayoutParams(lp);
        holder.icon.setPadding(0, context.getResources().getDimensionPixelOffset(R.dimen.detail_item_settings_icon_padding_top), 0, 0);
        holder.icon.setBackground(context.getDrawable(R.drawable.android_icon_bg));
    }

    /**
     * Sizes the icon and gives it equal top and bottom margins. It also pads the container
     * vertically and gives the checkbox the same left and right margin.
     */
    private void applyWideLayout(DetailViewHolder holder) {
        final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.icon.getLayoutParams();
        lp.width = context.getResources().getDimensionPixelOffset(R.dimen.detail_item_icon_size);
        lp.height = context.getResources().getDimensionPixelOffset(R.dimen.table_item_icon_size);
        lp.topMargin = context.getResources().getDimensionPixelOffset(R.dimen.detail_item_margin);
        lp.bottomMargin = lp.topMargin;
        holder.icon.setLayoutParams(lp);

        final int padding = context.getResources().getDimensionPixelOffset(R.dimen.landing_padding_vertical);
        holder.container.setPadding(0, padding, 0, padding);

        final RelativeLayout.LayoutParams clp = (RelativeLayout.LayoutParams) holder.checkBox.getLayoutParams();
        clp.rightMargin = context.getResources().getDimensionPixelOffset(2131165311);
        clp.leftMargin = clp.rightMargin;
        holder.checkBox.setLayoutParams(clp);
    }
}
