/*
 * Shows migration actions in a RecyclerView as one checkable row for each action that is not
 * hidden, after marking where each group ends. Each bind fills the row's icon, title and subtitle,
 * then shows either a status view or an expanded toggle view; the choice depends on the manager's
 * select mode and this adapter's mode. A click on a row's toggle area goes through onActionClick.
 * That may show a confirm dialog or a toast, or it may defer the toggle until the hosting activity
 * grants authorization. The deferred holder waits in pendingHolder until toggleSpecialItem
 * consumes it, and every toggle a click makes is reported to the ActionUpdateCallback.
 */
package com.quadato.datamigration.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.meizu.common.widget.CircleProgressBar;
import com.meizu.common.widget.LoadingView;
import com.quadato.datamigration.R;
import com.quadato.datamigration.data.ActionBase;
import com.quadato.datamigration.data.ActionManager;
import com.quadato.datamigration.util.FileUtils;
import com.quadato.datamigration.util.MzLog;
import com.quadato.datamigration.util.SystemUtils;
import app.migration.MigrationConfig;
import app.migration.action.AppTransferAction;
import confirm.ConfirmAction;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * All rows use a single layout and holder type, and the rows come from the filtered mItems list
 * rather than from the list passed in.
 */
public class ActionBaseItemAdapter extends RecyclerView.Adapter {

    protected final static String TAG = "ActionBaseItemAdapter";

    protected ActionBase mSelectedAction;
    private Context mContext;
    /**
     * Receives the action and its new checked state each time a click toggles a row.
     */
    protected ActionUpdateCallback mListener;
    protected Animation mRotateAnim;
    protected ActionManager mActionManager;
    /**
     * True when MigrationConfig reports role 1; it makes the subtitle and the status icon use
     * their empty-data variants for actions with no data.
     */
    private boolean mIsCompat;
    private LayoutInflater mInflater;
    /**
     * Holder whose toggle waits for authorization; it holds one value, so a second deferred click
     * replaces the first before toggleSpecialItem runs.
     */
    private RecyclerView.ViewHolder pendingHolder = null;
    /**
     * Rows shown by the adapter, stored as Object although only ActionBase instances are added
     * here; it stays null if the constructor gets a null list.
     */
    protected List<Object> mItems;
    /**
     * Set only by the second constructor and 0 otherwise; the value 3 hides the subtitle and
     * forces the status view in place of the expanded toggle view.
     */
    private int mMode = 0;

    private class ActionViewHolder extends BaseViewHolder {

        /**
         * Action bound to this holder; it stays null until onBindViewHolder sets it, and
         * updateView returns early while it is null.
         */
        private ActionBase action;
        private String mSessionId;

        public ViewGroup parent;
        public ImageView icon;
        public TextView title;
        public TextView subtitle;
        public CheckBox checkBox;
        public View toggleShow;
        public LinearLayout toggleLayout;
        public LinearLayout expandLayout;
        public LinearLayout collapseLayout;
        public ImageView stateIcon;
        public LoadingView stateLoading;
        public CircleProgressBar processingProgressBar;
        /**
         * Set on bind to 2 for a child action and 1 otherwise.
         */
        public int viewType;


        public ActionViewHolder(View v) {
            super(v);
        }

        @Override
        public View getContentView() {
            return this.icon;
        }

        /**
         * Called once per holder in onCreateViewHolder; the listener reads the holder's action at
         * click time, so a recycled holder acts on whatever action was bound to it last.
         */
        public void bindListeners() {

            toggleLayout.setOnClickListener(checkboxClick);

        }
        public View.OnClickListener checkboxClick = new View.OnClickListener() {

            @Override
                public void onClick(View view) {
                onActionClick(action, ActionViewHolder.this);
            }
        };
    }

    /**
     * Keeps mode 0, so the subtitle is always shown and the expanded view depends on the select
     * mode alone.
     */
    public ActionBaseItemAdapter(Context context, List<ActionBase> actionList, ActionUpdateCallback listener) {

        mContext = context;
        mListener = listener;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mActionManager = ActionManager.getInstance(mContext);

        mRotateAnim = AnimationUtils.loadAnimation(mContext, R.anim.clockwise_refresh);
        LinearInterpolator lin = new LinearInterpolator();
        mRotateAnim.setInterpolator(lin);
        mIsCompat = MigrationConfig.getInstance(mContext).getRole() == 1;

        // A null list leaves mItems null and skips the group-end marking.
        setItems(actionList);
    }

