/*
 * Stand-in for flyme.support.v7.widget.MzAppBarLayout of the Flyme appcompat library (vendor
 * library that no registry serves): the bar at the top of the window decor.
 */
package flyme.support.v7.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Vertical app bar. While it moves in or out it draws on a hardware layer.
 */
public class MzAppBarLayout extends LinearLayout {

    private boolean mTransitioning;

    public MzAppBarLayout(Context context) {
        this(context, null);
    }

    public MzAppBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setTransitioning(boolean transitioning) {
        if (mTransitioning != transitioning) {
            mTransitioning = transitioning;
            setLayerType(transitioning ? View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_NONE, null);
        }
    }

    /**
     * The bar's own background; null leaves it transparent.
     */
    public void setPrimaryBackground(Drawable background) {
        setBackground(background);
    }
}
