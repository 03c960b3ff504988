// Stand-in for the SenseTime SDK's point type (a detected key point).
package com.uc.falcon.detector.sensetime.model;

public class STPoint {
    public float x;
    public float y;
}
