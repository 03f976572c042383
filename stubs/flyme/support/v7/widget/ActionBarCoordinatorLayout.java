/*
 * Stand-in for flyme.support.v7.widget.ActionBarCoordinatorLayout of the Flyme appcompat library
 * (vendor library that no registry serves): the decor root the window action bar works with.
 */
package flyme.support.v7.widget;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.util.AttributeSet;
import android.view.View;

import flyme.support.v7.appcompat.R;

/**
 * Decor root that also follows the activity's split-bar options.
 */
public class ActionBarCoordinatorLayout extends ActionBarOverlayLayout {

    private boolean mShowingForActionMode;

    public ActionBarCoordinatorLayout(Context context) {
        this(context, null);
    }

    public ActionBarCoordinatorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Set while an action mode keeps the app bar shown; the layout is redone for it.
     */
    public void setShowingForActionMode(boolean showing) {
        if (mShowingForActionMode != showing) {
            mShowingForActionMode = showing;
            requestLayout();
        }
    }

    /**
     * Lets the split bar pad itself for the navigation bar (or not).
     */
    public void setSplitBarFitSystemWindows(boolean fits) {
        View splitBar = findViewById(R.id.split_action_bar);
        if (splitBar != null) {
            splitBar.setFitsSystemWindows(fits);
            splitBar.requestApplyInsets();
        }
    }

    /**
     * Without the split option the split bar is never shown.
     */
    public void setUiOptions(int uiOptions) {
        View splitBar = findViewById(R.id.split_action_bar);
        if (splitBar != null && (uiOptions & ActivityInfo.UIOPTION_SPLIT_ACTION_BAR_WHEN_NARROW) == 0) {
            splitBar.setVisibility(GONE);
        }
    }
}
