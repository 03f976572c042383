/*
 * Stand-in for flyme.support.v7.widget.ToolbarMenuView of the Flyme appcompat library (vendor
 * library that no registry serves): the strip that holds embedded tabs.
 */
package flyme.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Horizontal strip for the tabs the toolbar embeds.
 */
public class ToolbarMenuView extends LinearLayout {

    public ToolbarMenuView(Context context) {
        this(context, null);
    }

    public ToolbarMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }
}
