/*
 * Draws an input 2D texture onto a full-screen quad through a projection matrix, rendering into
 * the given Texture target. With useCache the program is the shared "default" one from
 * ShaderManager and is not disposed here. Otherwise a private ProjectionProgram is created and
 * freed in dispose. glInit must run before glProcess, to load the program and point uTexture at
 * unit 0.
 */
package com.uc.falcon.graphics.filter;

import android.opengl.GLES20;

import com.uc.falcon.base.Texture;
import com.uc.falcon.base.math.MatrixUtils;
import com.uc.falcon.base.model.FalconEvent;
import com.uc.falcon.graphics.gl.GlUtils;
import com.uc.falcon.graphics.gl.Mesh;
import com.uc.falcon.graphics.shader.ProjectionProgram;
import com.uc.falcon.graphics.shader.ShaderProgram;
import com.uc.falcon.graphics.ShaderManager;

/**
 *
 * <p>
 *     draws the input texture with a projection matrix
 * </p>
 */
public class MatrixFilter extends AFilter {

    // check this filter useCache
    private boolean useCache = true;

    // projection matrix
    private float[] matrix = MatrixUtils.createIdentity();

    private ShaderProgram program;

    private Mesh model;

    public MatrixFilter(boolean useCache) {
        // shared program from the manager, or a private one
        this.useCache = useCache;
        if (useCache) {
            this.program = ShaderManager.getInstance().getProgram("default");
        } else {
            this.program = new ProjectionProgram();
        }

        // default 2d model
        model = ShaderManager.getInstance().getQuad();
    }

    public MatrixFilter() {
        this(true);
    }

    /**
     * The array is stored by reference, so later edits by the caller show up in the next draw.
     */
    public void setMatrix(float[] matrix) {
        this.matrix = matrix;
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
        // use process
        program.use();

        // should bind texture active to program
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);

        // The matrix is uploaded before the target is bound because uniforms belong to the
        // program, not the framebuffer.
        program.setUniformMatrix("uProjectionMat", matrix);

        // change to framebuffer
        texture.bind();

        model.bindAttributes(program);

        model.draw(program);
        model.unbindAttributes(program);

        // unbind framebuffer
        texture.unBind();

        GlUtils.checkGlError();
    }

    @Override
    public void dispose() {
        // Only a private program is freed here; a shared one comes from ShaderManager.
        if (!useCache) {
            program.dispose();
        }
    }
}
