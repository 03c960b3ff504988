package com.uc.vadda.util;

import android.view.View;
import android.view.animation.LinearInterpolator;

import com.c.a.a;

public class FadeAnimationUtils
{
    public static com.c.a.j fadeOut(final View view, final Runnable action)
    {
        final com.c.a.j valueAnimator = com.c.a.j.a(
                new float[] { 1.0F, 0.0F });
        valueAnimator.a(300L);
        valueAnimator.a(new LinearInterpolator());
        valueAnimator.a(new com.c.a.j.b()
        {
            @Override
            public void a(com.c.a.j valueAnimator)
            {
                float f = ((Float) valueAnimator.g()).floatValue();
                com.c.c.a_2.a(view, f);
            }
        });
        valueAnimator.a(new a.a_2()
        {
            @Override
            public void a(a animator)
            {
            }

            @Override
            public void b(a animator)
            {
                if (action != null)
                    action.run();
            }

            @Override
            public void c(a animator)
            {
            }

            @Override
            public void d(a animator)
            {
            }
        });
        valueAnimator.a();
        return valueAnimator;
    }

    public static void fadeIn(final long duration, final Runnable start, final Runnable end, final com.c.a.j.b listener)
    {
        final com.c.a.j valueAnimator = com.c.a.j.a(new float[] {  0.0F,1.0F });
        valueAnimator.a(duration);
        valueAnimator.a(new LinearInterpolator());
        valueAnimator.a(listener);
        valueAnimator.a(new a.a_2()
        {
            @Override
            public void a(a animator)
            {
                if (start != null)
                    start.run();
            }

            @Override
            public void b(a animator)
            {
                if (end != null)
                    end.run();
            }

            @Override
            public void c(a animator)
            {
            }

            @Override
            public void d(a animator)
            {
            }
        });
        valueAnimator.a();

    }
}
