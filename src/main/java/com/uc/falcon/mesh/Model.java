package com.uc.falcon.mesh;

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
     * The primitive mode glDrawArrays draws a model without meshes in; defaults to 5.
     */
    public int drawMode = 5;
}
