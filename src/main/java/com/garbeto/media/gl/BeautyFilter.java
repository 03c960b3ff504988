/*
 * Builds a skin-smoothing pass out of three private sub-filters, each a shader pass over a
 * full-screen quad. applyFilter first blurs the input at reduced resolution with a two-pass
 * Gaussian filter that owns its own frame buffers. It then mixes the original input with the
 * blurred copy into the caller's FrameBufferPair. Finally it passes the mix through a lookup-table
 * pass that also samples the blurred texture. The sub-filters are created lazily on the first
 * frame, so a GL context must be current there, and the blur filter is rebuilt whenever the frame
 * size changes.
 */
package com.garbeto.media.gl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;

import com.garbeto.media.render.FrameBufferPair;
import com.garbeto.media.utils.FileUtil;

import java.io.IOException;

/**
 * Extends GlFilter, but the work in applyFilter is done by the inner filters; the shader compiled
 * by init here is not drawn in the shown applyFilter.
 */
public class BeautyFilter extends GlFilter {

    private GaussianBlurFilter blurFilter;
    private Context context;
    /**
     * width and height record the frame size that blurFilter was built for; a mismatch on a later
     * frame triggers a rebuild.
     */
    private int height;
    private int width;
    private LookupFilter lookupFilter;
    private int lookupUniformLocation;
    private MixFilter mixFilter;
    /**
     * Copied into lookupFilter only when that filter is created, so changes after the first frame
     * do not reach it.
     */
    private boolean enableLookup = true;


    /**
     * Final colour stage: samples the mixed image on unit 0, the blurred image on unit 1 and a
     * lookup image on unit 2.
     */
    private class LookupFilter extends GlFilter {

        private boolean lookupEnabled;
        private int lookupEnabledHandle;
        private int texture1Handle;
        private int texture2Handle;
        private int baseTextureId;
        /**
         * -1 means no lookup texture was loaded, and applyFilter then passes its input through.
         */
        private int lookupTextureId = -1;

        protected LookupFilter() {
            // Reads shader assets through the outer context field, so instances can only be built
            // after the BeautyFilter constructor has set it.
            super(false, FileUtil.getStringFromAssets(context,"beauty/mix.vert"), FileUtil.getStringFromAssets(context,"beauty/lookup.frag"));
        }

        public LookupFilter setBaseTexture(int textureId) {
            this.baseTextureId = textureId;
            return this;
        }

        @Override
        public void init() {
            super.init();
            this.texture1Handle = GLES20.glGetUniformLocation(this.programHandle, "sTexture1");
            this.texture2Handle = GLES20.glGetUniformLocation(this.programHandle, "sTexture2");
            this.lookupEnabledHandle = GLES20.glGetUniformLocation(this.programHandle, "enableLookup");
            try {
                // If decoding returns null or the asset cannot be opened, lookupTextureId stays -1
                // and the stage is skipped on every frame.
                Bitmap lookupBitmap = BitmapFactory.decodeStream(context.getAssets().open("lookup/beauty.webp"));
                if (lookupBitmap != null) {
                    this.lookupTextureId = GlUtil.loadTexture(lookupBitmap, -1, true);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        public int applyFilter(boolean isSwap, FrameBufferPair frameBufferPair, int textureId) {
            // Returning the input unchanged means the pipeline output is the mixed texture when
            // the lookup image is missing.
            if (this.lookupTextureId < 0) {
                return textureId;
            }
            return super.applyFilter(isSwap, frameBufferPair, textureId);
        }

        @Override
        protected void bindTexture(int textureId) {
            super.bindTexture(textureId);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            // baseTextureId must be set by setBaseTexture before each applyFilter; BeautyFilter
            // passes the blurred texture.
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.baseTextureId);
            GLES20.glUniform1i(this.texture1Handle, 1);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.lookupTextureId);
            GLES20.glUniform1i(this.texture2Handle, 2);
            // The boolean is sent as an int because the uniform is set with glUniform1i.
            GLES20.glUniform1i(this.lookupEnabledHandle, !this.lookupEnabled ? 0 : 1);
        }

        public void setLookupEnabled(boolean enabled) {
            this.lookupEnabled = enabled;
        }
    }


