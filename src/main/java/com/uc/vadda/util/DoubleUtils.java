package com.uc.vadda.util;

public class DoubleUtils {

    /**
     * This is a float literal widened to double, so the tolerance is close to, but not exactly,
     * 1e-6.
     */
    public static final double EPSINON = 0.000001f;

    /**
     * Compares two doubles within EPSINON, so values like 0.6 and
     * 0.6000000000000001 count as equal.
     */
    public static boolean isEqual(double a, double b) {
        if (Math.abs(a - b) < EPSINON) {
            return true;
        }
        return false;
    }
}
