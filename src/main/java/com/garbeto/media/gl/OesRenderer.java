/*
 * Renders the external texture set by setInputTexture into a framebuffer texture of its own, using
 * the caller's transform as the texture matrix, so that later passes read an ordinary 2D texture
 * through getOutputTexture.
 */
package com.garbeto.media.gl;

import android.opengl.GLES20;

/**
 * Copies an external (OES) decoder texture into a 2D texture of the video's size, applying the
 * SurfaceTexture transform, so later passes can sample it.
 */
public class OesRenderer {
    private final GlUtil.Quad quad = new GlUtil.Quad(true, null);
    private final float[] posMatrix = TextureMatrix.identity();
    private int inputTexture;
    private int width;
    private int height;
    private int[] frameBuffer;

    public void setTextureId(int oesTexture) {
        setInputTexture(oesTexture);
    }

    public void setInputTexture(int oesTexture) {
        this.inputTexture = oesTexture;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * setSize must come first: the framebuffer is created at the size current here, and a later
     * setSize does not resize it.
     */
    public void init() {
        quad.init();
        frameBuffer = GlUtil.createFrameBuffer(width, height);
    }

    /**
     * Needs init beforehand, because it binds the framebuffer init created. The output texture is
     * overwritten on every call.
     */
    public void draw(float[] texMatrix) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer[0]);
        quad.draw(inputTexture, 0, posMatrix, texMatrix, width, height);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    /**
     * The 2D texture that draw fills.
     */
    public int getOutputTexture() {
        // Returns 0 before init and after release.
        return frameBuffer != null ? frameBuffer[1] : 0;
    }

    public int getTextureId() {
        return getOutputTexture();
    }

    public void release() {
        quad.release();
        GlUtil.deleteFrameBuffer(frameBuffer);
        frameBuffer = null;
    }
}
