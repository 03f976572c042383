/*
 * Stand-in for flyme.support.v7.widget.MzRecyclerView of the Flyme appcompat library (vendor
 * library that no registry serves): a RecyclerView with list-style item clicks and check states,
 * after the platform ListView's choice modes. The short names (c_2, l_2, C0, S0, d0, Z0, R0) are
 * the names the tree calls.
 */
package flyme.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.LongSparseArray;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.HapticFeedbackConstants;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Checkable;

import androidx.recyclerview.widget.RecyclerView;

import flyme.support.v7.appcompat.R;

/**
 * Choice modes: 1 single, 2 multiple, 4 multiple in an action mode that a long press starts, 5
 * multiple in an action mode that runs as long as the list is shown. While the action mode runs,
 * a tap toggles the row and is not passed on as an item click. A row shows its state through the
 * Checkable row view and the Checkable child with id android.R.id.checkbox, and as its activated
 * state.
 */
public class MzRecyclerView extends RecyclerView {

    public static final int CHOICE_MODE_NONE = 0;
    public static final int CHOICE_MODE_SINGLE = 1;
    public static final int CHOICE_MODE_MULTIPLE = 2;
    public static final int CHOICE_MODE_MULTIPLE_MODAL = 4;
    public static final int CHOICE_MODE_MULTIPLE_MODAL_ALWAYS = 5;

    private int mChoiceMode = CHOICE_MODE_NONE;
    private SparseBooleanArray mCheckStates;
    private LongSparseArray<Integer> mCheckedIdStates;
    private int mCheckedItemCount;
    private ActionMode mChoiceActionMode;
    private MultiChoiceModeWrapper mMultiChoiceModeCallback;
    private OnItemClickListener mOnItemClickListener;

    private boolean mDragSelectionEnabled;
    private final int mTouchSlop;
    private int mDragStartPosition = NO_POSITION;
    private boolean mDragTargetState;
    private float mDragDownY;
    private boolean mDragging;

