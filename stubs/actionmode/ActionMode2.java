/*
 * Stand-in for the action mode type of the Flyme appcompat library (vendor library that no
 * registry serves). Only the members the tree calls or overrides are here.
 */
package actionmode;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

/**
 * A contextual mode shown in place of the action bar: a title, a subtitle or a custom view, and a
 * menu filled by its callback.
 */
public abstract class ActionMode2 {

    private boolean mTitleOptional;

    private ActionModeCloseGuard mCloseGuard;

    public abstract void invalidate2();

    public abstract void finish();

    public abstract View getCustomView();

    public abstract Menu getMenu();

    public abstract MenuInflater getMenuInflater();

    public abstract CharSequence getSubtitle();

    public abstract CharSequence getTitle();

    public abstract void setCustomView(View view);

    public abstract void setSubtitle(int resId);

    public abstract void setSubtitle(CharSequence subtitle);

    public abstract void setTitle(int resId);

    public abstract void setTitleForMode(CharSequence title);

    public abstract boolean isUiFocusable();

    /**
     * Records the hint that the title may be dropped when space is short.
     */
    public void setTitleOptional(boolean titleOptional) {
        mTitleOptional = titleOptional;
    }

    /**
     * The guard decides whether the mode's close control may finish it.
     */
    public void setCloseGuard(ActionModeCloseGuard guard) {
        mCloseGuard = guard;
    }

    public ActionModeCloseGuard getCloseGuard() {
        return mCloseGuard;
    }

    /**
     * Fills and answers the mode's menu.
     */
    public interface ActionModeCallback {
        boolean onCreateActionMode(ActionMode2 mode, Menu menu);

        boolean onPrepareActionMode(ActionMode2 mode, Menu menu);

        boolean onActionItemClicked(ActionMode2 mode, MenuItem item);

        void onDestroyActionMode(ActionMode2 mode);
    }

    /**
     * Says whether the close control is enabled.
     */
    public interface ActionModeCloseGuard {
        boolean isEnabled();
    }
}
