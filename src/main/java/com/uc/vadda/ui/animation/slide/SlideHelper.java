/*
 * Moves a target view vertically with two reusable animators: one slides it in to its resting
 * place, the other slides it away by its own height. Each animator is created on first use, and
 * its update callback turns the animator's phase into translationY. The current listener is kept
 * in a field so later calls can swap it. The reverse flag mirrors both motions vertically.
 */
package com.uc.vadda.ui.animation.slide;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.View;

import com.uc.vadda.mediaplayer.network.DisplayUtil;
import com.uc.vadda.ui.animation.AdvanceAnimator;
import com.uc.vadda.ui.animation.AnimatorEndListener;
import com.uc.vadda.ui.animation.Easing;

/**
 * 屏幕上滑下滑的动画
 */
public class SlideHelper {

    /**
     * If the target is null, both animate methods do nothing.
     */
    private View target;
    private int duration = 500;
    private AdvanceAnimator bounceAnimator;
    private AdvanceAnimator quartAnimator;
    private AnimatorEndListener bounceListener;
    private Animator.AnimatorListener quartListener;
    /**
     * When true, the slide-in starts above the screen and the slide-out moves up. The flag is read
     * on every frame, so changing it during a run flips the direction from then on.
     */
    private boolean reverse = false;

    public void setReverse(boolean reverse) {
        this.reverse = reverse;
    }

    public SlideHelper(View target) {
        this.target = target;
    }

    /**
     * 由底端向上滑动，结束后带有弹动的效果
     */
    public void animate() {
        animateWithBounce(null);
    }

    /**
     * 由底端向上滑动，结束后带有弹动的效果
     */
    public void animateWithBounce(final AnimatorEndListener listener) {
        if (target != null) {
            // The animator is built once and reused; callbacks go to the listener of the latest call.
            bounceListener = listener;
            if (bounceAnimator == null) {
                bounceAnimator = new AdvanceAnimator(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        float rawValue = bounceAnimator.getPhaseY();
                        // A view with no height yet gets no frame updates, so it keeps the offset
                        // set in onAnimationStart. With a height of 800, a phase of 0.25 gives (1
                        // - 0.25) * 800 = 600 px below rest. A phase of 1 gives 0, and a phase
                        // above 1 puts the view above rest.
                        if (target.getHeight() > 0) {
                            if (reverse) {
                                target.setTranslationY((rawValue - 1) * target.getHeight());
                            } else {
                                target.setTranslationY((1 - rawValue) * target.getHeight());
                            }
                        }
                    }
                }, new AnimatorEndListener() {
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        // The caller is told first. Then the view is pinned at translation 0 and
                        // made visible, so the final state does not depend on the last frame's
                        // phase.
                        if (bounceListener != null) {
                            bounceListener.onAnimationEnd(animator);
                        }
                        target.setTranslationY(0);
                        target.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationStart(Animator animator) {
                        // Before the first frame, the view is pushed a full screen height away
                        // (below, or above when reversed) and only then made visible, so it
                        // appears off screen.
                        int screenHeight = DisplayUtil.getScreenHeight(target.getContext());
                        if (reverse) {
                            target.setTranslationY(-screenHeight);
                        } else {
                            target.setTranslationY(screenHeight);
                        }
                        target.setVisibility(View.VISIBLE);
                        if (bounceListener != null) {
                            bounceListener.onAnimationStart(animator);
                        }
                    }
                });
            }
            bounceAnimator.animateY(duration, Easing.InterpolatorType.EaseOutBack);
        }
    }

    /**
     * 使用 {@link Easing.InterpolatorType#EaseOutQuart} 的动画效果
     */
    public void animateWithQuart(final Animator.AnimatorListener listener) {
        if (target != null) {
            quartListener = listener;
            if (quartAnimator == null) {
                quartAnimator = new AdvanceAnimator(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        // Here phase 0 is the resting place and phase 1 is one full height away.
                        // With a height of 800 and a phase of 0.5, the view is 400 px below rest,
                        // or 400 px above when reversed.
                        float height = quartAnimator.getPhaseY();
                        if (reverse) {
                            target.setTranslationY(-height * target.getHeight());
                        } else {
                            target.setTranslationY(height * target.getHeight());
                        }
                    }
                }, new Animator.AnimatorListener() {
                    // Each event is forwarded only while a listener is set. Nothing is reset at
                    // the end, so the view stays where the last frame left it.
                    @Override
                    public void onAnimationStart(Animator animator) {
                        if (quartListener != null) {
                            quartListener.onAnimationStart(animator);
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        if (quartListener != null) {
                            quartListener.onAnimationEnd(animator);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                        if (quartListener != null) {
                            quartListener.onAnimationCancel(animator);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                        if (quartListener != null) {
                            quartListener.onAnimationRepeat(animator);
                        }
                    }
                });
            }
            quartAnimator.animateY(duration, Easing.InterpolatorType.EaseOutQuart);
        }
    }
}
