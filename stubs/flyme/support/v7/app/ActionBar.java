/*
 * Stand-in for flyme.support.v7.app.ActionBar of the Flyme appcompat library (vendor library that
 * no registry serves). It is an androidx ActionBar, so the Flyme activity can return it from
 * getSupportActionBar(). The one- and two-letter methods are the names the tree calls.
 */
package flyme.support.v7.app;

import android.graphics.drawable.Drawable;
import android.view.ViewGroup;

import actionmode.ActionMode2;

/**
 * The Flyme action bar: the androidx action bar plus the Flyme display calls.
 */
public abstract class ActionBar extends androidx.appcompat.app.ActionBar {

    /**
     * The decor view that holds the bar and the content.
     */
    public abstract ViewGroup getContainer();

    public abstract void onContentScrollStarted();

    public abstract void onMenuVisibilityChanged2(boolean visible);

    public abstract void setSplitBarFitsSystemWindows(boolean fits);

    public abstract void setUiOptions(int uiOptions);

    public abstract void setHomeAsUp(boolean showHomeAsUp);

    public abstract void setTitleResId(int titleResId);

    public abstract void setHomeAsUpEnabled(boolean enabled);

    public abstract void setShowTitle(boolean showTitle);

    public abstract void setShowCustom(boolean enabled);

    public abstract ActionMode2 startSplitActionMode(ActionMode2.ActionModeCallback callback);

    public abstract ActionMode2 startActionMode(ActionMode2.ActionModeCallback callback);

    /** getContainer */
    public final ViewGroup j() {
        return getContainer();
    }

    /** hide */
    public final void l() {
        hide();
    }

    /** setBackgroundDrawable */
    public final void q(Drawable drawable) {
        setBackgroundDrawable(drawable);
    }

    /** setHomeAsUpEnabled */
    public final void s(boolean enabled) {
        setHomeAsUpEnabled(enabled);
    }

    /** setHomeButtonEnabled */
    public final void t(boolean enabled) {
        setHomeButtonEnabled(enabled);
    }

    /** setShowTitle */
    public final void u(boolean showTitle) {
        setShowTitle(showTitle);
    }

    /** setSplitBarFitsSystemWindows */
    public final void x(boolean fits) {
        setSplitBarFitsSystemWindows(fits);
    }

    /** setTitle(int) */
    public final void y(int titleResId) {
        setTitleResId(titleResId);
    }

    /** setTitle(CharSequence) */
    public final void z(CharSequence title) {
        setTitle(title);
    }
}