    /**
     * Separable blur that draws a horizontal pass and then a vertical pass into a private
     * FrameBufferPair sized by scale.
     */
    private class GaussianBlurFilter extends GlFilter {

        private int bufferHeight;
        private int bufferWidth;
        private float distanceNormalizationFactor;
        private int distanceFactorHandle;
        private FrameBufferPair framebuffer;
        private int texelHeightHandle;
        private int texelWidthHandle;
        /**
         * Divisor for the render-target size, e.g. scale 2 turns a 1280x720 frame into 640x360.
         */
        private float scale;

        protected GaussianBlurFilter(String vertexShaderAsset,String fragmentShaderAsset) {
            super(false, FileUtil.getStringFromAssets(context,vertexShaderAsset), FileUtil.getStringFromAssets(context,fragmentShaderAsset));
        }

        @Override
        public void init() {
            super.init();
            if (this.programHandle > 0) {
                this.texelWidthHandle = GLES20.glGetUniformLocation(this.programHandle, "texelWidthOffset");
                this.texelHeightHandle = GLES20.glGetUniformLocation(this.programHandle, "texelHeightOffset");
                this.distanceFactorHandle = GLES20.glGetUniformLocation(this.programHandle, "distanceNormalizationFactor");
            }
        }

        public GaussianBlurFilter setScale(float distanceNormalizationFactor, float scale) {
            this.distanceNormalizationFactor = distanceNormalizationFactor;
            this.scale = scale;
            return this;
        }

        @Override
        public int applyFilter(boolean isSwap, FrameBufferPair frameBufferPair, int textureId) {
            // Float division then truncation, so 1080 / 4.0 gives 270 and 1079 / 4.0 gives 269.
            int width = (int) (((float) frameBufferPair.getWidth()) / this.scale);
            int height = (int) (((float) frameBufferPair.getHeight()) / this.scale);
            // Reallocates the private buffers only when the scaled size changes or none exist yet,
            // so steady-size frames reuse them.
            if (!(this.bufferWidth == width && this.bufferHeight == height && this.framebuffer != null)) {
                this.bufferWidth = width;
                this.bufferHeight = height;
                if (this.framebuffer != null) {
                    this.framebuffer.release();
                    this.framebuffer = null;
                }
                this.framebuffer = new FrameBufferPair(width, height, false);
            }
            GLES20.glUseProgram(this.programHandle);
            GLES20.glEnableVertexAttribArray(this.positionHandle);
            this.vertexBuffer.position(0);
            // Stride 20 bytes is one vertex of five floats (XYZ plus UV); position(3) below moves
            // to the UV pair inside the same vertex.
            GLES20.glVertexAttribPointer(this.positionHandle, 3, GLES20.GL_FLOAT, false, 20, this.vertexBuffer);
            GLES20.glEnableVertexAttribArray(this.texCoordHandle);
            this.vertexBuffer.position(3);
            GLES20.glVertexAttribPointer(this.texCoordHandle, 2, GLES20.GL_FLOAT, false, 20, this.vertexBuffer);
            GLES20.glUniform1f(this.distanceFactorHandle, this.distanceNormalizationFactor);
            this.framebuffer.bindCurrent();
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
            // First pass: nonzero width offset and zero height offset make the shader step
            // horizontally.
            GLES20.glUniform1f(this.texelWidthHandle, 0.0084639f);
            GLES20.glUniform1f(this.texelHeightHandle, 0.0f);
            bindTexture(textureId);
            GLES20.glViewport(0, 0, width, height);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            this.framebuffer.unbindCurrent();
            // Takes the horizontal result before swap() so the vertical pass below can bind it as
            // its input.
            int texture = this.framebuffer.getTexture();
            this.framebuffer.swap();
            this.framebuffer.bindCurrent();
            GLES20.glUniform1f(this.texelWidthHandle, 0.0f);
            // Second pass steps only vertically, giving a full 2D blur from two 1D passes.
            GLES20.glUniform1f(this.texelHeightHandle, 0.004761f);
            bindTexture(texture);
            GLES20.glViewport(0, 0, width, height);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            this.framebuffer.unbindCurrent();
            GLES20.glDisableVertexAttribArray(this.positionHandle);
            GLES20.glDisableVertexAttribArray(this.texCoordHandle);
            // Returns a texture from the private pair, at the reduced size, not one from the
            // caller's pair.
            return this.framebuffer.getTexture();
        }
    }

