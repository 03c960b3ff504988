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
     * Keyed by string; holds per-mesh data such as material names.
     */
    public HashMap<String, MeshData> materials;
    /**
     * Defaults to 5 when nothing assigns another value.
     */
    public int version = 5;
}
