/*
 * Renders a face-swap effect with OpenGL ES 2.0 by redrawing a triangle mesh between the landmarks
 * of the first two detected faces. onEvent stores the latest detection event and keeps the
 * landmark arrays of faces 0 and 1 when more than one face is found. glProcess then runs the frame
 * in two stages. First it blurs the incoming texture through a pair of offscreen framebuffers,
 * which are built on the first frame that has two faces. It then draws 98 triangles from a fixed
 * landmark index table, sampling the source, the blurred image and a mask bitmap. glInit must run
 * before glProcess, and all GL work needs the calling thread to hold the current GL context.
 */
package com.uc.falcon.graphics.filter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import com.uc.falcon.base.Texture;
import com.uc.falcon.base.math.Matrix2;
import com.uc.falcon.base.model.DetectResult;
import com.uc.falcon.base.model.FalconEvent;
import com.uc.falcon.graphics.gl.GlUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * 换脸特效
 */

public class FaceSwapFilter extends AFilter {
    /**
     * Handles for the swap program, looked up once in glInit; GLES returns -1 for a name that is
     * not an active attribute or uniform in the linked program.
     */
    private int programId;
    private int attr_position;
    private int attr_inputTextureCoordinate;
    private int attr_inputTextureCoordinate2;
    private int attr_inputTextureCoordinate3;
    private int uniform_inputImageTexture;
    private int uniform_inputImageTexture2;
    private int uniform_inputImageTexture3;
    private int uniform_alpha;
    //三角形数量
    int triangle_count = 98;

    //暂无用
    float alpha = 0f;

    //高斯模糊
    private int gauss_programId;
    /**
     * Handles for the blur program, also filled by glInit and used by every pass of the blur loop
     * in glProcess.
     */
    private int attr_gauss_vPosition;
    private int attr_gauss_inputTextureCoordinate;
    private int uniform_gauss_inputImageTexture;
    private int uniform_texelWidthOffset ;
    private int uniform_texelHeightOffset ;
    private int uniform_distanceNormalizationFactor ;


    /**
     * Two slots each, filled by createFramebuffers on the first frame with two faces. Slot 0
     * receives vertical passes and the final extra pass, so its texture ends up as the blurred
     * image. Slot 1 receives horizontal passes inside the loop.
     */
    protected int[] mGaussianFramebuffers;
    protected int[] mGaussianFramebufferTextures;
    protected int[] mGaussianRenderBuffers;

    //算出的要画的各个三角型的顶点坐标
    float[] faceOneTexCoords;
    /**
     * Each array holds one x,y pair per drawn vertex, 98 * 3 * 2 = 588 floats, allocated in glInit
     * and overwritten on every frame that draws.
     */
    float[] faceTwoTexCoords;
    float[] faceTwoPositions;
    float[] maskTexCoords;

    /**
     * Landmark arrays of the two faces, stored as interleaved x,y pairs; a triangle index k reads
     * elements k * 2 and k * 2 + 1. The largest index in triangleIndices is 103, so each array
     * must hold at least 208 floats.
     */
    float[] faceOnePoints;
    float[] faceTwoPoints;

    /**
     * Latest event from onEvent; glProcess reads its detectResult on each call rather than the
     * result field.
     */
    private FalconEvent event;
    private DetectResult result;
    /**
     * Direct, native-order buffer of 106 * 4 * 2 = 848 bytes, which is 212 floats or 106 x,y
     * pairs; within this class only the constructors touch it, rewinding it to zero.
     */
    private FloatBuffer buffer = ByteBuffer.allocateDirect(106 * 4 * 2).order(ByteOrder.nativeOrder())
            .asFloatBuffer();

    //每个三角形的三个关键点索引
    final static int[] triangleIndices = new int[]{95,94,102,102,93,94,102,92,93,102,101,92,101,91,92,101,90,91,90,89,99,98,89,99,89,88,98,98,88,87,98,87,86,86,97,98,85,86,97,84,85,97,84,95,103,103,95,102,85,86,47,86,47,48,48,87,86,48,49,87,49,87,88,49,50,88,50,88,89,89,50,51,84,85,47,51,89,90,47,48,46,46,49,48,46,49,50,46,51,50,45,46,47,45,46,51,47,73,56,56,45,47,56,55,45,55,44,45,55,43,44,43,44,58,44,58,45,63,58,45,45,63,51,63,76,51,52,53,73,53,54,73,54,73,56,54,55,56,58,59,63,63,59,60,60,63,76,60,61,76,52,33,34,52,53,34,34,53,35,35,53,54,35,36,54,54,55,36,55,36,37,37,55,43,37,38,43,38,58,43,38,39,58,58,59,39,39,40,59,40,59,60,40,41,60,60,61,41,61,41,42,0,33,52,0,52,3,3,52,73,3,73,47,3,47,6,6,47,9,9,47,10,10,47,84,10,84,11,11,84,95,11,95,13,13,95,94,13,94,14,14,94,93,14,16,93,93,16,18,18,93,92,18,92,19,19,91,92,91,19,21,21,91,90,90,22,21,22,90,51,22,23,51,23,26,51,23,26,51,26,30,51,30,51,76,76,61,30,61,32,30,32,61,42
    };

