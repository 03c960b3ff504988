package com.uc.vadda.ui.animation;

import android.animation.AnimatorListenerAdapter;

/**
 * An Animator.AnimatorListener whose callbacks do nothing unless overridden; callers mostly
 * override onAnimationEnd.
 */
public abstract class AnimatorEndListener extends AnimatorListenerAdapter {
}
