/*
 * Holds three public mutable static float settings, each starting at zero.
 */
package com.uc.falcon.logging;

public class Tuning {
    public static float defaultScale;

    public static float defaultWeight;

    public static float defaultRadius;
}
