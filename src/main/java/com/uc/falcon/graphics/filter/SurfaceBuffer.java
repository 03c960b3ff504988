/*
 * Texture target that renders straight to the default framebuffer (id 0) instead of an offscreen
 * one. bind saves the currently bound framebuffer and unBind restores it, so the two calls must be
 * paired. swap and copy do nothing, and getCacheTextureId returns the input texture given at
 * construction.
 */
package com.uc.falcon.graphics.filter;

import android.opengl.GLES20;

import com.uc.falcon.base.Texture;

/**
 *
 * <p>
 *     Out FrameBuffer 切换输出到GLSurfaceView
 *     <p>bind 时记录当前 framebuffer，unBind 时恢复.</p>
 * </p>
 */
public class SurfaceBuffer implements Texture {

    private int[] mIdTemp = new int[1];

    private int width;
    private int height;

    private int inputTexture;

    public SurfaceBuffer(int width, int height, int inputTexture) {
        this.width = width;
        this.height = height;
        this.inputTexture = inputTexture;
    }

    @Override
    public void bind() {
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, mIdTemp, 0);

        // Unlike FrameBuffer, this bind leaves the viewport unchanged.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    @Override
    public void unBind() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mIdTemp[0]);
    }

    @Override
    public void swap() {
        // nothing
    }

    @Override
    public void copy(int textureId) {
        // nothing
    }

    @Override
    public int getCacheTextureId() {
        return inputTexture;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public void dispose() {
        // nothing todo
    }
}
