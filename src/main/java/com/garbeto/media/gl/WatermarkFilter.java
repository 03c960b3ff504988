/*
 * Runs the base pass over the camera frame, then draws the watermark bitmap into the pair's
 * current framebuffer, sized as a share of the frame width with its aspect ratio kept.
 * setWatermark only records the bitmap and marks it changed. The upload to the stamp renderer
 * happens on the next applyFilter, which runs on the GL thread.
 */
package com.garbeto.media.gl;

import android.content.Context;
import android.graphics.Bitmap;

import com.garbeto.media.render.FrameBufferPair;

/**
 * Camera pass that stamps a watermark into the bottom-right corner of the frame. Without a
 * watermark the frame passes through untouched.
 */
public class WatermarkFilter extends GlFilter {
    private final EffectRenderer stamp = new EffectRenderer();
    private Bitmap watermark;
    private float scale = 1f;
    /**
     * Set by setWatermark and cleared once the bitmap is handed to stamp, so each new bitmap is
     * uploaded once.
     */
    private boolean changed;

    public WatermarkFilter(Context context) {
        super(false, GlUtil.VERTEX, GlUtil.FRAGMENT_2D);
    }

    /**
     * scale is the watermark's width as a share of the frame's width.
     */
    public void setWatermark(Bitmap bitmap, float scale) {
        this.watermark = bitmap;
        this.scale = scale;
        this.changed = true;
    }

    @Override
    public int applyFilter(boolean swap, FrameBufferPair pair, int textureId) {
        if (watermark == null || pair == null) {
            return textureId;
        }
        int out = super.applyFilter(swap, pair, textureId);
        if (changed) {
            changed = false;
            stamp.setBitmap(watermark);
        }
        int w = (int) (pair.getWidth() * scale);
        // Height keeps the bitmap's aspect ratio. A 1080-wide frame at scale 0.25 gives w 270, and
        // a 200x100 bitmap then gives h 270*100/200 = 135. A zero-width bitmap gives height 0.
        int h = watermark.getWidth() > 0 ? w * watermark.getHeight() / watermark.getWidth() : 0;
        pair.bindCurrent();
        stamp.setSize(w, h);
        stamp.drawAt(pair.getWidth() - w, 0);
        pair.unbindCurrent();
        return out;
    }
}
