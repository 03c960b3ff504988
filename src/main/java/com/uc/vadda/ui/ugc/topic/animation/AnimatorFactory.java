/*
 * Builds ValueAnimators that set View properties directly from update listeners: Y translation,
 * scale, rotation, alpha and layout width. Each method only creates and configures an animator and
 * returns it without starting it. Callers then compose and start the animators, as PanelAnimator
 * does with AnimatorSets. When alpha reaches near zero, the fade-out variants set the view GONE
 * and restore its alpha, so a later show starts from full opacity.
 */
package com.uc.vadda.ui.ugc.topic.animation;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.uc.vadda.ui.animation.Easing;
import com.uc.vadda.widgets.easing.EasingFactory;

class AnimatorFactory {
    /**
     * Animation that translates Y coordinate over the duration.
     * yFrom - Value that Y coordinate starts the transformation.
     * yTo - Value that Y coordinate ends the transformation.
     */
    Animator translateY(final View view, final int yFrom, final int yTo) {
        // An int animator moves the view in whole pixels. The value is applied as translationY,
        // which offsets the view from its layout position without changing the layout.
        ValueAnimator animator = ValueAnimator.ofInt(yFrom, yTo);
        animator.setDuration(150);
        animator.setInterpolator(EasingFactory.create(9));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int val = (int) animation.getAnimatedValue();
                view.setTranslationY(val);
            }
        });
        return animator;
    }

    /**
     * Grows the view by 10% on both axes over 100 ms. scaleDown is the 200 ms reverse. Both start
     * from fixed values, not from the view's current scale.
     */
    Animator scaleUp(final View view) {
        ValueAnimator animator = ValueAnimator.ofFloat(1.0f, 1.1f);
        animator.setDuration(100);
        animator.setInterpolator(Easing.create(Easing.InterpolatorType.Linear));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                view.setScaleX((Float) animation.getAnimatedValue());
                view.setScaleY((Float) animation.getAnimatedValue());
            }
        });
        return animator;
    }

    Animator scaleDown(final View view) {
        ValueAnimator animator = ValueAnimator.ofFloat(1.1f, 1.0f);
        animator.setDuration(200);
        animator.setInterpolator(Easing.create(Easing.InterpolatorType.Linear));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                view.setScaleX((Float) animation.getAnimatedValue());
                view.setScaleY((Float) animation.getAnimatedValue());
            }
        });
        return animator;
    }

    /**
     * Turns the outgoing view from 0 to 90 degrees. rotateOut runs from -90 to 0, bringing the
     * incoming view into place. When the two play together they form one continuous quarter-turn
     * handover.
     */
    Animator rotateIn(View view) {
        return rotate(view, 0, 90);
    }

    Animator rotateOut(View view) {
        return rotate(view, -90, 0);
    }

    Animator createFadeOut(View view) {
        return fadeOutAndReset(view);
    }

    Animator createFadeIn(View view) {
        return fadeIn(view);
    }

    private Animator rotate(final View view, int from, int to) {
        ValueAnimator animator = ValueAnimator.ofInt(from, to);
        animator.setDuration(200);
        animator.setInterpolator(Easing.create(Easing.InterpolatorType.Linear));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int val = (int) animation.getAnimatedValue();
                view.setRotation(val);
            }
        });
        return animator;
    }

    private Animator fadeOutAndReset(final View view) {
        ValueAnimator animator = ValueAnimator.ofFloat(1.0f, 0.0f);
        animator.setDuration(200);
        animator.setInterpolator(Easing.create(Easing.InterpolatorType.Linear));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float val = (float) animation.getAnimatedValue();
                view.setAlpha(val);
                // The end value is detected with a tolerance instead of exact equality. Once it is
                // reached, the view is set GONE and its alpha and rotation are reset, so it shows
                // upright and opaque when next made visible.
                if (isNearZero(val)) {
                    view.setVisibility(View.GONE);
                    view.setAlpha(1.0f);
                    view.setRotation(0);
                }
            }
        });
        return animator;
    }

    private Animator fadeIn(final View view) {
        ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f);
        animator.setDuration(200);
        animator.setInterpolator(Easing.create(Easing.InterpolatorType.Linear));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float val = (float) animation.getAnimatedValue();
                view.setAlpha(val);
            }
        });
        return animator;
    }

    /**
     * Works like the private fade-out, but takes a caller-given duration and leaves rotation
     * unchanged.
     */
    public Animator fadeOutAndHide(final View view, long duration) {
        ValueAnimator animator = ValueAnimator.ofFloat(1.0f, 0.0f);
        animator.setDuration(duration);
        animator.setInterpolator(Easing.create(Easing.InterpolatorType.Linear));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float val = (float) animation.getAnimatedValue();
                view.setAlpha(val);
                if (isNearZero(val)) {
                    view.setVisibility(View.GONE);
                    view.setAlpha(1.0f);
                }
            }
        });
        return animator;
    }

    /**
     * Animates width by rewriting the target's layout params and requesting layout on every frame.
     * The params are cast to LinearLayout.LayoutParams, so the target must sit in a LinearLayout,
     * or the cast throws ClassCastException.
     */
    public Animator animateWidth(final RelativeLayout requestLayoutTarget, final int fromWidth, final int toWidth, long duration) {
        ValueAnimator animator = ValueAnimator.ofInt(fromWidth, toWidth);
        animator.setDuration(duration);
        animator.setInterpolator(Easing.create(Easing.InterpolatorType.EaseInOutQuad));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int val = (int) animation.getAnimatedValue();
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) requestLayoutTarget.getLayoutParams();
                params.width = val;
                requestLayoutTarget.requestLayout();
            }
        });
        return animator;
    }

    /**
     * Treats any absolute value below 0.0001 as zero.
     */
    private boolean isNearZero(float val) {
        return Math.abs(val) < 0.0001f;
    }
}
