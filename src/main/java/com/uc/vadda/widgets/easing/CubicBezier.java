/*
 * Evaluates a cubic Bézier easing curve from (0,0) to (1,1), with startPoint and endPoint as its
 * two inner control points. getYForX solves x(t) = time for t by Newton's method, then returns
 * y(t). setControlPoints must run before getYForX. The coefficient fields are scratch values
 * rewritten on every sample.
 */
package com.uc.vadda.widgets.easing;

import android.graphics.PointF;

public abstract class CubicBezier {
    private PointF coefficientC = new PointF();
    private PointF coefficientB = new PointF();
    private PointF coefficientA = new PointF();

    private PointF startPoint;
    private PointF endPoint;

    public void setControlPoints(float x1, float y1, float x2, float y2) {
        setStartPoint(new PointF(x1, y1));
        setEndPoint(new PointF(x2, y2));
    }

    public void setControlPoints(double x1, double y1, double x2, double y2) {
        this.setControlPoints((float) x1, (float) y1, (float) x2, (float) y2);
    }

    public float getYForX(float time) {
        return sampleY(solveT(time));
    }

    private float sampleY(float t) {
        // Uses a = 3·P1, b = 3·(P2 − P1) − a and c = 1 − a − b, so y is 0 at t = 0 and 1 at t = 1.
        // For Linear's points (0,0) and (1,1), this gives a = 0, b = 3 and c = −2.
        coefficientA.y = 3 * startPoint.y;
        coefficientB.y = 3 * (endPoint.y - startPoint.y) - coefficientA.y;
        coefficientC.y = 1 - coefficientA.y - coefficientB.y;
        return ((coefficientC.y * t + coefficientB.y) * t + coefficientA.y) * t;
    }

    // Newton-Raphson iteration to find t for the given x
    private float solveT(float x) {
        // Starts with t equal to x and runs at most 13 steps, stopping once |x(t) − x| < 0.001.
        // With Linear, x = 0.5 gives x(0.5) = 0.5 at once.
        float t = x;
        for (int i = 1; i < 14; i++) {
            float error = sampleX(t) - x;
            if (Math.abs(error) < 0.001) {
                break;
            }
            t -= error / sampleDerivativeX(t);
        }
        return t;
    }

    /**
     * Relies on the x coefficients set by the most recent sampleX call, which solveT makes first
     * in each step.
     */
    private float sampleDerivativeX(float t) {
        return coefficientA.x + (2 * coefficientB.x + 3 * coefficientC.x * t) * t;
    }

    private float sampleX(float t) {
        coefficientA.x = 3 * startPoint.x;
        coefficientB.x = 3 * (endPoint.x - startPoint.x) - coefficientA.x;
        coefficientC.x = 1 - coefficientA.x - coefficientB.x;
        return ((coefficientC.x * t + coefficientB.x) * t + coefficientA.x) * t;
    }

    public void setStartPoint(PointF startPoint) {
        this.startPoint = startPoint;
    }

    public void setEndPoint(PointF endPoint) {
        this.endPoint = endPoint;
    }
}
