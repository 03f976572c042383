/*
 * Stand-in for com.meizu.common.widget.PressAnimLayout of the Meizu common widget library (vendor
 * library that no registry serves): a frame that shrinks a little while pressed.
 */
package com.meizu.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Frame scaled to 95% while pressed; disabling it also disables its children.
 */
public class PressAnimLayout extends FrameLayout {

    public PressAnimLayout(Context context) {
        this(context, null);
    }

    public PressAnimLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        float scale = pressed ? 0.95f : 1f;
        animate().scaleX(scale).scaleY(scale).setDuration(100).start();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setEnabled(enabled);
        }
    }
}
