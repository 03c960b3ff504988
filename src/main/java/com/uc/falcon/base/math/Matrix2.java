/*
 * Builds a model matrix in place by chaining setIdentity, translate, scale and rotate. Each step
 * post-multiplies onto values, which callers read directly.
 */
package com.uc.falcon.base.math;

import android.opengl.Matrix;

/**
 * A column-major 4x4 model matrix; each operation is applied after the ones before it.
 */
public class Matrix2 {
    public final float[] values = new float[16];
    /**
     * Scratch buffer for rotate, reused on every call.
     */
    private final float[] tmp = new float[16];

    public Matrix2() {
        setIdentity();
    }

    public Matrix2 setIdentity() {
        Matrix.setIdentityM(values, 0);
        return this;
    }

    public Matrix2 translate(float x, float y, float z) {
        Matrix.translateM(values, 0, x, y, z);
        return this;
    }

    public Matrix2 scale(float x, float y, float z) {
        Matrix.scaleM(values, 0, x, y, z);
        return this;
    }

    public Matrix2 rotate(Quaternion q) {
        // Builds the column-major rotation matrix of q, which is a true rotation only when q is a
        // unit quaternion.
        float xx = q.x * q.x, yy = q.y * q.y, zz = q.z * q.z;
        float xy = q.x * q.y, xz = q.x * q.z, yz = q.y * q.z;
        float wx = q.w * q.x, wy = q.w * q.y, wz = q.w * q.z;
        float[] r = {
                1 - 2 * (yy + zz), 2 * (xy + wz), 2 * (xz - wy), 0,
                2 * (xy - wz), 1 - 2 * (xx + zz), 2 * (yz + wx), 0,
                2 * (xz + wy), 2 * (yz - wx), 1 - 2 * (xx + yy), 0,
                0, 0, 0, 1};
        // multiplyMM must not write into one of its inputs, so the product goes into tmp and is
        // then copied back.
        Matrix.multiplyMM(tmp, 0, values, 0, r, 0);
        System.arraycopy(tmp, 0, values, 0, 16);
        return this;
    }
}
