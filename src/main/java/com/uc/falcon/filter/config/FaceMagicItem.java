package com.uc.falcon.filter.config;

/**
 * One face distortion step of a distortion element.
 */
public class FaceMagicItem {
    public String resource;
    public int endIndex;
    public int landmarkIndex;
    public int startIndex;
    public float offsetX;
    public float offsetY;
}
