/*
 * Plays a text hand-off between two TextViews: one view shows the outgoing text and the other the
 * incoming text, and each view is moved horizontally and faded by its own ValueAnimator. In the
 * drag variant the first view's animator is played in reverse and starts the second view's
 * animator partway through. In the other variant the second view's animator runs first and starts
 * the first view's animator from inside its own update callback. Every end listener restores X and
 * alpha and sets its view GONE, so both views are hidden again once their animators finish.
 */
package com.uc.vadda.ui.ugc.record;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.uc.vadda.mediaplayer.network.DisplayUtil;
import com.uc.vadda.ui.animation.AnimatorEndListener;
import com.uc.vadda.ui.animation.Easing;

public class TextSwitchAnimator {

    private Context context;
    private TextView disappearView;
    private TextView appearView;

    public TextSwitchAnimator(Context context, TextView disappearView, TextView appearView) {
        this.context = context;
        this.disappearView = disappearView;
        this.appearView = appearView;
    }

    /**
     * isDrag picks the variant. Neither string is shown at call time: each view gets its text in
     * its own animator's onAnimationStart, so a view changes text only when its animator starts.
     */
    public void animateTextSwap(final String disAppearText, final String appearText, boolean isDrag) {
        if (isDrag) {
            // Read once per call and put back by the end listener. A call made while an earlier
            // swap is still moving the view captures that mid-slide position instead.
            final float startX = disappearView.getX();

            // Created before disAppearAnimator so that disAppearAnimator's update listener can
            // capture it as a final local. It is only configured further down, which is enough
            // because nothing starts it until reverse() at the end of this branch runs.
            final ValueAnimator appearAnimator = ValueAnimator.ofFloat(0f, 1f);
            ValueAnimator disAppearAnimator = ValueAnimator.ofFloat(0f, 1f);
            disAppearAnimator.setDuration(300);
            disAppearAnimator.setInterpolator(Easing.getInterpolator(Easing.InterpolatorType.EaseOutBack));
            disAppearAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float ratio = (float) animation.getAnimatedValue();
                    // Under reverse() the value runs from 1 down to 0, so the view slides from
                    // startX toward x 0. For example, startX 300 at value 0.5 gives 150.
                    // EaseOutBack can briefly push the value outside 0..1.
                    float newX = ratio * startX;

                    disappearView.setX(newX);
                    Log.d("jdoe", "order disappear new x is " + newX);

                    // The fraction falls toward 0 during the reversed run, so the view fades out
                    // as it slides.
                    disappearView.setAlpha(animation.getAnimatedFraction());

                    // The animator runs in reverse, so the second view starts once the first is 30% out
                    if (animation.getAnimatedFraction() > 0.7) {

                    } else {
                        // This branch runs on every frame at or below the threshold, and the
                        // isStarted check keeps those frames from restarting the appear animator.
                        if (!appearAnimator.isStarted()) {
                            appearAnimator.start();
                        }
                    }
                }
            });

            disAppearAnimator.addListener(new AnimatorEndListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    disappearView.setVisibility(View.VISIBLE);
                    disappearView.setText(disAppearText);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    disappearView.setX(startX);
                    disappearView.setAlpha(1f);
                    disappearView.setVisibility(View.GONE);
                }
            });

            // getWidth() is the last laid-out width, or 0 if appearView has never been laid out.
            // For example, a 1080 px screen and a 200 px view give 880, right-aligning the view; a
            // width of 0 gives 1080.
            final float targetX = (DisplayUtil.getScreenWidth(context) - appearView.getWidth());

            appearAnimator.setDuration(500);
            appearAnimator.setInterpolator(Easing.getInterpolator(Easing.InterpolatorType.EaseOutBack));
            appearAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float ratio = (float) animation.getAnimatedValue();

                    float newX = targetX + ratio * (targetX - targetX);
                    appearView.setX(newX);
                    Log.d("jdoe", "order appear new x is " + newX);

                    // Rises from 0 to 1, so the incoming view fades in at targetX.
                    appearView.setAlpha(animation.getAnimatedFraction());
                }
            });

            appearAnimator.addListener(new AnimatorEndListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    appearView.setX(targetX);
                    appearView.setText(appearText);
                    appearView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    appearView.setX(targetX);
                    appearView.setAlpha(1f);
                    appearView.setVisibility(View.GONE);
                }
            });

            // Starts the whole swap. reverse() on an animator that has not run plays it from value
            // 1 down to 0, which is what the update listener above relies on.
            disAppearAnimator.reverse();
        } else {
            final float startX = disappearView.getX();

            // Declared final so the appear animator's update listener below can start it.
            final ValueAnimator disappearAnimator = ValueAnimator.ofFloat(0f, 1f);
            disappearAnimator.setDuration(500);
            disappearAnimator.setInterpolator(Easing.getInterpolator(Easing.InterpolatorType.EaseOutBack));
            disappearAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float ratio = (float) animation.getAnimatedValue();

                    // The value rises from 0 to 1, so the view slides from x 0, set in
                    // onAnimationStart, out to startX while its alpha rises with the fraction.
                    float newX = ratio * startX;
                    disappearView.setX(newX);
                    Log.d("jdoe", "appear new is " + newX);
                    disappearView.setAlpha(animation.getAnimatedFraction());
                }
            });
            disappearAnimator.addListener(new AnimatorEndListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    disappearView.setVisibility(View.VISIBLE);
                    disappearView.setText(disAppearText);
                    disappearView.setX(0);
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    disappearView.setX(startX);
                    disappearView.setAlpha(1f);
                    disappearView.setVisibility(View.GONE);
                }
            });

            // Integer division centres the view. For example, (1080 - 200) / 2 = 440, and an odd
            // difference such as 881 also gives 440.
            final float targetX = (DisplayUtil.getScreenWidth(context) - appearView.getWidth()) / 2;

            final ValueAnimator appearAnimator = ValueAnimator.ofFloat(0f, 1f);
            appearAnimator.setDuration(300);
            // EaseInBack first dips below 0, so the fraction reaches 0.3 later than 30% of the 300
            // ms.
            appearAnimator.setInterpolator(Easing.getInterpolator(Easing.InterpolatorType.EaseInBack));
            appearAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float ratio = (float) animation.getAnimatedValue();
                    // Moves from targetX to 2 * targetX, which is the right-aligned position. For
                    // example, 440 moves to 880 on a 1080 px screen with a 200 px view.
                    float newX = targetX + ratio * (targetX);
                    appearView.setX(newX);
                    Log.d("jdoe", "disappear new is " + newX);
                    appearView.setAlpha(1f - animation.getAnimatedFraction());
                    // Once the outgoing view's fraction reaches 0.3, the other animator starts.
                    // The isStarted check keeps later frames from restarting it.
                    if (animation.getAnimatedFraction() >= 0.3) {
                        if (!disappearAnimator.isStarted()) {
                            disappearAnimator.start();
                        }
                    }
                }
            });

            appearAnimator.addListener(new AnimatorEndListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    appearView.setX(targetX);
                    appearView.setText(appearText);
                    appearView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    appearView.setX(targetX);
                    appearView.setVisibility(View.GONE);
                    appearView.setAlpha(1f);
                }
            });
            // Only this animator is started directly; disappearAnimator is started from its update
            // listener.
            appearAnimator.start();
        }
    }
}
