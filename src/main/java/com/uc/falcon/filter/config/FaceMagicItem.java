/*
 * Plain data for one distortion step, with public fields and no checks.
 */
package com.uc.falcon.filter.config;

/**
 * One face distortion step of a distortion element.
 */
public class FaceMagicItem {
    public String type;
    public int targetIndex;
    public int startIndex;
    public int endIndex;
    public float radius;
    public float intensity;
}
