package com.uc.falcon.mesh;

import android.opengl.GLES20;

import java.util.HashMap;

/**
 * 模型文件结构
 */
public class Model {
    public VertexAttribute[] attributes;
    public Mesh[] meshes;
    public int vertexCount;
    public float[] vertices;
    /**
     * Materials keyed by their newmtl name; each mesh names its own by materialKey.
     */
    public HashMap<String, MeshData> materials;
    /**
     * The primitive mode glDrawArrays draws a model without meshes in.
     */
    public int drawMode = GLES20.GL_TRIANGLE_STRIP;
}
