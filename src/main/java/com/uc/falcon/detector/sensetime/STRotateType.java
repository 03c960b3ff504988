/*
 * Integer codes for how far clockwise an image must be rotated, in 90-degree steps numbered 0 to
 * 3.
 */
package com.uc.falcon.detector.sensetime;

/**
 * 旋转类型
 */
public class STRotateType
{
    public static final int ST_CLOCKWISE_ROTATE_0 = 0; //图像不需要旋转
    public static final int ST_CLOCKWISE_ROTATE_90 = 1; //图像需要顺时针旋转90度
    public static final int ST_CLOCKWISE_ROTATE_180 = 2; //图像需要顺时针旋转180度
    public static final int ST_CLOCKWISE_ROTATE_270 = 3; //图像需要顺时针旋转270度
}
