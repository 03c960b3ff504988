/*
 * Builds linear fade animators on the NineOldAndroids backport of the property animation API.
 * fadeOut drives a view's alpha itself over 300 ms and returns the running animator so a caller
 * can cancel it. fadeIn only produces values from 0 to 1 over the caller's duration and leaves
 * applying them to the caller's update listener, running optional callbacks at start and end.
 */
package com.uc.vadda.util;

import android.view.View;
import android.view.animation.LinearInterpolator;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewHelper;

public class FadeAnimationUtils
{
    public static ValueAnimator fadeOut(final View view, final Runnable action)
    {
        final ValueAnimator valueAnimator = ValueAnimator.ofFloat(
                new float[] { 1.0F, 0.0F });
        valueAnimator.setDuration(300L);
        valueAnimator.setInterpolator(new LinearInterpolator());
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator)
            {
                // Sets alpha through ViewHelper rather than View.setAlpha. At the end the view is
                // left at alpha 0, still present and not hidden.
                float f = (Float) valueAnimator.getAnimatedValue();
                ViewHelper.setAlpha(view, f);
            }
        });
        valueAnimator.addListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator animator)
            {
            }

            @Override
            public void onAnimationEnd(Animator animator)
            {
                // The action runs after the final frame, and a null action is allowed.
                if (action != null)
                    action.run();
            }

            @Override
            public void onAnimationCancel(Animator animator)
            {
            }

            @Override
            public void onAnimationRepeat(Animator animator)
            {
            }
        });
        valueAnimator.start();
        return valueAnimator;
    }

    /**
     * start and end may each be null. listener receives every frame's value and is the only thing
     * that changes a view. The animator is not returned, so this fade cannot be cancelled from
     * outside.
     */
    public static void fadeIn(final long duration, final Runnable start, final Runnable end, final ValueAnimator.AnimatorUpdateListener listener)
    {
        final ValueAnimator valueAnimator = ValueAnimator.ofFloat(new float[] {  0.0F,1.0F });
        valueAnimator.setDuration(duration);
        valueAnimator.setInterpolator(new LinearInterpolator());
        valueAnimator.addUpdateListener(listener);
        valueAnimator.addListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator animator)
            {
                if (start != null)
                    start.run();
            }

            @Override
            public void onAnimationEnd(Animator animator)
            {
                if (end != null)
                    end.run();
            }

            @Override
            public void onAnimationCancel(Animator animator)
            {
            }

            @Override
            public void onAnimationRepeat(Animator animator)
            {
            }
        });
        valueAnimator.start();

    }
}
