/*
 * Stand-in for flyme.support.v7.widget.MultiChoiceView of the Flyme appcompat library (vendor
 * library that no registry serves): the bar an action mode shows while items are being chosen.
 */
package flyme.support.v7.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import flyme.support.v7.appcompat.R;

/**
 * Close item on the left, title in the middle, select-all item on the right.
 */
public class MultiChoiceView extends LinearLayout {

    private final TextView mCloseItem;
    private final TextView mTitleView;
    private final TwoStateTextView mSelectAllItem;

    public MultiChoiceView(Context context) {
        this(context, null);
    }

    public MultiChoiceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int padding = Math.round(12 * getResources().getDisplayMetrics().density);

        mCloseItem = new TextView(context);
        mCloseItem.setText(R.string.mz_action_bar_multi_choice_cancel);
        mCloseItem.setPadding(padding, padding, padding, padding);
        addView(mCloseItem, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        mTitleView = new TextView(context);
        mTitleView.setText(R.string.mz_action_bar_multi_choice_title);
        mTitleView.setGravity(Gravity.CENTER);
        mTitleView.setSingleLine(true);
        mTitleView.setEllipsize(TextUtils.TruncateAt.END);
        addView(mTitleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        mSelectAllItem = new TwoStateTextView(context);
        mSelectAllItem.setPadding(padding, padding, padding, padding);
        addView(mSelectAllItem, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public View getCloseItemView() {
        return mCloseItem;
    }

    public View getSelectAllView() {
        return mSelectAllItem;
    }

    public void setTitle(CharSequence title) {
        mTitleView.setText(title);
    }

    public void setOnCloseItemClickListener(OnClickListener listener) {
        mCloseItem.setOnClickListener(listener);
    }

    public void setOnSelectAllItemClickListener(OnClickListener listener) {
        mSelectAllItem.setOnClickListener(listener);
    }
}
