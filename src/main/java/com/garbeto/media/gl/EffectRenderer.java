package com.garbeto.media.gl;

import android.graphics.Bitmap;
import android.opengl.GLES20;

/**
 * Lays a bitmap (stickers, text, an overlay) over whatever target is bound, with alpha blending,
 * stretched to the set size.
 */
public class EffectRenderer {
    private final GlUtil.Quad quad = new GlUtil.Quad(false, null);
    private final float[] posMatrix = TextureMatrix.identity();
    /** Bitmaps are stored top row first while GL reads rows bottom up: v becomes 1 - v. */
    private final float[] texMatrix = {1, 0, 0, 0, 0, -1, 0, 0, 0, 0, 1, 0, 0, 1, 0, 1};
    private Bitmap bitmap;
    private boolean recycle;
    private boolean dirty;
    private int texture;
    private int width;
    private int height;

    public void setBitmap(Bitmap bitmap) {
        setBitmap(bitmap, false);
    }

    /**
     * With recycle the bitmap is recycled once it is on the GPU.
     */
    public synchronized void setBitmap(Bitmap bitmap, boolean recycle) {
        this.bitmap = bitmap;
        this.recycle = recycle;
        this.dirty = true;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void init() {
        if (!quad.isReady()) {
            quad.init();
        }
    }

    public void begin() {
        init();
    }

    public void end() {
        draw();
    }

    public void draw() {
        drawAt(0, 0);
    }

    /**
     * Draws with the lower left corner at x, y of the bound target.
     */
    public synchronized void drawAt(int x, int y) {
        init();
        if (dirty) {
            dirty = false;
            if (bitmap != null && !bitmap.isRecycled()) {
                texture = GlUtil.loadTexture(bitmap, texture, recycle);
            }
        }
        if (texture <= 0) {
            return;
        }
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        quad.draw(texture, 0, posMatrix, texMatrix, x, y, width, height);
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    public void release() {
        quad.release();
        GlUtil.deleteTexture(texture);
        texture = 0;
    }

}
