/*
 * Plain data holder for one face: id, centre, roll, yaw and pitch angles, scale, a nine-float
 * poses array and point and info arrays. Info records the point type (TYPE_2D by default) and the
 * point and info counts.
 */
package com.uc.falcon.base.model;

public class Face {
    public static final int TYPE_2D = 2;
    public static final int TYPE_3D = 3;

    public int faceId;
    public float centerX;
    public float centerY;
    public float centerZ;
    public float roll;
    public float yaw;
    public float pitch;
    public float scale;
    public float[] poses = new float[9];
    public float[] points;
    public float[] infos;

    public static class Info {
        public int pointType = TYPE_2D;
        public int pointSize;
        public int infoSize;
    }
}
