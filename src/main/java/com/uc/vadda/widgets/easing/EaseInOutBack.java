/*
 * Sets the base curve to control points whose y values leave [0,1], so the output undershoots and
 * then overshoots.
 */
package com.uc.vadda.widgets.easing;

public class EaseInOutBack extends CubicBezier {
    /**
     * cubic-bezier(0.68, -0.55, 0.265, 1.55);
     */
    public EaseInOutBack() {
        super();
        setControlPoints(0.68, -0.55, 0.265, 1.55);
    }
}
