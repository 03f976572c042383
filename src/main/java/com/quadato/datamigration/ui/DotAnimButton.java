/*
 * Draws a button label that, in state 1, is followed by two small dots that slide and fade in a
 * loop. setState switches between plain centred text (0) and text plus dots (1). State 1 starts
 * showAnimator: its offset animator moves both dots and invalidates on every update, and its alpha
 * animator fades the dots in a staggered pattern by writing to the dot paints. startBounce runs a
 * one-off horizontal shake through bounceOffset. Attaching to a window restarts the dot loop and
 * detaching cancels it, while touch and enable changes recolour fillPaint.
 */
package com.quadato.datamigration.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import androidx.core.view.animation.PathInterpolatorCompat;

import com.quadato.datamigration.R;
import com.quadato.datamigration.util.MzLog;
import com.quadato.datamigration.util.SystemUtils;

public class DotAnimButton extends androidx.appcompat.widget.AppCompatButton {
    private Context context;
    /**
     * Drawing mode: 0 draws only the centred text and 1 adds the two dots; setState accepts no
     * other values.
     */
    private int state;
    /**
     * Its colour is switched between resource colours on touch down, touch up and enable changes.
     */
    private Paint fillPaint;
    private int textColor;
    private Paint textPaint;
    /**
     * The dot paints start as copies of textPaint, so they take its colour and antialiasing; the
     * alpha animator then overwrites their alpha every update.
     */
    private Paint dot1Paint;
    private Paint dot2Paint;
    /**
     * Runs the dot offset and dot alpha animators together; both repeat forever, so the set stops
     * only when cancelled.
     */
    private AnimatorSet showAnimator;
    /**
     * Horizontal shift in pixels added to both dots, rising from 0 to 20 within each cycle.
     */
    private float dot1Offset;
    private float dot2Offset;
    /**
     * Horizontal shift in pixels added to the text and both dots in state 1 while a bounce runs;
     * the bounce ends at 0.
     */
    private int bounceOffset = 0;
    private AnimatorSet bounceAnimator;

    public DotAnimButton(Context context, AttributeSet attributeSet) {
        // The literal attr id 0x7f0400a9 cannot keep its place (aapt puts attrs first); it is the
        // button style attribute.
        this(context, attributeSet, R.attr.buttonStyle);
    }

    public DotAnimButton(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        this.context = context;
        // Makes sure onDraw runs, because drawContent paints all of the content.
        setWillNotDraw(false);
        // initViews creates the paints that the listeners set up in createAnimators later write
        // to.
        initViews();
        createAnimators();
    }

    private void drawContent(Canvas canvas) {
        // Baseline that centres the text vertically: ascent is negative, so subtracting the mean
        // of descent and ascent moves the baseline below the middle. For example, height 100,
        // ascent -30 and descent 8 give 50 - (4 - 15) = 61. canvas.getHeight() / 2 is integer
        // division.
        float mTextOffsetY = canvas.getHeight() / 2 - (textPaint.descent() / 2 + textPaint.ascent() / 2);
        CharSequence text = this.getText();
        text = text == null ? "" : text;
        float textWidth = textPaint.measureText(text.toString());
        switch (state) {
            case 0:
                // Centred horizontally: with width 300 and textWidth 100, the text starts at x
                // 100.
                canvas.drawText(text.toString(), (float) (getMeasuredWidth() - textWidth) / 2,
                        mTextOffsetY, textPaint);
                break;
            case 1:
                // bounceOffset shifts the text and both dots by the same amount, so the group
                // moves as one during startBounce.
                canvas.drawText(text.toString(), (float) (getMeasuredWidth() - textWidth) / 2 + bounceOffset,
                        mTextOffsetY, textPaint);
                // Dot centres sit 4 and 24 px past the text's right edge on the baseline, with
                // radius 4. With width 300 and textWidth 100 they start at x 204 and 224, and both
                // drift right by up to 20.
                canvas.drawCircle((float) (getMeasuredWidth() + textWidth) / 2 + 4 + dot1Offset + bounceOffset,
                        mTextOffsetY, 4, dot1Paint);
                canvas.drawCircle((float) (getMeasuredWidth() + textWidth) / 2 + 24 + dot2Offset + bounceOffset,
                        mTextOffsetY, 4, dot2Paint);
                break;
            default:
                break;
        }
    }

