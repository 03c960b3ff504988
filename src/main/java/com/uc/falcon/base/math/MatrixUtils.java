/*
 * Helpers for 4x4 matrices in android.opengl layout: an identity factory and the matrix that fits
 * an image into a view.
 */
package com.uc.falcon.base.math;

import android.opengl.Matrix;

public class MatrixUtils {
    public static final int CENTER_CROP = 1;
    public static final int CENTER_INSIDE = 2;
    public static final int FIT_START = 3;
    public static final int FIT_END = 4;
    public static final int START_CROP = 5;
    public static final int END_CROP = 6;

    public static float[] createIdentity() {
        float[] m = new float[16];
        Matrix.setIdentityM(m, 0);
        return m;
    }

    /**
     * Fills matrix so that a full-screen quad shows an image of imgW x imgH inside a view of
     * viewW x viewH by the scale type: the crops fill the view, the others fit inside it, and
     * start/end push the image to the top or bottom.
     */
    public static void computeDisplayMatrix(float[] matrix, int scaleType, int imgW, int imgH,
                                            int viewW, int viewH) {
        Matrix.setIdentityM(matrix, 0);
        // Any zero or negative size leaves the identity, which stretches the image over the whole
        // view.
        if (imgW <= 0 || imgH <= 0 || viewW <= 0 || viewH <= 0) {
            return;
        }
        float imgRatio = (float) imgW / imgH;
        float viewRatio = (float) viewW / viewH;
        boolean crop = scaleType == CENTER_CROP || scaleType == START_CROP || scaleType == END_CROP;
        float sx = 1f, sy = 1f;
        // Scales the axis that must grow or shrink. Example: an image of 1920x1080 (ratio 1.78) in
        // a view of 1080x1920 (ratio 0.56) gets sx = 3.16 under CENTER_CROP and overflows
        // sideways; under CENTER_INSIDE it gets sy = 0.56 / 1.78 = 0.32, leaving bands above and
        // below.
        if (imgRatio > viewRatio == crop) {
            sx = imgRatio / viewRatio;
        } else {
            sy = viewRatio / imgRatio;
        }
        float ty = 0f;
        // Start moves the upper edge to +1 and end moves the lower edge to -1. Example: sy = 0.32
        // gives ty = 0.68, so the quad spans 0.36 to 1. When sy is 1 the shift is 0.
        if (scaleType == START_CROP || scaleType == FIT_START) {
            ty = 1f - sy;
        } else if (scaleType == END_CROP || scaleType == FIT_END) {
            ty = sy - 1f;
        }
        // Translating and then scaling the matrix means vertices are scaled first and moved after.
        Matrix.translateM(matrix, 0, 0f, ty, 0f);
        Matrix.scaleM(matrix, 0, sx, sy, 1f);
    }
}
