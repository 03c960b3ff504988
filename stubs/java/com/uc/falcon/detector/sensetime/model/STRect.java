// Stand-in for the SenseTime SDK's rectangle type (a detected region).
package com.uc.falcon.detector.sensetime.model;

public class STRect {
    public int left;
    public int top;
    public int right;
    public int bottom;
}
