/*
 * Shows in a RecyclerView the actions from a given list that are not yet completed. loadItems
 * builds the list once, dropping null, completed and duplicate actions, and addItems appends more
 * under the same rules. Each row comes from one layout. onBindViewHolder stores the action on the
 * holder, and updateView fills the icon, title and checkbox, hides the subtitle and, when the
 * ActionManager status is 1, hides both extra rows. refreshActionStatus asks for a rebind of every
 * row whose action status is 2.
 */
package com.quadato.datamigration.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.meizu.common.widget.CircleProgressBar;
import com.meizu.common.widget.LoadingView;
import com.quadato.datamigration.R;
import com.quadato.datamigration.data.ActionBase;
import com.quadato.datamigration.data.ActionManager;
import com.quadato.datamigration.util.MzLog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Each row is bound at its own position, and every row reports the same item id.
 */
public class RetransAdapter extends RecyclerView.Adapter {
    private class ActionViewHolder extends BaseViewHolder {
        private ActionBase action;

        public ImageView icon;
        public TextView titleView; // action title.
        public TextView subtitleView;
        public CheckBox checkBox;
        public LoadingView loadingView;
        public ImageView arrowIcon;
        public CircleProgressBar progressBar;
        public ViewGroup container;
        public View divider;

        public LinearLayout expandPanel;

        public LinearLayout extraRowA;
        public LinearLayout extraRowB;

        public ActionViewHolder(View v) {
            super(v);
        }

        @Override
        public View getContentView() {
            return icon;
        }
    }

    private Context context;
    protected ActionManager dataStore;
    private LayoutInflater inflater;
    /**
     * Holds Object, but only ActionBase instances are added, which the cast in onBindViewHolder
     * relies on.
     */
    protected List<Object> items;

    public RetransAdapter(Context context, List<ActionBase> actions) {
        this.context = context;

        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dataStore = ActionManager.getInstance(this.context);

        loadItems(actions);
    }

    @SuppressLint("NewApi")
    private void loadItems(List<ActionBase> actions) {
        // The list is created even when actions is null, so getItemCount can return 0 instead of
        // failing.
        items = new ArrayList<Object>();
        if (actions == null) {
            return;
        }

        int size = actions.size();
        if (size > 0) {
            actions.stream().forEach(new Consumer<ActionBase>() {
                @Override
                public void accept(ActionBase action) {
                    // contains uses equals, so an action equal to one already listed is skipped.
                    if (action != null && !action.isCompleted() && !items.contains(action)) {
                        items.add(action);
                    }
                }
            });
        }
    }

    private void updateView(ActionViewHolder holder, boolean onlyIcon) {
        if (holder.action == null) {
            MzLog.debugWithTag("ActionBaseItemAdapter", "The action is null when update view.");
            return;
        }

        // With onlyIcon set, a row whose action is not hidden is left as it is. onBindViewHolder
        // always passes false, so a bind always reaches the full update.
        if (onlyIcon && !holder.action.isHidden()) {
            MzLog.debugWithTag("ActionBaseItemAdapter", "Only need update expandable item.");
            return;
        }

        ActionBase action = holder.action;
        // The value of getPriority is passed to setImageResource, so it must be a drawable
        // resource id.
        holder.icon.setImageResource(action.getPriority());
        holder.titleView.setText(action.getDisplayName());
        holder.checkBox.setChecked(action.isSelected());
        // Whether the checkbox can be toggled follows isAutoStart, while its checked state follows
        // isSelected.
        holder.checkBox.setEnabled(action.isAutoStart());

        // Padding and subtitle visibility are reset on every bind, so a recycled row does not keep
        // values set elsewhere.
        holder.titleView.setPadding(0, 0, 0, 0);
        holder.subtitleView.setVisibility(View.GONE);

        updateExpandState(holder);
    }

    private void updateExpandState(RecyclerView.ViewHolder holder) {
        ActionViewHolder viewHolder = (ActionViewHolder) holder;
        // Outside status 1 the extra rows keep whatever visibility they already had, which for a
        // recycled row may come from an earlier bind.
        if (dataStore.getStatus() == 1) {
            hideExtraRows(viewHolder);
        }
    }

    private void hideExtraRows(ActionViewHolder holder) {
        holder.extraRowA.setVisibility(View.GONE);
        holder.extraRowB.setVisibility(View.GONE);
    }

    public void refreshActionStatus() {
        if (items != null && items.size() > 0) {
            int size = items.size();
            for (int i = 0; i < size; i++) {
                Object item = items.get(i);
                // Only rows whose action has status 2 are rebound; all other rows keep their
                // current content.
                if (item instanceof ActionBase && ((ActionBase) item).getStatus() == 2) {
                    notifyItemChanged(i);
                }
            }
        }
    }

    @SuppressLint("NewApi")
    public void addItems(List<ActionBase> actions) {
        if (actions == null) {
            return;
        }

        int size = actions.size();
        // Additions are not reported to the adapter here.
        if (size > 0) {
            actions.stream().forEach(new Consumer<ActionBase>() {
                @Override
                public void accept(ActionBase action) {
                    // The same rules as loadItems apply, so the list never gains a null, completed
                    // or duplicate action.
                    if (action != null && !action.isCompleted() && !items.contains(action)) {
                        items.add(action);
                    }
                }
            });
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ActionBase action = (ActionBase) getItem(position);
        ActionViewHolder actionHolder = (ActionViewHolder) holder;
        actionHolder.action = action;

        updateView((ActionViewHolder) holder, false);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates without attaching to parent, as RecyclerView requires. Every child view is
        // looked up once here and reused on each bind.
        View view = inflater.inflate(R.layout.selected_expandable_child, parent, false);

        ActionViewHolder holder = new ActionViewHolder(view);
        holder.container = (ViewGroup) view.findViewById(R.id.container);
        holder.container.setClickable(true);
        holder.icon = (ImageView) view.findViewById(R.id.icon);
        holder.titleView = (TextView) view.findViewById(R.id.title);
        holder.subtitleView = (TextView) view.findViewById(R.id.subtitle);

        holder.extraRowA = (LinearLayout) view.findViewById(R.id.extra_row1);
        holder.expandPanel = (LinearLayout) view.findViewById(R.id.expand_panel);
        holder.checkBox = (CheckBox) view.findViewById(R.id.item_checkbox);

        holder.divider = view.findViewById(R.id.divider);
        holder.extraRowB = (LinearLayout) view.findViewById(R.id.extra_row);

        holder.arrowIcon = (ImageView) view.findViewById(R.id.arrow_icon);

        holder.progressBar = (CircleProgressBar) view.findViewById(R.id.action_progress);
        holder.loadingView = (LoadingView) view.findViewById(R.id.item_loading);

        return holder;
    }

    private Object getItem(int position) {
        // List.get throws for a position outside 0 to size - 1.
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }
}
