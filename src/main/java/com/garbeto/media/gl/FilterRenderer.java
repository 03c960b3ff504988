/*
 * Displays video in two passes. drawFrame renders the input texture into an offscreen framebuffer
 * sized to the input, through the lookup shader when a filter texture exists and the plain shader
 * otherwise. present then clears the window to black and draws that framebuffer's texture scaled
 * by fitMatrix, so the whole frame shows with bars, and puts the watermark on top. Input and
 * output sizes each recompute fitMatrix. init must run on the GL thread first, because the quads
 * draw nothing without a linked program.
 */
package com.garbeto.media.gl;

import android.graphics.Bitmap;
import android.opengl.GLES20;

/**
 * Shows a video texture on the current window surface: drawFrame runs the colour filter (a lookup
 * bitmap, none by default) into an offscreen frame of the video's size, present draws that frame
 * into the view, fitted inside it, with the watermark on top. draw does both.
 */
public class FilterRenderer {
    private final GlUtil.Quad plain = new GlUtil.Quad(false, null);
    private final GlUtil.Quad lookup = new GlUtil.Quad(false, GlUtil.FRAGMENT_LOOKUP);
    private final float[] identity = TextureMatrix.identity();
    private final float[] fitMatrix = TextureMatrix.identity();
    private final EffectRenderer watermark = new EffectRenderer();
    private Bitmap filterBitmap;
    private boolean filterChanged;
    private int lookupTexture;
    private int inputTexture;
    private int inputWidth;
    private int inputHeight;
    private int outputWidth;
    private int outputHeight;
    private boolean hasWatermark;
    private int[] frameBuffer;
    private int frameWidth;
    private int frameHeight;

    public void setTextureId(int texture) {
        this.inputTexture = texture;
    }

    public void setInputTexture(int texture) {
        this.inputTexture = texture;
    }

    public void setInputSize(int width, int height) {
        inputWidth = width;
        inputHeight = height;
        updateFit();
    }

    public void setVideoSize(int width, int height) {
        setInputSize(width, height);
    }

    public void setSize(int width, int height) {
        setInputSize(width, height);
    }

    public void setOutputSize(int width, int height) {
        outputWidth = width;
        outputHeight = height;
        updateFit();
    }

    public void setViewSize(int width, int height) {
        setOutputSize(width, height);
    }

    /**
     * Scales the quad's position so the input keeps its aspect ratio inside the output. Example:
     * input 1920x1080 (1.78) in output 1080x1920 (0.5625) gives in > out, so y shrinks to
     * 0.5625/1.78, about 0.32, a centred band about 607 px high. While any size is unknown, the
     * matrix stays identity and the frame is stretched.
     */
    private void updateFit() {
        android.opengl.Matrix.setIdentityM(fitMatrix, 0);
        if (inputWidth > 0 && inputHeight > 0 && outputWidth > 0 && outputHeight > 0) {
            float in = (float) inputWidth / inputHeight;
            float out = (float) outputWidth / outputHeight;
            if (in > out) {
                android.opengl.Matrix.scaleM(fitMatrix, 0, 1f, out / in, 1f);
            } else {
                android.opengl.Matrix.scaleM(fitMatrix, 0, in / out, 1f, 1f);
            }
        }
        // The watermark is stretched over the whole output, since setWatermark uses the stretching
        // form of setBitmap.
        watermark.setSize(outputWidth, outputHeight);
    }

    /**
     * Null shows the video's own colours. Takes effect on the next frame (GL thread).
     */
    public void setFilterBitmap(Bitmap bitmap) {
        filterBitmap = bitmap;
        filterChanged = true;
    }

    public void setWatermark(Bitmap bitmap) {
        hasWatermark = bitmap != null;
        watermark.setBitmap(bitmap);
    }

    public void init() {
        plain.init();
        lookup.init();
        watermark.init();
    }

    public void drawFrame(int texture) {
        // Clamped to at least 1x1, so the framebuffer can be created before the input size is
        // known.
        int width = Math.max(inputWidth, 1);
        int height = Math.max(inputHeight, 1);
        // Reallocated only when the input size changes, and the old framebuffer and texture are
        // freed first.
        if (frameBuffer == null || width != frameWidth || height != frameHeight) {
            if (frameBuffer != null) {
                GlUtil.deleteFrameBuffer(frameBuffer);
            }
            frameBuffer = GlUtil.createFrameBuffer(width, height);
            frameWidth = width;
            frameHeight = height;
        }
        // The lookup texture is rebuilt here on the GL thread rather than in setFilterBitmap. -1
        // asks for a fresh texture, and a null or recycled bitmap leaves 0, which selects the
        // plain pass.
        if (filterChanged) {
            filterChanged = false;
            GlUtil.deleteTexture(lookupTexture);
            lookupTexture = filterBitmap != null && !filterBitmap.isRecycled()
                    ? GlUtil.loadTexture(filterBitmap, -1, false) : 0;
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer[0]);
        if (lookupTexture > 0) {
            lookup.draw(texture, lookupTexture, identity, identity, inputWidth, inputHeight);
        } else {
            plain.draw(texture, 0, identity, identity, inputWidth, inputHeight);
        }
        // Unbinding sends present's drawing to the window surface.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    public void present() {
        // The black clear fills the bars that the fitted frame leaves uncovered.
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        if (frameBuffer != null) {
            // Index 1 of the framebuffer pair is its colour texture, which holds drawFrame's last
            // output.
            plain.draw(frameBuffer[1], 0, fitMatrix, identity, outputWidth, outputHeight);
        }
        if (hasWatermark) {
            watermark.draw();
        }
    }

    public void draw() {
        drawFrame(inputTexture);
        present();
    }

    public void release() {
        plain.release();
        lookup.release();
        watermark.release();
        GlUtil.deleteTexture(lookupTexture);
        GlUtil.deleteFrameBuffer(frameBuffer);
        frameBuffer = null;
    }
}