    /**
     * Blends the original frame (unit 0) with the blurred frame (unit 1); the blurred texture
     * comes from setInputTexture.
     */
    private class MixFilter extends GlFilter {

        private int inputTextureId;
        private int texture1Handle;

        protected MixFilter() {
            super(false, FileUtil.getStringFromAssets(context,"beauty/mix.vert"), FileUtil.getStringFromAssets(context, "beauty/mix.frag"));
        }

        public MixFilter setInputTexture(int id) {
            this.inputTextureId = id;
            return this;
        }

        @Override
        public void init() {
            super.init();
            this.texture1Handle = GLES20.glGetUniformLocation(this.programHandle, "sTexture1");
        }

        @Override
        protected void bindTexture(int textureId) {
            // Unit 0 gets the texture passed to applyFilter; unit 1 is set here so the shader sees
            // both images.
            super.bindTexture(textureId);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.inputTextureId);
            GLES20.glUniform1i(this.texture1Handle, 1);
        }
    }

    public BeautyFilter(Context context) {
        super(false, FileUtil.getStringFromAssets(context,"beauty/vertexshader.glsl"), FileUtil.getStringFromAssets(context,"beauty/fragmentshader.glsl"));
        // Stores the application context, which outlives the given one, for the asset loads that
        // the inner filters do later.
        this.context = context.getApplicationContext();
    }

    @Override
    public void init() {
        super.init();
        // Looks up the uniform only for a linked program; otherwise the location keeps its default
        // of 0.
        if (this.programHandle > 0) {
            this.lookupUniformLocation = GLES20.glGetUniformLocation(this.programHandle, "enableLookup");
        }
    }

    @Override
    public int applyFilter(boolean isSwap, FrameBufferPair frameBufferPair, int textureId) {
        GlUtil.log("try start beauty");
        // Lazy creation means shader compilation happens on the render thread during the first
        // frame.
        if (this.mixFilter == null) {
            this.mixFilter = new MixFilter();
            this.mixFilter.init();
        }
        if (this.lookupFilter == null) {
            this.lookupFilter = new LookupFilter();
            this.lookupFilter.setLookupEnabled(this.enableLookup);
            this.lookupFilter.init();
        }
        // Rebuilds the blur on the first frame or when the caller's buffer size changes; the old
        // program is deleted first.
        if (!(this.width == frameBufferPair.getWidth() && frameBufferPair.getHeight() == this.height && this.blurFilter != null)) {
            if (this.blurFilter != null) {
                this.blurFilter.release();
                this.blurFilter = null;
            }
            // Smaller frames get a stronger downscale: width 540 uses scale 4 (135 wide) while
            // width 720 uses scale 2 (360 wide), each with its own shader pair.
            if (frameBufferPair.getWidth() <= 540) {
                this.blurFilter = new GaussianBlurFilter("beauty/gauss.vert","beauty/gauss.frag").setScale(4.746f, 4.0f);
            } else {
                this.blurFilter = new GaussianBlurFilter("beauty/gauss2.vert","beauty/gauss2.frag").setScale(2.746f, 2.0f);
            }
            this.height = frameBufferPair.getHeight();
            this.width = frameBufferPair.getWidth();
            this.blurFilter.init();
        }
        // If any program failed to link, the pending GL error is read and discarded, and the input
        // texture is returned untouched.
        if (this.mixFilter.programHandle <= 0 || this.lookupFilter.programHandle <= 0 || this.blurFilter.programHandle <= 0) {
            GLES20.glGetError();
        } else {
            // The blur writes into its own buffers, so no swap is asked of the caller's pair here.
            int blurTexture = this.blurFilter.applyFilter(false, frameBufferPair, textureId);
            // Swaps before drawing so the mix does not render into the buffer holding textureId;
            // the lookup stage then swaps again so it can read mixTexture.
            int mixTexture = this.mixFilter.setInputTexture(blurTexture).applyFilter(true, frameBufferPair, textureId);
            textureId = this.lookupFilter.setBaseTexture(blurTexture).applyFilter(true, frameBufferPair, mixTexture);
        }
        return textureId;
    }
}
