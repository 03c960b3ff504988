/*
 * Draws each frame into an offscreen framebuffer sized to the output. The input texture goes
 * first, through the lookup shader when a lookup texture was loaded and through the plain shader
 * otherwise, followed by the watermark and overlay renderers. GL objects are created lazily by
 * init on the first draw, so everything except the setters must run on the thread owning the GL
 * context. draw reads the pixels back unless readback was switched off; a later readPixels then
 * returns the cached result until the next draw.
 */
package com.garbeto.media.gl;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Renders a frame offscreen at the output size, for encoders that take pixels: the input texture
 * through the colour lookup (if a filter bitmap is given), then the watermark and the overlay
 * (stickers) on top, and reads the result back as RGBA bytes.
 */
public class WatermarkRenderer {
    private final GlUtil.Quad plain = new GlUtil.Quad(false, null);
    private final GlUtil.Quad lookup = new GlUtil.Quad(false, GlUtil.FRAGMENT_LOOKUP);
    /**
     * Position matrix given to both quads. setFlipped rebuilds it from identity, so repeated calls
     * don't stack flips.
     */
    private final float[] posMatrix = TextureMatrix.identity();
    private final float[] identity = TextureMatrix.identity();
    private final EffectRenderer watermark = new EffectRenderer();
    private Bitmap filterBitmap;
    private int lookupTexture;
    /**
     * Only the constructor taking a watermark bitmap sets this; with the other constructors the
     * watermark renderer is never drawn.
     */
    private boolean hasWatermark;
    private EffectRenderer overlay;
    private int inputTexture;
    private int inputWidth;
    private int inputHeight;
    private int outputWidth;
    private int outputHeight;
    private boolean flipped;
    private boolean readback = true;
    /**
     * Offscreen target created by draw at the output size. frameBufferWidth and frameBufferHeight
     * record the size it was made for, so a later setOutputSize leads to a rebuild.
     */
    private int[] frameBuffer;
    private int frameBufferWidth;
    private int frameBufferHeight;
    private ByteBuffer pixels;
    /**
     * True once the current frame has been read into pixels. draw clears it, so a read from an
     * older frame is never reported for a new one.
     */
    private boolean hasPixels;

    public WatermarkRenderer(Bitmap filterBitmap) {
        this.filterBitmap = filterBitmap;
    }

    public WatermarkRenderer(int texture) {
        this.inputTexture = texture;
    }

    public WatermarkRenderer(int texture, Bitmap watermarkBitmap) {
        this.inputTexture = texture;
        this.hasWatermark = watermarkBitmap != null;
        watermark.setBitmap(watermarkBitmap);
    }

    public void setTextureId(int texture) {
        this.inputTexture = texture;
    }

    public void setInputSize(int width, int height) {
        inputWidth = width;
        inputHeight = height;
    }

    public void setSize(int width, int height) {
        setInputSize(width, height);
    }

    public void setOutputSize(int width, int height) {
        outputWidth = width;
        outputHeight = height;
        // The watermark and overlay renderers are given the full output size as their drawing
        // area.
        watermark.setSize(width, height);
        if (overlay != null) {
            overlay.setSize(width, height);
        }
    }

    public void setFlipped(boolean flipped) {
        this.flipped = flipped;
        android.opengl.Matrix.setIdentityM(posMatrix, 0);
        TextureMatrix.setFlip(posMatrix, flipped, false);
    }

    public void setFlip(boolean flip) {
        setFlipped(flip);
    }

    public void setEffect(EffectRenderer overlay) {
        this.overlay = overlay;
    }

    public void setOverlay(EffectRenderer overlay) {
        this.overlay = overlay;
    }

    public void setPasterDrawer(EffectRenderer overlay) {
        this.overlay = overlay;
    }

    public void setReadbackEnabled(boolean enabled) {
        this.readback = enabled;
    }

