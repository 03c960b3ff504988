/*
 * Maps an integer type to one of the CubicBezier easing curves and wraps it as an Android
 * Interpolator, so animations get progress shaped by that curve. Each CurveInterpolator builds its
 * own curve object, so interpolators never share a curve's scratch coefficients.
 */
package com.uc.vadda.widgets.easing;

import android.view.animation.Interpolator;

public class EasingFactory {
    public static CurveInterpolator create(int type) {
        return new CurveInterpolator(type);
    }

    public static class CurveInterpolator implements Interpolator {
        private CubicBezier curve;

        public CurveInterpolator(int type) {
            // Types 0 to 9 each select a curve. Type 4, and any out-of-range value such as −1 or
            // 10, gives Linear.
            switch (type) {
                case 0:
                    curve = new EaseInBack();
                    break;
                case 1:
                    curve = new EaseOutBack();
                    break;
                case 2:
                    curve = new EaseInOutBack();
                    break;
                case 3:
                    curve = new EaseInOutCirc();
                    break;
                case 4:
                    curve = new Linear();
                    break;
                case 5:
                    curve = new EaseOutExpo();
                    break;
                case 6:
                    curve = new EaseInExpo();
                    break;
                case 7:
                    curve = new EaseInOutSine();
                    break;
                case 8:
                    curve = new EaseOutQuart();
                    break;
                case 9:
                    curve = new EaseInOutQuart();
                    break;
                default:
                    curve = new Linear();
            }
        }

        @Override
        public float getInterpolation(float input) {
            // The input is the animation fraction, used as the curve's x. For the back curves, the
            // result can fall outside [0,1].
            return curve.getYForX(input);
        }
    }
}
