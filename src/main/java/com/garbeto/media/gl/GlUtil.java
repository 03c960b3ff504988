/*
 * Static GL helpers shared by the renderers: shader compiling and linking, texture and framebuffer
 * creation and deletion, and Quad, one textured-rectangle pass. Every Quad uses VERTEX, where
 * uPosMtx moves the rectangle and uTexMtx maps the texture coordinates, together with a 2D,
 * external (OES) or lookup fragment shader. The lookup shader scales blue to 0..63 and picks the
 * two neighbouring 64-pixel tiles of the table, eight per row and each 0.125 wide. It samples both
 * at the red/green position inset by half a texel, mixes them by the fractional part of blue, and
 * keeps the source alpha.
 */
package com.garbeto.media.gl;

import android.graphics.Bitmap;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.garbeto.media.utils.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * GL helpers of the media library: programs, textures, framebuffers and one textured quad pass
 * that the renderers of this package share. All of it needs a current GL context.
 */
public class GlUtil {
    private static final String TAG = "GlUtil";

    public static final String VERTEX =
            "attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\n"
                    + "uniform mat4 uPosMtx;\nuniform mat4 uTexMtx;\nvarying vec2 textureCoordinate;\n"
                    + "void main() {\n  gl_Position = uPosMtx * position;\n"
                    + "  textureCoordinate = (uTexMtx * inputTextureCoordinate).xy;\n}";
    public static final String FRAGMENT_2D =
            "precision mediump float;\nvarying vec2 textureCoordinate;\nuniform sampler2D sTexture;\n"
                    + "void main() {\n  gl_FragColor = texture2D(sTexture, textureCoordinate);\n}";
    public static final String FRAGMENT_OES =
            "#extension GL_OES_EGL_image_external : require\nprecision mediump float;\n"
                    + "varying vec2 textureCoordinate;\nuniform samplerExternalOES sTexture;\n"
                    + "void main() {\n  gl_FragColor = texture2D(sTexture, textureCoordinate);\n}";
    /** Colour lookup through a 512x512 table of 8x8 tiles, as the filter assets are laid out. */
    public static final String FRAGMENT_LOOKUP =
            "precision mediump float;\nvarying vec2 textureCoordinate;\nuniform sampler2D sTexture;\n"
                    + "uniform sampler2D sTexture1;\n"
                    + "void main() {\n  vec4 c = texture2D(sTexture, textureCoordinate);\n"
                    + "  float b = c.b * 63.0;\n"
                    + "  vec2 q1 = vec2(mod(floor(b), 8.0), floor(floor(b) / 8.0));\n"
                    + "  vec2 q2 = vec2(mod(ceil(b), 8.0), floor(ceil(b) / 8.0));\n"
                    + "  vec2 rg = 0.5 / 512.0 + (0.125 - 1.0 / 512.0) * c.rg;\n"
                    + "  vec4 m = mix(texture2D(sTexture1, q1 * 0.125 + rg), texture2D(sTexture1, q2 * 0.125 + rg), fract(b));\n"
                    + "  gl_FragColor = vec4(m.rgb, c.a);\n}";

    public static void log(String msg) {
        Logger.debug(TAG, msg);
    }

