/*
 * Wraps the static ease function in an Interpolator whose getInterpolation forwards the input
 * fraction with the chosen type; create and interpolator are plain aliases of getInterpolator.
 * ease maps t, normally 0..1, to the eased value, with bounceOut as a helper for the bounce curve
 * and Linear handled by the default branch.
 */
package com.uc.vadda.ui.animation;

import android.view.animation.Interpolator;

/**
 * Easing curves by name, as interpolators for property and view animations.
 */
public class Easing {

    public enum InterpolatorType {
        Linear,
        EaseInOutQuad,
        EaseInCubic,
        EaseOutCubic,
        EaseOutQuart,
        EaseInBack,
        EaseOutBack,
        EaseOutBounce
    }

    /**
     * Sets how far the two Back curves go outside 0..1; both Back cases share it.
     */
    private static final float BACK = 1.70158f;

    public static Interpolator getInterpolator(final InterpolatorType type) {
        return new Interpolator() {
            @Override
            public float getInterpolation(float t) {
                return ease(type, t);
            }
        };
    }

    public static Interpolator create(InterpolatorType type) {
        return getInterpolator(type);
    }

    public static Interpolator interpolator(InterpolatorType type) {
        return getInterpolator(type);
    }

    static float ease(InterpolatorType type, float t) {
        switch (type) {
            case EaseInOutQuad:
                return t < 0.5f ? 2 * t * t : 1 - 2 * (1 - t) * (1 - t);
            case EaseInCubic:
                return t * t * t;
            case EaseOutCubic: {
                float u = 1 - t;
                return 1 - u * u * u;
            }
            case EaseOutQuart: {
                float u = 1 - t;
                return 1 - u * u * u * u;
            }
            case EaseInBack:
                // Dips below zero before rising: at t = 0.2 it gives about -0.046, and at t = 1 it
                // gives exactly 1.
                return t * t * ((BACK + 1) * t - BACK);
            case EaseOutBack: {
                float u = t - 1;
                return u * u * ((BACK + 1) * u + BACK) + 1;
            }
            case EaseOutBounce:
                return bounceOut(t);
            default:
                return t;
        }
    }

    /**
     * Four parabolic arcs of the same curvature; each branch shifts t to its arc's centre. The
     * first arc reaches 1 at t = 1/2.75, and the last ends at 1 for t = 1.
     */
    private static float bounceOut(float t) {
        if (t < 1 / 2.75f) {
            return 7.5625f * t * t;
        } else if (t < 2 / 2.75f) {
            t -= 1.5f / 2.75f;
            return 7.5625f * t * t + 0.75f;
        } else if (t < 2.5f / 2.75f) {
            t -= 2.25f / 2.75f;
            return 7.5625f * t * t + 0.9375f;
        }
        t -= 2.625f / 2.75f;
        return 7.5625f * t * t + 0.984375f;
    }
}