    /**
     * Same setup as the other constructor, plus an explicit mode that bindSubtitle and
     * bindStatusViews check.
     */
    public ActionBaseItemAdapter(Context context, int mode, List<ActionBase> actionList,
                                 ActionUpdateCallback listener) {
        mContext = context;
        mListener = listener;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mActionManager = ActionManager.getInstance(mContext);

        mRotateAnim = AnimationUtils.loadAnimation(mContext, R.anim.clockwise_refresh);
        LinearInterpolator lin = new LinearInterpolator();
        mRotateAnim.setInterpolator(lin);
        mIsCompat = MigrationConfig.getInstance(mContext).getRole() == 1;

        mMode = mode;

        setItems(actionList);
    }

    /**
     * Builds a new list of the non-hidden actions in their input order. The stream and the loop
     * give the same result, for example [A hidden, B, C] becomes [B, C]. The previous mItems is
     * replaced without notifying the RecyclerView.
     */
    private void setItems(List<ActionBase> actions) {
        if (actions == null) {
            return;
        }
        mItems = new ArrayList<>();
        if (actions.size() > 0 && SystemUtils.isSdkAbove23()) {
            mItems.addAll(actions.stream().filter(new Predicate<ActionBase>() {
                @Override
                public boolean test(ActionBase action) {
                    return !action.isHidden();
                }
            }).collect(Collectors.toList()));
        } else {
            MzLog.debugWithTag(TAG, " is Android M or lower");
            if (actions.size() > 0) {
                for (ActionBase action : actions) {
                    if (!action.isHidden()) {
                        mItems.add(action);
                    }
                }
            }
        }
        // mark the last item of each group
        updateExpandFlags();
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside mItems.
     */
    public Object getItem(int position) {
        return mItems.get(position);
    }

    /**
     * Every row reports id 0, so ids cannot tell rows apart.
     */
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * Every row reports type 1, so onCreateViewHolder always inflates the same layout.
     */
    @Override
    public int getItemViewType(int position) {
        return 1;

    }

    /**
     * Passes alwaysNotify false so that non-expandable actions are drawn as well.
     */
    private void bindActionItem(ActionViewHolder h) {
        updateView(h, false);
    }

    /**
     * A ConfirmAction while the manager is not ready is not toggled here: the holder is saved and
     * the activity is asked for authorization, and toggleSpecialItem finishes the toggle later.
     * Any other case flips the checkbox at once and reports the new state.
     */
    private void toggleCheck(ActionBase action, RecyclerView.ViewHolder holder) {
        if (action instanceof ConfirmAction && !mActionManager.isReady()) {
            pendingHolder = holder;
            refreshParentActivity();
        } else {
            // Safe only because onCreateViewHolder creates nothing but ActionViewHolder.
            ActionViewHolder actionViewHolder = (ActionViewHolder) holder;
            boolean state = !actionViewHolder.checkBox.isChecked();
            actionViewHolder.checkBox.setChecked(state);
            mListener.onActionUpdated(action, state);
        }
    }

    /**
     * Completes a deferred toggle. It needs an action of type 525 and a pending holder. The
     * deferred toggle is applied once, then the pending holder is cleared.
     */
    public void toggleSpecialItem() {
        ActionBase action = mActionManager.getActionByType(525);
        if (action != null && pendingHolder != null) {
            ActionViewHolder viewHolder = (ActionViewHolder) pendingHolder;
            // Cleared before toggling, so a repeated call does nothing until another toggle is
            // deferred.
            pendingHolder = null;
            // The holder may have been recycled for another row while authorization ran, so its
            // action is compared before its checkbox is used.
            if (viewHolder.action == action) {
                boolean state = !viewHolder.checkBox.isChecked();
                viewHolder.checkBox.setChecked(state);
                mListener.onActionUpdated(action, state);
            } else {
                // The new state comes from the action itself, and the row is rebound through
                // notifyItemChanged so the recycled view is not touched.
                boolean state = !action.isSelected();
                mListener.onActionUpdated(action, state);
                int pos = findPosition(action);
                if (pos >= 0) {
                    notifyItemChanged(pos);
                }
            }
        }
    }

    /**
     * mContext must be an ActionBaseActivity; any other non-null context makes the cast throw
     * ClassCastException.
     */
    private void refreshParentActivity() {
        if (mContext != null) {
            ((ActionBaseActivity) mContext).requestAuthorization();
        }
    }

    /**
     * Returns -1 for a hidden action and adds nothing. Otherwise the action is appended unless the
     * list already contains it, and group ends are marked again. The result is the position of the
     * first row with the same type code, for example 1 after adding a type-519 action to [type
     * 518]. The RecyclerView is not notified, so the caller must notify it.
     */
    public int addAction(ActionBase action) {

        if (action.isHidden()) {
            MzLog.debugWithTag(TAG, "Action is hidden with name " + action.getDisplayName());
            return -1;
        }

        if (!mItems.contains(action)) {
            mItems.add(action);
        }
        refreshExpandFlags();
        return findPosition(action);

    }

    // removes every action that is not checked
    private void removeHiddenFrom(List<Object> list) {
        // i moves on only when nothing was removed, because removing shifts the next element into
        // slot i. For example [A unselected, B unselected, C selected] stays at i = 0 twice and
        // ends as [C].
        int i = 0;
        while (i < list.size()) {
            Object o = list.get(i);
            if (o != null && o instanceof ActionBase && !((ActionBase) o).isSelected()) {
                list.remove(i);
            } else {
                i++;
            }
        }
    }

    /**
     * Changes mItems without notifying the RecyclerView or marking group ends again.
     */
    public void pruneHiddenItems() {
        removeHiddenFrom(mItems);
    }

    /**
     * Linear scan that returns the first row whose action has this type, or -1 when none does.
     */
    public int findPositionByCode(int type) {
        for (int pos = 0; pos < getItemCount(); pos++) {
            Object item = getItem(pos);
            if (item != null && item instanceof ActionBase) {
                if (((ActionBase) item).getActionType() == type) {
                    return pos;
                }
            }
        }
        return -1;
    }

    /**
     * Matches by type code, not by identity, so two actions of the same type resolve to the first
     * one.
     */
    public int findPosition(ActionBase action) {
        return findPositionByCode(action.getActionType());
    }

    public void setSelectedAction(ActionBase action) {
        mSelectedAction = action;
    }

    /**
     * Rebinds only rows with status 2, the rows that showStatusState draws with a progress bar, so
     * their progress value is refreshed.
     */
    public void refreshInProgress() {
        if (mItems != null && mItems.size() > 0) {
            for (int i = 0; i < mItems.size(); i++) {
                Object item = mItems.get(i);
                if (item instanceof ActionBase) {
                    if (((ActionBase) item).getStatus() == 2) {
                        notifyItemChanged(i);
                    }
                }
            }
        }
    }

    /**
     * A ConfirmAction asks for confirmation only while confirmation is enabled and the manager is
     * not ready. Other actions ask once if they need confirmation, are blocked by a toast for
     * types 518, 519 and 520 until their data is ready, and otherwise toggle.
     */
    public void onActionClick(final ActionBase action, final RecyclerView.ViewHolder h) {

        if (action instanceof ConfirmAction) {
            if (mActionManager.isConfirmEnabled() && !mActionManager.isReady()) {
                showConfirmDialog(action.getConfirmMessage(), action, h);
            } else {
                toggleCheck(action, h);
            }
        } else {
            if (action.needsConfirm()) {
                // The flag is cleared before the dialog opens, so pressing cancel does not restore
                // it and the next click toggles without asking.
                action.setNeedsConfirm(false);
                showConfirmDialog(action.getConfirmMessage(), action, h);
            } else {
                int actionType = action.getActionType();
                if ((actionType == 518
                        || actionType == 520
                        || actionType == 519)
                        && !action.isDataReady()) {
                    MzLog.debugWithTag(TAG, " data is not ready, click on this");
                    Toast.makeText(mContext, R.string.biggroup_not_ready, Toast.LENGTH_SHORT).show();
                } else {
                    toggleCheck(action, h);
                }
            }
        }
    }

    /**
     * Fills the holder's action before binding because every later bind step reads holder.action;
     * a non-ActionBase item would leave the previous action in place.
     */
    public void onBindViewHolder(RecyclerView.ViewHolder h, int pos) {
        ActionViewHolder holder = (ActionViewHolder) h;
        Object item = getItem(pos);
        if (item instanceof ActionBase) {
            ActionBase action = (ActionBase) item;
            holder.action = action;
            // Cleared on every bind so a recycled holder keeps no session from its previous row.
            holder.mSessionId = null;
            holder.viewType = action.isChild() ? 2 : 1;
        }
        bindActionItem(holder);
    }

    /**
     * Ignores viewType, looks up the child views once per holder and attaches the click listener,
     * so binding only has to set values.
     */
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.action_base_item, parent, false);
        ActionViewHolder result = new ActionViewHolder(view);
        result.parent = view.findViewById(R.id.container);
        result.icon = (ImageView) view.findViewById(R.id.icon_app);
        result.title = (TextView) view.findViewById(R.id.app_title);
        result.subtitle = (TextView) view.findViewById(R.id.app_subtitle);

