/*
 * Stand-in for com.meizu.common.widget.AnimCheckBox of the Meizu common widget library (vendor library
 * that no registry serves): a check box whose box animates between states (the platform check box draws it).
 */
package com.meizu.common.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Plain platform CheckBox under the Meizu name.
 */
public class AnimCheckBox extends android.widget.CheckBox {

    public AnimCheckBox(Context context) {
        super(context);
    }

    public AnimCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
