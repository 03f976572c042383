/*
 * Stand-in for flyme.support.v7.widget.LitePopupContentFrameLayout of the Flyme appcompat library
 * (vendor library that no registry serves): the content frame of a lite popup window.
 */
package flyme.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.ContentFrameLayout;

/**
 * The frame that receives a lite popup activity's content view.
 */
public class LitePopupContentFrameLayout extends ContentFrameLayout {

    public LitePopupContentFrameLayout(Context context) {
        this(context, null);
    }

    public LitePopupContentFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
