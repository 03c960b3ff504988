/*
 * Sets the base curve to ease-out-quart points, giving a fast start and a flat end since y2 is 1.
 */
package com.uc.vadda.widgets.easing;

public class EaseOutQuart extends CubicBezier {
    /**
     * cubic-bezier(0.215, 0.61, 0.355, 1);
     */
    public EaseOutQuart() {
        super();
        setControlPoints(0.215, 0.61, 0.355, 1);
    }
}
