/*
 * Draws a short numeric text either as ordinary text or as vertical digit wheels, one per column,
 * that either spin freely or roll to the digits of the current text and then settle. setMode
 * drives three states. Scrolling starts one endless ValueAnimator per column. Animating freezes
 * the columns and runs a single one-second animator that moves each column's progress toward its
 * target. Idle stops everything and draws the text itself. onDraw picks the drawing path from the
 * shared mode field, which the settle animator also sets back to idle when it ends or is
 * cancelled.
 */
package com.quadato.datamigration.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;

import androidx.appcompat.widget.AppCompatTextView;

import com.quadato.datamigration.R;
import com.quadato.datamigration.util.MzLog;
import com.quadato.datamigration.util.SystemUtils;

import java.util.ArrayList;
import java.util.List;

public class SpannedTextView extends AppCompatTextView {
    private static final String TAG = "SpannedTextView";
    public static final int MODE_IDLE = 0;
    public static final int MODE_SCROLLING = 1;
    public static final int MODE_ANIMATING = 2;
    /**
     * Current drawing state; written by the setMode helpers and by the settle animator's end or
     * cancel callback, read by onDraw.
     */
    private int mode = MODE_IDLE;
    /**
     * Also the view's measured height and the vertical distance between neighbouring digits on a
     * wheel.
     */
    private int lineHeight;
    /**
     * Extra horizontal gap in pixels between characters, read from the first styleable attribute;
     * a positive value makes idle mode draw the text by hand.
     */
    private int charSpace = 0;
    private Paint bottomPaint;
    private Paint topPaint;
    private ValueAnimator modeAnimator;
    /**
     * Animated fraction seen on the previous settle frame, so each frame advances the columns only
     * by the new difference and the steps add up to exactly 1 over the run.
     */
    private float lastFraction = 0f;
    private OnModeChangeListener modeChangeListener;
    /**
     * Two rounds of 0-9 so a wheel can show a digit for any progress from 0 up to just under 2,
     * which settling can reach when it has to wrap past 9.
     */
    private String digitSequence = "01234567890123456789";
    private int digitCount = 0;
    private List<DigitColumn> digitColumns;
    /**
     * A zero for every column, measured instead of the live text so wheel placement does not shift
     * with the current digits.
     */
    private String blankText;
    public SpannedTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SpannedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SpannedTextView,
            defStyleAttr, 0);
        charSpace = ta.getDimensionPixelOffset(0, 0);
        lineHeight = context.getResources().getDimensionPixelOffset(2131166081); // 动画目标文字的高度(大小, 不一定是字体大小)
        ta.recycle();
        setWillNotDraw(false);
        // init runs after lineHeight is read because computeDuration and the lower gradient both
        // depend on it.
        init(context);
    }

    private void init(Context context) {
        digitColumns = new ArrayList<>();
        // Each column gets its own speed dimension, so the four wheels spin at different rates
        // while scrolling.
        DigitColumn column1 = new DigitColumn(computeDuration(context.getResources().getDimensionPixelOffset(2131166082)));
        digitColumns.add(column1);
        DigitColumn column2 = new DigitColumn(computeDuration(context.getResources().getDimensionPixelOffset(2131166083)));
        digitColumns.add(column2);
        DigitColumn column3 = new DigitColumn(computeDuration(context.getResources().getDimensionPixelOffset(2131166084)));
        digitColumns.add(column3);
        DigitColumn column4 = new DigitColumn(computeDuration(context.getResources().getDimensionPixelOffset(2131166085)));
        digitColumns.add(column4);

        // Fixes how many leading characters of the text the wheels use; animateToText reads
        // exactly this many.
        digitCount = digitColumns.size();
        StringBuilder blankBuilder = new StringBuilder();
        for (int i = 0; i < digitCount; i++) {
            blankBuilder.append("0");
        }
        blankText = blankBuilder.toString();

        int gradientHeight = context.getResources().getDimensionPixelOffset(2131166080);
        int colorStart = SystemUtils.getColor2(context, 2131100434);
        int colorEnd = SystemUtils.getColor2(context, 2131100435);

        // 设置上下两个渐变条的颜色与大小.
        topPaint = new Paint();
        // Upper shader fades from colorStart at the top to colorEnd at gradientHeight and stays
        // colorEnd below that (CLAMP).
        Shader topShader = new LinearGradient(0, 0, 0, gradientHeight, new int[]{colorStart, colorEnd},
            null, Shader.TileMode.CLAMP);
        topPaint.setShader(topShader);

        bottomPaint = new Paint();
        // Lower shader mirrors it: colorEnd until gradientHeight above the bottom, then toward
        // colorStart at lineHeight, the view's full height.
        Shader bottomShader = new LinearGradient(0, lineHeight - gradientHeight, 0, lineHeight, new int[]{colorEnd, colorStart},
            null, Shader.TileMode.CLAMP);
        bottomPaint.setShader(bottomShader);
    }

    /**
     * Integer math giving milliseconds for one digit step; for example lineHeight 100 and speed 40
     * give 160*100/40 = 400. A speed of 0 throws ArithmeticException.
     */
    private long computeDuration(int speed) {
        return 160 * (lineHeight) / speed;
    }

    /**
     * One wheel. progress is its position in turns, where 0.1 is one digit, and drawDigitWheels
     * puts digit index 10*progress on the baseline. Inner rather than static so its listener can
     * invalidate the view.
     */
    private class DigitColumn {
        public float progress;
        public ValueAnimator animator;
        public float velocity;

        public DigitColumn(long duration) {
            animator = ValueAnimator.ofFloat(0f, 1f);
            // One cycle of progress covers ten digits, so the cycle is ten digit steps long; with
            // the 400 ms example a full turn lasts 4000 ms.
            animator.setDuration(duration * 10);
            animator.setRepeatMode(ValueAnimator.RESTART);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setInterpolator(new LinearInterpolator());

            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // Overwrites progress from the animator, so while scrolling progress stays in
                    // 0..1 and restarts at 0 each cycle.
                    progress = (float) animator.getAnimatedValue();
                    invalidate();
                }
            });
        }

        /**
         * Sets velocity to the distance still to travel, so that advance, fed fractions summing to
         * 1, lands on digit/10 or one turn past it. A forward move of a tenth or less, or a
         * backward move, wraps. From 0.45, digit 7 gives 0.25 and ends at 0.7. Digit 2 gives 0.75
         * and ends at 1.2, where index 12 of digitSequence is 2. From 0.65, digit 7 gives 1.05.
         */
        public void setTargetDigit(int digit) {
            float target = digit / 10f;
            if (target > progress + 0.1) {
                velocity = target - progress;
            } else {
                velocity = 1 + target - progress;
            }
        }

        /**
         * Called by the settle animator with each frame's fraction step.
         */
        public void advance(float percent) {
            progress += velocity * percent;
        }
    }

    /**
     * The columns are cancelled first so their animators stop writing progress; each settle move
     * starts from wherever scrolling left that wheel.
     */
    private void animateToText() {
        mode = MODE_ANIMATING;
        setColumnsRunning(false);

        CharSequence text = getText();
        for (int i = 0; i < digitCount; i++) {
            DigitColumn column = digitColumns.get(i);
            // The text must hold at least digitCount characters or charAt throws, and each should
            // be a digit so the target lies in 0..9.
            column.setTargetDigit(text.charAt(i) - 48); // 48 = '0'
        }
        setAnimating(true);
    }

    private void reset() {
        mode = MODE_IDLE;
        setColumnsRunning(false);
        setAnimating(false);
    }

    /**
     * Restarted column animators begin again at 0, so each wheel jumps to progress 0. Any settle
     * run is dropped without its listeners, so it cannot switch the mode back to idle.
     */
    private void startScrolling() {
        mode = MODE_SCROLLING;
        setColumnsRunning(true);
        setAnimating(false);
    }

    /**
     * Places each character by hand with charSpace between them, centred horizontally, because the
     * stock TextView drawing has no per-character gap. Every character advances by the width of
     * "0". Example: width 300, char width 20, four chars and gap 10 give a total of 110, a left
     * edge of 95, and characters at 95, 125, 155 and 185.
     */
    private void drawPlainText(Canvas canvas) {
        Paint paint = getPaint();

        // Centres the glyphs vertically, since ascent is negative: for height 100, ascent -40 and
        // descent 10 the baseline is 50 - (5 - 20) = 65.
        float fontBaseline = canvas.getHeight() / 2 - ((paint.descent() / 2) + (paint.ascent() / 2));
        CharSequence text = getText();
        if (text == null) {
            return;
        }
        float charWidth = paint.measureText("0"); // all digit are supposed to be of the same width
        int charCount = text.length();
        float totalWidth = paint.measureText(text.toString()) + (charCount - 1) * charSpace;
        float baseLeft = (canvas.getWidth() - totalWidth) / 2;
        for (int i = 0; i < charCount; i++) {
            float left = i * (charWidth + charSpace) + baseLeft;
            canvas.drawText(String.valueOf(text.charAt(i)), left, fontBaseline, paint);
        }
    }

    /**
     * In each column, draws all twenty sequence digits stacked upward lineHeight apart and shifted
     * down by 10*progress*lineHeight. The gradient bars are then painted over the full height.
     */
    private void drawDigitWheels(Canvas canvas) {
        if (getText() == null) {
            return;
        }
        Paint paint = getPaint();
        float charWidth = paint.measureText("0"); // all digit are supposed to be of the same width
        float fontBaseline = (canvas.getHeight()/2) - ((paint.descent()/2) + (paint.ascent()/2));

        float baseLeft = (canvas.getWidth() - paint.measureText(blankText) - (digitCount - 1) * charSpace) / 2;

        canvas.save();
        for (int i = 0; i < digitCount; i++) {
            DigitColumn column = digitColumns.get(i);
            // Example: progress 0.3 puts index 3 on the baseline, index 2 one line below and index
            // 4 one line above.
            float top = fontBaseline + column.progress * lineHeight * 10;  // lineHeight: 动画目标文字的高度(大小, 不一定是字体大小)
            float left = i * (charWidth + charSpace) + baseLeft;

            for (int j = 0; j < digitSequence.length(); j ++) {
                String digit = digitSequence.substring(j, j + 1);
                canvas.drawText(digit, left, top - j * lineHeight, paint); // lineHeight: 动画目标文字的高度(大小, 不一定是字体大小)
            }
        }
        canvas.restore();

        // Painted after the digits so they lie over them; the two rectangles together span the
        // full height set in onMeasure.
        canvas.drawRect(0, 0, getMeasuredWidth(), lineHeight / 2, topPaint); // lineHeight: 动画目标文字的高度(大小, 不一定是字体大小)
        canvas.drawRect(0, lineHeight /2, getMeasuredWidth(), lineHeight, bottomPaint);
    }

    /**
     * Stopping removes the listeners before cancelling, so replacing or dropping a settle run
     * never fires the cancel callback that would set idle and notify the listener.
     */
    private void setAnimating(boolean running) {
        if (!running) {
            if (modeAnimator != null) {
                modeAnimator.removeAllListeners();
                modeAnimator.cancel();
                modeAnimator = null;
            }
        } else {
            // Clears any earlier run first, so only one settle animator moves the columns.
            setAnimating(false);
            // Reset so the first frame's step is measured from 0.
            lastFraction = 0f;
            modeAnimator = ValueAnimator.ofFloat(0f, 1f);
            modeAnimator.setDuration(1000);
            modeAnimator.setRepeatCount(0);
            modeAnimator.setInterpolator(new LinearInterpolator());
            modeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float val = (float) animation.getAnimatedValue();
                    for (int i = 0; i < digitCount; i++) {
                        DigitColumn column = digitColumns.get(i);
                        // The steps over the whole run add up to 1, so each column covers exactly
                        // its velocity.
                        column.advance(val - lastFraction);
                    }
                    lastFraction = val;
                    invalidate();
                }
            });

            Animator.AnimatorListener listener = new AnimatorListenerAdapter() {
                @Override
                public void onAnimationCancel(Animator animation) {
                    mode = MODE_IDLE;
                    setColumnsRunning(false);
                    if (modeChangeListener != null) {
                        modeChangeListener.onModeChanged(mode);
                    }
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // After the one-second settle the mode returns to idle, so onDraw switches to
                    // plain text showing the digits the wheels rolled to.
                    mode = MODE_IDLE;
                    setColumnsRunning(false);
                    if (modeChangeListener != null) {
                        modeChangeListener.onModeChanged(mode);
                    }
                }
            };
            modeAnimator.addListener(listener);
            modeAnimator.start();
        }
    }

    /**
     * Cancelling leaves each column's progress where it was; start begins a column again from 0.
     */
    private void setColumnsRunning(boolean running) {
        if (running) {
            for (int i = 0; i < digitCount; i++) {
                DigitColumn column = digitColumns.get(i);
                ValueAnimator animator = column.animator;
                animator.start();
            }
        } else {
            for (int i = 0; i < digitCount; i++) {
                DigitColumn column = digitColumns.get(i);
                ValueAnimator animator = column.animator;
                if (animator.isRunning()) {
                    animator.cancel();
                }
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Keeps the width TextView measured but forces the height to lineHeight, which the wheel
        // spacing and gradient bars assume.
        setMeasuredDimension(getMeasuredWidth(), lineHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Idle uses the hand layout only when a gap is set; otherwise TextView draws the text
        // itself.
        if (mode == MODE_IDLE) {
            if (charSpace > 0) {
                drawPlainText(canvas);
            } else {
                super.onDraw(canvas);
            }
        } else if (mode == MODE_ANIMATING) {
            drawDigitWheels(canvas);
        } else if (mode == MODE_SCROLLING) {
            drawDigitWheels(canvas);
        } else {
            // Any other value falls back to idle for the next frame and draws nothing this time.
            mode = MODE_IDLE;
        }
    }

    public void setCharSpace(int charSpace) {
        this.charSpace = charSpace;
        // Redraws with the new gap; in idle a value of 0 or less hands drawing back to TextView.
        invalidate();
    }

    /**
     * Listeners hear the requested value right after the switch, including MODE_ANIMATING before
     * the settle runs; a later MODE_IDLE follows when that run ends. Values other than the three
     * modes reset to idle but are passed on unchanged.
     */
    public void setMode(int mode) {
        MzLog.debugWithTag(TAG, "setMode : " + mode);
        switch (mode) {
            case MODE_IDLE:
                reset();
                break;
            case MODE_ANIMATING:
                animateToText();
                break;
            case MODE_SCROLLING:
                startScrolling();
                break;
            default:
                reset();
                break;
        }

        if (modeChangeListener != null) {
            modeChangeListener.onModeChanged(mode);
        }
    }

    public void setOnModeChangeListener(OnModeChangeListener listener) {
        modeChangeListener = listener;
    }

    public interface OnModeChangeListener {
        void onModeChanged(int mode);
    }
}
