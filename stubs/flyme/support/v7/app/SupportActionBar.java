/*
 * Stand-in for flyme.support.v7.app.SupportActionBar of the Flyme appcompat library (vendor
 * library that no registry serves): the base the tree's WindowActionBar builds on. It carries the
 * androidx action bar calls that WindowActionBar does not write itself, done on the decor's
 * toolbar and app bar.
 */
package flyme.support.v7.app;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SpinnerAdapter;

import flyme.support.v7.appcompat.R;
import flyme.support.v7.widget.DecorToolbar;
import flyme.support.v7.widget.Toolbar;

import java.util.ArrayList;

/**
 * Action bar over the window decor. Tabs and list navigation are not part of it.
 */
public abstract class SupportActionBar extends ActionBar {

    private final ArrayList<OnMenuVisibilityListener> mMenuListeners = new ArrayList<>();

    /**
     * Slides the app bar out; fromSystem also takes its window offset into account.
     */
    public abstract void hideTopBar(boolean fromSystem);

    public abstract void showTopBar(boolean fromSystem);

    /**
     * The decor's toolbar, or null when the container holds none.
     */
    private DecorToolbar decorToolbar() {
        ViewGroup container = getContainer();
        View bar = container != null ? container.findViewById(R.id.action_bar) : null;
        if (bar instanceof DecorToolbar) {
            return (DecorToolbar) bar;
        }
        if (bar instanceof Toolbar) {
            return ((Toolbar) bar).getWrapper();
        }
        return null;
    }

    private View appBar() {
        ViewGroup container = getContainer();
        return container != null ? container.findViewById(R.id.app_bar_layout) : null;
    }

    private static UnsupportedOperationException noTabs() {
        return new UnsupportedOperationException("This action bar has no tabs or list navigation");
    }

    @Override
    public void setCustomView(View view) {
        DecorToolbar toolbar = decorToolbar();
        if (toolbar != null) {
            toolbar.setCustomView(view);
        }
    }

    @Override
    public void setCustomView(View view, LayoutParams layoutParams) {
        if (view != null) {
            view.setLayoutParams(layoutParams);
        }
        setCustomView(view);
    }

    @Override
    public void setCustomView(int resId) {
        DecorToolbar toolbar = decorToolbar();
        if (toolbar != null) {
            setCustomView(LayoutInflater.from(getThemedContext()).inflate(resId, toolbar.getViewGroup(), false));
        }
    }

    @Override
    public View getCustomView() {
        DecorToolbar toolbar = decorToolbar();
        return toolbar != null ? toolbar.getCustomView() : null;
    }

    @Override
    public void setIcon(int resId) {
        setIcon(resId != 0 ? getThemedContext().getDrawable(resId) : null);
    }

    @Override
    public void setIcon(Drawable icon) {
        DecorToolbar toolbar = decorToolbar();
        if (toolbar != null) {
            toolbar.setIcon(icon);
        }
    }

    @Override
    public void setLogo(int resId) {
        setLogo(resId != 0 ? getThemedContext().getDrawable(resId) : null);
    }

    @Override
    public void setLogo(Drawable logo) {
        DecorToolbar toolbar = decorToolbar();
        if (toolbar != null) {
            toolbar.setLogo(logo);
        }
    }

    @Override
    public void setListNavigationCallbacks(SpinnerAdapter adapter, OnNavigationListener callback) {
        throw noTabs();
    }

    @Override
    public void setSelectedNavigationItem(int position) {
        throw noTabs();
    }

    /**
     * No list or tab is selected in standard navigation.
     */
    @Override
    public int getSelectedNavigationIndex() {
        return -1;
    }

    @Override
    public int getNavigationItemCount() {
        return 0;
    }

    @Override
    public void setNavigationMode(int mode) {
        if (mode != NAVIGATION_MODE_STANDARD) {
            throw noTabs();
        }
        DecorToolbar toolbar = decorToolbar();
        if (toolbar != null) {
            toolbar.setNavigationMode(mode);
        }
    }

    @Override
    public void setTitle(int resId) {
        setTitleResId(resId);
    }

    @Override
    public CharSequence getTitle() {
        DecorToolbar toolbar = decorToolbar();
        return toolbar != null ? toolbar.getTitle() : null;
    }

    @Override
    public void setSubtitle(CharSequence subtitle) {
        DecorToolbar toolbar = decorToolbar();
        if (toolbar != null) {
            toolbar.setSubtitle(subtitle);
        }
    }

    @Override
    public void setSubtitle(int resId) {
        setSubtitle(resId != 0 ? getThemedContext().getString(resId) : null);
    }

    @Override
    public CharSequence getSubtitle() {
        DecorToolbar toolbar = decorToolbar();
        return toolbar != null ? toolbar.getSubtitle() : null;
    }

    @Override
    public void setDisplayOptions(int options) {
        setDisplayOptions(options, -1);
    }

    @Override
    public void setDisplayUseLogoEnabled(boolean useLogo) {
        setDisplayOptions(useLogo ? DISPLAY_USE_LOGO : 0, DISPLAY_USE_LOGO);
    }

    @Override
    public void setDisplayShowHomeEnabled(boolean showHome) {
        setDisplayOptions(showHome ? 16 : 0, 16);
    }

    @Override
    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
        setHomeAsUp(showHomeAsUp);
    }

    @Override
    public void setDisplayShowTitleEnabled(boolean showTitle) {
        setShowTitle(showTitle);
    }

    @Override
    public void setDisplayShowCustomEnabled(boolean showCustom) {
        setShowCustom(showCustom);
    }

    @Override
    public Tab newTab() {
        throw noTabs();
    }

    @Override
    public void addTab(Tab tab) {
        throw noTabs();
    }

    @Override
    public void addTab(Tab tab, boolean setSelected) {
        throw noTabs();
    }

    @Override
    public void addTab(Tab tab, int position) {
        throw noTabs();
    }

    @Override
    public void addTab(Tab tab, int position, boolean setSelected) {
        throw noTabs();
    }

    @Override
    public void removeTab(Tab tab) {
        throw noTabs();
    }

    @Override
    public void removeTabAt(int position) {
        throw noTabs();
    }

    @Override
    public void removeAllTabs() {
        throw noTabs();
    }

    @Override
    public void selectTab(Tab tab) {
        throw noTabs();
    }

    @Override
    public Tab getSelectedTab() {
        return null;
    }

    @Override
    public Tab getTabAt(int index) {
        throw noTabs();
    }

    @Override
    public int getTabCount() {
        return 0;
    }

    @Override
    public int getHeight() {
        View appBar = appBar();
        return appBar != null ? appBar.getHeight() : 0;
    }

    @Override
    public void show() {
        showTopBar(false);
    }

    @Override
    public void hide() {
        hideTopBar(false);
    }

    @Override
    public boolean isShowing() {
        View appBar = appBar();
        return appBar != null && appBar.getVisibility() == View.VISIBLE;
    }

    @Override
    public void addOnMenuVisibilityListener(OnMenuVisibilityListener listener) {
        mMenuListeners.add(listener);
    }

    @Override
    public void removeOnMenuVisibilityListener(OnMenuVisibilityListener listener) {
        mMenuListeners.remove(listener);
    }

    /**
     * Called by appcompat when the options menu opens or closes.
     */
    @Override
    public void dispatchMenuVisibilityChanged(boolean visible) {
        onMenuVisibilityChanged2(visible);
        for (int i = 0; i < mMenuListeners.size(); i++) {
            mMenuListeners.get(i).onMenuVisibilityChanged(visible);
        }
    }
}
