/*
 * Half-open range [min, max) that pickVariant tests a 0..99 roll against.
 */
package com.uc.vadda.operate.abtest;

public class AbTestWeightRange {
    public int min;
    public int max;
    public AbTestWeightRange() {
        min = -1;
        max = -1;
    }
}
