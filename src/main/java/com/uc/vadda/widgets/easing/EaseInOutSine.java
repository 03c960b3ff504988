/*
 * Sets the base cubic Bézier to the control points given in its constructor comment.
 */
package com.uc.vadda.widgets.easing;

public class EaseInOutSine extends CubicBezier {
    /**
     * cubic-bezier(0.895, 0.03, 0.685, 0.22);
     */
    public EaseInOutSine() {
        super();
        setControlPoints(0.895, 0.03, 0.685, 0.22);
    }
}
