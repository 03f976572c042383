/*
 * Stand-in for flyme.support.v7.widget.ActionBarContextView of the Flyme appcompat library
 * (vendor library that no registry serves): the bar an action mode shows in place of the toolbar.
 */
package flyme.support.v7.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import actionmode.ActionMode2;
import flyme.support.v7.appcompat.R;

/**
 * Shows the running mode's close button, title, subtitle or custom view, and its visible menu
 * items as buttons (in the split bar when the mode was started split).
 */
public class ActionBarContextView extends LinearLayout {

    private final ImageButton mCloseButton;
    private final LinearLayout mTitleBlock;
    private final TextView mTitleView;
    private final TextView mSubtitleView;
    private final LinearLayout mCustomHolder;
    private final LinearLayout mMenuStrip;
    private ActionBarContainer mSplitView;
    private LinearLayout mSplitStrip;
    private ActionMode2 mMode;
    private boolean mSplitMode;
    private boolean mTitleOptional;

    public ActionBarContextView(Context context) {
        this(context, null);
    }

    public ActionBarContextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        mCloseButton = new ImageButton(context);
        mCloseButton.setImageResource(R.drawable.abc_ic_ab_back_material);
        mCloseButton.setBackground(null);
        mCloseButton.setContentDescription(context.getString(R.string.abc_action_mode_done));
        mCloseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ActionMode2 mode = mMode;
                if (mode != null && (mode.getCloseGuard() == null || mode.getCloseGuard().isEnabled())) {
                    mode.finish();
                }
            }
        });
        addView(mCloseButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        mTitleBlock = new LinearLayout(context);
        mTitleBlock.setOrientation(VERTICAL);
        mTitleView = new TextView(context);
        mTitleView.setTextAppearance(R.style.TextAppearance_AppCompat_Widget_ActionMode_Title);
        mTitleView.setSingleLine(true);
        mSubtitleView = new TextView(context);
        mSubtitleView.setTextAppearance(R.style.TextAppearance_AppCompat_Widget_ActionMode_Subtitle);
        mSubtitleView.setSingleLine(true);
        mSubtitleView.setVisibility(GONE);
        mTitleBlock.addView(mTitleView);
        mTitleBlock.addView(mSubtitleView);
        addView(mTitleBlock, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        mCustomHolder = new LinearLayout(context);
        mCustomHolder.setVisibility(GONE);
        addView(mCustomHolder, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));

        mMenuStrip = new LinearLayout(context);
        mMenuStrip.setOrientation(HORIZONTAL);
        addView(mMenuStrip, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Drops whatever mode the bar showed and hides it.
     */
    public void killMode() {
        mMode = null;
        mSplitMode = false;
        setCustomView(null);
        setTitle(null);
        setSubtitle(null);
        mMenuStrip.removeAllViews();
        if (mSplitStrip != null) {
            mSplitStrip.removeAllViews();
        }
        setVisibility(GONE);
    }

    public void initForMode(ActionMode2 mode) {
        mMode = mode;
        mSplitMode = false;
        showOverflowMenu();
    }

    /**
     * Like initForMode, with the menu items in the split bar.
     */
    public void initForSplitMode(ActionMode2 mode) {
        mMode = mode;
        mSplitMode = mSplitView != null;
        showOverflowMenu();
    }

    public void setSplitView(ActionBarContainer splitView) {
        mSplitView = splitView;
    }

    /**
     * Rebuilds the item buttons from the mode's menu. Returns false when no mode runs.
     */
    public boolean showOverflowMenu() {
        mMenuStrip.removeAllViews();
        if (mSplitStrip != null) {
            mSplitStrip.removeAllViews();
        }
        if (mMode == null) {
            return false;
        }
        LinearLayout strip = mMenuStrip;
        if (mSplitMode) {
            if (mSplitStrip == null) {
                mSplitStrip = new LinearLayout(getContext());
                mSplitStrip.setOrientation(HORIZONTAL);
                mSplitStrip.setGravity(Gravity.CENTER);
            }
            if (mSplitStrip.getParent() != mSplitView) {
                if (mSplitStrip.getParent() instanceof ViewGroup) {
                    ((ViewGroup) mSplitStrip.getParent()).removeView(mSplitStrip);
                }
                mSplitView.addView(mSplitStrip, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            strip = mSplitStrip;
        }
        final Menu menu = mMode.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            if (!item.isVisible()) {
                continue;
            }
            TextView button = new TextView(getContext());
            button.setText(item.getTitle());
            button.setEnabled(item.isEnabled());
            button.setGravity(Gravity.CENTER);
            int padding = Math.round(12 * getResources().getDisplayMetrics().density);
            button.setPadding(padding, 0, padding, 0);
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    menu.performIdentifierAction(item.getItemId(), 0);
                }
            });
            strip.addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }
        return true;
    }

    public void closeMode() {
        mMode = null;
        setVisibility(GONE);
        if (mSplitStrip != null) {
            mSplitStrip.removeAllViews();
        }
    }

    /**
     * Shows the bar for a starting mode and hides it for an ending one.
     */
    public void animateToVisibility(boolean shown, ActionMode2 mode) {
        setVisibility(shown ? VISIBLE : GONE);
    }

    public CharSequence getTitle() {
        return mTitleView.getText();
    }

    public void setTitle(CharSequence title) {
        mTitleView.setText(title);
        updateTitleBlock();
    }

    public CharSequence getSubtitle() {
        return mSubtitleView.getText();
    }

    public void setSubtitle(CharSequence subtitle) {
        mSubtitleView.setText(subtitle);
        mSubtitleView.setVisibility(TextUtils.isEmpty(subtitle) ? GONE : VISIBLE);
        updateTitleBlock();
    }

    /**
     * A custom view takes the place of the title block.
     */
    public void setCustomView(View view) {
        mCustomHolder.removeAllViews();
        if (view != null) {
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            mCustomHolder.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        mCustomHolder.setVisibility(view != null ? VISIBLE : GONE);
        updateTitleBlock();
    }

    public void setTitleOptional(boolean titleOptional) {
        mTitleOptional = titleOptional;
        updateTitleBlock();
    }

    public boolean isTitleOptional() {
        return mTitleOptional;
    }

    private void updateTitleBlock() {
        boolean hasCustom = mCustomHolder.getChildCount() > 0;
        boolean hasTitle = !TextUtils.isEmpty(mTitleView.getText()) || !TextUtils.isEmpty(mSubtitleView.getText());
        mTitleBlock.setVisibility(!hasCustom && (hasTitle || !mTitleOptional) ? VISIBLE : GONE);
    }
}
