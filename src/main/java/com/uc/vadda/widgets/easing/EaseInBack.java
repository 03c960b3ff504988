/*
 * Sets the base curve to ease-in-back points. The negative y1 makes the output dip below 0 early
 * on.
 */
package com.uc.vadda.widgets.easing;

public class EaseInBack extends CubicBezier {
    /**
     * cubic-bezier(0.6, -0.28, 0.735, 0.045)
     */
    public EaseInBack() {
        super();
        setControlPoints(0.6, -0.28, 0.735, 0.045);
    }
}
