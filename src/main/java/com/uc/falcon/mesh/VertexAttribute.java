/*
 * Describes one vertex attribute: its GL component type, component count, normalisation flag and
 * byte offset. It is tied to a graphics-layer attribute whose string form becomes the description.
 */
package com.uc.falcon.mesh;

import android.opengl.GLES20;

/**
 * 顶点属性
 */
public class VertexAttribute {
    public final int type;
    public final int size;
    public final boolean normalized;
    public final int stride;
    public int offset;
    public String description;
    public final com.uc.falcon.graphics.gl.VertexAttribute attribute;

    public VertexAttribute(com.uc.falcon.graphics.gl.VertexAttribute attribute, int type, int size,
                           boolean normalized) {
        this.attribute = attribute;
        this.type = type;
        this.size = size;
        this.normalized = normalized;
        this.description = attribute.toString();
        // Each component is counted as 4 bytes, so a 3-component attribute gets a stride of 12.
        stride = size * 4;
    }

    public VertexAttribute(com.uc.falcon.graphics.gl.VertexAttribute attribute, int size) {
        // Shorthand for a normalised GL_FLOAT attribute.
        this(attribute, GLES20.GL_FLOAT, size, true);
    }

    /**
     * Multiplies size by the component width: 2 for the short types, 4 for GL_INT, GL_FLOAT and
     * GL_FIXED, and 1 for any other type. For example, 3 floats give 12.
     */
    public int getByteSize() {
        int multiplier = 1;
        switch (type) {
            case GLES20.GL_SHORT:
            case GLES20.GL_UNSIGNED_SHORT:
                multiplier = 2;
                break;
            case GLES20.GL_INT:
            case GLES20.GL_FLOAT:
            case GLES20.GL_FIXED:
                multiplier = 4;
                break;
        }
        return size * multiplier;
    }
}
