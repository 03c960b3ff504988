/*
 * Sets the base curve to ease-out-expo points. With y1 and y2 at 1, the output rises fast and then
 * levels off.
 */
package com.uc.vadda.widgets.easing;

public class EaseOutExpo extends CubicBezier {
    /**
     * cubic-bezier(0.19, 1, 0.22, 1);
     */
    public EaseOutExpo() {
        super();
        setControlPoints(0.19, 1, 0.22, 1);
    }
}
