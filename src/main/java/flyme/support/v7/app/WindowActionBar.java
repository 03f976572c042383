/*
 * Implements the support action bar over a decor layout that holds an app bar, a collapsing
 * toolbar, a context bar and an optional split bar, all found by id when the bar is built. Whether
 * the top bar shows is worked out from three flags: hidden on content scroll, hidden by user, and
 * shown for an action mode. updateVisibility turns a change in the result into showTopBar or
 * hideTopBar. Those either snap into place or run a 288 ms translate animation whose end listener
 * sets the final state. Action modes are ActionModeImpl instances. Starting one finishes the
 * previous one, builds its menu through the client callback, and animates the context and split
 * bars in. Finishing one can hold back the callback's destroy until the top bar's hide animation
 * completes. Display options are edited as bit masks on the decor toolbar.
 */
package flyme.support.v7.app;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.ViewPropertyAnimatorCompat;
import androidx.core.view.ViewPropertyAnimatorListener;
import androidx.core.view.ViewPropertyAnimatorListenerAdapter;
import androidx.core.view.ViewPropertyAnimatorUpdateListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.animation.PathInterpolatorCompat;

import fullscreen.FullScreenHelper;
import androidx.appcompat.view.ActionBarPolicy;
import actionmode.ActionMode2;
import androidx.appcompat.view.SupportMenuInflater;

import flyme.support.v7.appcompat.R;
import flyme.support.v7.view.menu.MenuBuilder;
import flyme.support.v7.widget.ActionBarContainer;
import flyme.support.v7.widget.ActionBarContextView;
import flyme.support.v7.widget.ActionBarCoordinatorLayout;
import flyme.support.v7.widget.DecorToolbar;
import flyme.support.v7.widget.MzAppBarLayout;
import flyme.support.v7.widget.MzCollapsingToolbarLayout;
import flyme.support.v7.widget.Toolbar;
import flyme.support.v7.widget.ToolbarMenuView;

