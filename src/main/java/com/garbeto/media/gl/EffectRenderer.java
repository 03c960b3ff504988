/*
 * Draws one bitmap as a textured quad over the currently bound target. setBitmap may be called
 * from any thread and only marks the bitmap dirty; the upload happens lazily in drawAt, on the GL
 * thread, and both methods synchronize on the renderer. setSize gives the area the quad covers,
 * and begin and end only wrap init and draw.
 */
package com.garbeto.media.gl;

import android.graphics.Bitmap;
import android.opengl.GLES20;

/**
 * Lays a bitmap (stickers, text, an overlay) over whatever target is bound, with alpha blending,
 * stretched to the set size.
 */
public class EffectRenderer {
    private final GlUtil.Quad quad = new GlUtil.Quad(false, null);
    /**
     * Identity, because placement comes only from the viewport that drawAt passes to the quad.
     */
    private final float[] posMatrix = TextureMatrix.identity();
    /** Bitmaps are stored top row first while GL reads rows bottom up: v becomes 1 - v. */
    private final float[] texMatrix = {1, 0, 0, 0, 0, -1, 0, 0, 0, 0, 1, 0, 0, 1, 0, 1};
    private Bitmap bitmap;
    private boolean adjustRatio;
    private int bitmapWidth;
    private int bitmapHeight;
    /**
     * Set by setBitmap and cleared by drawAt once the bitmap has been uploaded into texture, which
     * is reused rather than recreated.
     */
    private boolean dirty;
    private int texture;
    private int width;
    private int height;

    public void setBitmap(Bitmap bitmap) {
        setBitmap(bitmap, false);
    }

    /**
     * With adjustRatio the bitmap keeps its aspect ratio, fitted and centred in the size; without,
     * it is stretched over it.
     */
    public synchronized void setBitmap(Bitmap bitmap, boolean adjustRatio) {
        this.bitmap = bitmap;
        this.adjustRatio = adjustRatio;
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
            // A null or recycled bitmap leaves the previously uploaded texture in place.
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmapWidth = bitmap.getWidth();
                bitmapHeight = bitmap.getHeight();
                texture = GlUtil.loadTexture(bitmap, texture, false);
            }
        }
        // Nothing has been uploaded yet, so there is nothing to draw.
        if (texture <= 0) {
            return;
        }
        GLES20.glEnable(GLES20.GL_BLEND);
        // The source colour is added unscaled and the destination is weighted by one minus source
        // alpha, which expects colours already multiplied by alpha.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        int w = width, h = height;
        if (adjustRatio && bitmapWidth > 0 && bitmapHeight > 0 && width > 0 && height > 0) {
            // Compares the two aspect ratios without division, and the long products cannot
            // overflow. Example: size 1000x500 and bitmap 200x200 give 200*500 = 100000 against
            // 1000*200 = 200000, so the else branch sets w = 500*200/200 = 500.
            if ((long) bitmapWidth * height > (long) width * bitmapHeight) {
                h = (int) ((long) width * bitmapHeight / bitmapWidth);
            } else {
                w = (int) ((long) height * bitmapWidth / bitmapHeight);
            }
        }
        // Centres the fitted quad by half the leftover on each axis: 1000x500 with w 500 gives x +
        // 250. When stretched, the leftover is 0.
        quad.draw(texture, 0, posMatrix, texMatrix, x + (width - w) / 2, y + (height - h) / 2, w, h);
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    public void release() {
        quad.release();
        GlUtil.deleteTexture(texture);
        texture = 0;
    }

}
