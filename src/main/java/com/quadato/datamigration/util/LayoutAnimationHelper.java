/*
 * Builds a slide-up layout animation and attaches it to a list view, which then animates its
 * children in as they are laid out. Each call creates a fresh controller.
 */
package com.quadato.datamigration.util;

import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;

import interpolator.CubicBezierInterpolator;
import flyme.support.v7.widget.MzRecyclerView;

public class LayoutAnimationHelper {

    private static final float DELAY_PERCENT = 0.06F;

    private static LayoutAnimationController createLayoutAnimation() {
        AnimationSet animationSet = new AnimationSet(true);
        // Each child moves from one parent height below its place (Y goes from 1 to 0, relative to
        // the parent) to its final position, with no horizontal motion.
        Animation slideAnim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 1f, Animation.RELATIVE_TO_PARENT, 0f);
        slideAnim.setDuration(580);
        animationSet.addAnimation(slideAnim);
        // shareInterpolator was set to true, so this curve drives the slide.
        animationSet.setInterpolator(new CubicBezierInterpolator(0.33f, 0, 0.1f, 1));
        // The delay is a fraction of the animation duration, so each child starts 0.06 × 580 ≈ 35
        // ms after the one before it.
        return new LayoutAnimationController(animationSet, DELAY_PERCENT);
    }

    /**
     * Starts the slide-in layout animation for the RecyclerView
     */
    public static void applyLayoutAnimation(MzRecyclerView mDestListView) {
        LayoutAnimationController animation = LayoutAnimationHelper.createLayoutAnimation();
        mDestListView.setLayoutAnimation(animation);
        mDestListView.startLayoutAnimation();
    }
}
