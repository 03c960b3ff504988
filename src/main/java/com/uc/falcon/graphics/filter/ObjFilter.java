/*
 * Renders a 3D mesh loaded from a model file over each detected face. onEvent stores the latest
 * detection result. For every face in that result, glProcess builds a model matrix from the face's
 * position, scale and yaw/pitch/roll, then draws the mesh into the target with depth testing,
 * back-face culling and premultiplied-alpha blending. Nothing is drawn until a result with at
 * least one face has arrived and the model has loaded.
 */
package com.uc.falcon.graphics.filter;

import android.opengl.GLES20;

import com.uc.falcon.FalconManager;
import com.uc.falcon.base.Texture;
import com.uc.falcon.base.math.Matrix2;
import com.uc.falcon.base.math.Quaternion;
import com.uc.falcon.base.model.DetectResult;
import com.uc.falcon.base.model.FaceInfo;
import com.uc.falcon.base.model.FalconEvent;
import com.uc.falcon.graphics.gl.GlUtils;
import com.uc.falcon.graphics.gl.Mesh;
import com.uc.falcon.graphics.shader.ShaderProgram;
import com.uc.falcon.graphics.ShaderManager;
import com.uc.falcon.mesh.Model;

/**
 *
 * <p>Draw .obj file model with face detect result</p>
 */
public class ObjFilter extends AFilter {
    private Model model;

    private Mesh data;

    private Matrix2 mat = new Matrix2();

    /**
     * Global multiplier applied on top of each face's own scale.
     */
    private float scale = 1.0f;

    private DetectResult result;

    private ShaderProgram program;

    public ObjFilter(String path) {
        this.program = ShaderManager.getInstance().getProgram("default");
        setObjFile(path);
    }

    public ObjFilter setScale(float scale) {
        this.scale = scale;
        return this;
    }

    public ObjFilter setObjFile(String path) {
        if (path != null) {
            // If the path is null or loading returns null, data keeps the previous mesh.
            model = FalconManager.resourceStorage.load(path, Model.class);
            if (model != null) {
                data = new Mesh(model);
            }
        }
        return this;
    }

    @Override
    public int glInit() {
        program.load();
        program.use();

        GlUtils.checkGlError();
        return 0;
    }

    @Override
    public void onEvent(FalconEvent event) {
        // Each event replaces the stored result, so glProcess always draws from the latest one.
        result = event.detectResult;
    }

    @Override
    public void glProcess(Texture texture, int width, int height, int inputTexture) {
        if (result != null && result.faceCount > 0 && data != null) {
            program.use();

            GlUtils.checkGlError();

            // bind texture active to program
            program.setUniformInt("uTexture", 0);

            // bind mesh data
            data.bindAttributes(program);

            GlUtils.checkGlError();

            // draw face object
            for (FaceInfo info : result.faces) {
                // bind framebuffer
                texture.bind();

                // depth test and face culling
                GLES20.glEnable(GLES20.GL_DEPTH_TEST);
                GLES20.glEnable(GLES20.GL_CULL_FACE);
                // The depth buffer is cleared per face, so each mesh is depth-tested only against
                // itself and not against earlier faces.
                GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT);
                GLES20.glDepthFunc(GLES20.GL_LESS);
                GLES20.glCullFace(GLES20.GL_BACK);
                GLES20.glFrontFace(GLES20.GL_CW);

                // face pose to matrix
                Quaternion rotation = new Quaternion();
                // A frontal face with yaw, pitch and roll of 0 gives Euler angles (0, 180, 0),
                // which turns the mesh half a turn.
                rotation.setEuler(-info.yaw, 180f + info.pitch, info.roll);

                mat.setIdentity();
                // Y is negated, and depth is pulled back by 5% of the effective scale; with scale
                // 1 and info.scale 2, z shifts by 0.1.
                mat.translate(info.x, -info.y, info.z - 0.05f * scale * info.scale);
                // Y is scaled by width/height; for 720x1280 the y scale is 0.5625 of the x scale.
                // Depth is flattened to 1% of the scale.
                mat.scale(scale * info.scale, scale * info.scale * width / height, 0.01f * scale * info.scale);
                mat.rotate(rotation);
                program.setProjection(mat.values);

                // face model blend
                GLES20.glEnable(GLES20.GL_BLEND);
                GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);

                // draw face model to framebuffer
                data.draw(program);

                // Blend, culling and depth test are all switched off after each face, so later
                // drawing starts without them.
                GLES20.glDisable(GLES20.GL_BLEND);

                // unbind framebuffer
                texture.unBind();

                GLES20.glDisable(GLES20.GL_CULL_FACE);
                GLES20.glDisable(GLES20.GL_DEPTH_TEST);
            }

            // unbind mesh data
            data.unbindAttributes(program);

            GlUtils.checkGlError();
        }
    }

    @Override
    public void dispose() {
        if (data != null) {
            // Only the mesh textures are released here; the program is taken from ShaderManager
            // and is not disposed.
            data.releaseTextures();
        }
    }
}
