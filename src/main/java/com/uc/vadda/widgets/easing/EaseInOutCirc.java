/*
 * Sets the base curve to ease-in-out-circ points, giving a shallow slope at both ends.
 */
package com.uc.vadda.widgets.easing;

public class EaseInOutCirc extends CubicBezier {
    /**
     * cubic-bezier(0.785, 0.135, 0.15, 0.86);
     */
    public EaseInOutCirc() {
        super();
        setControlPoints(0.785, 0.135, 0.15, 0.86);
    }
}