    private final View.OnClickListener mItemClickHook = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = getChildAdapterPosition(v);
            if (position != NO_POSITION) {
                performItemClick(v, position, itemId(position));
            }
        }
    };

    private final View.OnLongClickListener mItemLongClickHook = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            int position = getChildAdapterPosition(v);
            return position != NO_POSITION && performItemLongClick(v, position);
        }
    };

    public MzRecyclerView(Context context) {
        this(context, null);
    }

    public MzRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MzRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    private boolean isModal() {
        return mChoiceMode == CHOICE_MODE_MULTIPLE_MODAL || mChoiceMode == CHOICE_MODE_MULTIPLE_MODAL_ALWAYS;
    }

    private long itemId(int position) {
        Adapter<?> adapter = getAdapter();
        return adapter != null && position < adapter.getItemCount() ? adapter.getItemId(position) : NO_ID;
    }

    private boolean isSelectable(int position) {
        Adapter<?> adapter = getAdapter();
        if (adapter == null || position < 0 || position >= adapter.getItemCount()) {
            return false;
        }
        return !(adapter instanceof c_2) || ((c_2<?>) adapter).isSelectable(position);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        super.setAdapter(adapter);
        clearChoices();
        if (mChoiceMode != CHOICE_MODE_NONE && adapter != null && adapter.hasStableIds() && mCheckedIdStates == null) {
            mCheckedIdStates = new LongSparseArray<>();
        }
    }

    public void setChoiceMode(int choiceMode) {
        mChoiceMode = choiceMode;
        if (mChoiceActionMode != null) {
            mChoiceActionMode.finish();
            mChoiceActionMode = null;
        }
        if (mChoiceMode != CHOICE_MODE_NONE) {
            if (mCheckStates == null) {
                mCheckStates = new SparseBooleanArray(0);
            }
            Adapter<?> adapter = getAdapter();
            if (mCheckedIdStates == null && adapter != null && adapter.hasStableIds()) {
                mCheckedIdStates = new LongSparseArray<>(0);
            }
        }
        hookVisibleItems();
        startAlwaysOnModeLater();
    }

    public void setMultiChoiceModeListener(l_2 listener) {
        if (mMultiChoiceModeCallback == null) {
            mMultiChoiceModeCallback = new MultiChoiceModeWrapper();
        }
        mMultiChoiceModeCallback.setWrapped(listener);
        startAlwaysOnModeLater();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
        hookVisibleItems();
    }

    /**
     * With it on, a drag that starts on a row's check box sets every row it passes over to the
     * state the first row takes.
     */
    public void setEnableDragSelection(boolean enabled) {
        mDragSelectionEnabled = enabled;
    }

    public int getCheckedItemCount() {
        return mCheckedItemCount;
    }

    /** isItemChecked */
    public boolean C0(int position) {
        return mChoiceMode != CHOICE_MODE_NONE && mCheckStates != null && mCheckStates.get(position);
    }

    /** setItemChecked */
    public void S0(int position, boolean value) {
        if (mChoiceMode == CHOICE_MODE_NONE) {
            return;
        }
        if (value && isModal() && mChoiceActionMode == null) {
            startChoiceActionMode();
        }
        if (mChoiceMode == CHOICE_MODE_MULTIPLE || isModal()) {
            setCheckedInternal(position, value);
            if (mChoiceActionMode != null) {
                mMultiChoiceModeCallback.onItemCheckedStateChanged(mChoiceActionMode, position, itemId(position), value);
            }
        } else {
            setSingleChecked(position, value);
        }
        updateOnScreenCheckedViews();
    }

    /** checkedAll: checks every selectable row */
    public void d0() {
        if (mChoiceMode == CHOICE_MODE_NONE || mChoiceMode == CHOICE_MODE_SINGLE) {
            return;
        }
        Adapter<?> adapter = getAdapter();
        int count = adapter != null ? adapter.getItemCount() : 0;
        for (int i = 0; i < count; i++) {
            if (isSelectable(i)) {
                setCheckedInternal(i, true);
            }
        }
        updateOnScreenCheckedViews();
    }

    /** unCheckedAll */
    public void Z0() {
        if (mCheckStates != null) {
            mCheckStates.clear();
        }
        if (mCheckedIdStates != null) {
            mCheckedIdStates.clear();
        }
        mCheckedItemCount = 0;
        updateOnScreenCheckedViews();
    }

    /**
     * Shows the rows' check states again; with rebind set the rows are bound anew first.
     */
    public void R0(RecyclerView list, boolean rebind) {
        if (rebind && list.getAdapter() != null) {
            list.getAdapter().notifyDataSetChanged();
        }
        if (list instanceof MzRecyclerView) {
            ((MzRecyclerView) list).updateOnScreenCheckedViews();
        }
    }

    /**
     * Ids of the checked rows; empty unless the adapter has stable ids.
     */
    public long[] getCheckedItemIds() {
        if (mChoiceMode == CHOICE_MODE_NONE || mCheckedIdStates == null) {
            return new long[0];
        }
        long[] ids = new long[mCheckedIdStates.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = mCheckedIdStates.keyAt(i);
        }
        return ids;
    }

    /**
     * Adapter position of the first row on screen, or NO_POSITION.
     */
    public int getFirstPosition() {
        return getChildCount() > 0 ? getChildAdapterPosition(getChildAt(0)) : NO_POSITION;
    }

    public int getLastPosition() {
        return getChildCount() > 0 ? getChildAdapterPosition(getChildAt(getChildCount() - 1)) : NO_POSITION;
    }

    public int getCount() {
        Adapter<?> adapter = getAdapter();
        return adapter != null ? adapter.getItemCount() : 0;
    }

    private void clearChoices() {
        if (mCheckStates != null) {
            mCheckStates.clear();
        }
        if (mCheckedIdStates != null) {
            mCheckedIdStates.clear();
        }
        mCheckedItemCount = 0;
    }

    private void setCheckedInternal(int position, boolean value) {
        boolean old = mCheckStates.get(position);
        mCheckStates.put(position, value);
        Adapter<?> adapter = getAdapter();
        if (mCheckedIdStates != null && adapter != null && adapter.hasStableIds()) {
            long id = itemId(position);
            if (value) {
                mCheckedIdStates.put(id, position);
            } else {
                mCheckedIdStates.delete(id);
            }
        }
        if (old != value) {
            mCheckedItemCount += value ? 1 : -1;
        }
    }

    private void setSingleChecked(int position, boolean value) {
        if (!value && !mCheckStates.get(position)) {
            return;
        }
        clearChoices();
        if (value) {
            mCheckStates.put(position, true);
            if (mCheckedIdStates != null && getAdapter() != null && getAdapter().hasStableIds()) {
                mCheckedIdStates.put(itemId(position), position);
            }
            mCheckedItemCount = 1;
        }
    }

    /**
     * A tap on a row: toggles it in multiple choice (or while the action mode runs), checks it in
     * single choice, otherwise reaches the item click listener.
     */
    boolean performItemClick(View view, int position, long id) {
        boolean dispatch = true;
        if (mChoiceMode != CHOICE_MODE_NONE && isSelectable(position)) {
            if (mChoiceMode == CHOICE_MODE_MULTIPLE || (isModal() && mChoiceActionMode != null)) {
                boolean checked = !mCheckStates.get(position, false);
                setCheckedInternal(position, checked);
                if (mChoiceActionMode != null) {
                    mMultiChoiceModeCallback.onItemCheckedStateChanged(mChoiceActionMode, position, id, checked);
                    dispatch = false;
                }
            } else if (mChoiceMode == CHOICE_MODE_SINGLE) {
                setSingleChecked(position, true);
            }
            updateOnScreenCheckedViews();
        }
        if (dispatch && mOnItemClickListener != null) {
            playSoundEffect(SoundEffectConstants.CLICK);
            mOnItemClickListener.onItemClick(this, view, position, id);
            return true;
        }
        return !dispatch;
    }

    /**
     * In choice mode 4 a long press starts the action mode with the pressed row checked.
     */
    boolean performItemLongClick(View view, int position) {
        if (mChoiceMode == CHOICE_MODE_MULTIPLE_MODAL && mChoiceActionMode == null && isSelectable(position)) {
            startChoiceActionMode();
            if (mChoiceActionMode != null) {
                S0(position, true);
                performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            }
            return true;
        }
        return false;
    }

    private void startChoiceActionMode() {
        if (mChoiceActionMode == null && mMultiChoiceModeCallback != null
                && mMultiChoiceModeCallback.hasWrapped() && isAttachedToWindow()) {
            mChoiceActionMode = startActionMode(mMultiChoiceModeCallback);
        }
    }

    /**
     * Choice mode 5 enters its action mode once the list is on screen.
     */
    private void startAlwaysOnModeLater() {
        if (mChoiceMode == CHOICE_MODE_MULTIPLE_MODAL_ALWAYS && isAttachedToWindow()) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (mChoiceMode == CHOICE_MODE_MULTIPLE_MODAL_ALWAYS) {
                        startChoiceActionMode();
                    }
                }
            });
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startAlwaysOnModeLater();
    }

    @Override
    public void onChildAttachedToWindow(View child) {
        super.onChildAttachedToWindow(child);
        hookItem(child);
        int position = getChildAdapterPosition(child);
        if (position != NO_POSITION) {
            applyCheckState(child, position);
        }
    }

    private void hookVisibleItems() {
        for (int i = 0; i < getChildCount(); i++) {
            hookItem(getChildAt(i));
        }
    }

    /**
     * Gives a row the list's click and long-click handling, unless the row handles clicks itself.
     */
    private void hookItem(View child) {
        if (mChoiceMode == CHOICE_MODE_NONE && mOnItemClickListener == null) {
            return;
        }
        if (child.getTag(R.id.mz_recycler_item_hooked) == null && child.hasOnClickListeners()) {
            return;
        }
        child.setOnClickListener(mItemClickHook);
        child.setOnLongClickListener(mItemLongClickHook);
        child.setTag(R.id.mz_recycler_item_hooked, Boolean.TRUE);
    }

    void applyCheckState(View itemView, int position) {
        if (mChoiceMode == CHOICE_MODE_NONE) {
            return;
        }
        boolean checked = C0(position);
        if (itemView instanceof Checkable) {
            ((Checkable) itemView).setChecked(checked);
        }
        View box = itemView.findViewById(android.R.id.checkbox);
        if (box instanceof Checkable && box != itemView) {
            ((Checkable) box).setChecked(checked);
        }
        itemView.setActivated(checked);
    }

    private void updateOnScreenCheckedViews() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int position = getChildAdapterPosition(child);
            if (position != NO_POSITION) {
                applyCheckState(child, position);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (trackDragSelection(e)) {
            return true;
        }
        return super.onInterceptTouchEvent(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (mDragging) {
            trackDragSelection(e);
            return true;
        }
        return super.onTouchEvent(e);
    }

    /**
     * Follows a drag that started on a check box while the action mode runs; returns true once
     * the drag has taken over the gesture.
     */
    private boolean trackDragSelection(MotionEvent e) {
        if (!mDragSelectionEnabled || mChoiceActionMode == null) {
            mDragging = false;
            return false;
        }
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                mDragging = false;
                mDragStartPosition = NO_POSITION;
                View child = findChildViewUnder(e.getX(), e.getY());
                View box = child != null ? child.findViewById(android.R.id.checkbox) : null;
                if (box != null) {
                    int[] boxLoc = new int[2];
                    int[] listLoc = new int[2];
                    box.getLocationInWindow(boxLoc);
                    getLocationInWindow(listLoc);
                    float x = e.getX() + listLoc[0];
                    if (x >= boxLoc[0] && x <= boxLoc[0] + box.getWidth()) {
                        int position = getChildAdapterPosition(child);
                        if (position != NO_POSITION && isSelectable(position)) {
                            mDragStartPosition = position;
                            mDragTargetState = !C0(position);
                            mDragDownY = e.getY();
                        }
                    }
                }
                return false;
            }
            case MotionEvent.ACTION_MOVE: {
                if (mDragStartPosition == NO_POSITION) {
                    return false;
                }
                if (!mDragging && Math.abs(e.getY() - mDragDownY) > mTouchSlop) {
                    mDragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (mDragging) {
                    View child = findChildViewUnder(e.getX(), e.getY());
                    int current = child != null ? getChildAdapterPosition(child) : NO_POSITION;
                    if (current != NO_POSITION) {
                        int from = Math.min(mDragStartPosition, current);
                        int to = Math.max(mDragStartPosition, current);
                        for (int i = from; i <= to; i++) {
                            if (isSelectable(i) && C0(i) != mDragTargetState) {
                                S0(i, mDragTargetState);
                            }
                        }
                    }
                }
                return mDragging;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                boolean wasDragging = mDragging;
                mDragging = false;
                mDragStartPosition = NO_POSITION;
                return wasDragging;
            }
            default:
                return mDragging;
        }
    }

    /**
     * Passes the action mode's calls to the list's listener and ends the choice when the mode
     * ends.
     */
    private class MultiChoiceModeWrapper implements l_2 {
        private l_2 mWrapped;

        void setWrapped(l_2 wrapped) {
            mWrapped = wrapped;
        }

        boolean hasWrapped() {
            return mWrapped != null;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            if (mWrapped.onCreateActionMode(mode, menu)) {
                setLongClickable(false);
                return true;
            }
            return false;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return mWrapped.onPrepareActionMode(mode, menu);
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return mWrapped.onActionItemClicked(mode, item);
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            mWrapped.onDestroyActionMode(mode);
            mChoiceActionMode = null;
            clearChoices();
            updateOnScreenCheckedViews();
            setLongClickable(true);
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
            mWrapped.onItemCheckedStateChanged(mode, position, id, checked);
        }
    }

    /**
     * The list's adapter: it says which rows can be checked, and its onBindViewHolder shows the
     * row's check state.
     */
    public abstract static class c_2<VH extends ViewHolder> extends Adapter<VH> {
        private MzRecyclerView mList;

        /**
         * Rows that are not selectable are never checked by select-all or a tap.
         */
        public boolean isSelectable(int position) {
            return true;
        }

        @Override
        public void onBindViewHolder(VH holder, int position) {
            if (mList != null) {
                mList.applyCheckState(holder.itemView, position);
            }
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            if (recyclerView instanceof MzRecyclerView) {
                mList = (MzRecyclerView) recyclerView;
            }
        }

        @Override
        public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
            if (recyclerView == mList) {
                mList = null;
            }
        }
    }

    /**
     * Told about a tap on a row that the choice handling did not take.
     */
    public interface OnItemClickListener {
        void onItemClick(RecyclerView parent, View view, int position, long id);
    }

    /**
     * The multi-choice action mode's callback, also told when a row's check state changes.
     */
    public interface l_2 extends ActionMode.Callback {
        void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked);
    }
}
