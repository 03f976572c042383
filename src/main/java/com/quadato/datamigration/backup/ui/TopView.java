/*
 * Draws a circular progress indicator made of a dashed inner circle, an outer ring whose look
 * depends on status, and centered message and percentage texts drawn on top. Status 1 and 2 draw a
 * solid ring in the ink or error color. Status 3 draws gradient arcs rotated by progressValue, and
 * any other status draws only the dashed circle. startAnimation drives progressValue from 0 to 360
 * in a loop and redraws on each frame. onSizeChanged must run first to set the centre, arc bounds
 * and gradient that status 3 relies on.
 */
package com.quadato.datamigration.backup.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.quadato.datamigration.R;

public class TopView extends FrameLayout {

    private String progressText = "0";
    private float progressValue = 0f;
    private Paint arcPaint;
    private RectF arcBounds;
    private SweepGradient gradient;
    private Matrix matrix;
    /**
     * Static, so each new TopView overwrites the array that all instances share; onSizeChanged
     * reads it when it builds the gradient.
     */
    private static int[] colors;
    private float[] positions;
    
    private float centerX;
    private float centerY;
    private TextView msgText;
    private TextView percentText;
    private Paint dashPaint;
    private ValueAnimator animator;
    /**
     * Read in dispatchDraw. It stays 0 until setStatus is called, and 0 draws no outer ring.
     */
    private int status;

    public TopView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TopView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        dashPaint = new Paint();
        arcPaint = new Paint();

