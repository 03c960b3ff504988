/*
 * Sets the base curve to ease-in-out-quart points. With y1 = 0 and y2 = 1, both ends start and
 * finish flat.
 */
package com.uc.vadda.widgets.easing;

public class EaseInOutQuart extends CubicBezier {
    /**
     * cubic-bezier(0.77, 0, 0.175, 1)
     */
    public EaseInOutQuart() {
        super();
        setControlPoints(0.77, 0, 0.175, 1);
    }
}
