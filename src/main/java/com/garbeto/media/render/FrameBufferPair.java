/*
 * Holds two same-sized framebuffers and an index naming the current one. bindCurrent and
 * getTexture build both on first use, so they must run on the GL thread. Each int[] from
 * GlUtil.createFrameBuffer is used with element 0 as the framebuffer and element 1 as its texture.
 */
package com.garbeto.media.render;

import android.opengl.GLES20;

import com.garbeto.media.gl.GlUtil;

/**
 * Two framebuffers of one size for ping-pong passes: a pass reads the other side's texture and
 * draws into the current one; swap flips the sides. Created lazily on the GL thread.
 */
public class FrameBufferPair {
    private final int width;
    private final int height;
    private final boolean depth;
    private int[][] buffers;
    /**
     * Either 0 or 1. swap toggles it, so two swaps return to the same side.
     */
    private int current;

    public FrameBufferPair(int width, int height, boolean depth) {
        this.width = width;
        this.height = height;
        this.depth = depth;
    }

    private void ensure() {
        if (buffers == null) {
            // Both sides are created together, so after this call either index is valid.
            buffers = new int[][]{GlUtil.createFrameBuffer(width, height),
                    GlUtil.createFrameBuffer(width, height)};
        }
    }

    public void bindCurrent() {
        ensure();
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, buffers[current][0]);
    }

    public void unbindCurrent() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    /**
     * The texture of the current side, which the last pass drew.
     */
    public int getTexture() {
        ensure();
        return buffers[current][1];
    }

    public void swap() {
        current = 1 - current;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void release() {
        // buffers is nulled after deleting, so a later bind recreates them instead of using
        // deleted ids.
        if (buffers != null) {
            GlUtil.deleteFrameBuffer(buffers[0]);
            GlUtil.deleteFrameBuffer(buffers[1]);
            buffers = null;
        }
    }
}
