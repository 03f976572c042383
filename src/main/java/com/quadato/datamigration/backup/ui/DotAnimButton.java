/*
 * Button that draws its own label and, in state 1, two small dots after the text that slide right
 * and fade in and out in a loop. The constructor copies the button's text paint into the label
 * paint and both dot paints. It then builds one AnimatorSet whose two looping animators share a
 * 1243 ms cycle: one moves both dots and the other sets each dot's alpha from the elapsed time.
 * setState starts or cancels that set, and attaching to or detaching from the window restarts or
 * stops it.
 */
package com.quadato.datamigration.backup.ui;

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
import android.view.animation.LinearInterpolator;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.view.animation.PathInterpolatorCompat;

import com.quadato.datamigration.R;
import com.quadato.datamigration.backup.utils.AppLog;

public class DotAnimButton extends AppCompatButton {
    private static final String TAG = "DotAnimButton";

    private Context context;
    private Paint buttonPaint;
    private volatile Paint textPaint;
    private int textColor;
    /**
     * 0 shows only the centred label and 1 adds the animated dots; setState accepts no other
     * value.
     */
    private int state;

    private Paint leftDotPaint;
    private float leftDotOffset;
    private Paint rightDotPaint;
    private float rightDotOffset;
    private AnimatorSet animatorSet;
    private int textOffsetX = 0;

