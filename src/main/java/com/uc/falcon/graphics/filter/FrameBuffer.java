package com.uc.falcon.graphics.filter;

import android.opengl.GLES20;

import com.uc.falcon.base.Texture;

import static android.opengl.GLES20.*;

/**
 *
 * <p>创建GPU FrameBuffer，用与后期处理</p>
 */
public class FrameBuffer implements Texture {
    /**
     * args = [
     * 0:FREAMEBUFFER,
     * 1:CURRENT_FREAMEBUFFER,
     * 2:RENDERBUFFER,
     * 3:TEXTURE
     * ]
     */
    private int[] mIdTemp = new int[4];

    /**
     * if frambuffer created
     */
    private boolean isFrameCreated = false;

    /**
     * texture parameters
     */
    private int texType = GLES20.GL_TEXTURE_2D;
    /**
     * The same constant is passed as both internal format and pixel format to glTexImage2D, which
     * OpenGL ES 2.0 requires to match.
     */
    private int texFormat = GLES20.GL_RGBA;
    private int width = 720;
    private int height = 1280;
    private int minParams = GLES20.GL_LINEAR;
    private int magParams = GLES20.GL_LINEAR;
    private int wrapS = GLES20.GL_CLAMP_TO_EDGE;
    private int wrapT = GLES20.GL_CLAMP_TO_EDGE;
    private boolean hasRenderBuffer = false;

    /**
     * color texture attached to the framebuffer
     */
    private int bindTextureId = 0;

    /**
     * set by swap()
     */
    private boolean needSwap = false;

    /**
     *  記錄視口變換
     */
    private int[] viewport = new int[4];

    /**
     * init a framebuffer with width/height/depth
     * @param width
     * @param height
     * @param hasRenderBuffer
     */
    public FrameBuffer(int width, int height, boolean hasRenderBuffer) {
        // Only stores sizes; no GL object exists until the first bind() or copy() calls create(),
        // so construction needs no GL context.
        this.width = width;
        this.height = height;
        this.hasRenderBuffer = hasRenderBuffer;
    }

    /**
     * generate a new texture
     */
    private void genTexture(int slot) {
        // The new texture id is written into mIdTemp[slot]; null pixel data allocates width x
        // height storage without uploading anything.
        glGenTextures(1, mIdTemp, slot);
        glBindTexture(texType, mIdTemp[slot]);
        glTexImage2D(texType, 0, texFormat, width, height, 0, texFormat, GLES20.GL_UNSIGNED_BYTE, null);
        glTexParameteri(texType, GL_TEXTURE_MIN_FILTER, minParams);
        glTexParameteri(texType, GL_TEXTURE_MAG_FILTER, magParams);
        glTexParameteri(texType, GL_TEXTURE_WRAP_S, wrapS);
        glTexParameteri(texType, GL_TEXTURE_WRAP_T, wrapT);
    }

    /**
     * create framebuffer on opengl thread
     * need opengl context
     */
    private void create() {
        // Guarded so repeated bind()/copy() calls create the GL objects only once; until then
        // getCacheTextureId() returns 0.
        if (!isFrameCreated) {

            // create color texture data
            genTexture(3);

            // set bind texture(has texture data)
            bindTextureId = mIdTemp[3];

            // get current bind framebuffer
            glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, mIdTemp, 1);

            // generate and bind framebuffer
            glGenFramebuffers(1, mIdTemp, 0);
            // Slot 1 holds the caller's framebuffer, saved just above, so the restore at the end
            // leaves the caller's binding unchanged.
            glBindFramebuffer(GL_FRAMEBUFFER, mIdTemp[0]);

            // attach framebuffer texture
            glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0,
                    texType, bindTextureId, 0);

            // Without this branch slot 2 stays 0, and dispose() then deletes name 0, which GL
            // ignores. Depth testing in this target needs this attachment.
            if (hasRenderBuffer) // attach render buffer to framebuffer(active opengl depth test)
            {
                // generate and bind rendertexture
                glGenRenderbuffers(1, mIdTemp, 2);
                glBindRenderbuffer(GLES20.GL_RENDERBUFFER, mIdTemp[2]);
                // set render texture parameters
                glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, width, height);
                // attach render texture to the framebuffer
                glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT,
                        GLES20.GL_RENDERBUFFER, mIdTemp[2]);
                // check buffer state
                GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
            }

            // restore previously bound frame buffer
            glBindFramebuffer(GL_FRAMEBUFFER, mIdTemp[1]);

            // create flag
            isFrameCreated = true;
        }
    }

    /**
     * bind framebuffer
     */
    @Override
    public void bind() {
        create();
        // Saved so unBind() can restore it. There is one slot for each saved value, so a second
        // bind() before unBind() overwrites them, and bind/unBind calls must not nest.
        glGetIntegerv(GLES20.GL_VIEWPORT, viewport, 0);
        // Slot 1 is reused for the caller's framebuffer, the same slot create() and copy() use.
        glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, mIdTemp, 1);

        glBindFramebuffer(GL_FRAMEBUFFER, mIdTemp[0]);
        // should reset view port before render frame
        glViewport(0, 0, width, height);
    }

    /**
     * unbind framebuffer
     *
     * need current framebuffer id
     */
    @Override
    public void unBind() {
        if (mIdTemp != null) {
            glBindFramebuffer(GL_FRAMEBUFFER, mIdTemp[1]);
        }

        // reset view port after texture process
        glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
    }

    /**
     * add swap flag
     */
    @Override
    public void swap() {
        // set swap texture flag
        needSwap = true;
    }

    /**
     *
     * 将 source 纹理挂到 framebuffer 上，使用 glCopyTexSubImage2D 拷贝到缓存纹理
     *
     * @param source input texture2d
     */
    @Override
    public void copy(int source) {
        create();

        // Saved so the binding is restored at the end; copy() leaves the caller's framebuffer
        // bound as it found it.
        glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, mIdTemp, 1);

        // set output texture
        glBindFramebuffer(GL_FRAMEBUFFER, mIdTemp[0]);
        // Source is attached temporarily as the read buffer so glCopyTexSubImage2D pulls its
        // pixels. It copies width x height from the origin, so source must be at least that large.
        glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0,
                texType, source, 0);

        // copy data to swap texture
        glBindTexture(GLES20.GL_TEXTURE_2D, bindTextureId);
        // 将帧缓冲区中 0,0,width,height 部分的像素复制到当前绑定的纹理对象的 0,0,width,height 部分
        glCopyTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, 0, 0, width, height);

        // reset bind texture2d to current framebuffer
        glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0,
                texType, bindTextureId, 0);
        // The own texture was re-attached above, so later bind() calls render into bindTextureId
        // again.
        glBindFramebuffer(GL_FRAMEBUFFER, mIdTemp[1]);
    }

    /**
     * get output data
     *
     * @return color texture of the framebuffer
     */
    @Override
    public int getCacheTextureId() {
        // 0 before the first bind() or copy(), since the texture is created lazily.
        return bindTextureId;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    /**
     * free gpu resource
     */
    @Override
    public void dispose() {
        glDeleteTextures(1, mIdTemp, 3);
        glDeleteFramebuffers(1, mIdTemp, 0);
        glDeleteRenderbuffers(1, mIdTemp, 2);
    }
}