    public void init() {
        // plain's readiness stands for all members, so the body runs once; the overlay is covered
        // only if it was set before that first run.
        if (plain.isReady()) {
            return;
        }
        plain.init();
        lookup.init();
        watermark.init();
        if (overlay != null) {
            overlay.init();
        }
        // The lookup texture is loaded only for a usable filter bitmap. Otherwise lookupTexture
        // stays 0 and draw picks the plain quad.
        if (filterBitmap != null && !filterBitmap.isRecycled()) {
            lookupTexture = GlUtil.loadTexture(filterBitmap, -1, false);
        }
    }

    public void prepareRead() {
        // Reallocates only when the size changed. For example, a 720x1280 output needs 720*1280*4
        // = 3,686,400 bytes. The buffer is direct, which glReadPixels writes into.
        if (pixels == null || pixels.capacity() != outputWidth * outputHeight * 4) {
            pixels = ByteBuffer.allocateDirect(outputWidth * outputHeight * 4).order(ByteOrder.nativeOrder());
        }
    }

    public void draw(int texture) {
        inputTexture = texture;
        draw();
    }

    public void draw() {
        init();
        // A change of output size since the last draw discards the old framebuffer so the new one
        // matches; otherwise the framebuffer is reused across frames.
        if (frameBuffer != null && (frameBufferWidth != outputWidth || frameBufferHeight != outputHeight)) {
            GlUtil.deleteFrameBuffer(frameBuffer);
            frameBuffer = null;
        }
        if (frameBuffer == null) {
            frameBuffer = GlUtil.createFrameBuffer(outputWidth, outputHeight);
            frameBufferWidth = outputWidth;
            frameBufferHeight = outputHeight;
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer[0]);
        if (lookupTexture > 0) {
            lookup.draw(inputTexture, lookupTexture, posMatrix, identity, outputWidth, outputHeight);
        } else {
            plain.draw(inputTexture, 0, posMatrix, identity, outputWidth, outputHeight);
        }
        if (hasWatermark) {
            watermark.draw();
        }
        if (overlay != null) {
            overlay.draw();
        }
        // Cleared before the optional read so that hasPixels describes this frame only.
        hasPixels = false;
        if (readback) {
            readPixels();
        }
        // Returns to the default framebuffer whether or not pixels were read.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    /**
     * Reads the last drawn frame; true when pixels are there.
     */
    public boolean readPixels() {
        if (hasPixels) {
            return true;
        }
        // No pixels can be read without a framebuffer made at the current output size, for example
        // before the first draw or after setOutputSize with no draw since.
        if (frameBuffer == null || outputWidth <= 0 || outputHeight <= 0
                || frameBufferWidth != outputWidth || frameBufferHeight != outputHeight) {
            return false;
        }
        prepareRead();
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer[0]);
        // clear resets the position so glReadPixels fills from the start. rewind afterwards leaves
        // the position at 0 for whoever reads getPixels.
        pixels.clear();
        GLES20.glReadPixels(0, 0, outputWidth, outputHeight, GLES20.GL_RGBA,
                GLES20.GL_UNSIGNED_BYTE, pixels);
        pixels.rewind();
        hasPixels = true;
        return true;
    }

    public boolean hasPixels() {
        return hasPixels;
    }

    public boolean isFrameReady() {
        return hasPixels;
    }

    public ByteBuffer getPixels() {
        return pixels;
    }

    public ByteBuffer getBuffer() {
        return pixels;
    }

    public int getWidth() {
        return outputWidth;
    }

    public int getHeight() {
        return outputHeight;
    }

    /**
     * Deletes GL objects, so it must run with the context current. frameBuffer is nulled, so a
     * later draw builds a new one.
     */
    public void release() {
        plain.release();
        lookup.release();
        watermark.release();
        GlUtil.deleteTexture(lookupTexture);
        GlUtil.deleteFrameBuffer(frameBuffer);
        frameBuffer = null;
    }
}