    public DotAnimButton(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, R.attr.materialButtonStyle);
    }

    public DotAnimButton(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        this.context = context;
        setWillNotDraw(false);
        initPaints();
        createAnimators();
    }

    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // A button that is not clickable keeps its colour. Returning false in every case lets
            // normal click handling still receive the event.
            if (!isClickable()) {
                return false;
            }
            textColor = getCurrentTextColor();
            // 0 and 1 are ACTION_DOWN and ACTION_UP, giving the press colour on down and the
            // primary colour on up; a cancelled gesture leaves the press colour set.
            if (motionEvent.getAction() == 0) {
                buttonPaint.setColor(context.getResources().getColor(R.color.press_background));
            } else if (motionEvent.getAction() == 1) {
                buttonPaint.setColor(context.getResources().getColor(R.color.colorPrimary));
            }
            invalidate();
            return false;
        }
    };

    private void initPaints() {
        setGravity(Gravity.CENTER);
        textColor = getResources().getColor(R.color.secondary_foreground);
        buttonPaint = new Paint();
        buttonPaint.setShader(null);
        buttonPaint.setAntiAlias(true);
        buttonPaint.setColor(context.getResources().getColor(R.color.colorPrimary));
        buttonPaint.setStyle(Paint.Style.FILL);
        textColor = this.getCurrentTextColor();
        // The TextView's own paint, so the label drawn in drawContent has the button's text size
        // and typeface.
        textPaint = this.getPaint();
        textPaint.setColor(textColor);

        // The copies are made after the colour is set, so both dots start in the label colour;
        // colorAnim then drives their alpha separately.
        leftDotPaint = new Paint(textPaint);
        rightDotPaint = new Paint(textPaint);
        setLayerType(LAYER_TYPE_SOFTWARE, textPaint);

        state = 0;
        setClickable(true);
        setEnabled(true);
        setOnTouchListener(touchListener);
        invalidate();
    }

    private void drawContent(Canvas canvas) {
        // Centres the text vertically as half the height minus the midpoint of descent and ascent,
        // where ascent is negative. Example: height 100, ascent -30 and descent 8 give 50 - (4 -
        // 15) = 61.
        float baseLineY = canvas.getHeight() / 2 - (textPaint.descent() / 2 + textPaint.ascent() / 2);
        CharSequence text = getText();
        if (text == null) {
            text = "";
        }
        String textStr = text.toString();
        float textWidth = textPaint.measureText(textStr);
        switch (state) {
            case 0:
                // Centred horizontally by the measured text width.
                canvas.drawText(text.toString(), (getMeasuredWidth() - textWidth) / 2, baseLineY, textPaint);
                break;
            case 1:
                canvas.drawText(text.toString(), (getMeasuredWidth() - textWidth) / 2 + textOffsetX, baseLineY, textPaint);
                // The dots have radius 4 and sit on the baseline past the end of the text, the
                // left one 4 px past it and the right one 24 px past it. The rebound animator
                // pushes both a further 0 to 20 px.
                canvas.drawCircle((getMeasuredWidth() + textWidth) / 2 + 4 + leftDotOffset + textOffsetX, baseLineY, 4, leftDotPaint);
                canvas.drawCircle((getMeasuredWidth() + textWidth) / 2 + 24 + rightDotOffset + textOffsetX, baseLineY, 4, rightDotPaint);
                break;
            default:
                break;
        }
    }

    private void createAnimators() {
        final float distance = 20;
        int duration = 1243;
        // Both dots move together from 0 to 20 px each cycle, fast at first and then easing, and
        // jump back to 0 on restart.
        ValueAnimator dotsReboundAnim = ValueAnimator.ofFloat(0f, distance);
        dotsReboundAnim.setInterpolator(PathInterpolatorCompat.create(0.11f, 0.0f, 0.12f, 1.0f));
        dotsReboundAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float progress = (Float) valueAnimator.getAnimatedValue();
                leftDotOffset = progress;
                rightDotOffset = progress;
                invalidate();
            }
        });
        dotsReboundAnim.setDuration(duration);
        dotsReboundAnim.setRepeatMode(ValueAnimator.RESTART);
        dotsReboundAnim.setRepeatCount(ValueAnimator.INFINITE);

        // With a linear interpolator over 0..1243 across 1243 ms, the animated value equals the
        // elapsed milliseconds in the cycle, which the alpha functions read.
        ValueAnimator colorAnim = ValueAnimator.ofInt(0, duration).setDuration(duration);
        colorAnim.setInterpolator(new LinearInterpolator());
        colorAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int currPlayTime = (Integer) colorAnim.getAnimatedValue();
                int leftDotAlpha = getLeftDotAlpha(currPlayTime);
                int rightDotAlpha = getRightDotAlpha(currPlayTime);
                leftDotPaint.setAlpha(leftDotAlpha);
                rightDotPaint.setAlpha(rightDotAlpha);
            }
        });
        // Both dots are set transparent when the animation starts and when it ends.
        colorAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                leftDotPaint.setAlpha(0);
                rightDotPaint.setAlpha(0);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                leftDotPaint.setAlpha(0);
                rightDotPaint.setAlpha(0);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        colorAnim.setRepeatMode(ValueAnimator.RESTART);
        colorAnim.setRepeatCount(ValueAnimator.INFINITE);
        animatorSet = new AnimatorSet();
        // Playing both together keeps movement and fading on one cycle, and cancelling the set
        // stops both.
        animatorSet.play(dotsReboundAnim).with(colorAnim);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        textColor = getCurrentTextColor();
        if (enabled) {
            buttonPaint.setColor(context.getResources().getColor(R.color.colorPrimary));
        } else {
            buttonPaint.setColor(context.getResources().getColor(R.color.disabled_background));
        }
    }

    public void setState(int state) {
        // Asking for the current state does nothing, so the set is not started or cancelled a
        // second time.
        if (this.state == state) {
            return;
        }
        AppLog.logDebugTagged(TAG, "setState = " + this.state + state);
        // Entering state 1 starts the loop and entering 0 cancels it; any other value only
        // triggers a redraw.
        switch (state) {
            case 0:
                this.state = state;
                animatorSet.cancel();
                break;
            case 1:
                this.state = state;
                animatorSet.start();
                break;
            default:
                break;
        }
        invalidate();
    }

    private static final int colorDuration = 1243;

    /**
     * Left dot alpha for each millisecond of the cycle: hidden up to 160, rising at 255/83 per ms
     * to full by 243, full until 1160, then falling back to 0 at 1243. Example: at 200 ms the
     * alpha is (int)(3.0723 × 40) = 122.
     */
    private int getLeftDotAlpha(int playTime) {
        if ((0 <= playTime && playTime <= 160)) {
            return 0;
        } else if ((160 < playTime && playTime <= 243)) {
            return (int) (3.072289156626506 * (playTime - 160));
        } else if ((243 < playTime && playTime <= colorDuration - 83)) {
            return 255;
        } else if ((colorDuration - 83 < playTime && playTime <= colorDuration - 0)) {
            return (int) (-3.072289156626506 * (playTime - colorDuration));
        } else {
            return 255;
        }
    }

    /**
     * The right dot runs ahead of the left one. It rises from 0 to 255 over the first 83 ms, stays
     * full until 1000, fades out by 1083 and stays hidden to the end of the cycle. Example: at
     * 1040 ms, -3.0723 × (1040 - 1083) gives 132.
     */
    private int getRightDotAlpha(int playTime) {
        if ((0 <= playTime && playTime <= 83)) {
            return (int) (3.072289156626506 * playTime);
        } else if ((83 < playTime && playTime <= 1000) ||
                (83 < playTime && playTime <= 1000)) {
            return 255;
        } else if ((1000 < playTime && playTime <= 1083)) {
            return (int) (-3.072289156626506 * (playTime - 1083));
        } else if ((1083 < playTime && playTime <= colorDuration)) {
            return 0;
        } else {
            return 255;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The label is drawn only here and not by TextView's own text drawing, since super.onDraw
        // is not called.
        drawContent(canvas);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts the loop when the view comes back to a window while still in state 1, because
        // detaching cancelled it.
        if (state == 1 && !animatorSet.isStarted()) {
            animatorSet.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        animatorSet.cancel();
        super.onDetachedFromWindow();
    }
}
