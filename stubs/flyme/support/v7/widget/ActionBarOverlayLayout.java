/*
 * Stand-in for flyme.support.v7.widget.ActionBarOverlayLayout of the Flyme appcompat library
 * (vendor library that no registry serves): the root of the window decor, which places the app
 * bar, the content and the split bar.
 */
package flyme.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import flyme.support.v7.appcompat.R;

/**
 * Lays the content out between the app bar (top) and the split bar (bottom). In full-window mode
 * the content also fills the space under the app bar.
 */
public class ActionBarOverlayLayout extends FrameLayout {

    private boolean mFullWindowContent;

    public ActionBarOverlayLayout(Context context) {
        this(context, null);
    }

    public ActionBarOverlayLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFullWindowContent(boolean fullWindowContent) {
        if (mFullWindowContent != fullWindowContent) {
            mFullWindowContent = fullWindowContent;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        View appBar = null;
        View content = null;
        View splitBar = null;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int id = child.getId();
            if (id == R.id.app_bar_layout) {
                appBar = child;
            } else if (id == android.R.id.content) {
                content = child;
            } else if (id == R.id.split_action_bar) {
                splitBar = child;
            }
        }
        if (content != null) {
            int top = 0;
            int bottom = 0;
            if (appBar != null && appBar.getVisibility() != GONE && !mFullWindowContent) {
                measureChildWithMargins(appBar, widthMeasureSpec, 0, heightMeasureSpec, 0);
                top = appBar.getMeasuredHeight();
            }
            if (splitBar != null && splitBar.getVisibility() != GONE) {
                measureChildWithMargins(splitBar, widthMeasureSpec, 0, heightMeasureSpec, 0);
                bottom = splitBar.getMeasuredHeight();
            }
            MarginLayoutParams lp = (MarginLayoutParams) content.getLayoutParams();
            lp.topMargin = top;
            lp.bottomMargin = bottom;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
