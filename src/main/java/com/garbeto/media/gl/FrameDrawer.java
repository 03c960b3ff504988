/*
 * Turns the frame latched in an external texture into an independent RGBA 2D texture on each call,
 * using one framebuffer that is reused for every copy. ensure lazily builds the quad program and
 * the framebuffer. When only a SurfaceTexture was given, ensure also moves it onto a freshly
 * created OES texture. Each texture returned by draw or updateFrame belongs to the caller until
 * releaseTexture frees it.
 */
package com.garbeto.media.gl;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;

/**
 * Copies each decoded frame out of the decoder's external texture into a texture of its own, so
 * frames can be kept and shown out of order (reverse play); releaseTexture hands a kept frame's
 * texture back once it was shown.
 */
public class FrameDrawer {
    private final GlUtil.Quad quad = new GlUtil.Quad(true, null);
    private final float[] posMatrix = TextureMatrix.identity();
    private int oesTexture;
    private SurfaceTexture surfaceTexture;
    private int width;
    private int height;
    /**
     * Created together with the quad and reused; its colour attachment changes on every draw.
     */
    private int frameBuffer;

    public void setTextureId(int oesTexture) {
        this.oesTexture = oesTexture;
    }

    /**
     * The SurfaceTexture must be attached to the GL context; its texture is taken over by
     * attaching it to a new one.
     */
    public void setTexture(SurfaceTexture surfaceTexture) {
        this.surfaceTexture = surfaceTexture;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    private void ensure() {
        if (!quad.isReady()) {
            quad.init();
            int[] fb = new int[1];
            GLES20.glGenFramebuffers(1, fb, 0);
            frameBuffer = fb[0];
        }
        // Runs only when no OES texture id was set. Detaching and reattaching points the
        // SurfaceTexture's frames at the new texture.
        if (oesTexture == 0 && surfaceTexture != null) {
            oesTexture = GlUtil.createOesTexture();
            surfaceTexture.detachFromGLContext();
            surfaceTexture.attachToGLContext(oesTexture);
        }
    }

    /**
     * Latches the newest frame of the SurfaceTexture, then copies it.
     */
    public int updateFrame(float[] texMatrix) {
        ensure();
        if (surfaceTexture != null) {
            // The transform written into texMatrix is then used for the copy, so the producer's
            // orientation and cropping apply.
            surfaceTexture.updateTexImage();
            surfaceTexture.getTransformMatrix(texMatrix);
        }
        return draw(texMatrix);
    }

    /**
     * Returns a new 2D texture holding the current frame.
     */
    public int draw(float[] texMatrix) {
        ensure();
        int texture = GlUtil.createTexture(GLES20.GL_TEXTURE_2D);
        // Storage of width x height is allocated without data, so setSize must have been given the
        // frame size first.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer);
        // The new texture becomes the framebuffer's colour target, replacing the previous frame's.
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, texture, 0);
        quad.draw(oesTexture, 0, posMatrix, texMatrix, width, height);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        return texture;
    }

    /**
     * The frame in texture has been shown: its texture is freed.
     */
    public void releaseTexture(int texture) {
        // Pass only textures returned by draw, once each. A value of 0 or below is ignored.
        GlUtil.deleteTexture(texture);
    }

    public void release() {
        quad.release();
        if (frameBuffer != 0) {
            GLES20.glDeleteFramebuffers(1, new int[]{frameBuffer}, 0);
            frameBuffer = 0;
        }
    }
}
