/*
 * Sets the base curve to ease-out-back points. Because y2 is above 1, the output overshoots past 1
 * before settling.
 */
package com.uc.vadda.widgets.easing;

public class EaseOutBack extends CubicBezier {
    /**
     * cubic-bezier(0.175, 0.885, 0.32, 1.275);
     */
    public EaseOutBack() {
        super();
        setControlPoints(0.175, 0.885, 0.32, 1.275);
    }
}
