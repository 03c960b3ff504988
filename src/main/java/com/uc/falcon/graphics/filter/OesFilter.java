/*
 * Copies an external OES texture into the target by drawing a full-screen quad whose texture
 * coordinates are transformed by textureMatrix in the vertex shader. textureMatrix starts as
 * identity and has no setter, so callers fill the array returned by getTextureMatrix in place.
 * glInit must run first to load the private TextureMatProgram, which dispose frees.
 */
package com.uc.falcon.graphics.filter;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.uc.falcon.base.Texture;
import com.uc.falcon.base.math.MatrixUtils;
import com.uc.falcon.base.model.FalconEvent;
import com.uc.falcon.graphics.gl.GlUtils;
import com.uc.falcon.graphics.gl.Mesh;
import com.uc.falcon.graphics.shader.ShaderProgram;
import com.uc.falcon.graphics.shader.TextureMatProgram;

/**
 *
 * <p>OES texture2d 采样顶点着色器 -> 纹理矩阵采样转换</p>
 */
public class OesFilter extends AFilter {
    private Mesh model;

    private float[] textureMatrix = MatrixUtils.createIdentity();

    private ShaderProgram program;

    public void setType(int type) {
    }

    public OesFilter() {
        this.program = new TextureMatProgram();
        // Four vertices of four floats each: the first two span the -1..1 corners and the last two
        // the 0..1 range, paired so that (-1,-1) gets (0,0) and (1,-1) gets (0,1).
        this.model = new Mesh.Builder()
                .vertices(
                        -1.0f,1.0f,1.0f,0.0f,
                        1.0f,1.0f,1.0f,1.0f,
                        -1.0f,-1.0f, 0.0f, 0.0f,
                        1.0f,-1.0f,0.0f, 1.0f
                ).build();
    }

    /**
     * Returns the live array rather than a copy, so edits affect the next glProcess.
     */
    public float[] getTextureMatrix() {
        return textureMatrix;
    }

    @Override
    public int glInit() {
        program.load();
        program.use();
        program.setUniformInt("uTexture", 0);

        GlUtils.checkGlError();

        return 0;
    }

    @Override
    public void onEvent(FalconEvent event) {

    }

    @Override
    public void glProcess(Texture texture, int width, int height, int textureId) {
        program.use();

        // texture type == GLES OES
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // External textures must be bound to GL_TEXTURE_EXTERNAL_OES; the GL_TEXTURE_2D target
        // cannot sample them.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);

        // vertex shader use texture matrix to sampler2d
        program.setUniformMatrix("uTextureMat", getTextureMatrix());

        // cache frame buffer
        texture.bind();

        model.bindAttributes(program);
        model.draw(program);
        model.unbindAttributes(program);

        // unbin framebuffer
        texture.unBind();

        GlUtils.checkGlError();
    }

    @Override
    public void dispose() {
        program.dispose();
    }
}