    /**
     * init mPaints
     */
    private void initViews() {
        setGravity(Gravity.CENTER);
        textColor = getResources().getColor(2131100811);
        fillPaint = new Paint();
        fillPaint.setShader(null);
        fillPaint.setAntiAlias(true);
        // fillPaint starts with the same colour that setEnabled uses for the enabled case.
        fillPaint.setColor(SystemUtils.getColor2(context, 2131100675));
        fillPaint.setStyle(Paint.Style.FILL);

        textColor = getCurrentTextColor();
        // textPaint is the TextView's own paint, so drawContent measures and draws with the view's
        // current size and typeface.
        textPaint = getPaint();
        textPaint.setColor(textColor);

        // new Paint(textPaint) copies the settings, so alpha changes on the dot paints leave the
        // text untouched.
        dot1Paint = new Paint(textPaint);
        dot2Paint = new Paint(textPaint);

        // Renders the view in a software layer drawn with textPaint.
        setLayerType(View.LAYER_TYPE_SOFTWARE, textPaint);

        // Starts without dots; showAnimator does not start until setState(1).
        state = 0;

        // The setEnabled override recolours fillPaint, so fillPaint must already exist at this
        // point.
        setClickable(true);
        setEnabled(true);
        // touchListener is a field initialiser, assigned before the constructor body runs, so it
        // is non-null here.
        setOnTouchListener(touchListener);
        invalidate();
    }

