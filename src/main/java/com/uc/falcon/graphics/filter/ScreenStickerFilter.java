/*
 * Draws an image loaded from path over the target, fitted by a scale mode and alpha-blended.
 * glInit fetches the image from TextureManager and loads it. The program is set up only if load
 * returns 0, and that code is returned to the caller. Each glProcess recomputes the display matrix
 * from the image size and the target size, so the sticker follows changes in target size. dispose
 * hands the image back to TextureManager.
 */
package com.uc.falcon.graphics.filter;

import android.opengl.GLES20;

import com.uc.falcon.base.math.MatrixUtils;
import com.uc.falcon.base.model.FalconEvent;
import com.uc.falcon.graphics.gl.GlUtils;
import com.uc.falcon.graphics.gl.Mesh;
import com.uc.falcon.graphics.shader.ShaderProgram;
import com.uc.falcon.graphics.ShaderManager;
import com.uc.falcon.graphics.texture.Texture;
import com.uc.falcon.graphics.texture.TextureManager;

/**
 *
 * <p>默认显示一个自定义图片</p>
 */
public class ScreenStickerFilter extends AFilter {
    private Texture texture;

    private Mesh model;

    private String path;

    /**
     * Output buffer for computeDisplayMatrix, reused and rewritten each frame.
     */
    private float[] matrix = MatrixUtils.createIdentity();

    /**
     * Defaults to center-crop; setScaleType changes the mode from the next frame on.
     */
    private int scaleType = MatrixUtils.CENTER_CROP;

    private ShaderProgram program;

    public ScreenStickerFilter(String path) {
        this.program = ShaderManager.getInstance().getProgram("default");
        this.model = ShaderManager.getInstance().getQuad();
        this.path = path;
    }

    public ScreenStickerFilter setScaleType(int scaleType) {
        this.scaleType = scaleType;
        return this;
    }

    @Override
    public int glInit() {
        int ret;

        texture = TextureManager.getInstance().get(path);
        ret = texture.load();
        if (ret == 0) {
            program.load();
            program.use();

            program.setUniformInt("uTexture", 0);
            program.setProjection(MatrixUtils.createIdentity());

            GlUtils.checkGlError();
        }

        return ret;
    }

    @Override
    public void onEvent(FalconEvent event) {

    }

    @Override
    public void glProcess(com.uc.falcon.base.Texture texture, int width, int height, int textureId) {
        // use process
        program.use();

        // bind texture with 0 slot
        this.texture.bind(0);

        GlUtils.checkGlError();

        // bind texutet id as sampler2d
        program.setUniformInt("uTexture", 0);

        // sticker show matrix
        MatrixUtils.computeDisplayMatrix(matrix,
                scaleType, this.texture.getWidth(), this.texture.getHeight(), texture.getWidth(), texture.getHeight());
        program.setProjection(matrix);

        GlUtils.checkGlError();

        // Here texture is the render-target parameter, not this.texture, which is the sticker
        // image.
        texture.bind();

        model.bindAttributes(program);

        // blend
        GLES20.glEnable(GLES20.GL_BLEND);
        // Premultiplied-alpha blending, so transparent parts of the sticker leave the frame
        // beneath visible.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        model.draw(program);


        GLES20.glDisable(GLES20.GL_BLEND);

        model.unbindAttributes(program);

        // unbin framebuffer
        texture.unBind();

        GlUtils.checkGlError();
    }

    @Override
    public void dispose() {
        // Returns the image to TextureManager, which handed it out in glInit.
        TextureManager.getInstance().release(texture);
    }
}
