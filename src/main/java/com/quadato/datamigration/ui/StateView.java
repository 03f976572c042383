/*
 * Shows a central status block: a numeric value with its unit, two tip lines, an icon that can
 * rotate and a check icon that can fade out. The constructor inflates the layout into this view
 * and looks up its children, which every other method relies on. setStatus picks one of three
 * visual states. It toggles the progress container, content layout and check icon, swaps the icon
 * drawable, and starts or stops rotation. animateValue and setProcess write the value and unit
 * texts, and setTips picks its target line from which layout is showing.
 */
package com.quadato.datamigration.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.PathInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import interpolator.CubicBezierInterpolator;

import com.quadato.datamigration.R;
import com.quadato.datamigration.util.FileUtils;
import com.quadato.datamigration.util.SystemUtils;
import com.quadato.datamigration.util.TypefaceHelper;

/**
 * 中间 0% 动画
 */
public class StateView extends RelativeLayout {

    private ImageView iconView;

    private ImageView checkIcon;

    private Context context;

    private TextView valueText;
    private TextView unitText;

    private TextView tipsText;
    private TextView tipsTextAlt;
    private boolean spinning;
    private Animation rotateAnimation;
    private View progressContainer;
    protected RelativeLayout contentLayout;

    public StateView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StateView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // attachToRoot is true, so the inflated views become children of this one and the
        // findViewById calls below can reach them.
        LayoutInflater.from(context).inflate(2131492898, this, true);

        this.context = context;

        iconView = findViewById(R.id.state_view_icon);
        checkIcon = findViewById(R.id.state_view_check_icon);
        valueText = findViewById(R.id.stateview_percent_value);
        unitText = findViewById(R.id.stateview_percent_unit);
        tipsTextAlt = findViewById(R.id.stateview_tips_alt);
        progressContainer = findViewById(R.id.stateview_progress_container);
        tipsText = findViewById(R.id.stateview_tips);
        contentLayout = findViewById(R.id.stateview_content);
        spinning = false;

        TypefaceHelper.applyTypeface(this.context, unitText, "fonts/SFDIN-CondensedBold.otf");
        TypefaceHelper.applyTypeface(this.context, valueText, "fonts/SFDIN-CondensedBold.otf");