    private void createAnimators() {
        // Both dots share one value that eases from 0 to 20 px along the bezier curve and restarts
        // at 0 on each cycle.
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
        // The 1243 ms duration equals the alpha animator's, so both start together in the set with
        // the same cycle length.
        dotOffsetAnimator.setDuration(1243L);
        dotOffsetAnimator.setRepeatMode(ValueAnimator.RESTART);
        dotOffsetAnimator.setRepeatCount(ValueAnimator.INFINITE);
        // Animates an integer from 0 to 1243 linearly over 1243 ms, so the value is roughly the
        // elapsed milliseconds in the cycle; dot1Alpha and dot2Alpha map it to alpha.
        final ValueAnimator dotAlphaAnimator = ValueAnimator.ofInt(0, 1243).setDuration(1243L);
        dotAlphaAnimator.setInterpolator(new LinearInterpolator());
        // No invalidate here; the offset animator, started in the same set, triggers the redraws
        // that pick up these alphas.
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
                // The dots start hidden until the alpha curves raise them.
                dot1Paint.setAlpha(0);
                dot2Paint.setAlpha(0);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Cancelling a ValueAnimator also ends it, so cancelling leaves both dots
                // transparent.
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
        // play().with() starts both animators together.
        showAnimator.play(dotOffsetAnimator).with(dotAlphaAnimator);
    }

    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Touches on a non-clickable button are ignored and passed on.
            if (!isClickable()) return false;
            textColor = getCurrentTextColor();
            // ACTION_DOWN sets the press colour and ACTION_UP sets the normal colour; other
            // actions such as MOVE only redraw.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                fillPaint.setColor(SystemUtils.getColor2(context, 2131100681));
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                fillPaint.setColor(SystemUtils.getColor2(context, 2131100675));
            }
            invalidate();
            // Returning false lets the button's normal touch and click handling continue after the
            // recolouring.
            return false;

        }
    };

    /**
     * Builds the bounce animators once and reuses them; a call made while a bounce is running does
     * nothing.
     */
    public void startBounce() {
        if (bounceAnimator == null) {
            Interpolator bezierIn = PathInterpolatorCompat.create(0.33f, 0, 0.66f, 1);

            // vf1 to vf5 start together in one set and are staggered by start delays: 0-128 ms
            // rises to 24, 128-256 ms to -17, 256-416 ms to 5, 416-576 ms to -6, then after a 10
            // ms hold, 586-762 ms returns to 0. The result is a damped shake of about 762 ms.
            ValueAnimator vf1 = ValueAnimator.ofInt(0, 24);
            vf1.setInterpolator(bezierIn);
            vf1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // Only stores the value; the view moves on its next redraw, and drawContent
                    // applies bounceOffset only in state 1.
                    bounceOffset = (int) animation.getAnimatedValue();
                }
            });
            vf1.setDuration((int) (0.125 * 1024));

            ValueAnimator vf2 = ValueAnimator.ofInt(24, -17);
            vf2.setInterpolator(bezierIn);
            vf2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    bounceOffset = (int) animation.getAnimatedValue();
                }
            });
            vf2.setStartDelay((int) (0.125 * 1024));
            vf2.setDuration((int) (0.125 * 1024));

            ValueAnimator vf3 = ValueAnimator.ofInt(-17, 5);
            vf3.setInterpolator(bezierIn);
            vf3.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    bounceOffset = (int) animation.getAnimatedValue();
                }
            });
            vf3.setStartDelay((int) (0.125 * 1024 * 2));
            vf3.setDuration(160);

            ValueAnimator vf4 = ValueAnimator.ofInt(5, -6);
            vf4.setInterpolator(bezierIn);
            vf4.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    bounceOffset = (int) animation.getAnimatedValue();
                }
            });
            vf4.setStartDelay(416);
            vf4.setDuration(160);

            ValueAnimator vf5 = ValueAnimator.ofInt(-6, 0);
            vf5.setInterpolator(bezierIn);
            vf5.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    bounceOffset = (int) animation.getAnimatedValue();
                }
            });
            vf5.setStartDelay(586);
            vf5.setDuration((int) (0.172 * 1024));

            bounceAnimator = new AnimatorSet();
            bounceAnimator.play(vf1).with(vf2).with(vf3).with(vf4).with(vf5);
        }
        // This guard stops a second call from restarting a bounce partway through.
        if (!bounceAnimator.isRunning()) {
            bounceAnimator.start();
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        textColor = getCurrentTextColor();
        // Picks the fill colour for the new enabled state; this override also runs from initViews,
        // after fillPaint has been created.
        if (enabled) {
            fillPaint.setColor(SystemUtils.getColor2(context, 2131100675));
        } else {
            fillPaint.setColor(SystemUtils.getColor2(context, 2131100806));
        }
    }

    public void setState(int state) {
        // A call with the current state returns early, so showAnimator is not restarted.
        if (this.state == state) return;
        MzLog.debugWithTag("DotAnimButton", "setState = " + this.state + state);
        switch (state) {
            case 0:
                this.state = state;
                // Cancelling fires the alpha animator's end callback, which hides the dots.
                showAnimator.cancel();
                break;
            case 1:
                this.state = state;
                showAnimator.start();
                break;
            // Values other than 0 and 1 leave the state unchanged but still redraw.
            default:
                break;
        }
        invalidate();
    }

    // 两个圆点的透明度随时间分段线性变化
    private int dot1Alpha(int time) {
        // Dot 1 stays hidden until 160 ms, fades in over 83 ms to about 255, stays full until
        // 1160, then fades out by 1243. At time 201 the alpha is 41 × 3.0723 → 125; at 1200 it is
        // 43 × 3.0723 → 132.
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
        // Dot 2 runs 160 ms ahead of dot 1: it fades in over 0-83, stays full until 1000, fades
        // out by 1083 and stays hidden until 1243, so the two dots blink in turn. At time 40 the
        // alpha is 122.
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
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts the dot loop that onDetachedFromWindow cancelled, if the button is still in
        // state 1 when reattached.
        if (state == 1 && !showAnimator.isStarted()) {
            showAnimator.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the endless loop so it no longer invalidates a detached view.
        showAnimator.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // super.onDraw is not called, so drawContent replaces TextView's own text drawing;
        // View.draw still paints the background.
        drawContent(canvas);
    }
}
