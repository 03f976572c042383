/*
 * Stand-in for flyme.support.v7.widget.TwoStateTextView of the Flyme appcompat library (vendor
 * library that no registry serves): the "select all" control of a multi-choice bar.
 */
package flyme.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import flyme.support.v7.appcompat.R;

/**
 * Reads "Select all" until every item is selected, then "Deselect all".
 */
public class TwoStateTextView extends TextView {

    private int mTotalCount;
    private int mSelectedCount;

    public TwoStateTextView(Context context) {
        this(context, null);
    }

    public TwoStateTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        updateState();
    }

    public void setTotalCount(int totalCount) {
        mTotalCount = totalCount;
        updateState();
    }

    public void setSelectedCount(int selectedCount) {
        mSelectedCount = selectedCount;
        updateState();
    }

    private void updateState() {
        boolean allSelected = mTotalCount > 0 && mSelectedCount >= mTotalCount;
        setSelected(allSelected);
        setText(allSelected ? R.string.mz_action_bar_multi_choice_select_all_cancel
                : R.string.mz_action_bar_multi_choice_select_all);
    }
}
