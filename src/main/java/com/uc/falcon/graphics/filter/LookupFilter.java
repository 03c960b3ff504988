/*
 * Applies a color lookup table to the current frame, blended by a weight. setLookupTable only
 * records the path. The table texture is fetched from TextureManager on the next glProcess, on the
 * GL thread, and any previous table is released first. glInit must run before drawing: it loads
 * the program and assigns sampler units 0 (source) and 1 (table). While no table is loaded,
 * including when the manager returns null, glProcess draws nothing.
 */
package com.uc.falcon.graphics.filter;

import android.opengl.GLES20;

import com.uc.falcon.base.Texture;
import com.uc.falcon.base.model.FalconEvent;
import com.uc.falcon.graphics.gl.Mesh;
import com.uc.falcon.graphics.shader.DefaultProgram2;
import com.uc.falcon.graphics.shader.ShaderProgram;
import com.uc.falcon.graphics.ShaderManager;
import com.uc.falcon.graphics.texture.TextureManager;

/**
 *
 * <p>颜色查找滤镜</p>
 */
public class LookupFilter extends AFilter {
    private com.uc.falcon.graphics.texture.Texture lookupTableTexture;
    private int glWeightId;
    /**
     * Default blend weight of 0.5, sent to the uIntensity uniform on every draw.
     */
    private float weight = 0.50f;
    private String path;
    private boolean isPathChanged = false;

    private ShaderProgram program = new DefaultProgram2();

    private Mesh data = ShaderManager.getInstance().getQuad();

    public LookupFilter() {}

    public LookupFilter(String path, float weight) {
        this();

        setLookupTable(path);
        setWeight(weight);
    }

    public void setLookupTable(String path) {
        this.path = path;
        this.isPathChanged = true;
    }

    public void setWeight(float weight) {
        this.weight = weight;
    }

    @Override
    public void dispose() {
        if (lookupTableTexture != null) {
            lookupTableTexture.dispose();
        }
        program.dispose();
    }

    @Override
    public int glInit() {
        program.load();
        program.use();
        program.setUniformInt("uTexture", 0);
        program.setUniformInt("uTexture1", 1);
        glWeightId = program.uniformLocation("uIntensity");

        return GLES20.glGetError();
    }

    @Override
    public void onEvent(FalconEvent event) {

    }

    @Override
    public void glProcess(Texture texture, int width, int height, int textureId) {
        // The load happens here rather than in setLookupTable because texture work needs the GL
        // context.
        if (isPathChanged) {
            // release previous texture
            if (lookupTableTexture != null) {
                TextureManager.getInstance().release(lookupTableTexture);
            }
            // load texture
            lookupTableTexture = TextureManager.getInstance().get(path);
            isPathChanged = false;
        }

        if (lookupTableTexture != null) {
            // use draw program
            program.use();

            // get data texture
            int texId = texture.getCacheTextureId();
            // swap frame buffer
            texture.swap();
            // texId is read before swap and bind, so the source is captured before the target is
            // switched; bind then redirects output to the target's framebuffer.
            texture.bind();

            // index0 = source textureId(default)
            // index1 = lookup table texture
            lookupTableTexture.bind(1);

            // Unit 0 is made active again after the table is bound to unit 1, to match the
            // uTexture sampler set in glInit.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texId);

            // The weight is re-sent on each draw, so setWeight takes effect on the next frame.
            GLES20.glUniform1f(glWeightId, weight);

            data.bindAttributes(program);
            data.draw(program);
            data.unbindAttributes(program);

            // unbin framebuffer
            texture.unBind();
        }
    }
}
