/*
 * Sets the base cubic Bézier to the ease-in-expo control points given in its constructor comment.
 */
package com.uc.vadda.widgets.easing;

public class EaseInExpo extends CubicBezier {
    /**
     * cubic-bezier(0.95, 0.05, 0.795, 0.035)
     */
    public EaseInExpo() {
        super();
        setControlPoints(0.95, 0.05, 0.795, 0.035);
    }
}
