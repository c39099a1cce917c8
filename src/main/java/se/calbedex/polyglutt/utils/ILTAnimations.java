package se.calbedex.polyglutt.utils;

import android.transition.TransitionManager;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.ScaleAnimation;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

/**
 * Static utility class with simple common view animations.
 **/
public class ILTAnimations {

    /**
     * Restarts a short bounce from 95% to full size. Any running animation is cleared first, so
     * repeated taps restart it instead of stacking.
     */
    public static void scaleBounceAnimateView(View viewObject) {
        if (viewObject == null) {
            return;
        }
        viewObject.clearAnimation();
        // Pivot is given in absolute pixels
        ScaleAnimation scaleAction = new ScaleAnimation(0.95f, 1.0f, 0.95f, 1.0f, 50f, 50f);
        scaleAction.setDuration(600);
        // 1 - e^(-t/0.2)·cos(20t) overshoots 1 before settling. At t≈0.157, cos = -1 and the curve
        // reaches ≈1.456, so the scale peaks near 0.95 + 0.05·1.456 ≈ 1.023. At t=1 it is ≈0.997.
        scaleAction.setInterpolator(new BounceInterpolator(0.2,20));
        viewObject.startAnimation(scaleAction);
    }

    /** Scales a view from its current scale to the given scale
     *
     * @param viewObject           Input View to animate
     * @param animationScale       scale ratio to animate to
     **/
    public static void scaleAnimateView(View viewObject, float animationScale) {
        if (viewObject == null) {
            return;
        }
        // View-animation fill state does not change the scale properties, so each call starts from
        // the property scale, not from where a previous fill-after animation left the view.
        float initialScaleX = viewObject.getScaleX();
        float initialScaleY = viewObject.getScaleY();
        // Pivot is given in absolute pixels
        ScaleAnimation scaleAction = new ScaleAnimation(initialScaleX, animationScale, initialScaleY, animationScale, 50f, 50f);
        scaleAction.setDuration(400);
        scaleAction.setFillAfter(true);     //Keep the end state after the animation
        scaleAction.setFillEnabled(true);
        viewObject.startAnimation(scaleAction);
    }

    public static void scaleToSmallAnimateView(View viewObject) {
        scaleAnimateView(viewObject,0.95f);
    }

    public static void scaleToLargeAnimateView(View viewObject) {
        scaleAnimateView(viewObject,1.2f);
    }

    public static void scaleToExtraLargeAnimateView(View viewObject) {
        scaleAnimateView(viewObject,1.4f);
    }

    public static void scaleToDefaultAnimateView(View viewObject) {
        scaleAnimateView(viewObject,1.0f);
    }

    /** Fades a view from its current alpha to the given alpha
     *
     * @param viewObject           Input View to animate
     * @param toAlpha              target alpha
     * @param durationInMS         animation duration in milliseconds
     **/
    public static void alphaAnimateView(View viewObject, float toAlpha, int durationInMS) {
        if (viewObject == null) {
            return;
        }
        // Likewise reads the alpha property, not the visual alpha kept by an earlier fill-after
        // animation.
        float fromAlpha = viewObject.getAlpha();
        AlphaAnimation alphaAnimation = new AlphaAnimation(fromAlpha, toAlpha);
        alphaAnimation.setDuration(durationInMS);
        alphaAnimation.setFillAfter(true);     //Keep the end state after the animation
        viewObject.startAnimation(alphaAnimation);
    }

    /**
     * viewObject must be non-null and a child of masterLayout with an id, because its visibility
     * is changed through the layout's ConstraintSet.
     */
    public static void alphaZeroToFullAnimateView(ConstraintLayout masterLayout, View viewObject) {
        // Create a ConstraintSet that holds our desired state
        ConstraintSet set = new ConstraintSet();
        set.clone(masterLayout);

        // CHANGING THE STATE
        set.setVisibility(viewObject.getId(), ConstraintSet.VISIBLE);
        // Must come before applyTo. The transition records the start state now and animates to the
        // state applied next.
        TransitionManager.beginDelayedTransition(masterLayout);
        set.applyTo(masterLayout);
    }

    public static void alphaFullToZeroAnimateView(ConstraintLayout masterLayout, View viewObject) {
        // Create a ConstraintSet that holds our desired state
        ConstraintSet set = new ConstraintSet();
        set.clone(masterLayout);

        set.setVisibility(viewObject.getId(), ConstraintSet.GONE);
        // Same order as above: record the start state, then apply GONE.
        TransitionManager.beginDelayedTransition(masterLayout);
        set.applyTo(masterLayout);
    }

    /**
     * Runs until stopAnimateView or another clearAnimation on the view.
     */
    public static void flashAnimateView(View viewObject) {
        if (viewObject == null) {
            return;
        }
        AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0); //to change visibility from visible to invisible
        alphaAnimation.setDuration(500); //half a second for each animation cycle
        alphaAnimation.setRepeatMode(Animation.REVERSE); //fade out, then back in
        alphaAnimation.setRepeatCount(Animation.INFINITE); //repeating indefinitely
        viewObject.startAnimation(alphaAnimation);
    }

    /** Function which ends animation of view object
     *
     * @param viewObject           Input View to animate
     **/
    public static void stopAnimateView(View viewObject) {
        if (viewObject == null) {
            return;
        }
        viewObject.clearAnimation();
    }

    /** class Used only for bouncing algorithm
    **/
    static class BounceInterpolator implements Interpolator {
        private double amplitude;
        private double frequency;

        BounceInterpolator(double amplitude, double frequency) {
            this.amplitude = amplitude;
            this.frequency = frequency;
        }
        /**
         * Maps 0 to 0 and tends to 1 as time grows; amplitude sets the decay rate and frequency
         * the oscillation speed.
         */
        public float getInterpolation(float time) {
            return (float) (-1 * Math.pow(Math.E, -time/amplitude) * Math.cos(frequency * time) + 1);
        }
    }
}