import androidx.appcompat.view.ViewPropertyAnimatorCompatSet;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class WindowActionBar extends SupportActionBar {

    private static final boolean sTransitionsEnabled = true;

    /**
     * The current action mode, or null. Each start replaces it, and ActionModeImpl.finish clears
     * it.
     */
    WindowActionBar.ActionModeImpl mActionMode;
    private MzAppBarLayout mAppBarLayout;
    private View mContentView;
    private Context mContext;
    private ActionBarCoordinatorLayout mDecorContent;
    private DecorToolbar mDecorToolbar;
    /**
     * A finished mode whose onDestroyActionMode is held back until the top bar's hide ends.
     * clearPendingActionMode then delivers it.
     */
    ActionMode2 mPreviousMode;
    ActionMode2.ActionModeCallback mPreviousModeCallback;
    private ToolbarMenuView mTabContainer;
    private ActionBarContextView mContextView;
    private MzCollapsingToolbarLayout mCollapsingLayout;
    private ActionBarContainer mSplitView;
    private Context mThemedContext;

    private boolean mHideOnContentScroll;
    private boolean mHiddenByUser;
    private boolean mShowingForActionMode;
    private boolean mHasEmbeddedTabs;
    private boolean mNestedScrollTabs;
    private boolean mAllowHideAnimationFlag;
    private boolean mShowing;
    /**
     * The running show or hide set. It is cancelled before any new show or hide starts, and the
     * end listeners set it back to null.
     */
    private ViewPropertyAnimatorCompatSet mCurrentAnimator;

    final ViewPropertyAnimatorListener mSplitHideListener = new ViewPropertyAnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(View view) {
            if(mSplitView != null) {
                mSplitView.setVisibility(View.GONE);
            }
            mSplitShown = false;
            mCurrentAnimator = null;
        }
    };
    final ViewPropertyAnimatorListener mSplitShowListener = new ViewPropertyAnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(View view) {
            if(mSplitView != null) {
                ViewCompat.setTranslationY(mSplitView, 0f);
                mSplitShown = true;
            }
            mCurrentAnimator = null;
        }
    };

    /**
     * Runs when the hide animation ends. hideTopBar also calls it directly with a null view when
     * it snaps, so it must not use its view argument. After moving the bars to their hidden state,
     * it delivers any destroy that finish held back.
     */
    final ViewPropertyAnimatorListener mTopHideListener = new ViewPropertyAnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(View view) {
            if(mContentAnimated && mContentView != null) {
                ViewCompat.setTranslationY(mContentView, 0f);
                ViewCompat.setTranslationY(mCollapsingLayout, 0f);
            }
            if (mSplitView != null) {
                mSplitView.setVisibility(View.GONE);
            }
            mAppBarLayout.setVisibility(View.GONE);
            mAppBarLayout.setTransitioning(false);
            mCurrentAnimator = null;
            mSplitShown = false;

            WindowActionBar.this.clearPendingActionMode();
            if (mDecorContent != null) {
                // The app bar is now GONE, so insets are requested again to let the decor layout
                // recompute the space it gives the content.
                ViewCompat.requestApplyInsets(mDecorContent);
            }
        }
    };
    /**
     * Also called directly with a null view by showTopBar when it snaps. It clears any leftover
     * offsets and relayouts the app bar.
     */
    final ViewPropertyAnimatorListener mTopShowListener = new ViewPropertyAnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(View view) {
            mCurrentAnimator = null;
            mSplitShown = true;
            ViewCompat.setTranslationY(mAppBarLayout, 0f);
            if (mSplitView != null) {
                ViewCompat.setTranslationY(mSplitView, 0f);
            }
            mAppBarLayout.requestLayout();
        }
    };
    /**
     * On each animation frame, the collapsing layout's parent is invalidated so it redraws with
     * the app bar's current offset.
     */
    final ViewPropertyAnimatorUpdateListener mUpdateListener = new ViewPropertyAnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(View view) {
            ((View)mCollapsingLayout.getParent()).invalidate();
        }
    };

    /**
     * Duration in milliseconds shared by the show and hide animations.
     */
    private int mAnimationDuration = 288;
    private boolean mSplitShown;
    private boolean mTabsEmbedded;
    private boolean mWindowVisible;
    private boolean mUnusedFlag;
    private boolean mUnusedFlag2;
    /**
     * Set to true in the constructor. When it is true and a content view exists, the content
     * slides together with the app bar.
     */
    private boolean mContentAnimated;

    private int mSavedNavigationMode;
    private int mSavedDisplayOptions;
    private int mSavedIndex;

    private ArrayList<Object> mPendingActions;
    private int mTabIndex;

    private ArrayList<SupportActionBar.OnMenuVisibilityListener> mMenuVisibilityListeners;
    private Activity mActivity;
    /**
     * Any nonzero value makes showTopBar and hideTopBar snap instead of animating.
     */
    private int mTransitionMode;
    private boolean mMenuVisibility;

    public WindowActionBar(Activity activity) {
        mAllowHideAnimationFlag = true;
        mShowing = true;
        mMenuVisibility = false;
        mSavedNavigationMode = -1;
        mSavedDisplayOptions = -1;
        mSavedIndex = -1;
        mPendingActions = new ArrayList<>();
        mTabIndex = -1;
        mMenuVisibilityListeners = new ArrayList<>();
        mTransitionMode = 0;
        mContentAnimated = true;

        this.mActivity = activity;
        View decorView = activity.getWindow().getDecorView();
        // The defaults above are set first because initFromDecor already calls methods that read
        // this state, such as setHasEmbeddedTabs.
        initFromDecor(decorView);
    }

    /**
     * Accepts a DecorToolbar as it is and unwraps a Toolbar through its wrapper. Anything else,
     * including null, throws with the class name or "null" in the message.
     */
    private DecorToolbar getDecorToolbar(View titleBar) {
        if (titleBar instanceof DecorToolbar) {
            return (DecorToolbar)titleBar;
        } else if (titleBar instanceof Toolbar) {
            return ((Toolbar) titleBar).getWrapper();
        } else {
            throw new IllegalStateException("Can\'t make a decor toolbar out of " + (titleBar != null?titleBar.getClass().getSimpleName():"null"));
        }
    }

    private void hideForActionMode() {
        // Acts only when the flag actually changes. Passing false means a non-system change, which
        // animates only while show/hide animation is enabled.
        if(this.mShowingForActionMode) {
            this.mShowingForActionMode = false;
            if(this.mDecorContent != null) {
                this.mDecorContent.setShowingForActionMode(false);
            }

            this.updateVisibility(false);
        }

    }

    private void initFromDecor(View decor) {
        this.mDecorContent = (ActionBarCoordinatorLayout)decor.findViewById(R.id.decor_content_parent);
        this.mContextView = (ActionBarContextView)decor.findViewById(R.id.action_context_bar);
        this.mCollapsingLayout = (MzCollapsingToolbarLayout)decor.findViewById(R.id.action_bar_container);
        this.mAppBarLayout = (MzAppBarLayout)decor.findViewById(R.id.app_bar_layout);
        this.mSplitView = (ActionBarContainer) decor.findViewById(R.id.split_action_bar);

        // The collapsing layout receives the toolbar and returns the DecorToolbar this bar uses
        // from then on.
        this.mDecorToolbar = mCollapsingLayout.setupDecorToolbar(this.getDecorToolbar(decor.findViewById(R.id.action_bar)));


        if(this.mDecorToolbar == null || this.mContextView == null || this.mCollapsingLayout == null) {
            throw new IllegalStateException(this.getClass().getSimpleName() + " can only be used with a compatible window decor layout");
        } else {
            this.mContext = this.mDecorToolbar.getContext();
            int currentOptions = this.mDecorToolbar.getDisplayOptions();
            // Bit 4 is the same bit setHomeAsUp toggles. When it is set, the home button is
            // enabled and mHasEmbeddedTabs is set, which makes later setHomeAsUpEnabled calls do
            // nothing.
            boolean isNavMode = (currentOptions & 4) != 0;
            if(isNavMode) {
                this.mHasEmbeddedTabs = true;
            }

            ActionBarPolicy abp = ActionBarPolicy.get(this.mContext);
            this.setHomeButtonEnabled(abp.enableHomeButtonByDefault() || isNavMode);

            // Bit 32 turns on nested-scroll tabs. Combined with bit 8, the bit setShowCustom uses,
            // it throws. For example, options 40 (32 + 8) fail here.
            boolean stacked = (currentOptions & 32) != 0;
            mNestedScrollTabs = stacked;
            if (((currentOptions & 8) != 0)&&stacked){
                throw new IllegalStateException("nested scroll actionbar can't display title and tabs in the same time");
            }
            this.setHasEmbeddedTabs(stacked);
            // The style attribute that supplies the elevation depends on whether full screen is
            // active.
            int currentStyleId = FullScreenHelper.isFullScreen()
                    ? R.attr.mzActionBarStyleFullScreen
                    : R.attr.actionBarStyle;
            TypedArray ta = this.mContext.obtainStyledAttributes(null, R.styleable.ActionBar, currentStyleId, 0);
            int elevation = ta.getDimensionPixelSize(R.styleable.ActionBar_elevation, 0);
            // An elevation of 0 means the style sets none, so the view's current elevation is left
            // alone.
            if(elevation != 0) {
                this.setElevation((float) elevation);
            }

            ta.recycle();
            // Seeds the split bar's shown state, which later decides whether showTopBar slides the
            // split bar in.
            this.mSplitShown = this.shouldShowSplit();
        }

    }
    /**
     * Attaches or detaches the tab view on the decor toolbar and shows the tab container only in
     * navigation mode 2.
     */
    private void setHasEmbeddedTabs(boolean hasEmbeddedTabs) {
        this.mTabsEmbedded = hasEmbeddedTabs;
        if(!hasEmbeddedTabs) {
            this.mDecorToolbar.setEmbeddedTabView((ToolbarMenuView)null);
        } else {
            this.mDecorToolbar.setEmbeddedTabView(this.mTabContainer);
        }
        int navMode = this.getNavigationMode();
        // navigation mode 2 shows the tabs
        boolean isInTabMode = navMode == 2;
        if (this.mTabContainer != null) {
            if (isInTabMode) {
                this.mTabContainer.setVisibility(View.VISIBLE);
                if (this.mDecorContent != null) {
                    ViewCompat.requestApplyInsets(this.mDecorContent);
                }
            } else {
                this.mTabContainer.setVisibility(View.GONE);
            }
        }
        // The toolbar is collapsible only when tabs are not embedded and the mode is 2. For
        // example, not embedded in mode 2 gives true, embedded in mode 2 gives false, and any
        // other mode gives false.
        this.mDecorToolbar.setCollapsible(this.mTabsEmbedded || !isInTabMode ? false : true);
    }

    private void showForActionMode() {
        if(!this.mShowingForActionMode) {
            this.mShowingForActionMode = true;
            if(this.mDecorContent != null) {
                this.mDecorContent.setShowingForActionMode(true);
            }

            this.updateVisibility(false);
        }

    }

    @Override
    public boolean collapseActionView() {
        if (this.mDecorToolbar != null && this.mDecorToolbar.hasExpandedActionView()) {
            this.mDecorToolbar.collapseActionView();
            return true;
        }
        return false;
    }

    @Override
    public Context getThemedContext() {
        // Built once and cached. If actionBarWidgetTheme resolves to resource id 0, the base
        // context is reused without a theme wrapper.
        if (this.mThemedContext == null) {
            TypedValue outValue = new TypedValue();
            this.mContext.getTheme().resolveAttribute(R.attr.actionBarWidgetTheme, outValue, true);
            int targetThemeRes = outValue.resourceId;
            if (targetThemeRes != 0) {
                this.mThemedContext = new ContextThemeWrapper(this.mContext, targetThemeRes);
            } else {
                this.mThemedContext = this.mContext;
            }
        }
        return this.mThemedContext;
    }

    @Override
    public void onContentScrollStarted() {
        // Only the first switch from false to true re-evaluates visibility. Later calls do
        // nothing.
        if(!this.mHideOnContentScroll) {
            this.mHideOnContentScroll = true;
            this.updateVisibility(false);
        }

    }

    @Override
    public void onMenuVisibilityChanged2(boolean visible) {
        // Duplicate notifications are suppressed. Because the flag starts false, an early call
        // with false notifies no listener.
        if(visible == this.mMenuVisibility) {
            return;
        }
        this.mMenuVisibility = visible;
        int count = this.mMenuVisibilityListeners.size();

        for(int i = 0; i < count; ++i) {
            this.mMenuVisibilityListeners.get(i).onMenuVisibilityChanged(visible);
        }

    }

    /**
     * False whenever the top bar is not showing. While it is showing, a collapsing height of 0
     * gives true without consulting the limit. Any other height is compared against
     * getSplitHeightLimit.
     */
    public boolean shouldShowSplit() {
        int height = getCollapsingHeight();
        return mShowing && ((height) == 0 || (getSplitHeightLimit()) < height);
    }

    /**
     * Acts only when mShowing changes, so repeated calls with unchanged flags start no animation.
     * The argument is passed on as fromSystem.
     */
    private void updateVisibility(boolean isAnimatedSet) {
        if(shouldShowTopBar(this.mHideOnContentScroll, this.mHiddenByUser, this.mShowingForActionMode)) {
            if(!mShowing) {
                this.mShowing = true;
                this.showTopBar(isAnimatedSet);
            }
        } else if(this.mShowing) {
            this.mShowing = false;
            this.hideTopBar(isAnimatedSet);
        }

    }

    /**
     * Showing for an action mode wins. Otherwise the bar shows only when neither hidden flag is
     * set. For example, (true, false, false) gives false and (true, false, true) gives true.
     */
    private static boolean shouldShowTopBar(boolean contentScrollEnabled, boolean hiddenByUser, boolean showingForMode) {
        return showingForMode?true:(contentScrollEnabled || hiddenByUser?false:true);
    }

    @Override
    public int getDisplayOptions() {
        return mDecorToolbar.getDisplayOptions();
    }


    @Override
    public ViewGroup getContainer() {
        return mDecorContent;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Reapplies the tab setup with the nested-scroll flag read at creation, since a
        // configuration change can change the navigation mode and tab visibility.
        setHasEmbeddedTabs(mNestedScrollTabs);
    }

    @Override
    public void setShowHideAnimationEnabled(boolean enabled) {
        // When this is false, hideTopBar and showTopBar snap for non-system calls. Disabling also
        // cancels any running show or hide animation.
        this.mWindowVisible = enabled;
        if (!enabled) {
            if (this.mCurrentAnimator != null) {
                this.mCurrentAnimator.cancel();
            }
        }
    }

    @Override
    public void setSplitBarFitsSystemWindows(boolean splitActionBarFitsSystemWindows) {
        if(this.mDecorContent != null) {
            this.mDecorContent.setSplitBarFitSystemWindows(splitActionBarFitsSystemWindows);
        }
    }

    @Override
    public void setUiOptions(int uiOptions) {
        this.mDecorContent.setUiOptions(uiOptions);
    }

    public void setSplitActionModeShown(boolean isShown) {
        setSplitShown(isShown,null);
    }

    public void setSplitShown(boolean shown, ActionModeImpl mode) {
        // With a mode, the top bar is kept visible when the mode can collapse, whatever shown
        // says. Without a mode, shown decides.
        if(mode != null?mode.canCollapse():shown) {
            showForActionMode();
        } else {
            hideForActionMode();
        }

        (shown?this.mDecorToolbar.setupAnimatorToVisibility(View.INVISIBLE, 100L):this.mDecorToolbar.setupAnimatorToVisibility(0, 200L)).start();
        this.mContextView.animateToVisibility(shown,mode);
    }

    @Override
    public void setBackgroundDrawable(Drawable drawable) {
        this.mAppBarLayout.setPrimaryBackground(drawable);
    }

    /**
     * The split bar gets the same elevation as the app bar so both edges cast matching shadows.
     */
    public void setElevation(float elevation) {
        ViewCompat.setElevation(this.mAppBarLayout, elevation);
        if (mSplitView != null) {
            ViewCompat.setElevation(mSplitView, elevation);
        }
    }


    @Override
    public void setTitle(CharSequence title) {
        this.mDecorToolbar.setTitle(title);
    }

    @Override
    public void setWindowTitle(CharSequence title) {
        this.mDecorToolbar.setWindowTitle(title);
    }

    @Override
    public void setHomeAsUp(boolean showHomeAsUp) {
        // Changes only bit 4 and leaves every other display option as it was.
        this.setDisplayOptions(showHomeAsUp ? 4 : 0, 4);
    }

    @Override
    public void setTitleResId(int titleResId) {
        this.setTitle(mContext.getString(titleResId));
    }

    @Override
    public void setHomeAsUpEnabled(boolean enabled) {
        // setHomeAsUp sets mHasEmbeddedTabs through setDisplayOptions, so only the first call that
        // gets past this check takes effect.
        if (!mHasEmbeddedTabs)
            setHomeAsUp(enabled);
    }

    @Override
    public void setShowTitle(boolean showTitle) {
        // Changes only bit 2 of the display options.
        this.setDisplayOptions(showTitle? 2 : 0, 2);
    }

    @Override
    public void setHomeButtonEnabled(boolean enabled) {
        this.mDecorToolbar.setHomeButtonEnabled(enabled);
    }

    public int getNavigationMode() {
        return this.mDecorToolbar.getNavigationMode();
    }

    public void setDisplayOptions(int options, int mask) {
        int current = this.mDecorToolbar.getDisplayOptions();
        // Any mask that touches bit 4 sets mHasEmbeddedTabs, even when the option itself is being
        // cleared.
        if((mask & 4) != 0 ) {
            this.mHasEmbeddedTabs = true;
        }
        // Bits inside the mask come from options, and the rest are kept from current. For example,
        // current 10, options 4 and mask 4 give (4 & 4) | (~4 & 10) = 14.
        this.mDecorToolbar.setDisplayOptions(options & mask | ~mask & current);
    }

    @Override
    public void setShowCustom(boolean enabled) {
        // Custom content cannot be enabled together with nested-scroll tabs. Disabling it is
        // allowed.
        if (mNestedScrollTabs && enabled) {
            throw new IllegalStateException("nested scroll actionbar can't display title and tabs in the same time");
        }
        setDisplayOptions(enabled ? 8 : 0, 8);
    }

    void clearPendingActionMode() {
        // Delivers the held-back destroy once and then clears both fields, so a second call does
        // nothing.
        if (mPreviousModeCallback != null) {
            mPreviousModeCallback.onDestroyActionMode(mPreviousMode);
            mPreviousMode = null;
            mPreviousModeCallback = null;
        }
    }

    @Override
    public ActionMode2 startSplitActionMode(ActionMode2.ActionModeCallback callback) {
        // Only one mode can be active. The previous one is finished and the context bar's mode
        // killed before the new menu is built.
        if(this.mActionMode != null) {
            this.mActionMode.finish();
        }
        this.mContextView.killMode();
        ActionModeImpl mode = new ActionModeImpl(this.mContextView.getContext(), callback);
        // If the callback declines to create the menu, null is returned and no new mode is
        // recorded.
        if(mode.onCreateMenu()) {
            // Must be stored before invalidate2, which only calls onPrepareActionMode for the
            // current mode.
            this.mActionMode = mode;
            mode.invalidate2();
            // The context bar needs the split view before it is set up for split mode, because the
            // mode's bar lives in that view.
            this.mContextView.setSplitView(mSplitView);
            this.mContextView.initForSplitMode(mode);
            this.mCollapsingLayout.onActionModeStarted();
            setSplitShown(true,mode);
            // The split bar may have been hidden when the top bar was hidden. It is made visible
            // again, and insets are requested so the content gives up room for it.
            if (mSplitView != null && mSplitView.getVisibility() != View.VISIBLE) {
                this.mSplitView.setVisibility(View.VISIBLE);
                if (this.mDecorContent != null) {
                    ViewCompat.requestApplyInsets(this.mDecorContent);
                }
            }

            // 32 is AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, which tells accessibility
            // services the bar content has changed.
            this.mContextView.sendAccessibilityEvent(32);
            mode.setFocusable(true);
            return mode;
        } else {
            return null;
        }
    }

    @Override
    public ActionMode2 startActionMode(ActionMode2.ActionModeCallback callback) {
        if(this.mActionMode != null) {
            this.mActionMode.finish();
        }

        this.mContextView.killMode();

        ActionModeImpl mode = new ActionModeImpl(this.mContextView.getContext(), callback);
        if(mode.onCreateMenu()) {
            this.mActionMode = mode;
            mode.invalidate2();
            this.mContextView.initForMode(mode);
            // No mode is passed, so shown alone decides and the top bar is forced visible for the
            // mode.
            setSplitActionModeShown(true);
            if (mSplitView != null && mSplitView.getVisibility() != View.VISIBLE) {
                this.mSplitView.setVisibility(View.VISIBLE);
                if (this.mDecorContent != null) {
                    ViewCompat.requestApplyInsets(this.mDecorContent);
                }
            }

            this.mContextView.sendAccessibilityEvent(32);
            return mode;
        } else {
            return null;
        }
    }

    public void hideTopBar(boolean fromSystem) {
        if(this.mCurrentAnimator != null) {
            this.mCurrentAnimator.cancel();
        }

        // Snaps when mTransitionMode is nonzero, or when animation is disabled and the call is not
        // from the system. The end listener then runs directly to apply the final state.
        if(this.mTransitionMode != 0 || !sTransitionsEnabled || !this.mWindowVisible && !fromSystem) {
            this.mTopHideListener.onAnimationEnd(null);
        } else {
            ViewCompat.setAlpha(this.mAppBarLayout, 1.0F);
            this.mAppBarLayout.setTransitioning(true);
            ViewPropertyAnimatorCompatSet animators = new ViewPropertyAnimatorCompatSet();
            // The target offset is the bar's own height upward. For a system call, the bar's
            // window Y is also subtracted. For example, height 168 at window Y 72 gives -240,
            // which clears everything above the bar too.
            float upHeight = -mAppBarLayout.getHeight();
            if(fromSystem) {
                int[] tmpLoc = new int[]{0, 0};
                mAppBarLayout.getLocationInWindow(tmpLoc);
                upHeight -= (float)tmpLoc[1];
            }
            ViewPropertyAnimatorCompat anim = ViewCompat.animate(mAppBarLayout).translationY(upHeight);
            anim.setUpdateListener(mUpdateListener);
            animators.play(anim);
            if(this.mContentAnimated && this.mContentView != null) {
                animators.play(ViewCompat.animate(mContentView).translationY(upHeight));
            }

            // The split bar slides down by its own height only if it is currently visible and
            // marked shown.
            if(mSplitView != null && mSplitView.getVisibility() == View.VISIBLE && mSplitShown) {
                ViewCompat.setAlpha(this.mSplitView, 1.0F);
                anim = ViewCompat.animate(mSplitView).translationY(this.mSplitView.getHeight()); //slide down
                animators.play(anim);
            }

            animators.setInterpolator(PathInterpolatorCompat.create(0.29f, 0.5f, 0.16f, 1.0f));
            animators.setDuration((long)this.mAnimationDuration);
            animators.setListener(this.mTopHideListener);
            this.mCurrentAnimator = animators;
            animators.start();
        }

    }

    public void showTopBar(boolean fromSystem) {
        if(this.mCurrentAnimator != null) {
            this.mCurrentAnimator.cancel();
        }

        // Made visible before any measurement or offset, since the hide listener leaves it GONE.
        this.mAppBarLayout.setVisibility(View.VISIBLE);
        // Snap path: every offset and alpha is reset by hand, then the show listener runs
        // directly.
        if(this.mTransitionMode != 0 || !sTransitionsEnabled || !this.mWindowVisible && !fromSystem) {
            ViewCompat.setAlpha(this.mAppBarLayout, 1.0F);
            ViewCompat.setTranslationY(this.mAppBarLayout, 0.0F);
            if(this.mContentAnimated && this.mContentView != null) {
                ViewCompat.setTranslationY(this.mContentView, 0.0F);
            }

            if(this.mSplitView != null) {
                ViewCompat.setAlpha(this.mSplitView, 1.0F);
                ViewCompat.setTranslationY(this.mSplitView, 0.0F);
                this.mSplitView.setVisibility(View.VISIBLE);
            }

            this.mTopShowListener.onAnimationEnd(null);
        } else {
            // The offset is reset before reading the window location, so getLocationInWindow
            // reports the bar's resting position and not a leftover offset from an interrupted
            // hide.
            ViewCompat.setTranslationY(this.mAppBarLayout, 0.0F);
            float upHeight = (float)(-this.mAppBarLayout.getHeight());
            if(fromSystem) {
                int[] tmpLoc = new int[]{0, 0};
                this.mAppBarLayout.getLocationInWindow(tmpLoc);
                upHeight -= (float)tmpLoc[1];
            }

            // Starts from the same offset hideTopBar ends at, so the bar slides back down from
            // fully off screen.
            ViewCompat.setTranslationY(this.mAppBarLayout, upHeight);
            ViewPropertyAnimatorCompatSet animators = new ViewPropertyAnimatorCompatSet();
            ViewPropertyAnimatorCompat anim = ViewCompat.animate(mAppBarLayout).translationY(0.0f);
            anim.setUpdateListener(mUpdateListener);
            animators.play(anim);
            if(this.mContentAnimated && this.mContentView != null) {
                ViewCompat.setTranslationY(this.mContentView,upHeight);
                animators.play(ViewCompat.animate(mContentView).translationY(0.0f));
            }

            // The split bar slides up from below by its measured height only when it was not
            // already shown.
            if(this.mSplitView != null && !mSplitShown) {
                mSplitView.setVisibility(View.VISIBLE);
                ViewCompat.setTranslationY(mSplitView, mSplitView.getMeasuredHeight());//slide up
                animators.play(ViewCompat.animate(mSplitView).translationY(0.0f));
            }

            animators.setInterpolator(PathInterpolatorCompat.create(0.2f, 0.5f, 0.05f, 1.0f));
            animators.setDuration((long)this.mAnimationDuration);
            animators.setListener(this.mTopShowListener);
            this.mCurrentAnimator = animators;
            animators.start();
        }

        // Requested after both paths so the decor layout accounts for the app bar being visible
        // again.
        if(this.mDecorContent != null) {
            ViewCompat.requestApplyInsets(this.mDecorContent);
        }

    }

    public int getCollapsingHeight() {
        return this.mCollapsingLayout.getHeight();
    }

    public int getSplitHeightLimit() {
        throw new UnsupportedOperationException("don\'t support this feature");
    }

    /**
     * Inner class so it can read and clear the outer mActionMode. Menu item selections come back
     * through MenuBuilderCallback and are sent on to the client callback.
     */
    public class ActionModeImpl extends ActionMode2 implements MenuBuilder.MenuBuilderCallback {

        private final MenuBuilder mMenu;

        private ActionMode2.ActionModeCallback mCallback;

        private WeakReference<View> mCustomViewRef;

        private boolean mCanCollapse;

        private boolean mTitleOptional;

        private ActionMode2.ActionModeCloseGuard mEnabledCallback;

        private final Context mContext;

        public ActionModeImpl(Context context, ActionMode2.ActionModeCallback callback) {
            // This close guard reports enabled on every call, so nothing it controls is ever
            // blocked.
            this.mEnabledCallback = new ActionMode2.ActionModeCloseGuard() {
                @Override
                public boolean isEnabled() {
                    return true;
                }
            };
            this.mCanCollapse = true;
            this.mContext = context;
            this.mCallback = callback;
            // 1 is MenuItem.SHOW_AS_ACTION_IF_ROOM, so items the callback adds go on the bar when
            // there is space.
            this.mMenu = (new MenuBuilder(context)).setDefaultShowAsAction(1);
            this.mMenu.setCallback(this);
            setCloseGuard(mEnabledCallback);
        }

        public boolean onCreateMenu() {
            // Item-change dispatch is paused while the callback fills the menu. The finally block
            // restarts it even if the callback throws, so the menu is not left frozen.
            this.mMenu.stopDispatchingItemsChanged();

            boolean created;
            try {
                created = this.mCallback.onCreateActionMode(this, this.mMenu);
            } finally {
                this.mMenu.startDispatchingItemsChanged();
            }

            return created;
        }

        @Override
        public void invalidate2() {
            // A stale mode that is no longer current does not re-prepare its menu.
            if(WindowActionBar.this.mActionMode == this) {
                this.mMenu.stopDispatchingItemsChanged();

                try {
                    this.mCallback.onPrepareActionMode(this, this.mMenu);
                } finally {
                    this.mMenu.startDispatchingItemsChanged();
                }

            }
        }

        @Override
        public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
            // After finish, the callback is null, so later selections report unhandled.
            return this.mCallback != null?this.mCallback.onActionItemClicked(this, item):false;
        }

        @Override
        public void onMenuModeChange(MenuBuilder menu) {
            if(this.mCallback != null) {
                this.invalidate2();
                WindowActionBar.this.mContextView.showOverflowMenu();
            }
        }

        @Override
        public void finish() {
            // Only the current mode finishes, so a second call does nothing.
            if(WindowActionBar.this.mActionMode == this) {
                // If the top bar is meant to be hidden apart from this mode and the mode can
                // collapse, destroy is held back. setSplitActionModeShown(false) below then hides
                // the top bar, and the hide listener's clearPendingActionMode delivers it.
                if(!shouldShowTopBar(WindowActionBar.this.mHideOnContentScroll,
                        WindowActionBar.this.mHiddenByUser, false)&& canCollapse()) {
                    // keep the callback until the top bar has been hidden
                    WindowActionBar.this.mPreviousMode = this;
                    WindowActionBar.this.mPreviousModeCallback = this.mCallback;
                } else {
                    this.mCallback.onDestroyActionMode(this);
                }

                // Cleared so later menu events on this mode return false instead of reaching the
                // client.
                this.mCallback = null;
                setSplitActionModeShown(false);
                WindowActionBar.this.mContextView.closeMode();
                WindowActionBar.this.mCollapsingLayout.onActionModeFinished();
                WindowActionBar.this.mDecorToolbar.getViewGroup().sendAccessibilityEvent(32);
                WindowActionBar.this.mActionMode = null;
            }
        }

        @Override
        public View getCustomView() {
            // Returns null once the custom view has been garbage collected, because only a weak
            // reference is kept.
            return this.mCustomViewRef != null ? (View)this.mCustomViewRef.get():null;
        }

        @Override
        public Menu getMenu() {
            return this.mMenu;
        }

        @Override
        public MenuInflater getMenuInflater() {
            return new SupportMenuInflater(this.mContext);
        }

        @Override
        public CharSequence getSubtitle() {
            return WindowActionBar.this.mContextView.getSubtitle();
        }

        @Override
        public CharSequence getTitle() {
            return WindowActionBar.this.mContextView.getTitle();
        }

        @Override
        public void setCustomView(View view) {
            WindowActionBar.this.mContextView.setCustomView(view);
            this.mCustomViewRef = new WeakReference<>(view);
        }

        @Override
        public void setSubtitle(int resId) {
            this.setSubtitle(WindowActionBar.this.mContext.getResources().getString(resId));
        }

        @Override
        public void setSubtitle(CharSequence subtitle) {
            WindowActionBar.this.mContextView.setSubtitle(subtitle);
        }

        @Override
        public void setTitle(int resId) {
            this.setTitleForMode(WindowActionBar.this.mContext.getResources().getString(resId));
        }

        @Override
        public void setTitleForMode(CharSequence title) {
            WindowActionBar.this.mContextView.setTitle(title);
        }

        @Override
        public void setTitleOptional(boolean titleOptional) {
            super.setTitleOptional(titleOptional);
            WindowActionBar.this.mContextView.setTitleOptional(titleOptional);
        }

        @Override
        public boolean isUiFocusable() {
            // Reports the context bar's title-optional state, not this mode's own flag.
            return WindowActionBar.this.mContextView.isTitleOptional();
        }

        public boolean canCollapse() {
            return mCanCollapse;
        }

        public void setFocusable(boolean focusable) {
            mTitleOptional = focusable;
        }

    }
}