    /**
     * The name argument is not stored; both constructors do nothing but rewind buffer.
     */
    public FaceSwapFilter(String name) {
        buffer.position(0);
    }
    /**
     * Leaves every GL handle unset; they are filled later by glInit and by the first two-face
     * frame of glProcess.
     */
    public FaceSwapFilter() {
        buffer.position(0);

    }
    /**
     * Releases nothing: the programs, framebuffers, textures and renderbuffers created by glInit
     * and glProcess are not deleted here.
     */
    @Override
    public void dispose() {

    }

    /**
     * Compiles both shader programs from asset paths and caches their handles, then sizes the
     * per-vertex arrays from triangle_count. The framebuffers are not created here because they
     * need the frame size, which first arrives in glProcess. triangle_count must not change after
     * this runs, since glProcess loops to triangle_count * 3 over arrays sized here. Always
     * returns 0.
     */
    @Override
    public int glInit() {
        //shader
        programId = GlUtils.createProgram("assets://glsl/faceSwap.vert", "assets://glsl/faceSwap.frag");
        attr_position = GLES20.glGetAttribLocation(programId, "position");
        attr_inputTextureCoordinate = GLES20.glGetAttribLocation(programId, "inputTextureCoordinate");
        attr_inputTextureCoordinate2 = GLES20.glGetAttribLocation(programId, "inputTextureCoordinate2");
        attr_inputTextureCoordinate3 = GLES20.glGetAttribLocation(programId, "inputTextureCoordinate3");
        uniform_inputImageTexture = GLES20.glGetUniformLocation(programId, "inputImageTexture");
        uniform_inputImageTexture2 = GLES20.glGetUniformLocation(programId, "inputImageTexture2");
        uniform_inputImageTexture3 = GLES20.glGetUniformLocation(programId, "inputImageTexture3");
        uniform_alpha = GLES20.glGetUniformLocation(programId, "alpha");
        // With triangle_count = 98 each array gets 98 * 3 * 2 = 588 floats: three vertices per
        // triangle, two coordinates per vertex.
        faceOneTexCoords = new float[triangle_count * 3 * 2];
        faceTwoTexCoords = new float[triangle_count * 3 * 2];
        faceTwoPositions = new float[triangle_count * 3 * 2];
        maskTexCoords = new float[triangle_count * 3 * 2];

        //高斯模糊
        gauss_programId = GlUtils.createProgram("assets://glsl/gaussian.vert", "assets://glsl/gaussian.frag");
        attr_gauss_vPosition = GLES20.glGetAttribLocation(gauss_programId, "vPosition");
        attr_gauss_inputTextureCoordinate = GLES20.glGetAttribLocation(gauss_programId, "inputTextureCoordinate");
        uniform_gauss_inputImageTexture = GLES20.glGetUniformLocation(gauss_programId, "inputImageTexture");
        uniform_texelWidthOffset = GLES20.glGetUniformLocation(gauss_programId, "texelWidthOffset");
        uniform_texelHeightOffset = GLES20.glGetUniformLocation(gauss_programId, "texelHeightOffset");
        uniform_distanceNormalizationFactor = GLES20.glGetUniformLocation(gauss_programId, "distanceNormalizationFactor");
        // Only the id arrays are allocated here; createFramebuffers fills them with GL names.
        mGaussianFramebuffers = new int[2];
        mGaussianFramebufferTextures = new int[2];
        mGaussianRenderBuffers = new int[2];

        return 0;
    }

