/*
 * Shows ICloudAction rows in a RecyclerView. Each row has an icon, title, checkbox and count text,
 * plus a status area that switches between an idle layout, a loading view, a progress bar and a
 * result icon according to the action's load and download status. setActions installs the first
 * list with a range insert and later lists through a DiffUtil pass that keys rows by action type.
 * onBindViewHolder stores the row's action in its holder, then runs bindActionView and
 * bindActionSize in that order, and the second overwrites the count text the first set.
 */
package ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.meizu.common.widget.CircleProgressBar;
import com.meizu.common.widget.LoadingView;
import com.quadato.datamigration.R;
import com.quadato.datamigration.ui.BaseViewHolder;
import com.quadato.datamigration.util.FileUtils;
import com.quadato.datamigration.util.MzLog;

import action.ICloudAction;

import java.util.List;

/**
 * Item adapter for actions.
 */
public class ICloudActionItemAdapter extends RecyclerView.Adapter {

    /**
     * Null until the first setActions; getItem and getItemCount treat null as no rows.
     */
    protected List<ICloudAction> actions;

    private LayoutInflater inflater;
    private Context context;

    public ICloudActionItemAdapter(Context context) {
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * newActions must not be null. Passing the list instance already held, after changing it in
     * place, makes DiffUtil compare that list with itself and dispatch nothing, so updates need a
     * new list.
     */
    public void setActions(final List<ICloudAction> newActions) {
        if (this.actions == null) {
            this.actions = newActions;
            notifyItemRangeInserted(0, newActions.size());
        } else {
            // calculateDiff runs synchronously on the caller's thread and reads the old list
            // through the actions field. The field may be replaced only after calculateDiff
            // returns, and must be replaced before dispatchUpdatesTo, whose notifications make the
            // RecyclerView call getItemCount.
            DiffUtil.DiffResult result = DiffUtil.calculateDiff(new DiffUtil.Callback() {
                @Override
                public int getOldListSize() {
                    return actions.size();
                }

                @Override
                public int getNewListSize() {
                    return newActions.size();
                }

                @Override
                public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {

                    MzLog.debugWithTag("ICloudActionItemAdapter", " areItemsTheSame");
                    // Rows are matched by action type alone, so two actions of the same type in
                    // one list count as the same row.
                    return
                            actions.get(oldItemPosition).getActionType() ==
                                    newActions.get(newItemPosition).getActionType();
                }

                @Override
                public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {

                    ICloudAction newAction = newActions.get(newItemPosition);
                    ICloudAction oldAction = actions.get(oldItemPosition);
                    MzLog.debugWithTag("ICloudActionItemAdapter", " areContentsTheSame " + "newAction " + newAction + " oldAction " +
                            oldAction);

                    // Only these eight fields decide whether a matched row is rebound; a change to
                    // the title or icon alone is not noticed.
                    return (newAction.getActionType() == oldAction.getActionType() &&
                            newAction.isSelected() == oldAction.isSelected() &&
                            newAction.isEnabled() == oldAction.isEnabled() &&
                            newAction.getItemCount() == oldAction.getItemCount() &&
                            newAction.getTotalLen() == oldAction.getTotalLen() &&
                            newAction.getLoadStatus() == oldAction.getLoadStatus() &&
                            newAction.getDownloadStatus() == oldAction.getDownloadStatus() &&
                            newAction.getDownloadedLen() == oldAction.getDownloadedLen()
                    );
                }
            });

            this.actions = newActions;
            result.dispatchUpdatesTo(this);
        }
    }

    /**
     * A null action returns early and leaves the row showing whatever it was last bound to.
     */
    public void bindActionView(ActionViewHolder holder) {
        if (holder.action == null) {
            MzLog.debugWithTag("ICloudActionItemAdapter", "The action is null when update view.");
            return;
        }

        MzLog.debugWithTag("ICloudActionItemAdapter", " holder.mAction " + String.valueOf(holder.action));
        holder.icon.setImageResource(holder.action.getIconRes());
        holder.titleView.setText(holder.action.getTitle());
        holder.checkBox.setChecked(holder.action.isSelected());
        holder.checkBox.setEnabled(holder.action.isEnabled());
        holder.countView.setText("count " + holder.action.getItemCount());

        // status: 0 shows the loading view, -1 the warning icon
        if (holder.action.getLoadStatus() == 0) {
            holder.idleLayout.setVisibility(View.GONE);
            holder.progressLayout.setVisibility(View.VISIBLE);
            holder.statusIcon.setVisibility(View.GONE);
            holder.loadingView.setVisibility(View.VISIBLE);
            holder.progressBar.setVisibility(View.GONE);

        } else if (holder.action.getLoadStatus() == -1) {
            holder.idleLayout.setVisibility(View.GONE);
            holder.progressLayout.setVisibility(View.VISIBLE);
            holder.loadingView.setVisibility(View.GONE);
            holder.progressBar.setVisibility(View.GONE);
            holder.statusIcon.setVisibility(View.VISIBLE);
            holder.statusIcon.setImageResource(R.drawable.icloud_warn_unfinished);
        } else {
            // Any load status other than 0 or -1 shows the idle layout and hides the progress
            // layout.
            holder.idleLayout.setVisibility(View.VISIBLE);
            holder.progressLayout.setVisibility(View.GONE);
        }

        // mode: 1 shows the progress bar, -1 and 2 a result icon
        if (holder.action.getDownloadStatus() == 0) {
            return;
        }

        switch (holder.action.getDownloadStatus()) {
            case -1:
            case 2:
                // Both results share one layout and differ only in the icon: the complete icon for
                // 2 and the warning icon for -1.
                holder.idleLayout.setVisibility(View.GONE);
                holder.progressLayout.setVisibility(View.VISIBLE);
                holder.loadingView.setVisibility(View.GONE);
                holder.progressBar.setVisibility(View.GONE);
                holder.statusIcon.setVisibility(View.VISIBLE);
                holder.statusIcon.setImageResource(
                        holder.action.getDownloadStatus() == 2 ? R.drawable.icloud_complete_unfinished :
                                R.drawable.icloud_warn_unfinished);
                break;

            case 1:
                holder.idleLayout.setVisibility(View.GONE);
                holder.progressLayout.setVisibility(View.VISIBLE);
                holder.statusIcon.setVisibility(View.GONE);
                holder.loadingView.setVisibility(View.GONE);
                holder.progressBar.setVisibility(View.VISIBLE);
                // The bar's maximum is the total size and its position is the progress, both
                // divided by the same factor so they fit an int, so progress is shown against the size.
                long scale = holder.action.getTotalLen() / Integer.MAX_VALUE + 1;
                // e.g. totalLen 5,000,000,000 gives scale 5,000,000,000 / 2,147,483,647 + 1 = 3,
                // so the max is 1,666,666,666 and 2,500,000,000 downloaded shows as 833,333,333.
                // Any total up to Integer.MAX_VALUE gives scale 1, and the +1 keeps the divisor
                // from ever being zero.
                holder.progressBar.setMax((int) (holder.action.getTotalLen() / scale));
                holder.progressBar.setProgress((int) (holder.action.getDownloadedLen() / scale));
                break;

            // Other download statuses leave the load-status layout in place.
            default:
                break;
        }
    }

    /**
     * Unlike bindActionView it has no null check, so holder.action must be set. Type 0 shows two
     * spaces and the formatted total size, type 1 shows the item count through the count_item
     * string, and any other type gets an empty text.
     */
    public void bindActionSize(ActionViewHolder holder) {

        StringBuilder sb = new StringBuilder();
        switch (holder.action.getActionType()) {
            case 0:
                sb.append("  ").append(FileUtils.formatSize(holder.action.getTotalLen()));
                break;

            case 1:
                final String count = String.valueOf(holder.action.getItemCount());
                sb.append(context.getString(R.string.count_item, count));
                break;

            default:
                break;
        }
        holder.countView.setText(sb.toString());
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MzLog.debugWithTag("ICloudActionItemAdapter", " onBindViewHolder " + position);
        ActionViewHolder viewHolder = (ActionViewHolder) holder;
        // The holder keeps its action so that both bind methods read from it; getItem returns
        // Object, hence the cast.
        viewHolder.action = (ICloudAction) getItem(position);
        bindActionView(viewHolder);
        bindActionSize(viewHolder);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View item_action = inflater.inflate(R.layout.item_backup_cloud_action, parent, false);
        ActionViewHolder holder = new ActionViewHolder(item_action);
        holder.container = item_action.findViewById(R.id.action);
        holder.icon = item_action.findViewById(R.id.action_icon);
        holder.titleView = item_action.findViewById(R.id.action_title);
        holder.countView = item_action.findViewById(R.id.action_count);
        holder.idleLayout = item_action.findViewById(R.id.idle_view);
        holder.extraLayout = item_action.findViewById(R.id.extra_view);
        holder.checkBox = item_action.findViewById(R.id.item_checkbox);
        holder.progressLayout = item_action.findViewById(R.id.progress_view);
        holder.statusIcon = item_action.findViewById(R.id.status_icon);
        holder.progressBar = item_action.findViewById(R.id.progress_bar);
        holder.loadingView = item_action.findViewById(R.id.loading_view);
        View size_view = item_action.findViewById(R.id.size_view);

        size_view.setVisibility(View.GONE);

        return holder;
    }

    /**
     * Returns null before the first setActions; a position past the end throws from List.get.
     */
    public Object getItem(int position) {
        return actions == null ? null : actions.get(position);
    }

    @Override
    public int getItemCount() {
        return actions == null ? 0 : actions.size();
    }

    /**
     * action is set in onBindViewHolder, while the view fields are filled once in
     * onCreateViewHolder.
     */
    private class ActionViewHolder extends BaseViewHolder {
        private ICloudAction action;
        public ViewGroup container;
        public ImageView icon;
        public TextView titleView;
        public TextView countView;
        public LinearLayout idleLayout;
        public LinearLayout extraLayout;
        public CheckBox checkBox;
        public LinearLayout progressLayout;
        public ImageView statusIcon;
        public com.meizu.common.widget.CircleProgressBar progressBar;
        public LoadingView loadingView;

        public ActionViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * Returns the icon as the holder's content view.
         */
        @Override
        public View getContentView() {
            return icon;
        }
    }
}