    /**
     * Logs only the one error flag that glGetError returns, in hex, under the operation's name.
     */
    public static void checkError(String op) {
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            Logger.error(TAG, op + ": glError 0x" + Integer.toHexString(error));
        }
    }

    /**
     * Returns the shader id, or 0 after logging the compile log and deleting the failed shader.
     */
    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            Logger.error(TAG, "shader compile failed: " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    /**
     * Returns the linked program, or 0 on failure.
     */
    public static int createProgram(String vertexSource, String fragmentSource) {
        // A missing source, or a shader that fails to compile, yields 0, which Quad.isReady later
        // treats as not initialised.
        if (vertexSource == null || fragmentSource == null) {
            return 0;
        }
        int vs = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fs = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        if (vs == 0 || fs == 0) {
            return 0;
        }
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vs);
        GLES20.glAttachShader(program, fs);
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        // A failed link logs the info log and deletes the program.
        if (status[0] != GLES20.GL_TRUE) {
            Logger.error(TAG, "program link failed: " + GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            return 0;
        }
        return program;
    }

    /**
     * Leaves the new texture bound to target. Linear filtering without mipmaps, plus edge
     * clamping, lets textures of any size sample in GLES 2.
     */
    public static int createTexture(int target) {
        int[] tex = new int[1];
        GLES20.glGenTextures(1, tex, 0);
        GLES20.glBindTexture(target, tex[0]);
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return tex[0];
    }

    public static int createOesTexture() {
        return createTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
    }

    /**
     * Uploads bitmap into textureId (a new texture when it is -1) and optionally recycles it.
     */
    public static int loadTexture(Bitmap bitmap, int textureId, boolean recycle) {
        // A null bitmap returns the id unchanged and uploads nothing.
        if (bitmap == null) {
            return textureId;
        }
        // An id of 0 or below gets a fresh texture. A positive id is bound and its storage is
        // replaced by the bitmap's pixels at the bitmap's size.
        if (textureId < 0 || textureId == 0) {
            textureId = createTexture(GLES20.GL_TEXTURE_2D);
        } else {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        }
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        if (recycle) {
            bitmap.recycle();
        }
        return textureId;
    }

    public static void deleteTexture(int textureId) {
        // Ids of 0 or below are ignored, so callers may pass a field's initial 0.
        if (textureId > 0) {
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
        }
    }

    /**
     * An RGBA texture of the size with a framebuffer drawing into it: {framebuffer, texture}.
     */
    public static int[] createFrameBuffer(int width, int height) {
        // The texture starts without contents, and the default framebuffer is left bound on
        // return.
        int texture = createTexture(GLES20.GL_TEXTURE_2D);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        int[] fb = new int[1];
        GLES20.glGenFramebuffers(1, fb, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fb[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, texture, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        return new int[]{fb[0], texture};
    }

    /**
     * Deletes both the framebuffer and its colour texture; null is ignored.
     */
    public static void deleteFrameBuffer(int[] frameBuffer) {
        if (frameBuffer != null) {
            GLES20.glDeleteFramebuffers(1, new int[]{frameBuffer[0]}, 0);
            deleteTexture(frameBuffer[1]);
        }
    }

    /**
     * One full-screen textured quad pass with position and texture matrices.
     */
    public static class Quad {
        /**
         * Four vertices, each x, y, u, v: the corners of clip space (-1..1) paired with the
         * texture corners (0..1), ordered for a triangle strip, 16 bytes per vertex.
         */
        private static final FloatBuffer VERTICES = ByteBuffer.allocateDirect(4 * 4 * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer()
                .put(new float[]{-1f, -1f, 0f, 0f, 1f, -1f, 1f, 0f, -1f, 1f, 0f, 1f, 1f, 1f, 1f, 1f});
        private final int target;
        private final String fragment;
        private int program;
        private int position, coord, posMtx, texMtx, sampler, sampler1;

        public Quad(boolean oes, String fragment) {
            this.target = oes ? GLES11Ext.GL_TEXTURE_EXTERNAL_OES : GLES20.GL_TEXTURE_2D;
            // An explicit fragment shader overrides the default that oes selects.
            this.fragment = fragment != null ? fragment : oes ? FRAGMENT_OES : FRAGMENT_2D;
        }

        /**
         * Needs a current context. A failed program leaves program 0, and a name the shader lacks
         * gets location -1; this is sTexture1 everywhere except the lookup shader.
         */
        public void init() {
            program = createProgram(VERTEX, fragment);
            position = GLES20.glGetAttribLocation(program, "position");
            coord = GLES20.glGetAttribLocation(program, "inputTextureCoordinate");
            posMtx = GLES20.glGetUniformLocation(program, "uPosMtx");
            texMtx = GLES20.glGetUniformLocation(program, "uTexMtx");
            sampler = GLES20.glGetUniformLocation(program, "sTexture");
            sampler1 = GLES20.glGetUniformLocation(program, "sTexture1");
        }

        public boolean isReady() {
            return program > 0;
        }

        /**
         * Draws texture (and texture1 on unit 1 when > 0) into the bound target of width x height.
         */
        public void draw(int texture, int texture1, float[] posMatrix, float[] texMatrix,
                         int width, int height) {
            draw(texture, texture1, posMatrix, texMatrix, 0, 0, width, height);
        }

        public void draw(int texture, int texture1, float[] posMatrix, float[] texMatrix,
                         int x, int y, int width, int height) {
            // Skipped silently until init has linked a program.
            if (program <= 0) {
                return;
            }
            // The viewport places and sizes the quad, mapping the full clip-space rectangle onto
            // x, y, width and height of the bound target.
            GLES20.glViewport(x, y, width, height);
            GLES20.glUseProgram(program);
            // One buffer feeds both attributes: position at offset 0 and texture coordinates at
            // float offset 2, each with a 16-byte stride.
            VERTICES.position(0);
            GLES20.glEnableVertexAttribArray(position);
            GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, VERTICES);
            VERTICES.position(2);
            GLES20.glEnableVertexAttribArray(coord);
            GLES20.glVertexAttribPointer(coord, 2, GLES20.GL_FLOAT, false, 16, VERTICES);
            GLES20.glUniformMatrix4fv(posMtx, 1, false, posMatrix, 0);
            GLES20.glUniformMatrix4fv(texMtx, 1, false, texMatrix, 0);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(target, texture);
            GLES20.glUniform1i(sampler, 0);
            // The second texture goes on unit 1 only when one is given and the shader has
            // sTexture1. Unit 0 is made active again afterwards.
            if (texture1 > 0 && sampler1 >= 0) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture1);
                GLES20.glUniform1i(sampler1, 1);
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            }
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            GLES20.glDisableVertexAttribArray(position);
            GLES20.glDisableVertexAttribArray(coord);
        }

        /**
         * Deletes only the program; the textures passed to draw stay with their owners.
         */
        public void release() {
            if (program > 0) {
                GLES20.glDeleteProgram(program);
                program = 0;
            }
        }
    }
}
