/*
 * Stand-in for flyme.support.v7.widget.MzCollapsingToolbarLayout of the Flyme appcompat library
 * (vendor library that no registry serves): the vertical holder of the toolbar in the app bar.
 */
package flyme.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Holds the toolbar; while an action mode runs it is marked activated so its drawables can show
 * the mode state.
 */
public class MzCollapsingToolbarLayout extends LinearLayout {

    public MzCollapsingToolbarLayout(Context context) {
        this(context, null);
    }

    public MzCollapsingToolbarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /**
     * Takes the toolbar found in the decor and returns the one the action bar is to drive: here
     * the same one.
     */
    public DecorToolbar setupDecorToolbar(DecorToolbar toolbar) {
        return toolbar;
    }

    public void onActionModeStarted() {
        setActivated(true);
    }

    public void onActionModeFinished() {
        setActivated(false);
    }
}
