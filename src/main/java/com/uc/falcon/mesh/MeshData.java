package com.uc.falcon.mesh;

/**
 * Per-vertex data kept as flat float arrays, plus a material name.
 */
public class MeshData {
    public String name;
    public float[] positions;
    public float[] normals;
    public float[] texCoords;
    public String material;
}
