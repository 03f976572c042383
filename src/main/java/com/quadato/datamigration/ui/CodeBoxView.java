/*
 * Draws a fixed row of four evenly spaced rounded boxes in a translucent color. All sizes come
 * from dimension resources read once in the constructor, and onDraw divides the resource total
 * width, not the measured view width, into four equal slots.
 */
package com.quadato.datamigration.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.quadato.datamigration.R;
import com.quadato.datamigration.util.SystemUtils;

public class CodeBoxView extends View {

    // 颜色
    private int color;
    // 描边宽度
    private int strokeWidth;
    // box左侧到右侧的距离
    private int totalWidth;
    private int cornerRadius;
    private int itemSpacing;
    private int itemHeight;
    private Drawable background;
    private RectF rect = new RectF();
    private Paint paint;

    public CodeBoxView(Context context, AttributeSet attrs) {
        // Constructor used for layout inflation; delegates with no default style attribute.
        this(context, attrs, 0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Each slot is totalWidth / 4 wide, with itemSpacing taken out of the box and split half
        // on each outer edge: totalWidth 400 and itemSpacing 20 give 80-wide boxes at 10, 110, 210
        // and 310, the last ending at 390. Integer division drops any remainder.
        int codeWidth = totalWidth / 4;
        int itemWidth = codeWidth - itemSpacing;
        int currentLeft = itemSpacing / 2;
        for (int i = 0; i < 4; i++) {
            rect.left = currentLeft;
            rect.top = 0;
            rect.right = currentLeft + itemWidth;
            rect.bottom = itemHeight;
            currentLeft = (int) (rect.right + itemSpacing);
            canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
        }
    }

    public CodeBoxView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        color = SystemUtils.getColor2(context, R.color.code_text_color);
        strokeWidth = context.getResources()
                .getDimensionPixelOffset(R.dimen.code_stroke_width);
        // Spacing includes the stroke width because half of each stroke extends past its box, so
        // neighbouring strokes still leave the code_item_spacing gap between them.
        itemSpacing = strokeWidth + context.getResources()
                .getDimensionPixelOffset(R.dimen.code_item_spacing);
        totalWidth = context.getResources().getDimensionPixelOffset(R.dimen.code_total_width);
        itemHeight = context.getResources().getDimensionPixelOffset(R.dimen.code_height);
        cornerRadius = context.getResources().getDimensionPixelOffset(R.dimen.code_corner_radius);
        background = SystemUtils.getDrawableCompat(context, R.drawable.code_input_box);

        paint = new Paint();
        paint.setColor(color);
        paint.setStrokeWidth(strokeWidth);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        // setAlpha after setColor overrides the color's own alpha, leaving every box at 65 of 255
        // opacity.
        paint.setAlpha(65);
    }
}
