package com.uc.vadda.ui.animation;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.os.Build;

/**
 * Holds two phases, each running from 0 to 1, that ObjectAnimator drives through setPhaseX and
 * setPhaseY. Drawing code reads them through the getters.
 */
public class AdvanceAnimator {
    /**
     * Default constructor
     */
    public AdvanceAnimator() {
    }

    /**
     * Animator constructor with UpdateListener
     */
    public AdvanceAnimator(ValueAnimator.AnimatorUpdateListener listener) {
        this.updateListener = listener;
    }

    /**
     * Animator constructor with AnimatorListener
     */
    public AdvanceAnimator(Animator.AnimatorListener listener) {
        this.animatorListener = listener;
    }

    /**
     * Animator constructor with UpdateListener and AnimatorListener
     */
    public AdvanceAnimator(ValueAnimator.AnimatorUpdateListener updateListener, Animator.AnimatorListener animatorListener) {
        this.updateListener = updateListener;
        this.animatorListener = animatorListener;
    }

    /**
     * the phase of the animations, this value is actually just a percentage/fraction from 0-1
     */
    protected float phaseY = 0f;

    /**
     * the phase of the animations, this value is actually just a percentage/fraction from 0-1
     */
    protected float phaseX = 0f;

    /**
     * Receives the frame updates of the animations.
     */
    private ValueAnimator.AnimatorUpdateListener updateListener;

    /**
     * An animation listener receives notifications from an animation.
     * Notifications indicate animation related events, such as the end or the repetition of the animation.
     */
    private Animator.AnimatorListener animatorListener;

    /**
     * Animates the drawing value on the X axis with the specified animation time.
     *
     * @param durationMillis animation duration
     * @param type  easing type
     */
    public void animateX(int durationMillis, Easing.InterpolatorType type) {
        // "phaseX" is resolved by reflection to setPhaseX, so renaming that setter or this string
        // stops the phase from changing.
        ObjectAnimator animatorX = ObjectAnimator.ofFloat(this, "phaseX", 0f, 1f);
        animatorX.setInterpolator(Easing.getInterpolator(type));
        animatorX.setDuration(durationMillis);
        if (updateListener != null)
            animatorX.addUpdateListener(updateListener);
        if (animatorListener != null)
            animatorX.addListener(animatorListener);

        // Every call creates and starts a new animator without stopping earlier ones, so
        // overlapping calls both write phaseX.
        animatorX.start();
    }

    /**
     * Creates the X axis animation without starting it.
     * Example:
     * <pre>
     * AdvanceAnimator animator = new AdvanceAnimator();
     * AnimatorSet animatorSet = new AnimatorSet();
     * animatorSet.play(animator.getAnimateX(durationMillis, type));
     * animatorSet.start();
     * </pre>
     *
     * @param durationMillis animation duration
     * @param type  easing type
     */
    public ObjectAnimator getAnimateX(int durationMillis, Easing.InterpolatorType type) {
        // The caller must start the returned animator; phaseX keeps its current value until then.
        // Listeners are already attached.
        ObjectAnimator animatorX = ObjectAnimator.ofFloat(this, "phaseX", 0f, 1f);
        animatorX.setInterpolator(Easing.getInterpolator(type));
        animatorX.setDuration(durationMillis);
        if (updateListener != null)
            animatorX.addUpdateListener(updateListener);
        if (animatorListener != null)
            animatorX.addListener(animatorListener);

        return animatorX;
    }

    /**
     * Animates the drawing value on the Y axis with the specified animation time.
     *
     * @param durationMillis animation duration
     * @param type  easing type
     */
    public void animateY(int durationMillis, Easing.InterpolatorType type) {
        ObjectAnimator animatorY = ObjectAnimator.ofFloat(this, "phaseY", 0f, 1f);
        animatorY.setInterpolator(Easing.getInterpolator(type));
        animatorY.setDuration(durationMillis);
        if (updateListener != null)
            animatorY.addUpdateListener(updateListener);
        if (animatorListener != null)
            animatorY.addListener(animatorListener);

        animatorY.start();
    }

    /**
     * Creates the Y axis animation without starting it.
     * Example:
     * <pre>
     * AdvanceAnimator animator = new AdvanceAnimator();
     * AnimatorSet animatorSet = new AnimatorSet();
     * animatorSet.play(animator.getAnimateY(durationMillis, type));
     * animatorSet.start();
     * </pre>
     *
     * @param durationMillis animation duration
     * @param type  easing type
     */
    public ObjectAnimator getAnimateY(int durationMillis, Easing.InterpolatorType type) {
        ObjectAnimator animatorY = ObjectAnimator.ofFloat(this, "phaseY", 0f, 1f);
        animatorY.setInterpolator(Easing.getInterpolator(type));
        animatorY.setDuration(durationMillis);
        if (updateListener != null)
            animatorY.addUpdateListener(updateListener);
        if (animatorListener != null)
            animatorY.addListener(animatorListener);

        return animatorY;
    }

    /**
     * Animates the drawing values on both X and Y axis with the specified animation time.
     *
     * @param xDuration  animation duration along the X axis
     * @param yDuration animation duration along the Y axis
     */
    public void animateXY(int xDuration, int yDuration) {

        // Below Honeycomb nothing runs, and both phases keep their current values.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // No interpolator is set here, so the ValueAnimator default easing applies, unlike in
            // animateX and animateY.
            ObjectAnimator yAnimator = ObjectAnimator.ofFloat(this, "phaseY", 0f, 1f);
            yAnimator.setDuration(yDuration);

            ObjectAnimator xAnimator = ObjectAnimator.ofFloat(this, "phaseX", 0f, 1f);
            xAnimator.setDuration(xDuration);

            // When the two durations are equal, the y animator gets the update listener.
            if (updateListener != null) {
                // Attach the update listener only to the longer-running animator
                if (xDuration > yDuration)
                    xAnimator.addUpdateListener(updateListener);
                else
                    yAnimator.addUpdateListener(updateListener);
            }
            if (animatorListener != null) {
                // Attached to both animators, so the listener receives start and end callbacks
                // twice per call.
                xAnimator.addListener(animatorListener);
                yAnimator.addListener(animatorListener);
            }

            xAnimator.start();
            yAnimator.start();
        }
    }

    public float getPhaseY() {
        return phaseY;
    }

    /**
     * Called by ObjectAnimator for "phaseY". It must stay public, keep this name and take a float.
     */
    public void setPhaseY(float phase) {
        this.phaseY = phase;
    }

    public float getPhaseX() {
        return phaseX;
    }

    public void setPhaseX(float phase) {
        this.phaseX = phase;
    }
}
