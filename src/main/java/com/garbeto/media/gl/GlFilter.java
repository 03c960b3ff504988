/*
 * Wraps one GLSL program that draws a textured full-screen quad. The shader sources are stored at
 * construction and compiled in init, which needs a current GL context. draw sets the viewport,
 * feeds the interleaved vertex buffer, uploads the position and texture matrices if the shader
 * declares them, binds the input on texture unit 0 and draws four vertices as a triangle strip.
 * applyFilter runs draw into a FrameBufferPair, optionally swapping it first, and returns the
 * pair's texture. Subclasses extend init to fetch extra uniforms and override bindTexture to bind
 * extra samplers.
 */
package com.garbeto.media.gl;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Build;

import com.garbeto.media.render.FrameBufferPair;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class GlFilter {
    /**
     * One static buffer shared by every filter: 4 vertices × 5 floats × 4 bytes = 80 bytes. Its
     * position is moved during each draw, so every user resets it before setting pointers.
     */
    public static Buffer VERTEX_BUFFER = ByteBuffer
            .allocateDirect(4 * 4 * 5)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer()
            .put(
                    new float[]{
                            // X, Y, Z, U, V
                            -1f, 1f,  0f, 0f, 1f,
                            -1f, -1f, 0f, 0f, 0f,
                            1f,  1f,  0f, 1f, 1f,
                            1f,  -1f, 0f, 1f, 0f
                    })
            .position(0);
    /**
     * Stays -1 until init succeeds; callers test for a value above 0 before drawing.
     */
    protected int programHandle=-1;
    protected int positionHandle=-1;
    protected int texCoordHandle=-1;
    private int mvpMatrixHandle=-1;
    private int texMatrixHandle=-1;
    protected int textureHandle=-1;
    private boolean oesTexture=false;
    /**
     * Both matrices start as identity; the getters return these same arrays, so editing them in
     * place changes later draws.
     */
    private float[] texMatrix = TextureMatrix.identity();
    private float[] posMatrix = TextureMatrix.identity();
    private String vertexShaderSource;
    private String fragmentShaderSource;
    protected Buffer vertexBuffer= VERTEX_BUFFER;
    
    /**
     * Samples an external OES texture, as used for camera or decoder output, and forces alpha to
     * 1.
     */
    public static GlFilter createOesFilter() {
        return new GlFilter(true,
                "attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\n" +
                        "\n" +
                        "uniform   mat4 uPosMtx;\n" +
                        "uniform   mat4 uTexMtx;\n" +
                        "varying   vec2 textureCoordinate;\n" +
                        "void main() {\n" +
                        "  gl_Position = uPosMtx * position;\n" +
                        "  textureCoordinate   = (uTexMtx * inputTextureCoordinate).xy;\n" +
                        "}",
                "#extension GL_OES_EGL_image_external : require\n" +
                        "precision mediump float;\n" +
                        "varying vec2 textureCoordinate;\n" +
                        "uniform samplerExternalOES sTexture;\n" +
                        "void main() {\n" +
                        "    vec4 tc = texture2D(sTexture, textureCoordinate);\n" +
                        "    gl_FragColor = vec4(tc.r, tc.g, tc.b, 1.0);\n" +
                        "}");
    }
    
    /**
     * Same shaders as the OES variant but with a regular sampler2D input.
     */
    public static GlFilter createDefaultFilter(){
        return new GlFilter(false,
                "attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\n" +
                        "\n" +
                        "uniform   mat4 uPosMtx;\n" +
                        "uniform   mat4 uTexMtx;\n" +
                        "varying   vec2 textureCoordinate;\n" +
                        "void main() {\n" +
                        "  gl_Position = uPosMtx * position;\n" +
                        "  textureCoordinate   = (uTexMtx * inputTextureCoordinate).xy;\n" +
                        "}",
                "precision mediump float;\n" +
                        "varying vec2 textureCoordinate;\n" +
                        "uniform sampler2D sTexture;\n" +
                        "void main() {\n" +
                        "    vec4 tc = texture2D(sTexture, textureCoordinate);\n" +
                        "    gl_FragColor = vec4(tc.r, tc.g, tc.b, 1.0);\n" +
                        "}");
    }
    
    /**
     * isOES selects the texture target used in bindTexture; it must match the sampler type in the
     * fragment shader.
     */
    protected GlFilter(boolean isOES,String vertexShaderSource,String fragmentShaderSource){
        this.oesTexture=isOES;
        this.vertexShaderSource=vertexShaderSource;
        this.fragmentShaderSource=fragmentShaderSource;
    }

    public float[] getPosMatrix(){
        return posMatrix;
    }

    public float[] getTexMatrix(){
        return texMatrix;
    }

    /**
     * If linking fails, programHandle is not above 0 and the attribute and uniform handles keep
     * -1.
     */
    public void init(){
        programHandle = GlUtil.createProgram(vertexShaderSource, fragmentShaderSource);
        if(programHandle>0) {
            positionHandle = GLES20.glGetAttribLocation(programHandle, "position");
            texCoordHandle = GLES20.glGetAttribLocation(programHandle, "inputTextureCoordinate");
            mvpMatrixHandle = GLES20.glGetUniformLocation(programHandle, "uPosMtx");
            texMatrixHandle = GLES20.glGetUniformLocation(programHandle, "uTexMtx");
            textureHandle=GLES20.glGetUniformLocation(programHandle,"sTexture");
        }
    }

    public void draw(int width, int height, int inputTexId,float[] mvpMatrix) {
        draw(width, height, inputTexId,mvpMatrix,null);
    }

    public void draw(int width,int height, int textureId,float[] mvpMatrix,int[] viewportArgs){
        // A null array or one with fewer than four entries falls back to the full width × height
        // viewport.
        if(viewportArgs==null||viewportArgs.length<4) {
            GLES20.glViewport(0, 0, width, height);
        }else{
            GLES20.glViewport(viewportArgs[0], viewportArgs[1], viewportArgs[2], viewportArgs[3]);
        }
        GLES20.glUseProgram(programHandle);
        GLES20.glEnableVertexAttribArray(positionHandle);
        // Resets the shared buffer to vertex start, since the previous draw left it at offset 3.
        vertexBuffer.position(0);
        GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 4 * 5, vertexBuffer);
        GLES20.glEnableVertexAttribArray(texCoordHandle);
        vertexBuffer.position(3);
        GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 4 * 5, vertexBuffer);
        // A location of -1 means the shader does not declare that matrix, so the upload is
        // skipped.
        if(texMatrixHandle>=0) {
            GLES20.glUniformMatrix4fv(texMatrixHandle, 1, false, texMatrix, 0);
        }
        if(mvpMatrixHandle>=0) {
            GLES20.glUniformMatrix4fv(mvpMatrixHandle, 1, false, mvpMatrix, 0);
        }
        bindTexture(textureId);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(positionHandle);
        GLES20.glDisableVertexAttribArray(texCoordHandle);
    }

    /**
     * Uses this filter's own posMatrix as the MVP and the full target size as the viewport.
     */
    public int applyFilter(boolean isSwap, FrameBufferPair frameBufferPair, int textureId){
        return applyFilter(isSwap,frameBufferPair,textureId,posMatrix,null);
    }
   
    public int applyFilter(boolean isSwap,FrameBufferPair frameBufferPair,int textureId,float[] mvpMatrix,int[] viewportArgs){
        // Returns -1 when there is no target instead of drawing to whatever framebuffer is bound.
        if(frameBufferPair==null)return -1;
        // Swapping first lets the caller read the texture it passed in while this pass writes the
        // other buffer.
        if(isSwap) {
            frameBufferPair.swap();
        }
        frameBufferPair.bindCurrent();
        draw(frameBufferPair.getWidth(),frameBufferPair.getHeight(), textureId,mvpMatrix,viewportArgs);
        frameBufferPair.unbindCurrent();
        return frameBufferPair.getTexture();
    }

    public void release(){
        // Deletes only the program; the shared vertex buffer and any textures stay in place.
        GLES20.glDeleteProgram(programHandle);
    }
    
    protected void bindTexture(int textureId){
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // The external-texture target is used only for OES filters on API 15 or later; otherwise
        // the texture is bound as GL_TEXTURE_2D.
        if(oesTexture && Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        }else{
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        }
        GLES20.glUniform1i(textureHandle, 0);
    }

}
