/*
 * Builds the 4x4 matrices that the quad passes take as uPosMtx or uTexMtx, using
 * android.opengl.Matrix in its column-major layout.
 */
package com.garbeto.media.gl;

import android.opengl.Matrix;

/**
 * 4x4 matrices for the quad passes: identity, flips, and the position matrix that fits a
 * preview of one size into an output of another (centre crop).
 */
public class TextureMatrix {
    public static float[] identity() {
        float[] m = new float[16];
        Matrix.setIdentityM(m, 0);
        return m;
    }

    /**
     * Multiplies a mirror onto the existing matrix instead of resetting it; with neither flag set,
     * the matrix is left untouched.
     */
    public static void setFlip(float[] matrix, boolean horizontal, boolean vertical) {
        if (horizontal || vertical) {
            Matrix.scaleM(matrix, 0, horizontal ? -1f : 1f, vertical ? -1f : 1f, 1f);
        }
    }

    /**
     * The sizes are as shown (the camera transform has turned the frame already), so the rotation
     * mode leaves them as they are. The preview fills the output and the rest is cropped.
     */
    public static void update(float[] matrix, int rotation, int previewWidth, int previewHeight,
                              int outputWidth, int outputHeight) {
        Matrix.setIdentityM(matrix, 0);
        // Unknown sizes leave the identity, so the preview is stretched over the output.
        if (previewWidth <= 0 || previewHeight <= 0 || outputWidth <= 0 || outputHeight <= 0) {
            return;
        }
        float previewRatio = (float) previewWidth / previewHeight;
        float outputRatio = (float) outputWidth / outputHeight;
        // A scale above 1 pushes the quad past the clip edges and crops that axis. Example: a
        // 1080x1920 preview (0.5625) into a 720x720 output (1.0) scales y by 1.0/0.5625, about
        // 1.78, so the top and bottom are cut off.
        if (previewRatio > outputRatio) {
            Matrix.scaleM(matrix, 0, previewRatio / outputRatio, 1f, 1f);
        } else {
            Matrix.scaleM(matrix, 0, 1f, outputRatio / previewRatio, 1f);
        }
    }
}
