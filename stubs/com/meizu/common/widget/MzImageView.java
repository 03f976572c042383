/*
 * Stand-in for com.meizu.common.widget.MzImageView of the Meizu common widget library (vendor library
 * that no registry serves): the Flyme image view.
 */
package com.meizu.common.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Plain platform ImageView under the Meizu name.
 */
public class MzImageView extends android.widget.ImageView {

    public MzImageView(Context context) {
        super(context);
    }

    public MzImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MzImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
