package com.uc.vadda.ui.animation;

import android.animation.Animator;

/**
 * An Animator.AnimatorListener whose callbacks do nothing unless overridden; callers mostly
 * override onAnimationEnd.
 */
public abstract class AnimatorEndListener implements Animator.AnimatorListener {

    @Override
    public void onAnimationStart(Animator animator) {
    }

    @Override
    public void onAnimationEnd(Animator animator) {
    }

    @Override
    public void onAnimationCancel(Animator animator) {
    }

    @Override
    public void onAnimationRepeat(Animator animator) {
    }
}