    /**
     * Stores the array references, not copies, so glProcess reads whatever those arrays hold when
     * it draws. With one face or none, the previous face arrays are kept, but glProcess returns
     * early for such events before using them.
     */
    @Override
    public void onEvent(FalconEvent event) {
        this.event = event;
        this.result = event.detectResult;
        if(event.detectResult != null){
            if(event.detectResult.faceCount > 1){
                faceOnePoints = event.detectResult.faces[0].points;
                faceTwoPoints = event.detectResult.faces[1].points;
            }
        }
    }
    /**
     * Set on the first frame with two faces and never cleared in this class, so framebuffer
     * creation and mask loading happen once.
     */
    private boolean fboInit = false;
    private Matrix2 mat = new Matrix2();
    /**
     * Stays 0 when the mask file cannot be loaded, in which case texture 0 is bound to unit 3
     * during the swap draw.
     */
    int maskTexture;
    /**
     * Does nothing until an event with a non-null detectResult has arrived. It returns before
     * binding anything when fewer than two faces are present. Otherwise it blurs textureId into
     * the offscreen targets, restores the framebuffer that was bound on entry, and draws the swap
     * mesh into it. It wraps the drawing in inoutTexture.bind() and unBind().
     */
    @Override
    public void glProcess(Texture inoutTexture, int width, int height, int textureId) {
        if (event != null) {
            if (event.detectResult != null) {
                DetectResult result = event.detectResult;
                // A swap needs two faces. onEvent fills faceOnePoints and faceTwoPoints under the
                // same faceCount > 1 condition, so both are set whenever the code gets past this
                // check.
                if (result.faceCount <= 1) {
                    return;
                }


                // This runs once, on the first frame that has two faces. The blur targets are
                // sized from that call's width and height, and later calls reuse them at that size.
                // The mask bitmap is uploaded here and then recycled. It must run on the thread
                // that owns the GL context.
                if(!fboInit){
                    fboInit = true;
                    createFramebuffers(mGaussianFramebuffers, mGaussianFramebufferTextures, mGaussianRenderBuffers, width, height);
                    // loadMaskBitmap ignores its argument and always reads its own fixed path.
                    Bitmap maskBitmap = loadMaskBitmap("");
                    if (maskBitmap != null) {
                        // -1 asks loadTexture for a new texture name, and true recycles the bitmap
                        // once it has been uploaded. The new texture is left bound on whichever
                        // unit is active.
                        maskTexture = loadTexture(maskBitmap, -1, true);
                    }
                }
                inoutTexture.bind();

                // Captures the framebuffer bound at this point, after inoutTexture.bind(), so the
                // swap pass can draw back into it. On the first frame, createFramebuffers has just
                // left framebuffer 0 bound, so the query reads 0 on that frame.
                int []defaultfbuffer = new int[1];
                GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING,defaultfbuffer,0);

                // Starts as the caller's texture; the loop replaces it with slot 1's texture after
                // each round.
                int blurInput = textureId;

                // In the first round the blur reads the incoming source texture. After that it
                // reads the texture of framebuffer 1, so the ten rounds compound. Each round draws
                // a vertical pass into framebuffer 0, then a horizontal pass from framebuffer 0's
                // texture into framebuffer 1. The viewport is set from the current width and
                // height, but the targets keep the size they had on the first call.
                for (int blurIteration = 0, count = 10; blurIteration < count; blurIteration++) {
                    //do blur
                    GLES20.glViewport(0, 0, width, height);
                    // Target of the vertical pass. It is never the texture being sampled, because
                    // the input is either the source or slot 1.
                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mGaussianFramebuffers[0]);
                    // Use our shader program
                    GLES20.glUseProgram(gauss_programId);

                    // Unit 2 holds the blur input; the sampler uniform is set to 2 below to match.
                    GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, blurInput);
                    GLES20.glEnableVertexAttribArray(attr_gauss_vPosition);
                    // genFloatBuffer allocates a new direct buffer on every call, so each pass
                    // builds fresh quad buffers. The quad is drawn as a four-vertex triangle
                    // strip.
                    GLES20.glVertexAttribPointer(attr_gauss_vPosition, 2,
                            GLES20.GL_FLOAT, false,
                            0, genFloatBuffer(GlUtils.quadVertices()));
                    GLES20.glEnableVertexAttribArray(attr_gauss_inputTextureCoordinate);
                    GLES20.glVertexAttribPointer(attr_gauss_inputTextureCoordinate, 2, GLES20.GL_FLOAT, false,
                            0, genFloatBuffer(GlUtils.quadTexCoords()));
                    GLES20.glUniform1i(uniform_gauss_inputImageTexture, 2);
                    // The same factor is used for every blur pass; only the two offset uniforms
                    // differ between the vertical and horizontal passes.
                    GLES20.glUniform1f(uniform_distanceNormalizationFactor, 0.346f);

                    //vertical
                    GLES20.glUniform1f(uniform_texelWidthOffset, 0f);
                    // The vertical pass sets the width offset to zero and only the height offset
                    // to a non-zero value.
                    GLES20.glUniform1f(uniform_texelHeightOffset, 0.004761f);
                    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

                    // Switching to slot 1 before sampling slot 0's texture keeps the pass from
                    // reading and writing the same texture.
                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mGaussianFramebuffers[1]);
                    GLES20.glUseProgram(gauss_programId);
                    GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
                    // Reads the vertical result just drawn into slot 0.
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mGaussianFramebufferTextures[0]);
                    GLES20.glEnableVertexAttribArray(attr_gauss_vPosition);
                    GLES20.glVertexAttribPointer(attr_gauss_vPosition, 2,
                            GLES20.GL_FLOAT, false,
                            0, genFloatBuffer(GlUtils.quadVertices()));
                    GLES20.glEnableVertexAttribArray(attr_gauss_inputTextureCoordinate);
                    GLES20.glVertexAttribPointer(attr_gauss_inputTextureCoordinate, 2,
                            GLES20.GL_FLOAT, false,
                            0, genFloatBuffer(GlUtils.quadTexCoords()));
                    GLES20.glUniform1i(uniform_gauss_inputImageTexture, 2);
                    GLES20.glUniform1f(uniform_distanceNormalizationFactor, 0.346f);

                    //horizontal
                    GLES20.glUniform1f(uniform_texelWidthOffset,0.0084639f);
                    // The horizontal pass reverses the roles: the height offset is zero and only
                    // the width offset is non-zero.
                    GLES20.glUniform1f(uniform_texelHeightOffset, 0.0f);
                    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

                    // Feeds this round's output into the next round, so after ten rounds the
                    // source has been blurred ten times in each direction.
                    blurInput = mGaussianFramebufferTextures[1];
                }
                // An extra horizontal pass after the loop. Because count is 10, blurInput is now
                // slot 1's texture, so this pass reads slot 1 and writes slot 0. Slot 0's texture
                // is what the swap draw samples on unit 2. The viewport is still the one set
                // inside the loop.
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mGaussianFramebuffers[0]);
                // Use our shader program
                GLES20.glUseProgram(gauss_programId);

                GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, blurInput);
                GLES20.glEnableVertexAttribArray(attr_gauss_vPosition);
                GLES20.glVertexAttribPointer(attr_gauss_vPosition, 2,
                        GLES20.GL_FLOAT, false,
                        0, genFloatBuffer(GlUtils.quadVertices()));
                GLES20.glEnableVertexAttribArray(attr_gauss_inputTextureCoordinate);
                GLES20.glVertexAttribPointer(attr_gauss_inputTextureCoordinate, 2, GLES20.GL_FLOAT, false,
                        0, genFloatBuffer(GlUtils.quadTexCoords()));
                GLES20.glUniform1i(uniform_gauss_inputImageTexture, 2);
                GLES20.glUniform1f(uniform_distanceNormalizationFactor, 0.346f);

                //horizontal
                GLES20.glUniform1f(uniform_texelWidthOffset, 0.0084639f);
                GLES20.glUniform1f(uniform_texelHeightOffset, 0.0f);
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);



                /**
                 * 换脸
                 */
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, defaultfbuffer[0]);

                // Use our shader program
                GLES20.glUseProgram(programId);

                //开启顶点数据
                GLES20.glEnableVertexAttribArray(attr_position);
                // Converts face one's landmarks from the -1..1 range to 0..1 texture space, one
                // vertex per entry of triangleIndices. For example, with a landmark x of -0.5,
                // (-0.5 + 1) / 2 gives 0.25.
                for (int i = 0; i < triangle_count * 3; i++) {
                    faceOneTexCoords[i * 2] = (faceOnePoints[triangleIndices[i] * 2] + 1.f) / 2.f;
                    faceOneTexCoords[i * 2 + 1] = (faceOnePoints[triangleIndices[i] * 2 + 1] + 1.f) / 2.f;
                }
                for (int i = 0; i < triangle_count * 3; i++) {
                    faceTwoTexCoords[i * 2] = (faceTwoPoints[triangleIndices[i] * 2] + 1.f) / 2.f;
                    faceTwoTexCoords[i * 2 + 1] = (faceTwoPoints[triangleIndices[i] * 2 + 1] + 1.f) / 2.f;
                }
                // Face two's raw landmark values go to the position attribute unchanged. These are
                // the same values that the loop above maps into 0..1 for texture lookups.
                for (int i = 0; i < triangle_count * 3; i++) {
                    faceTwoPositions[i * 2] = faceTwoPoints[triangleIndices[i] * 2];
                    faceTwoPositions[i * 2 + 1] = faceTwoPoints[triangleIndices[i] * 2 + 1];
                }


                Log.d("maskpoint start", "");

                // Copies mask coordinates in plain order rather than through triangleIndices:
                // vertex i takes maskcoor[i * 2] and maskcoor[i * 2 + 1]. The table is therefore
                // laid out per drawn vertex, and only its first 588 entries are read.
                for (int i = 0; i < triangle_count * 3; i++) {
                    maskTexCoords[i * 2] = (float)maskcoor[i*2];

                    maskTexCoords[i * 2 + 1] = (float)maskcoor[i*2 + 1];

                    // Logs one line per vertex, 294 lines on every frame that draws.
                    Log.d("fuck debug maskpoint ", maskTexCoords[i * 2] + ", " + maskTexCoords[i * 2 + 1] + ", " + "//index:"  + triangleIndices[i]);
                }
                Log.d("maskpoint end", "");


                // Attribute pairing: position gets face two's positions, inputTextureCoordinate
                // gets face two's texture coordinates, inputTextureCoordinate2 gets face one's,
                // and inputTextureCoordinate3 gets the mask's. All four arrays follow the same
                // vertex order, so entry i of each describes the same corner.
                GLES20.glEnableVertexAttribArray(attr_position);
                GLES20.glVertexAttribPointer(attr_position, 2, GLES20.GL_FLOAT, false,
                        0, genFloatBuffer(faceTwoPositions));
                GLES20.glEnableVertexAttribArray(attr_inputTextureCoordinate);
                GLES20.glVertexAttribPointer(attr_inputTextureCoordinate, 2, GLES20.GL_FLOAT, false,
                        0, genFloatBuffer(faceTwoTexCoords));
                GLES20.glEnableVertexAttribArray(attr_inputTextureCoordinate2);
                GLES20.glVertexAttribPointer(attr_inputTextureCoordinate2, 2, GLES20.GL_FLOAT, false,
                        0, genFloatBuffer(faceOneTexCoords));
                GLES20.glEnableVertexAttribArray(attr_inputTextureCoordinate3);
                GLES20.glVertexAttribPointer(attr_inputTextureCoordinate3, 2, GLES20.GL_FLOAT, false,
                        0, genFloatBuffer(maskTexCoords));
                // Unit layout for the swap program: 1 holds the unblurred source, 2 the blurred
                // slot 0 texture, and 3 the mask. The sampler uniforms below must name the same
                // unit numbers.
                GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
                GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mGaussianFramebufferTextures[0]);

                GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, maskTexture);//mask纹理

                GLES20.glUniform1i(uniform_inputImageTexture, 1);
                GLES20.glUniform1i(uniform_inputImageTexture2, 2);
                GLES20.glUniform1i(uniform_inputImageTexture3, 3);

                // The uniform gets the literal 0.6, not the alpha field.
                GLES20.glUniform1f(uniform_alpha, 0.6f);

                // Blending is switched on here and not switched off in this method, so it stays
                // enabled for later draws on this context.
                GLES20.glEnable (GLES20.GL_BLEND);
                // Draws 98 * 3 = 294 vertices as independent triangles, three consecutive vertices
                // per triangle.
                GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, triangle_count * 3);

                // Only the two position attributes are disabled; the texture coordinate arrays
                // enabled above stay enabled.
                GLES20.glDisableVertexAttribArray(attr_position);
                GLES20.glDisableVertexAttribArray(attr_gauss_vPosition);

                // Pairs with the bind before the blur; every path that gets past the face-count
                // check reaches this call.
                inoutTexture.unBind();


            }
        }



    }


    /**
     * Copies the array into a new direct buffer in native byte order, four bytes per float, and
     * rewinds it to position 0 so GL reads from the first element. For example, an 8-float quad
     * gives a 32-byte buffer.
     */
    public static FloatBuffer genFloatBuffer(float[] buffer) {
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(buffer.length * 4);
        byteBuffer.order(ByteOrder.nativeOrder());
        FloatBuffer floatBuffer = byteBuffer.asFloatBuffer();
        floatBuffer.put(buffer);
        floatBuffer.position(0);
        return floatBuffer;
    }


    /**
     * Decodes the fixed file /sdcard/mask7.png, whatever name is passed. Returns null when the file
     * cannot be opened. The exception is printed, not thrown.
     */
    public static Bitmap loadMaskBitmap(String unusedFileName) {
        Bitmap image = null;
        String fileName = "/sdcard/mask7.png";
        File file = new File(fileName);
        try {
            InputStream is = new FileInputStream(file);

            // BitmapFactory.decodeStream also returns null when the file exists but cannot be
            // decoded, so callers must check for null in that case too.
            image = BitmapFactory.decodeStream(is);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        return image;

    }

    //创建纹理对象
    public static int loadTexture(Bitmap bitmap, int textureid,boolean delete) {
        //生成纹理ID
        int[] textures = new int[1];
        // -1 means "create a new texture": it generates a name, sets linear filtering and edge
        // clamping, and allocates storage sized to the bitmap. Any other value is taken as an
        // existing texture whose pixels are replaced from offset 0,0, so the bitmap must fit
        // inside that texture.
        if (textureid == -1) {
            GLES20.glGenTextures(1, textures, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);

            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MAG_FILTER,GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MIN_FILTER,GLES20.GL_LINEAR);

            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S,GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        } else {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,textureid);

            GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0,bitmap);


            // Returning the id that was passed in keeps the return value meaningful for both
            // branches.
            textures[0] = textureid;
        }
        // Once recycled, the bitmap cannot be used by the caller; pass false to keep it.
        if(delete)
            bitmap.recycle();
        return textures[0];
    }

    /**
     * Builds one render target per slot: an RGBA colour texture of width by height, plus a 16-bit
     * depth renderbuffer of the same size, both attached to a new framebuffer. The three arrays
     * are filled in place at index i, and renderBuffers needs at least as many slots as
     * framebuffers.
     */
    public static void createFramebuffers(int[] framebuffers, int[] frameBufferTextures, int[] renderBuffers,int width,int height) {
        // Returns without creating anything for null id arrays, a non-positive size, or id arrays
        // of different lengths.
        if(framebuffers == null || frameBufferTextures == null || width <= 0 || height <= 0 || framebuffers.length != frameBufferTextures.length)
            return;
        for(int i = 0; i < framebuffers.length; i++) {
            GLES20.glGenFramebuffers(1,framebuffers,i);
            GLES20.glGenTextures(1,frameBufferTextures,i);
            GLES20.glGenRenderbuffers(1,renderBuffers,i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,frameBufferTextures[i]);

            // Null pixel data allocates storage without initialising it; the blur passes fill it
            // later.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);

            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MAG_FILTER,GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MIN_FILTER,GLES20.GL_LINEAR);

            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S,GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffers[i]);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,GLES20.GL_TEXTURE_2D, frameBufferTextures[i], 0);

            GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, renderBuffers[i]);
            // Depth storage is sized to match the colour texture.
            GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, width, height);
            GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_RENDERBUFFER, renderBuffers[i]);

            // Resets the texture, framebuffer and renderbuffer bindings to 0 rather than to
            // whatever was bound before the call.
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, 0);
        }
    }

    /**
     * Mask texture coordinates, one x,y pair per drawn vertex in drawing order. glProcess reads
     * the first 588 entries as 294 pairs, and every value lies between 0 and 1. The pairs repeat
     * wherever triangles share a corner, because the table is not indexed.
     */
    public static double[] maskcoor = { 0.35841572,
            0.75080466,
            0.41490415,
            0.7780842,
            0.48439643,
            0.7363683,
            0.48439643,
            0.7363683,
            0.48303154,
            0.7874107,
            0.41490415,
            0.7780842,
            0.48439643,
            0.7363683,
            0.5535508,
            0.78101045,
            0.48303154,
            0.7874107,
            0.48439643,
            0.7363683,
            0.5629173,
            0.7310279,
            0.5535508,
            0.78101045,
            0.5629173,
            0.7310279,
            0.6150574,
            0.7543965,
            0.5535508,
            0.78101045,
            0.5629173,
            0.7310279,
            0.66513765,
            0.7212994,
            0.6150574,
            0.7543965,
            0.66513765,
            0.7212994,
            0.5948292,
            0.7081481,
            0.5621265,
            0.73053306,
            0.48389277,
            0.73594326,
            0.5948292,
            0.7081481,
            0.5621265,
            0.73053306,
            0.5948292,
            0.7081481,
            0.526507,
            0.69789505,
            0.48389277,
            0.73594326,
            0.48389277,
            0.73594326,
            0.526507,
            0.69789505,
            0.4843782,
            0.702958,
            0.48389277,
            0.73594326,
            0.4843782,
            0.702958,
            0.44267914,
            0.6971719,
            0.44267914,
            0.6971719,
            0.40979308,
            0.72862387,
            0.48389277,
            0.73594326,
            0.37773094,
            0.7052285,
            0.44267914,
            0.6971719,
            0.40979308,
            0.72862387,
            0.31185296,
            0.7169198,
            0.37773094,
            0.7052285,
            0.40979308,
            0.72862387,
            0.31185296,
            0.7169198,
            0.35841572,
            0.75080466,
            0.409448,
            0.7289473,
            0.409448,
            0.7289473,
            0.35841572,
            0.75080466,
            0.48439643,
            0.7363683,
            0.37773094,
            0.7052285,
            0.44267914,
            0.6971719,
            0.37237212,
            0.6069719,
            0.44267914,
            0.6971719,
            0.37237212,
            0.6069719,
            0.42898872,
            0.6122852,
            0.42898872,
            0.6122852,
            0.4843782,
            0.702958,
            0.44267914,
            0.6971719,
            0.42898872,
            0.6122852,
            0.48596898,
            0.6198416,
            0.4843782,
            0.702958,
            0.48596898,
            0.6198416,
            0.4843782,
            0.702958,
            0.526507,
            0.69789505,
            0.48596898,
            0.6198416,
            0.54486126,
            0.61413944,
            0.526507,
            0.69789505,
            0.54486126,
            0.61413944,
            0.526507,
            0.69789505,
            0.5948292,
            0.7081481,
            0.5948292,
            0.7081481,
            0.54486126,
            0.61413944,
            0.60387343,
            0.61082894,
            0.31185296,
            0.7169198,
            0.37773094,
            0.7052285,
            0.37237212,
            0.6069719,
            0.60387343,
            0.61082894,
            0.5948292,
            0.7081481,
            0.66513765,
            0.7212994,
            0.37237212,
            0.6069719,
            0.42898872,
            0.6122852,
            0.48638326,
            0.5587036,
            0.48638326,
            0.5587036,
            0.48596898,
            0.6198416,
            0.42898872,
            0.6122852,
            0.48638326,
            0.5587036,
            0.48596898,
            0.6198416,
            0.54486126,
            0.61413944,
            0.48638326,
            0.5587036,
            0.60387343,
            0.61082894,
            0.54486126,
            0.61413944,
            0.48902595,
            0.4988115,
            0.48638326,
            0.5587036,
            0.37237212,
            0.6069719,
            0.48902595,
            0.4988115,
            0.48638326,
            0.5587036,
            0.60387343,
            0.61082894,
            0.37237212,
            0.6069719,
            0.2626635,
            0.39876214,
            0.3117504,
            0.39701605,
            0.3117504,
            0.39701605,
            0.48902595,
            0.4988115,
            0.37237212,
            0.6069719,
            0.3117504,
            0.39701605,
            0.36013693,
            0.39152083,
            0.48902595,
            0.4988115,
            0.36013693,
            0.39152083,
            0.4917289,
            0.43911895,
            0.48902595,
            0.4988115,
            0.36013693,
            0.39152083,
            0.49439362,
            0.3800014,
            0.4917289,
            0.43911895,
            0.49439362,
            0.3800014,
            0.4917289,
            0.43911895,
            0.63143104,
            0.39697364,
            0.4917289,
            0.43911895,
            0.63143104,
            0.39697364,
            0.48902595,
            0.4988115,
            0.67906415,
            0.40403554,
            0.63143104,
            0.39697364,
            0.48902595,
            0.4988115,
            0.48902595,
            0.4988115,
            0.67906415,
            0.40403554,
            0.60387343,
            0.61082894,
            0.67906415,
            0.40403554,
            0.72801983,
            0.40799832,
            0.60387343,
            0.61082894,
            0.17589253,
            0.37101263,
            0.22361279,
            0.3600679,
            0.2626635,
            0.39876214,
            0.22361279,
            0.3600679,
            0.32482693,
            0.36770943,
            0.2626635,
            0.39876214,
            0.32482693,
            0.36770943,
            0.2626635,
            0.39876214,
            0.3117504,
            0.39701605,
            0.32482693,
            0.36770943,
            0.36013693,
            0.39152083,
            0.3117504,
            0.39701605,
            0.63143104,
            0.39697364,
            0.66895956,
            0.37464362,
            0.67906415,
            0.40403554,
            0.67906415,
            0.40403554,
            0.66895956,
            0.37464362,
            0.7715198,
            0.37127718,
            0.7715198,
            0.37127718,
            0.67906415,
            0.40403554,
            0.72801983,
            0.40799832,
            0.7715198,
            0.37127718,
            0.8186958,
            0.38427404,
            0.72801983,
            0.40799832,
            0.17589253,
            0.37101263,
            0.10050252,
            0.28858212,
            0.16715497,
            0.24479473,
            0.17589253,
            0.37101263,
            0.22361279,
            0.3600679,
            0.16715497,
            0.24479473,
            0.16715497,
            0.24479473,
            0.22361279,
            0.3600679,
            0.24422145,
            0.24393693,
            0.24422145,
            0.24393693,
            0.22361279,
            0.3600679,
            0.32482693,
            0.36770943,
            0.24422145,
            0.24393693,
            0.32020098,
            0.2563463,
            0.32482693,
            0.36770943,
            0.32482693,
            0.36770943,
            0.36013693,
            0.39152083,
            0.32020098,
            0.2563463,
            0.36013693,
            0.39152083,
            0.32020098,
            0.2563463,
            0.39331716,
            0.27483886,
            0.39331716,
            0.27483886,
            0.36013693,
            0.39152083,
            0.49439362,
            0.3800014,
            0.39331716,
            0.27483886,
            0.60502887,
            0.28053454,
            0.49439362,
            0.3800014,
            0.60502887,
            0.28053454,
            0.63143104,
            0.39697364,
            0.49439362,
            0.3800014,
            0.60502887,
            0.28053454,
            0.67957747,
            0.26485908,
            0.63143104,
            0.39697364,
            0.63143104,
            0.39697364,
            0.66895956,
            0.37464362,
            0.67957747,
            0.26485908,
            0.67957747,
            0.26485908,
            0.7565376,
            0.25524208,
            0.66895956,
            0.37464362,
            0.7565376,
            0.25524208,
            0.66895956,
            0.37464362,
            0.7715198,
            0.37127718,
            0.7565376,
            0.25524208,
            0.8343419,
            0.25884917,
            0.7715198,
            0.37127718,
            0.7715198,
            0.37127718,
            0.8186958,
            0.38427404,
            0.8343419,
            0.25884917,
            0.8186958,
            0.38427404,
            0.8343419,
            0.25884917,
            0.9002276,
            0.30363506,
            0.049124002,
            0.34272596,
            0.10050252,
            0.28858212,
            0.17589253,
            0.37101263,
            0.049124002,
            0.34272596,
            0.17589253,
            0.37101263,
            0.054393202,
            0.46901324,
            0.054393202,
            0.46901324,
            0.17589253,
            0.37101263,
            0.2626635,
            0.39876214,
            0.054393202,
            0.46901324,
            0.2626635,
            0.39876214,
            0.37237212,
            0.6069719,
            0.054393202,
            0.46901324,
            0.37237212,
            0.6069719,
            0.0926002,
            0.5928668,
            0.0926002,
            0.5928668,
            0.37237212,
            0.6069719,
            0.16256326,
            0.7092245,
            0.16256326,
            0.7092245,
            0.37237212,
            0.6069719,
            0.1965042,
            0.7444342,
            0.1965042,
            0.7444342,
            0.37237212,
            0.6069719,
            0.31185296,
            0.7169198,
            0.1965042,
            0.7444342,
            0.31185296,
            0.7169198,
            0.23382288,
            0.77807075,
            0.23382288,
            0.77807075,
            0.31185296,
            0.7169198,
            0.35841572,
            0.75080466,
            0.23382288,
            0.77807075,
            0.35841572,
            0.75080466,
            0.31597608,
            0.84087366,
            0.31597608,
            0.84087366,
            0.35841572,
            0.75080466,
            0.41490415,
            0.7780842,
            0.31597608,
            0.84087366,
            0.41490415,
            0.7780842,
            0.36511236,
            0.86547744,
            0.36511236,
            0.86547744,
            0.41490415,
            0.7780842,
            0.48303154,
            0.7874107,
            0.36511236,
            0.86547744,
            0.4838695,
            0.8872081,
            0.48303154,
            0.7874107,
            0.48303154,
            0.7874107,
            0.4838695,
            0.8872081,
            0.60861856,
            0.87167704,
            0.60861856,
            0.87167704,
            0.48303154,
            0.7874107,
            0.5535508,
            0.78101045,
            0.60861856,
            0.87167704,
            0.5535508,
            0.78101045,
            0.6626079,
            0.8492685,
            0.6626079,
            0.8492685,
            0.6150574,
            0.7543965,
            0.5535508,
            0.78101045,
            0.6150574,
            0.7543965,
            0.6626079,
            0.8492685,
            0.7543353,
            0.78922695,
            0.7543353,
            0.78922695,
            0.6150574,
            0.7543965,
            0.66513765,
            0.7212994,
            0.66513765,
            0.7212994,
            0.7957848,
            0.75668675,
            0.7543353,
            0.78922695,
            0.7957848,
            0.75668675,
            0.66513765,
            0.7212994,
            0.60387343,
            0.61082894,
            0.7957848,
            0.75668675,
            0.83338344,
            0.72268134,
            0.60387343,
            0.61082894,
            0.83338344,
            0.72268134,
            0.9131166,
            0.60822636,
            0.60387343,
            0.61082894,
            0.83338344,
            0.72268134,
            0.9131166,
            0.60822636,
            0.60387343,
            0.61082894,
            0.9131166,
            0.60822636,
            0.96511585,
            0.44226012,
            0.60387343,
            0.61082894,
            0.96511585,
            0.44226012,
            0.60387343,
            0.61082894,
            0.72801983,
            0.40799832,
            0.72801983,
            0.40799832,
            0.8186958,
            0.38427404,
            0.96511585,
            0.44226012,
            0.8186958,
            0.38427404,
            0.97099984,
            0.35705975,
            0.96511585,
            0.44226012,
            0.97099984,
            0.35705975,
            0.8186958,
            0.38427404,
            0.9002276,
            0.30363506
    };

}
