/*
 * Bundles one OES texture, the SurfaceTexture that feeds it and a Surface that producers render
 * into. All three are created together and stay fixed for the holder's life, and release frees
 * them in one step.
 */
package com.garbeto.media.gl;

import android.graphics.SurfaceTexture;
import android.view.Surface;

/**
 * An external (OES) texture with the SurfaceTexture and Surface that a decoder or camera draws
 * into. Create and update it on the GL thread.
 */
public class SurfaceTextureHolder {
    private final int textureId;
    private final SurfaceTexture surfaceTexture;
    private final Surface surface;

    /**
     * Needs a current GL context, because the OES texture is created here.
     */
    public SurfaceTextureHolder() {
        textureId = GlUtil.createOesTexture();
        surfaceTexture = new SurfaceTexture(textureId);
        surface = new Surface(surfaceTexture);
    }

    public int getTextureId() {
        return textureId;
    }

    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    public Surface getSurface() {
        return surface;
    }

    public void setOnFrameAvailableListener(SurfaceTexture.OnFrameAvailableListener listener) {
        surfaceTexture.setOnFrameAvailableListener(listener);
    }

    /**
     * Latches the newest frame and writes its texture transform into matrix.
     */
    public void updateTexImage(float[] matrix) {
        // Must run with the context that owns the texture current. The matrix written afterwards
        // belongs to the frame just latched.
        surfaceTexture.updateTexImage();
        surfaceTexture.getTransformMatrix(matrix);
    }

    public void getTransformMatrix(float[] matrix) {
        surfaceTexture.getTransformMatrix(matrix);
    }

    /**
     * Releases the Surface, then the SurfaceTexture, then the texture, after which the holder must
     * not be used.
     */
    public void release() {
        surface.release();
        surfaceTexture.release();
        GlUtil.deleteTexture(textureId);
    }
}
