/*
 * Drives the slide-up entrance and slide-down exit of a popup-style activity by moving the
 * nested-scrolling popup layout vertically while fading a dim color drawable that serves as the
 * window background. setupWindow must run first. It installs the dim drawable, lets the window
 * draw behind the system bars, and registers a one-shot pre-draw hook that starts the entrance
 * once the popup has been measured. While the user drags the popup, the dismiss listener maps drag
 * progress to dim alpha and remembers it, so a later exit fades from that alpha rather than from
 * full. The exit animation ends by telling the activity to finish, and finishPopup asks the
 * activity to finish only while shouldFinish is set.
 */
package flyme.support.v7.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.Interpolator;
import android.widget.LinearLayout;

import androidx.core.view.animation.PathInterpolatorCompat;

import flyme.support.v7.appcompat.R;
import flyme.support.v7.widget.LitePopupContentFrameLayout;
import flyme.support.v7.widget.PopupNestedScrollingLayout;

/**
 * The constructor looks up the popup layout and calls into it at once, so an instance can only be
 * built after the activity's layout with those ids is in place.
 */
class LitePopupAnimator implements LitePopupCallback {

    private LitePopupActivity activity;

    private Window window;

    private int mState = 0;

    private PopupNestedScrollingLayout popupLayout;

    private SupportActionBar actionBar;

    private LitePopupContentFrameLayout contentFrame;

    private final ColorDrawable dimDrawable;

    private LinearLayout actionBarContainer;

    private AnimatorSet runningAnimator;

    /**
     * Last dim alpha written by drag progress, in the range 0 to 255. It starts at maxAlpha and is
     * the starting value of the exit fade.
     */
    private int currentAlpha;

    private final int maxAlpha;

    /**
     * Cubic Bézier easing with control points (0.11, 0.9) and (0.2, 1). It starts fast and settles
     * slowly, and is used for the 300 ms slide-in.
     */
    private static final Interpolator showInterpolator = PathInterpolatorCompat.create(0.11f, 0.9f, 0.2f, 1f);

    /**
     * Cubic Bézier easing with control points (0.23, 0.03) and (0.63, 0.93). It starts slowly and
     * speeds up, and is used for the slide-out.
     */
    private static final Interpolator hideInterpolator = PathInterpolatorCompat.create(0.23f, 0.03f, 0.63f, 0.93f);

    private static final Interpolator alphaInterpolator = PathInterpolatorCompat.create(0.33f, 0f, 0.67f, 1f);

    private boolean mShowing = true;

    protected boolean shouldFinish = true;

    /**
     * Registered on the popup layout in the constructor. It passes dismissal and cancellation on
     * to the activity and turns drag progress into dim alpha.
     */
    private LitePopupCallback.PopupProgressListener dismissListener = new LitePopupCallback.PopupProgressListener() {


        @Override
        public void onDismissed(boolean dismiss) {
            // The dismissed flag is recorded before the activity's callback runs, so that callback
            // already sees the updated flag.
            activity.setDismissed(dismiss);
            activity.onPopupDismissed();
        }

        @Override
        public void onDragProgress(float progress) {
            updateDimAlpha(progress);
        }

        @Override
        public void onDismissCanceled() {
            activity.onDismissCanceled();
        }
    };

    LitePopupAnimator(LitePopupActivity activity) {
        this.activity = activity;
        this.window = activity.getWindow();
        this.popupLayout = (PopupNestedScrollingLayout) this.activity.findViewById(R.id.nested_scrolling_layout);
        // Pixel height the popup keeps in its middle drag state. setMiddleStateHeight can replace
        // it later.
        this.popupLayout.setUncollapsibleHeight(this.activity.getResources().getDimensionPixelSize(R.dimen.mz_lite_popup_middle_state_height));
        this.actionBar = activity.getSupportActionBar();
        this.contentFrame = (LitePopupContentFrameLayout) this.activity.findViewById(android.R.id.content);
        this.dimDrawable = new ColorDrawable(this.activity.getResources().getColor(R.color.mz_lite_popup_window_dim));
        this.actionBarContainer = (LinearLayout) this.activity.findViewById(R.id.action_bar_container);
        popupLayout.setOnDismissedListener(dismissListener);
        // 255 is the largest alpha a ColorDrawable accepts, so the dim starts fully opaque.
        this.maxAlpha = 255;
        this.currentAlpha = this.maxAlpha;
    }

