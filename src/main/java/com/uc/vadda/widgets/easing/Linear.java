/*
 * Control points on the diagonal make y(t) equal x(t), so the output equals the input.
 */
package com.uc.vadda.widgets.easing;

public class Linear extends CubicBezier {
    /**
     * cubic-bezier(0.0, 0.0, 1.0, 1.0)
     */
    public Linear() {
        super();
        setControlPoints(0, 0, 1, 1);
    }
}
