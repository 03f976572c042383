/*
 * Shows the end-of-backup result. The constructor inflates a fixed layout into this view and keeps
 * its title, message and icon children. showResult then picks the success or failure title, sets
 * the message, and fades all three in while a frame animation runs on the icon. showResult relies
 * on that inflation, which both constructors perform.
 */
package com.quadato.datamigration.backup.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quadato.datamigration.R;

import app.ui.frames.FrameAnimation;
import interpolator.CubicBezierInterpolator;

public class CompleteLayout extends LinearLayout {

    private TextView titleView;
    private TextView messageView;
    private ImageView iconView;

    public CompleteLayout(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public CompleteLayout(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        initViews(context);
    }

    private void initViews(Context context) {
        // attachToRoot true places the inflated children inside this layout, so the lookups below
        // find them.
        LayoutInflater.from(context).inflate(R.layout.widget_complete_layout, this, true);
        titleView = (TextView) findViewById(R.id.title);
        messageView = (TextView) findViewById(R.id.msg);
        iconView = (ImageView) findViewById(R.id.icon);
    }


    /**
     * Turns the complete_image array into drawable ids for the frame animation, and an entry that
     * is not a resource becomes -1. The array is read fully before recycle frees the TypedArray.
     */
    private int[] getRes() {
        TypedArray arr = getResources().obtainTypedArray(R.array.complete_image);
        int imgCount = arr.length();
        int[] imgArray = new int[imgCount];
        for (int i = 0; i < imgCount; i++) {
            imgArray[i] = arr.getResourceId(i, -1);
        }
        arr.recycle();
        return imgArray;
    }
    
    public void showResult(String completeText, boolean success) {
        titleView.setText(success ?
                getResources().getString(R.string.complete_success) :
                getResources().getString(R.string.complete_failed));
        // Alphas start at 0 so each fade begins fully transparent; the text and title take 50 ms
        // and the icon 80 ms, all on the same ease-in-out curve.
        titleView.setAlpha(0);
        messageView.setText(completeText);
        messageView.setAlpha(0);
        messageView.animate().alpha(1.0f)
                .setDuration(50)
                .setInterpolator(new CubicBezierInterpolator(0.33f, 0f, 0.67f, 1f));
        titleView.animate().alpha(1.0f)
                .setDuration(50)
                .setInterpolator(new CubicBezierInterpolator(0.33f, 0f, 0.67f, 1f));
        new FrameAnimation(iconView, getRes(), 20, false);
        iconView.setAlpha(0);
        iconView.animate().alpha(1.0f)
                .setDuration(80)
                .setInterpolator(new CubicBezierInterpolator(0.33f, 0f, 0.67f, 1f));
    }
}
