/*
 * Stand-in for flyme.support.v7.widget.Toolbar of the Flyme appcompat library (vendor library
 * that no registry serves): an up button, a title and subtitle, an optional custom view and an
 * optional tab strip, driven through the DecorToolbar it hands out.
 */
package flyme.support.v7.widget;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.view.menu.ActionMenuItem;
import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorCompat;
import androidx.core.view.ViewPropertyAnimatorListenerAdapter;

import flyme.support.v7.appcompat.R;

/**
 * The action bar's toolbar. A tap on the up button reaches the activity as the home menu item,
 * as on the platform action bar.
 */
public class Toolbar extends LinearLayout {

    private final ImageButton mNavButton;
    private final ImageView mLogoView;
    private final LinearLayout mTitleBlock;
    private final TextView mTitleView;
    private final TextView mSubtitleView;
    private final LinearLayout mCustomHolder;
    private ToolbarWrapper mWrapper;

    public Toolbar(Context context) {
        this(context, null);
    }

    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int padding = Math.round(8 * getResources().getDisplayMetrics().density);
        setPadding(padding, 0, padding, 0);

        mNavButton = new ImageButton(context);
        mNavButton.setImageResource(R.drawable.abc_ic_ab_back_material);
        mNavButton.setBackground(null);
        mNavButton.setContentDescription(context.getString(R.string.abc_action_bar_up_description));
        mNavButton.setVisibility(GONE);
        mNavButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dispatchHomeSelected();
            }
        });
        addView(mNavButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        mLogoView = new ImageView(context);
        mLogoView.setVisibility(GONE);
        addView(mLogoView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        mTitleBlock = new LinearLayout(context);
        mTitleBlock.setOrientation(VERTICAL);
        mTitleView = new TextView(context);
        mTitleView.setTextAppearance(R.style.TextAppearance_AppCompat_Widget_ActionBar_Title);
        mTitleView.setSingleLine(true);
        mTitleView.setEllipsize(TextUtils.TruncateAt.END);
        mSubtitleView = new TextView(context);
        mSubtitleView.setTextAppearance(R.style.TextAppearance_AppCompat_Widget_ActionBar_Subtitle);
        mSubtitleView.setSingleLine(true);
        mSubtitleView.setEllipsize(TextUtils.TruncateAt.END);
        mSubtitleView.setVisibility(GONE);
        mTitleBlock.addView(mTitleView);
        mTitleBlock.addView(mSubtitleView);
        addView(mTitleBlock, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        mCustomHolder = new LinearLayout(context);
        mCustomHolder.setVisibility(GONE);
        addView(mCustomHolder, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
    }

    /**
     * The toolbar as the window action bar drives it; the same object on every call.
     */
    public DecorToolbar getWrapper() {
        if (mWrapper == null) {
            mWrapper = new ToolbarWrapper();
        }
        return mWrapper;
    }

    /**
     * Hands the home item to the activity's window callback, which reaches onOptionsItemSelected
     * and, with the up option set, onSupportNavigateUp.
     */
    private void dispatchHomeSelected() {
        Activity activity = findActivity(getContext());
        if (activity == null) {
            return;
        }
        ActionMenuItem home = new ActionMenuItem(getContext(), 0, android.R.id.home, 0, 0,
                mTitleView.getText());
        Window.Callback callback = activity.getWindow().getCallback();
        if (callback != null) {
            callback.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, home);
        }
    }

    private static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * Applies the display option bits to the child views.
     */
    private void applyOptions(int options) {
        mNavButton.setVisibility((options & 4) != 0 ? VISIBLE : GONE);
        mTitleBlock.setVisibility((options & 2) != 0 ? VISIBLE : GONE);
        mCustomHolder.setVisibility((options & 8) != 0 && mCustomHolder.getChildCount() > 0 ? VISIBLE : GONE);
        mLogoView.setVisibility(mLogoView.getDrawable() != null ? VISIBLE : GONE);
    }

    private class ToolbarWrapper implements DecorToolbar {
        /**
         * Starts with the title shown.
         */
        private int mOptions = 2;
        private int mNavigationMode = 0;
        private boolean mTitleSet;
        private boolean mCollapsible;
        private ToolbarMenuView mTabView;

        ToolbarWrapper() {
            applyOptions(mOptions);
        }

        @Override
        public Context getContext() {
            return Toolbar.this.getContext();
        }

        @Override
        public ViewGroup getViewGroup() {
            return Toolbar.this;
        }

        @Override
        public int getDisplayOptions() {
            return mOptions;
        }

        @Override
        public void setDisplayOptions(int options) {
            mOptions = options;
            applyOptions(options);
        }

        @Override
        public int getNavigationMode() {
            return mNavigationMode;
        }

        @Override
        public void setNavigationMode(int mode) {
            mNavigationMode = mode;
        }

        @Override
        public void setEmbeddedTabView(ToolbarMenuView tabView) {
            if (mTabView != null && mTabView.getParent() == Toolbar.this) {
                removeView(mTabView);
            }
            mTabView = tabView;
            if (tabView != null) {
                if (tabView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) tabView.getParent()).removeView(tabView);
                }
                addView(tabView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
            }
        }

        /**
         * Recorded only: this toolbar holds no expandable action views to collapse.
         */
        @Override
        public void setCollapsible(boolean collapsible) {
            mCollapsible = collapsible;
        }

        @Override
        public boolean hasExpandedActionView() {
            return false;
        }

        @Override
        public void collapseActionView() {
        }

        @Override
        public CharSequence getTitle() {
            return mTitleView.getText();
        }

        @Override
        public void setTitle(CharSequence title) {
            mTitleSet = true;
            mTitleView.setText(title);
        }

        /**
         * The window title shows only until a title is set explicitly.
         */
        @Override
        public void setWindowTitle(CharSequence title) {
            if (!mTitleSet) {
                mTitleView.setText(title);
            }
        }

        @Override
        public CharSequence getSubtitle() {
            return mSubtitleView.getText();
        }

        @Override
        public void setSubtitle(CharSequence subtitle) {
            mSubtitleView.setText(subtitle);
            mSubtitleView.setVisibility(TextUtils.isEmpty(subtitle) ? GONE : VISIBLE);
        }

        @Override
        public void setHomeButtonEnabled(boolean enabled) {
            mNavButton.setEnabled(enabled);
        }

        @Override
        public void setIcon(Drawable icon) {
            setLogo(icon);
        }

        @Override
        public void setLogo(Drawable logo) {
            mLogoView.setImageDrawable(logo);
            applyOptions(mOptions);
        }

        @Override
        public View getCustomView() {
            return mCustomHolder.getChildCount() > 0 ? mCustomHolder.getChildAt(0) : null;
        }

        @Override
        public void setCustomView(View view) {
            mCustomHolder.removeAllViews();
            if (view != null) {
                mCustomHolder.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            }
            applyOptions(mOptions);
        }

        @Override
        public ViewPropertyAnimatorCompat setupAnimatorToVisibility(final int visibility, long duration) {
            return ViewCompat.animate(Toolbar.this)
                    .alpha(visibility == VISIBLE ? 1f : 0f)
                    .setDuration(duration)
                    .setListener(new ViewPropertyAnimatorListenerAdapter() {
                        private boolean mCanceled;

                        @Override
                        public void onAnimationStart(View view) {
                            setVisibility(VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(View view) {
                            if (!mCanceled) {
                                setVisibility(visibility);
                            }
                        }

                        @Override
                        public void onAnimationCancel(View view) {
                            mCanceled = true;
                        }
                    });
        }
    }
}