        // getTextSize is in pixels, so the alternate tips text is capped at 48 px.
        if(tipsTextAlt.getTextSize() > 48) {
            tipsTextAlt.setTextSize(TypedValue.COMPLEX_UNIT_PX, 48);
        }
    }

    /**
     * Takes the target first and the start second. Counts an int from 0 to 100 over 350 ms and
     * shows base + delta*val/100, formatted as a size with its unit. Example: from 1000 to 3000
     * shows 2000 at val 50. Equal values start nothing and leave the text unchanged.
     */
    public void animateValue(long to, long from) {
        long base = from;
        long end = to;
        final long delta = end - base;
        if (delta != 0) {
            ValueAnimator animator = ValueAnimator.ofInt(0, 100);
            animator.setDuration(350);
            animator.setInterpolator(new CubicBezierInterpolator(0.01f, 0f,
                    0.01f, 1f));
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int val = (int) animation.getAnimatedValue();
                    // Multiplying before dividing keeps precision, and val 100 yields exactly the
                    // target.
                    long target = delta * val / 100 + base;
                    FileUtils.FileSizeInfo size = FileUtils.formatFileSize(target, true);
                    valueText.setText(size.value);
                    unitText.setText(size.unit);
                }
            });
            animator.start();
        }
    }

    /**
     * Replaces the unit with a percent sign, overriding any unit set by animateValue.
     */
    public void setProcess(double pct) {
        valueText.setText(FileUtils.formatPercentage(pct));
        unitText.setText("%");
    }

    /**
     * 1, 2 and 3 choose the done, spinning and idle layouts; any other value leaves the view
     * unchanged.
     */
    public void setStatus(int status) {
        switch (status) {
            case 1:
                showDoneState();
                break;
            case 2:
                showSpinningState();
                break;
            case 3:
                showIdleState();
                break;
            default:
                break;
        }
    }

    /**
     * The only state that shows contentLayout, so setTips writes to tipsText afterward.
     */
    private void showIdleState() {
        progressContainer.setVisibility(View.GONE);
        contentLayout.setVisibility(View.VISIBLE);
        checkIcon.setVisibility(View.GONE);
        iconView.setImageDrawable(SystemUtils.getDrawableCompat(context,2131230861));
        setSpinning(false);
    }

    /**
     * Same drawable as the spinning state, but with the check icon shown and rotation stopped.
     */
    private void showDoneState() {
        progressContainer.setVisibility(View.VISIBLE);
        contentLayout.setVisibility(View.GONE);
        checkIcon.setVisibility(View.VISIBLE);
        iconView.setImageDrawable(SystemUtils.getDrawableCompat(context,2131230862));
        setSpinning(false);
    }

    /**
     * The check icon's visibility is not set here; the fade-out hides it when it ends.
     */
    private void showSpinningState() {
        progressContainer.setVisibility(View.VISIBLE);
        contentLayout.setVisibility(View.GONE);
        iconView.setImageDrawable(SystemUtils.getDrawableCompat(context,2131230862));
        setSpinning(true);
        // This is the field, not setSpinning's parameter. Only this line changes it after
        // construction, and only to true, so the fade plays at most once for the life of the view.
        if (!spinning) {
            spinning = true;
            playFadeOut();
        }
    }

    /**
     * Shrinks the check icon to 0.67 about its centre while fading it to transparent over 320 ms.
     */
    private void playFadeOut() {
        // 0.67 缩小
        float scale = 0.67f;
        Animation scaleAnimation = new ScaleAnimation(1.0f, scale, 1.0f, scale, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setRepeatCount(0);
        scaleAnimation.setDuration(320);
        Interpolator interpolator = new PathInterpolator(0.33f, 0f, 0.67f, 1f);
        scaleAnimation.setInterpolator(interpolator);

        Animation alphaAnimation = new AlphaAnimation(1f, 0f);
        alphaAnimation.setRepeatCount(0);
        alphaAnimation.setDuration(320);

        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(scaleAnimation);
        animationSet.addAnimation(alphaAnimation);
        animationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // A view animation does not change the view's real state, so the icon is hidden at
                // the end or it would reappear at full size.
                checkIcon.setVisibility(GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        checkIcon.startAnimation(animationSet);
    }

    /**
     * The parameter shadows the field. A start request while a rotation is already under way keeps
     * that rotation, so repeated spinning statuses do not restart the turn. Stopping clears the
     * animation and drops the reference, so the next start builds a new one.
     */
    private void setSpinning(boolean spinning) {
        if (spinning) {
            if (rotateAnimation != null && rotateAnimation.hasStarted()) {
                return;
            }
            float centerX = 0.5f;
            float centerY = 0.5f;
            rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, centerX, Animation.RELATIVE_TO_SELF, centerY);
            rotateAnimation.setRepeatMode(Animation.RESTART);
            rotateAnimation.setRepeatCount(Animation.INFINITE);
            // One full turn every 7 seconds, linear and endless.
            rotateAnimation.setDuration(7000);
            rotateAnimation.setInterpolator(new LinearInterpolator());
            iconView.startAnimation(rotateAnimation);
        } else {
            iconView.clearAnimation();
            rotateAnimation = null;
        }
    }

    /**
     * Writes the line belonging to the visible layout: tipsText in the idle state, tipsTextAlt
     * while contentLayout is hidden.
     */
    public void setTips(String tips) {
        if (this.contentLayout.getVisibility() == VISIBLE) {
            tipsText.setText(tips);
        } else {
            tipsTextAlt.setText(tips);
        }
    }

    /**
     * Changes only the unit text's font; the value text keeps the one set in the constructor.
     */
    public void applyRegularFont() {
        TypefaceHelper.applyTypeface(context, unitText,"fonts/SFDIN-Bold.otf");
    }
}