        initPaints(context);
    }

    private void initPaints(Context context) {
        matrix = new Matrix();

        colors = new int[] {
                context.getResources().getColor(R.color.mz_topview_color),
                context.getResources().getColor(R.color.mz_topview_center),
                context.getResources().getColor(R.color.mz_topview_center),
                context.getResources().getColor(R.color.mz_topview_color)
         };

        // Paired with colors: the edge color sits at 0 and 1 and the centre color at 0.5 and 0.51,
        // so the sweep peaks halfway round.
        positions = new float[] {0f, 0.5f, 0.51f, 1f};

        initMsgView();

        initProgressView();

        arcPaint.setAntiAlias(true);
        arcPaint.setStrokeWidth(dp(12));
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);

        dashPaint.setAntiAlias(true);
        dashPaint.setStyle(Paint.Style.STROKE);
        dashPaint.setStrokeWidth(dp(1.33f));
        // Intervals and phase are in pixels: 5 on, 12 off, starting 1 into the pattern.
        DashPathEffect effect = new DashPathEffect(new float[]{5.0f, 12.0f}, 1.0f);
        dashPaint.setPathEffect(effect);
        dashPaint.setColor(getContext().getResources().getColor(R.color.mz_onetwopic_round_color));

    }

    private void initMsgView() {
        msgText = new TextView(getContext());
        LayoutParams params = new LayoutParams((int) dp(100), ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;

        msgText.setLayoutParams(params);
        msgText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        msgText.setTextSize(16);

        Typeface font = Typeface.create("SFDIN-medium", Typeface.NORMAL);

        msgText.setTypeface(font);
        msgText.setTextColor(Color.BLACK);
        msgText.setVisibility(INVISIBLE);

        addView(msgText);

    }

    private void initProgressView() {
        percentText = new TextView(getContext());
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        percentText.setLayoutParams(params);
        percentText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        percentText.setVisibility(INVISIBLE);
        addView(percentText);
    }

    // Converts dp to pixels, rounded away from zero
    private float dp(float dp) {
        // At density 3, dp(12) gives 36.5 and dp(100) gives 300.5, which initMsgView casts to 300.
        return dp * getContext().getResources().getDisplayMetrics().density + (dp >= 0 ? 1 : -1) * 0.5f;
    }

    private void onAnimationUpdate(ValueAnimator animation) {
        // The animated value runs from 0 to 360, and dispatchDraw uses it as degrees.
        progressValue = (float) animation.getAnimatedValue();
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Drawn first, under the ring, and super.dispatchDraw runs last so the child texts end up
        // on top.
        canvas.drawCircle(centerX, centerY, dp(61.785f), dashPaint);

        switch (status) {
            case 1:
                arcPaint.setShader(null);
                arcPaint.setColor(getContext().getResources().getColor(R.color.mz_topview_ink));
                canvas.drawCircle(centerX, centerY, dp(75), arcPaint);
                break;
            case 2:
                arcPaint.setShader(null);
                arcPaint.setColor(getContext().getResources().getColor(R.color.mz_topview_error));
                canvas.drawCircle(centerX, centerY, dp(75), arcPaint);
                break;
            case 3:
                // Two opposite gradient arcs plus a short arc, rotating with the animation
                matrix.setRotate((progressValue + -45.0f) % 360f, centerX, centerY);
                gradient.setLocalMatrix(matrix);
                arcPaint.setShader(gradient);
                canvas.drawArc(arcBounds, (progressValue + -45.0f) % 360f, 180.0f, false, arcPaint);
                canvas.save();
                canvas.rotate(180.0f, centerX, centerY);
                canvas.drawArc(arcBounds, (progressValue + -45.0f) % 360f, 180.0f, false, arcPaint);
                canvas.restore();
                canvas.drawArc(arcBounds, (progressValue + 90.0f) % 360f, 45.0f, false, arcPaint);
                break;
        }
        super.dispatchDraw(canvas);
    }

    public void startAnimation() {
        // Any running animator is cancelled first, so two animators never update progressValue at
        // once.
        stopAnimation(false);
        animator = ValueAnimator.ofFloat(0, 360f).setDuration(1600);
        animator.setInterpolator(new PathInterpolator(0.42f, 0.156f, 0.56f, 0.848f));
        // A repeat count of -1 repeats forever. RESTART jumps back to 0, which gives the same
        // angle as 360.
        animator.setRepeatCount(-1);
        animator.setRepeatMode(ValueAnimator.RESTART);
        animator.addUpdateListener(animation -> onAnimationUpdate(animation));
        animator.start();

    }

    public void stopAnimation(boolean b) {
        // Cancelling and removing the listeners stops further invalidate calls, and nulling the
        // field makes a repeated call do nothing.
        if (animator != null) {
            animator.cancel();
            animator.removeAllUpdateListeners();
            animator = null;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
          super.onSizeChanged(w, h, oldw, oldh);

          int paddingLeft = getPaddingLeft();
          int paddingRight = getPaddingRight();
          int paddingTop = getPaddingTop();
          int paddingBottom = getPaddingBottom();

          int drawWidth = getWidth() - paddingLeft - paddingRight;
          int drawHeight = getHeight() - paddingBottom - paddingTop;

          // Integer division applies here: with a width of 301 and no padding, centerX is 150.
          centerX = drawWidth / 2 + paddingLeft;
          centerY = drawHeight / 2 + paddingTop;

          // Rebuilt on every size change, because the gradient is centered on the view and the arc
          // bounds follow the padded size.
          gradient = new SweepGradient(centerX, centerY, colors, positions);
          arcBounds = new RectF(paddingLeft, paddingTop, getWidth() - paddingRight, getHeight() - paddingBottom);
      }

    public String getProgress() {
        return progressText;
    }

    public void setMsg(String text) {
        // Also makes the message visible; until the first call it stays invisible.
        msgText.setText(text);
        msgText.setVisibility(VISIBLE);
    }

    public void setProgress(int progress) {
        Spannable percentSpan;

        // Put the percent sign on the side matching the layout direction
        if (getLayoutDirection() != LAYOUT_DIRECTION_LTR) {
            // For 42 this gives "%42", with the percent style on [0,1) and the value style on
            // [1,3).
            percentSpan = new SpannableString("%" + progress);
            percentSpan.setSpan(new TextAppearanceSpan(getContext(), R.style.TopProgressPercent), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            percentSpan.setSpan(new TextAppearanceSpan(getContext(), R.style.TopProgressValue), 1, percentSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            // For 42 this gives "42%". The value style covers all three characters, and the
            // percent style is then added over the last one.
            percentSpan = new SpannableString(progress + "%");
            percentSpan.setSpan(new TextAppearanceSpan(getContext(), R.style.TopProgressValue), 0, percentSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            percentSpan.setSpan(new TextAppearanceSpan(getContext(), R.style.TopProgressPercent), percentSpan.length() - 1, percentSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        percentText.setText(percentSpan);
        percentText.setVisibility(VISIBLE);
    }

    public void setStatus(int status) {
        // Only stores the value. The ring changes on the next draw, which a running animation
        // requests on every frame.
        this.status = status;
    }
}