        result.expandLayout = (LinearLayout) view.findViewById(R.id.expanded_item_display);
        result.toggleLayout = view.findViewById(R.id.select_checker);
        result.checkBox = view.findViewById(R.id.item_checkbox);
        result.toggleShow = view.findViewById(R.id.action_divider);

        result.collapseLayout = (LinearLayout) view.findViewById(R.id.collapsed_item_display);
        result.stateIcon = (ImageView) view.findViewById(R.id.status_icon);
        result.processingProgressBar = (CircleProgressBar) view.findViewById(R.id.processing);
        result.stateLoading = (LoadingView) view.findViewById(R.id.loading);
        result.bindListeners();
        return result;
    }

    /**
     * Clears groupEnd on every action, then sets it on the action before each non-ActionBase row
     * and on the last row. For example, [A, B, C] leaves only C marked.
     */
    private void updateExpandFlags() {
        int size = mItems.size();
        for (int i = 0; i < size; i++) {
            Object o = mItems.get(i);
            if (o instanceof ActionBase) {
                ((ActionBase) o).setGroupEnd(false);
            } else {
                if(i > 0)
                ((ActionBase) mItems.get(i - 1)).setGroupEnd(true);
            }
        }
        if (size > 0) {
            ((ActionBase) mItems.get(size - 1)).setGroupEnd(true);
        }
    }

    /**
     * Same marking as updateExpandFlags, but public; addAction calls it after appending.
     */
    public void refreshExpandFlags() {
        int size = mItems.size();
        for (int i = 0; i < size; i++) {
            Object o = mItems.get(i);
            if (o instanceof ActionBase) {
                ((ActionBase) o).setGroupEnd(false);
            } else {
                if(i > 0) {
                    ((ActionBase) mItems.get(i - 1)).setGroupEnd(true);
                }
            }
        }
        if (size > 0) {
            ((ActionBase) mItems.get(size - 1)).setGroupEnd(true);
        }
    }

    /**
     * With alwaysNotify true, only expandable actions are rebound and the others keep their
     * current views.
     */
    public void updateView(ActionViewHolder holder, boolean alwaysNotify) {
        if (holder.action == null) {
            MzLog.debugWithTag(TAG, "The action is null when update view.");
            return;
        }
        if (alwaysNotify && !holder.action.isExpandable()) {
            MzLog.debugWithTag(TAG, "Only need update expandable item.");
            return;
        }
        // The action's getPriority value is used directly as the icon's drawable resource id.
        holder.icon.setImageResource(holder.action.getPriority());
        holder.title.setText(holder.action.getDisplayName());
        holder.checkBox.setChecked(holder.action.isSelected());
        holder.checkBox.setEnabled(holder.action.isEnabled());

        bindSubtitle(holder);
        bindStatusViews(holder);
    }

    /**
     * Checks run in this order: compat mode with empty data, then a positive total count shown
     * according to the load state, then data not ready, then empty data, and finally the
     * data-not-ready wording chosen by useSettingsWording. For example, count 5 with load state 1
     * and 3 selected gives the item-selected string with "3".
     */
    public void bindSubtitle(final RecyclerView.ViewHolder h) {
        ActionViewHolder holder = (ActionViewHolder) h;
        ActionBase action = holder.action;
        if (action == null) {
            MzLog.debugWithTag(TAG, "The action is null.");
            return;
        }

        final StringBuilder sb = new StringBuilder();
        int count = action.getTotalCount();

        if (mIsCompat && action.isDataEmpty()) {
            sb.append(mContext.getString(R.string.biggroup_restored_on_new_phone_check_desc));
        } else {
            if (count > 0) {
                int status = action.getLoadState();
                switch (status) {
                    case 0:
                        appendCountText(sb, action);
                        // Load state 0 appends the count text, then two spaces, then the formatted
                        // total size.
                        sb.append("  " + FileUtils.formatSize(action.getTotalLength()));
                        break;
                    case 1:
                        String selectedCount = String.valueOf(action.getSelectedCount());
                        sb.append(mContext.getString(R.string.biggroup_item_selected, selectedCount));
                        break;
                    case 2:
                        // Load state 2 shows only the size and then reaches the empty default; any
                        // other load state leaves the subtitle empty.
                        sb.append(FileUtils.formatSize(action.getTotalLength()));
                    default:
                }
            } else if (!action.isDataReady()) {
                sb.append(mContext.getString(R.string.biggroup_item_noselect));
            } else if (action.isDataEmpty()) {

                if (action instanceof AppTransferAction) {
                    sb.append(mContext.getString(R.string.biggroup_noapp_founded));
                } else {
                    sb.append(mContext.getString(R.string.biggroup_nodata_founded));
                }
            } else {
                if (SystemUtils.useSettingsWording()) {
                    sb.append(mContext.getString(R.string.biggroup_pref_not_ready, action.getDisplayName().toLowerCase()));
                } else {
                    sb.append(mContext.getString(R.string.biggroup_data_not_ready, action.getDisplayName().toLowerCase()));
                }
            }
        }

        // In mode 3 outside compat mode the built text is discarded, the subtitle is hidden and
        // the title padding is removed.
        if (mMode == 3 && !mIsCompat) {
            holder.subtitle.setVisibility(View.GONE);
            holder.title.setPadding(0, 0, 0, 0);
        } else {
            holder.subtitle.setText(sb.toString());
        }
    }

    /**
     * Select mode 1 shows "selected/total", for example "3/10" for 3 of 10, and any other mode
     * shows just "3". Types 518 and 519 use their own strings and all other types use the generic
     * selected string.
     */
    private void appendCountText(StringBuilder sb, ActionBase action) {
        int actionType = action.getActionType();
        int selectedProgress = mActionManager.getSelectMode();
        String selectedCount = selectedProgress == 1 ? action.getSelectedCount() + "/"
                + action.getTotalCount() : String.valueOf(action.getSelectedCount());
        switch (actionType) {
            case 518:
                sb.append(mContext.getString(R.string.biggroup_call_log_found,
                        selectedCount));
                break;
            case 519:
                sb.append(mContext.getString(R.string.biggroup_sms_count,
                        selectedCount));
                break;
            default:
                sb.append(mContext.getString(R.string.biggroup_item_selected, selectedCount));
                break;
        }
    }

    /**
     * OK goes through toggleCheck, so a ConfirmAction can still be deferred to authorization after
     * the user confirms; Cancel only closes the dialog.
     */
    private void showConfirmDialog(String message, final ActionBase action, final RecyclerView.ViewHolder holder) {
        ConfirmDialog dialog = new ConfirmDialog(mContext);
        DialogInterface.OnClickListener onButtonClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        toggleCheck(action, holder);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.dismiss();
                        break;
                    default:
                }
            }
        };
        dialog.setMessage(message);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, mContext.getString(android.R.string.ok),
                onButtonClick);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                mContext.getString(android.R.string.cancel), onButtonClick);
        dialog.show();
    }

    /**
     * The expanded view with a possibly clickable toggle is used only when the select mode is 1
     * and the adapter mode is not 3; every other case shows the status view with the row itself
     * clickable.
     */
    public void bindStatusViews(RecyclerView.ViewHolder h) {
        ActionViewHolder holder = (ActionViewHolder) h;
        if (mActionManager.getSelectMode() == 1) {
            if (mMode == 3) {
                showStatusState(holder);
                updateActionButton(holder, false);
            } else {
                showExpandedState(holder);
                updateActionButton(holder, true);
            }
        } else {
            showStatusState(holder);
            updateActionButton(holder, false);
        }
    }

    /**
     * The divider is shown only for an expandable action.
     */
    private void showExpandedState(ActionViewHolder holder) {
        holder.expandLayout.setVisibility(View.VISIBLE);
        holder.collapseLayout.setVisibility(View.GONE);
        if (!holder.action.isExpandable()) {
            holder.toggleShow.setVisibility(View.GONE);
        } else {
            holder.toggleShow.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The compat-empty check comes before status. Status 2 shows progress, 3 shows loading, 4
     * (complete, as ActionBase sets it) shows the complete icon and 1 (not begun) uses the
     * compat-empty icon. Any other status (5 failed) shows the failure icon.
     */
    private void showStatusState(ActionViewHolder holder) {
        holder.expandLayout.setVisibility(View.GONE);
        holder.collapseLayout.setVisibility(View.VISIBLE);
        int status = holder.action.getStatus();
        // Compat mode with empty data takes priority over any status and uses the same drawable id
        // as the status 1 branch.
        if (mIsCompat && holder.action.isDataEmpty()) {
            holder.stateIcon.setVisibility(View.VISIBLE);
            holder.processingProgressBar.setVisibility(View.GONE);
            holder.stateLoading.setVisibility(View.GONE);
            holder.stateIcon.setImageResource(2131230820);
        } else if (status == 2) {
            holder.stateIcon.setVisibility(View.GONE);
            holder.stateLoading.setVisibility(View.GONE);
            holder.processingProgressBar.setVisibility(View.VISIBLE);
            holder.processingProgressBar.setProgress(holder.action.getProgress());
            holder.processingProgressBar.setContentDescription(
                    mContext.getString(R.string.backuping));
        } else if (status == 3) {
            holder.processingProgressBar.setVisibility(View.GONE);
            holder.stateIcon.setVisibility(View.GONE);
            holder.stateLoading.setVisibility(View.VISIBLE);
        } else {
            holder.processingProgressBar.setVisibility(View.GONE);
            holder.stateLoading.setVisibility(View.GONE);
            holder.stateIcon.setVisibility(View.VISIBLE);
            if (status == 4) {

                holder.stateIcon.setImageResource(R.drawable.ic_action_complete);
                holder.stateIcon.setContentDescription(
                        mContext.getString(R.string.backuped));
            } else if (status == 1) {
                holder.stateIcon.setImageResource(2131230820);
            } else {
                holder.stateIcon.setImageResource(R.drawable.ic_action_not_complete);
                holder.stateIcon.setContentDescription(mContext.getString(R.string.backup_failed));
            }
        }
    }

    /**
     * When the action is enabled and alwaysShow is true, the row container stops taking clicks,
     * and the toggle area takes clicks and gets the list background only for an expandable action.
     * In every other case the container takes clicks, and the toggle area neither takes clicks nor
     * has a background.
     */
    private void updateActionButton(final ActionViewHolder holder, boolean alwaysShow) {
        final ActionBase action = holder.action;
        boolean disableToggle = (holder.action.isEnabled() && alwaysShow);
        if (disableToggle) {
            holder.parent.setClickable(false);
            if (holder.action.isExpandable()) {
                holder.toggleLayout.setClickable(true);
                holder.toggleLayout.setBackground(SystemUtils.getDrawableCompat(mContext, R.drawable.actionlist_background));
            } else {
                holder.toggleLayout.setClickable(false);
                holder.toggleLayout.setBackground(null);
            }
        } else {
            holder.parent.setClickable(true);
            holder.toggleLayout.setClickable(false);
            holder.toggleLayout.setBackground(null);
        }
    }

}
