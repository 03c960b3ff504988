package com.uc.falcon.mesh;

/**
 * 模型块
 */
public class Mesh {
    /**
     * 16-bit indices; values above 32767 read as negative Java shorts.
     */
    public short[] indices;
    /**
     * 图元类型: the primitive mode glDrawElements draws the indices in.
     */
    public int drawMode = 4;
    public String name;
    public String materialKey;
}
