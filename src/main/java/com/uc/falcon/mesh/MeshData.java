package com.uc.falcon.mesh;

/**
 * One material of an .mtl file: its newmtl name, its Kd, Ka and Ks colours and the path of its
 * map_Kd texture.
 */
public class MeshData {
    public String name;
    public float[] diffuseColor;
    public float[] ambientColor;
    public float[] specularColor;
    public String texturePath;
}
