package com.uc.falcon.mesh;

import android.opengl.GLES20;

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
    public int drawMode = GLES20.GL_TRIANGLES;
    public String name;
    public String materialKey;
}
