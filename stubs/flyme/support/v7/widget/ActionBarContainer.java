/*
 * Stand-in for flyme.support.v7.widget.ActionBarContainer of the Flyme appcompat library (vendor
 * library that no registry serves): the split action bar at the bottom of the window decor.
 */
package flyme.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Bottom bar that holds the split part of the action bar and of action modes.
 */
public class ActionBarContainer extends FrameLayout {

    public ActionBarContainer(Context context) {
        this(context, null);
    }

    public ActionBarContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
