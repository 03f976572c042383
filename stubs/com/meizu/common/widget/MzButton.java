/*
 * Stand-in for com.meizu.common.widget.MzButton of the Meizu common widget library (vendor library
 * that no registry serves): the Flyme styled button.
 */
package com.meizu.common.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Plain platform Button under the Meizu name.
 */
public class MzButton extends android.widget.Button {

    public MzButton(Context context) {
        super(context);
    }

    public MzButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MzButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
