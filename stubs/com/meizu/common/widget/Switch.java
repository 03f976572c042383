/*
 * Stand-in for com.meizu.common.widget.Switch of the Meizu common widget library (vendor library
 * that no registry serves): the Flyme switch.
 */
package com.meizu.common.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Plain platform Switch under the Meizu name.
 */
public class Switch extends android.widget.Switch {

    public Switch(Context context) {
        super(context);
    }

    public Switch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Switch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
