package com.uc.falcon.base.model;

import android.graphics.RectF;

/**
 * Plain data holder for one detected face: points, position, roll, yaw and pitch angles, score,
 * scale, id and a RectF.
 */
public class FaceInfo {
    public float[] points;
    public float x;
    public float y;
    public float z;
    public float roll;
    public float yaw;
    public float pitch;
    public float score;
    public float scale;
    public int id;
    public RectF rect;
}
