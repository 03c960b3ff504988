/*
 * Mutable rotation value for Matrix2.rotate, set from Euler angles.
 */
package com.uc.falcon.base.math;

/**
 * Rotation as a unit quaternion (x, y, z, w).
 */
public class Quaternion {
    /**
     * Defaults to the identity rotation (0, 0, 0, 1).
     */
    public float x, y, z, w = 1f;

    /**
     * Angles in degrees: yaw about y, pitch about x, roll about z.
     */
    public Quaternion setEuler(float yaw, float pitch, float roll) {
        // Works with half angles. Example: yaw 90 with the other angles 0 gives cy = sy = 0.7071,
        // so the result is (0, 0.7071, 0, 0.7071).
        double hy = Math.toRadians(yaw) / 2, hp = Math.toRadians(pitch) / 2, hr = Math.toRadians(roll) / 2;
        double cy = Math.cos(hy), sy = Math.sin(hy), cp = Math.cos(hp), sp = Math.sin(hp);
        double cr = Math.cos(hr), sr = Math.sin(hr);
        x = (float) (cy * sp * cr + sy * cp * sr);
        y = (float) (sy * cp * cr - cy * sp * sr);
        z = (float) (cy * cp * sr - sy * sp * cr);
        w = (float) (cy * cp * cr + sy * sp * sr);
        return this;
    }
}
