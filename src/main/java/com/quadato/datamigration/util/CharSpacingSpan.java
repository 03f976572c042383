/*
 * Draws text as fixed-width cells: the span claims config.width pixels, splits them into
 * config.count equal slots and centres one character in each slot. Slot width and centring offset
 * are worked out once in the constructor.
 */
package com.quadato.datamigration.util;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;

public class CharSpacingSpan extends ReplacementSpan {
    private SpacingConfig config;
    private float charAdvance;
    private float centerOffset;

    public CharSpacingSpan(SpacingConfig config) {
        this.config = config;
        // Width and count are ints, so the division is done in integers before widening: width
        // 120, count 4 and charWidth 20 give advance 30 and offset 15 - 10 = 5. A count of zero
        // throws ArithmeticException.
        charAdvance = config.width / config.count;
        centerOffset = charAdvance / 2.0f - config.charWidth / 2.0f;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        int length = text.length();
        // Characters are read from index 0 whatever start and end are; slots past the text length
        // stay empty, and characters past count are not drawn.
        for (int i = 0; i < config.count; i++) {
            float xPosition = x + charAdvance * i;
            if (i < length) {
                canvas.drawText(String.valueOf(text.charAt(i)), xPosition + centerOffset, y, paint);
            }
        }
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        // Returns the configured width for any text and leaves fm untouched.
        return getWidth();
    }

    public int getWidth() {
        return config.width;
    }
    public static class SpacingConfig {
        public int width; //in px
        public float charWidth;
        public int count;
    }
}
