/*
 * Text view that, in state 0, lays out its text as centred, wrapped lines with StaticLayout. In
 * state 1 it draws the text on one or two lines followed by two dots that slide and fade in a
 * loop. setState starts or cancels showAnimator: its offset animator moves the dots and
 * invalidates on every update, and its alpha animator sets staggered dot alphas through dot1Alpha
 * and dot2Alpha. Attaching to a window restarts the loop in state 1, and detaching cancels it.
 */
package com.quadato.datamigration.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.view.animation.PathInterpolatorCompat;

import com.quadato.datamigration.util.MzLog;

public class DotAnimTextView extends AppCompatTextView {
    /**
     * 0 shows only the wrapped text and 1 adds the dots; setState accepts no other values.
     */
    private int state;
    private Paint dot1Paint;
    private Paint dot2Paint;
    private AnimatorSet showAnimator;
    private float dot1Offset;
    private float dot2Offset;
    private int bounceOffset = 0;

    public DotAnimTextView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public DotAnimTextView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        setWillNotDraw(false);
        initPaints();
        createAnimators();
    }

    private void drawContent(Canvas canvas) {
        TextPaint textPaint = getPaint();
        // The colour is re-read on every draw so state-dependent text colours show; the dot paints
        // keep the colour captured in initPaints.
        textPaint.setColor(getCurrentTextColor());
        // Vertically centred baseline: height 100, ascent -30 and descent 8 give 50 - (4 - 15) =
        // 61.
        float mTextOffsetY = canvas.getHeight() / 2 - (textPaint.descent() / 2 + textPaint.ascent() / 2);
        CharSequence text = this.getText();
        String line1 = null, line2 = null;
        float textWidth;
        if (text == null) {
            text = "";
            line2 = null;
            textWidth = 0;
        } else {
            String tmp = text.toString();
            // 超长文本在最后一个空格处拆成两行
            int splitIndex = tmp.lastIndexOf(" ");
            if (text.length() > 36 && splitIndex >= 0) {
                line2 = tmp.substring(splitIndex);
                line1 = tmp.substring(0, splitIndex);
                textWidth = textPaint.measureText(line2);
            } else {
                textWidth = textPaint.measureText(text.toString());
            }
        }
        switch (state) {
            case 0:
                // State 0 ignores the split and lets StaticLayout wrap the full text to the canvas
                // width, centred and drawn from the canvas top, using a new TextPaint copy on each
                // draw.
                StaticLayout layout = new StaticLayout(text.toString(), new TextPaint(textPaint), canvas.getWidth(), Layout.Alignment.ALIGN_CENTER,
                        1.0f, 0f, false);
                layout.draw(canvas);
                break;
            case 1:
                if (line1 != null) {
                    // Two-line case: line1 sits 32 px above and line2 28 px below the centred
                    // baseline, each line centred on its own width, and the dots follow line2.
                    canvas.drawText(line1, (float) (getMeasuredWidth() - textPaint.measureText(line1)) / 2 + bounceOffset,
                            mTextOffsetY - 32, textPaint);
                    canvas.drawText(line2, (float) (getMeasuredWidth() - textWidth) / 2 + bounceOffset,
                            mTextOffsetY + 28, textPaint);
                    // Dot centres sit 4 and 24 px past the right edge of the last line, with
                    // radius 4.
                    canvas.drawCircle((float) (getMeasuredWidth() + textWidth) / 2 + 4 + dot1Offset + bounceOffset,
                            mTextOffsetY + 28, 4, dot1Paint);
                    canvas.drawCircle((float) (getMeasuredWidth() + textWidth) / 2 + 24 + dot2Offset + bounceOffset,
                            mTextOffsetY + 28, 4, dot2Paint);
                } else {
                    canvas.drawText(text.toString(), (float) (getMeasuredWidth() - textWidth) / 2 + bounceOffset,
                            mTextOffsetY, textPaint);
                    canvas.drawCircle((float) (getMeasuredWidth() + textWidth) / 2 + 4 + dot1Offset + bounceOffset,
                            mTextOffsetY, 4, dot1Paint);
                    canvas.drawCircle((float) (getMeasuredWidth() + textWidth) / 2 + 24 + dot2Offset + bounceOffset,
                            mTextOffsetY, 4, dot2Paint);
                }
                break;
            default:
                break;
        }
    }

    /**
     * init mPaints
     */
    private void initPaints() {
        // The dot colour is taken once from the text paint, at construction.
        int color = getPaint().getColor();
        dot1Paint = new Paint();
        dot1Paint.setAntiAlias(true);
        dot1Paint.setColor(color);
        dot1Paint.setTextSize(getResources().getDimension(2131166884));

        dot2Paint = new Paint();
        dot2Paint.setAntiAlias(true);
        dot2Paint.setColor(color);
        dot2Paint.setTextSize(getResources().getDimension(2131166884));
        // Starts without dots until setState(1).
        state = 0;
        invalidate();
    }

    private void createAnimators() {
        // Both dots share one offset that eases from 0 to 20 px over 1243 ms and restarts on each
        // cycle; every update invalidates the view.
        final ValueAnimator dotOffsetAnimator = ValueAnimator.ofFloat(0, 20);
        Interpolator bezierInter1 = PathInterpolatorCompat.create(0.11f, 0.00f, 0.12f, 1.00f);
        dotOffsetAnimator.setInterpolator(bezierInter1);
        dotOffsetAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float offset = (float) animation.getAnimatedValue();
                dot1Offset = offset;
                dot2Offset = offset;
                invalidate();
            }
        });
        dotOffsetAnimator.setDuration(1243L);
        dotOffsetAnimator.setRepeatMode(ValueAnimator.RESTART);
        dotOffsetAnimator.setRepeatCount(ValueAnimator.INFINITE);
        // A linear value from 0 to 1243 over 1243 ms, used as the elapsed milliseconds for the
        // alpha curves.
        final ValueAnimator dotAlphaAnimator = ValueAnimator.ofInt(0, 1243).setDuration(1243L);
        dotAlphaAnimator.setInterpolator(new LinearInterpolator());
        // No invalidate here; redraws come from the offset animator running alongside.
        dotAlphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int time = (int) dotAlphaAnimator.getAnimatedValue();
                int alpha1 = dot1Alpha(time);
                int alpha2 = dot2Alpha(time);
                dot1Paint.setAlpha(alpha1);
                dot2Paint.setAlpha(alpha2);
            }
        });
        dotAlphaAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                dot1Paint.setAlpha(0);
                dot2Paint.setAlpha(0);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Cancelling also ends the animator, so both dots are transparent once it stops.
                dot1Paint.setAlpha(0);
                dot2Paint.setAlpha(0);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        dotAlphaAnimator.setRepeatMode(ValueAnimator.RESTART);
        dotAlphaAnimator.setRepeatCount(ValueAnimator.INFINITE);
        showAnimator = new AnimatorSet();
        showAnimator.play(dotOffsetAnimator).with(dotAlphaAnimator);
    }

    public void setState(int state) {
        // A call with the current state returns early without restarting the animation.
        if (this.state == state) return;
        MzLog.debugWithTag("DotAnimButton", "setState = " + this.state + state);
        switch (state) {
            case 0:
                this.state = state;
                showAnimator.cancel();
                break;
            case 1:
                this.state = state;
                showAnimator.start();
                break;
            // Other values leave the state unchanged but still redraw.
            default:
                break;
        }
        invalidate();
    }

    // 两个圆点的透明度随时间分段线性变化
    private int dot1Alpha(int time) {
        // Dot 1 stays hidden until 160 ms, reaches about 255 by 243, stays full until 1160, and
        // returns to 0 at 1243; time 201 gives 125.
        if (time >= 0 && time <= 160) {
            return 0;
        } else if (160 < time && time <= 243) {
            return (int) ((time - 160) * 3.072289156626506);
        } else if (1160 < time && time <= 1243) {
            return (int) ((time - 1243) * -3.072289156626506);
        } else {
            return 255;
        }
    }

    private int dot2Alpha(int time) {
        // Dot 2 leads dot 1 by 160 ms: it is fully visible by 83, stays full until 1000, fades out
        // by 1083, and stays hidden until 1243.
        if (time >= 0 && time <= 83) {
            return (int) (time * 3.072289156626506);
        } else if (1000 < time && time <= 1083) {
            return (int) ((time - 1083) * -3.072289156626506);
        } else if (1083 < time && time <= 1243) {
            return 0;
        } else {
            return 255;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // super.onDraw is skipped, so only drawContent paints the text.
        drawContent(canvas);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Resumes the loop that was cancelled on detach.
        if (state == 1 && !showAnimator.isStarted()) {
            showAnimator.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the endless animators while the view is detached.
        showAnimator.cancel();
        super.onDetachedFromWindow();
    }
}