    private void playEnterAnimation() {
        AnimatorSet animatorSet = new AnimatorSet();
        // Called from pre-draw, so the measured height is already known. Shifting the popup down
        // by its full height before the frame is drawn keeps it from showing at rest for one
        // frame.
        int popupHeight = this.popupLayout.getMeasuredHeight();
        this.popupLayout.setTranslationY((float) popupHeight);

        ObjectAnimator popupAnimator = ObjectAnimator.ofFloat(popupLayout, "translationY", (float) popupHeight, 0f);
        popupAnimator.setInterpolator(showInterpolator);
        popupAnimator.setDuration(300);

        ObjectAnimator dimAnimator = ObjectAnimator.ofInt(this.dimDrawable, "alpha", 0, this.maxAlpha);
        dimAnimator.setInterpolator(alphaInterpolator);
        // The dim fades in over 100 ms, a third of the slide time, so the backdrop is dark before
        // the popup arrives.
        dimAnimator.setDuration(100);

        animatorSet.playTogether(popupAnimator, dimAnimator);
        animatorSet.start();

    }

    private void updateDimAlpha(float progress) {
        // Progress 0 gives 255 and progress 1 gives 0. For example, progress 0.25 gives (0.75 ×
        // 255) = 191.25, which truncates to 191.
        int alpha = (int) ((1 - progress) * maxAlpha);
        this.dimDrawable.setAlpha(alpha);
        this.currentAlpha = alpha;
    }

    public void setupWindow() {

        // The dim drawable becomes the window background, so changing its alpha darkens or clears
        // everything behind the popup.
        activity.getWindow().setBackgroundDrawable(this.dimDrawable);
        popupLayout
                .getViewTreeObserver()
                .addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        // The listener removes itself first so the entrance plays only once and
                        // not before every later frame.
                        popupLayout.getViewTreeObserver().removeOnPreDrawListener(this);
                        playEnterAnimation();
                        return true;
                    }
                });

        // 过渡动画
        activity.overridePendingTransition(0, 0);

        // On API 30 and later the window is told not to fit system windows. Older versions get the
        // equivalent stable, fullscreen and hide-navigation layout flags added to the existing
        // ones. Either way, the popup lays out behind the system bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            this.window.setDecorFitsSystemWindows(false);
        } else {
            this.window.getDecorView().setSystemUiVisibility(this.window.getDecorView().getSystemUiVisibility()
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

    }

    public void playExitAnimation() {

        // A second call while the exit is still running is ignored, so performFinish runs once per
        // exit.
        if (this.runningAnimator != null && this.runningAnimator.isRunning()) {
            return;
        }

        this.runningAnimator = new AnimatorSet();
        int popupHeight = this.popupLayout.getMeasuredHeight();
        this.popupLayout.setTranslationY((float) popupHeight);

        ObjectAnimator popupAnimator = ObjectAnimator.ofFloat(popupLayout, "translationY", 0f, (float) popupHeight);
        popupAnimator.setInterpolator(hideInterpolator);
        popupAnimator.setDuration(300);

        // The dim fades from whatever alpha the drag left. For example, after a drag to progress
        // 0.25 it goes from 191 to 0.
        ObjectAnimator dimAnimator = ObjectAnimator.ofInt(this.dimDrawable, "alpha", currentAlpha, 0);
        dimAnimator.setInterpolator(alphaInterpolator);
        dimAnimator.setDuration(300);

        this.runningAnimator.playTogether(popupAnimator, dimAnimator);
        this.runningAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                // The activity finishes only after both animations end. Clearing the pending
                // transition stops the system from playing its own exit animation on top of this
                // one.
                activity.performFinish();

                activity.overridePendingTransition(0, 0);

                // Cleared so the guard at the top no longer blocks a later exit.
                runningAnimator = null;
            }
        });
        this.runningAnimator.start();
    }


    public void finishPopup() {
        // When shouldFinish is false, the request is dropped and the popup stays open.
        if (this.shouldFinish) {
            activity.requestFinish();
        }
    }

    @Override
    public void setMiddleStateHeight(int height) {
        this.popupLayout.setUncollapsibleHeight(height);
    }

}
