package com.uc.falcon.mesh;

import java.util.HashMap;

/**
 * 模型文件结构
 */
public class Model {
    public VertexAttribute[] attributes;
    public Mesh[] meshes;
    public int vertexCount;
    public float[] bounds;
    /**
     * Materials keyed by their newmtl name; each mesh names its own by materialKey.
     */
    public HashMap<String, MeshData> materials;
    /**
     * Defaults to 5 when nothing assigns another value.
     */
    public int version = 5;
}
