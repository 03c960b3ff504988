/*
 * Draws a mask texture over the first detected face by stretching it across a fixed 98-triangle
 * mesh whose corners are that face's detected points. onEvent stores the latest detection event
 * and the first face's point array. glProcess then expands the mesh into per-vertex positions and
 * two sets of texture coordinates, and draws them as GL_TRIANGLES. It samples the frame texture
 * and a mask texture that is loaded on the first draw. glInit must run first, because it builds
 * the shader program and sizes the vertex arrays. The remaining helpers read the framebuffer back
 * into a Bitmap and write an image or a string to fixed files.
 */
package com.uc.falcon.graphics.filter;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.uc.falcon.base.Texture;
import com.uc.falcon.base.math.Matrix2;
import com.uc.falcon.base.model.DetectResult;
import com.uc.falcon.base.model.FalconEvent;
import com.uc.falcon.graphics.gl.GlUtils;
import com.uc.falcon.graphics.texture.TextureManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * Calls must come in this order: glInit, then onEvent with a detection that has a face, then
 * glProcess. glProcess fills the arrays that glInit allocates, and it draws nothing until an event
 * reports at least one face.
 */
public class FaceMaskFilter extends AFilter {

    /**
     * Shader program built by glInit from the faceMask vertex and fragment assets; it holds 0, the
     * Java default, until then.
     */
    private int programId;

    /**
     * Location of the sampler that glProcess points at texture unit 1, where the frame texture
     * textureID is bound.
     */
    private int uniform_inputImageTexture;

    private int uniform_inputImageTexture2;

    /**
     * Location of the sampler that glProcess points at texture unit 3, where the mask texture is
     * bound.
     */
    private int uniform_inputImageTexture3;

    /**
     * Location of the alpha uniform; glProcess uploads a fixed 0.6 on every draw.
     */
    private int uniform_alpha;

    /**
     * Location of the position attribute, fed from faceOnePositions.
     */
    private int attr_position;

    /**
     * Location of the first texture-coordinate attribute, fed from faceOneTexCoords so each vertex
     * samples the frame at the point it is drawn.
     */
    private int attr_inputTextureCoordinate;

    /**
     * Location of the second texture-coordinate attribute, fed from maskTexCoords so each vertex
     * samples the mask at its fixed table position.
     */
    private int attr_inputTextureCoordinate2;

    private FloatBuffer buffer;

    /**
     * Last event passed to onEvent. glProcess reads it on each frame to decide whether there is a
     * face to draw over.
     */
    private FalconEvent event;

    /**
     * Mask texture, obtained from TextureManager on the first draw that has a face and released in
     * dispose.
     */
    com.uc.falcon.graphics.texture.Texture maskTexture;

    private boolean maskTextureFetched = false;

    private DetectResult result;

    private Matrix2 mat = new Matrix2();

    /**
     * Mesh size. 98 triangles make 294 vertices, and two floats per vertex make 588 floats in each
     * per-vertex array. triangleIndices and maskcoor must both hold this many vertices.
     */
    int triangle_count = 98;

    /**
     * Mask texture coordinates as 294 x,y pairs, every value between 0 and 1. Pair k belongs to
     * mesh vertex k, in the same order as triangleIndices in glProcess, so reordering or editing
     * triangles means editing both tables together.
     */
    public static double[] maskcoor = {
            0.4242607, 0.6861598,
            0.4601879, 0.70032114,
            0.501145, 0.673056,
            0.501145, 0.673056,
            0.50156367, 0.7042073,
            0.4601879, 0.70032114,
            0.501145, 0.673056,
            0.54266816, 0.6995855,
            0.50156367, 0.7042073,
            0.501145, 0.673056,
            0.5474006, 0.66996866,
            0.54266816, 0.6995855,
            0.5474006, 0.66996866,
            0.57858366, 0.68422794,
            0.54266816, 0.6995855,
            0.5474006, 0.66996866,
            0.6084551, 0.6652478,
            0.57858366, 0.68422794,
            0.6084551, 0.6652478,
            0.5669787, 0.65559894,
            0.54710454, 0.66970676,
            0.5011248, 0.6727347,
            0.5669787, 0.65559894,
            0.54710454, 0.66970676,
            0.5669787, 0.65559894,
            0.5256387, 0.6483599,
            0.5011248, 0.6727347,
            0.5011248, 0.6727347,
            0.5256387, 0.6483599,
            0.50085616, 0.6513638,
            0.5011248, 0.6727347,
            0.50085616, 0.6513638,
            0.47580624, 0.6488452,
            0.47580624, 0.6488452,
            0.4552756, 0.670607,
            0.5011248, 0.6727347,
            0.43478057, 0.6566787,
            0.47580624, 0.6488452,
            0.4552756, 0.670607,
            0.39419416, 0.66753787,
            0.43478057, 0.6566787,
            0.4552756, 0.670607,
            0.39419416, 0.66753787,
            0.4242607, 0.6861598,
            0.45490533, 0.67083573,
            0.45490533, 0.67083573,
            0.4242607, 0.6861598,
            0.501145, 0.673056,
            0.43478057, 0.6566787,
            0.47580624, 0.6488452,
            0.43165106, 0.5992205,
            0.47580624, 0.6488452,
            0.43165106, 0.5992205,
            0.46573797, 0.6000437,
            0.46573797, 0.6000437,
            0.50085616, 0.6513638,
            0.47580624, 0.6488452,
            0.46573797, 0.6000437,
            0.4999267, 0.60226095,
            0.50085616, 0.6513638,
            0.4999267, 0.60226095,
            0.50085616, 0.6513638,
            0.5256387, 0.6483599,
            0.4999267, 0.60226095,
            0.53434336, 0.5994707,
            0.5256387, 0.6483599,
            0.53434336, 0.5994707,
            0.5256387, 0.6483599,
            0.5669787, 0.65559894,
            0.5669787, 0.65559894,
            0.53434336, 0.5994707,
            0.5689547, 0.59760743,
            0.39419416, 0.66753787,
            0.43478057, 0.6566787,
            0.43165106, 0.5992205,
            0.5689547, 0.59760743,
            0.5669787, 0.65559894,
            0.6084551, 0.6652478,
            0.43165106, 0.5992205,
            0.46573797, 0.6000437,
            0.49939093, 0.56108135,
            0.49939093, 0.56108135,
            0.4999267, 0.60226095,
            0.46573797, 0.6000437,
            0.49939093, 0.56108135,
            0.4999267, 0.60226095,
            0.53434336, 0.5994707,
            0.49939093, 0.56108135,
            0.5689547, 0.59760743,
            0.53434336, 0.5994707,
            0.49864838, 0.5260349,
            0.49939093, 0.56108135,
            0.43165106, 0.5992205,
            0.49864838, 0.5260349,
            0.49939093, 0.56108135,
            0.5689547, 0.59760743,
            0.43165106, 0.5992205,
            0.35930577, 0.47882324,
            0.39058545, 0.47617722,
            0.39058545, 0.47617722,
            0.49864838, 0.5260349,
            0.43165106, 0.5992205,
            0.39058545, 0.47617722,
            0.42051288, 0.46920142,
            0.49864838, 0.5260349,
            0.42051288, 0.46920142,
            0.49794728, 0.4912489,
            0.49864838, 0.5260349,
            0.42051288, 0.46920142,
            0.49715194, 0.4568397,
            0.49794728, 0.4912489,
            0.49715194, 0.4568397,
            0.49794728, 0.4912489,
            0.5746907, 0.46799168,
            0.49794728, 0.4912489,
            0.5746907, 0.46799168,
            0.49864838, 0.5260349,
            0.6046417, 0.474098,
            0.5746907, 0.46799168,
            0.49864838, 0.5260349,
            0.49864838, 0.5260349,
            0.6046417, 0.474098,
            0.5689547, 0.59760743,
            0.6046417, 0.474098,
            0.6358642, 0.47625053,
            0.5689547, 0.59760743,
            0.30334282, 0.46032065,
            0.3315585, 0.44660738,
            0.35930577, 0.47882324,
            0.3315585, 0.44660738,
            0.39938748, 0.4509739,
            0.35930577, 0.47882324,
            0.39938748, 0.4509739,
            0.35930577, 0.47882324,
            0.39058545, 0.47617722,
            0.39938748, 0.4509739,
            0.42051288, 0.46920142,
            0.39058545, 0.47617722,
            0.5746907, 0.46799168,
            0.5946012, 0.45003018,
            0.6046417, 0.474098,
            0.6046417, 0.474098,
            0.5946012, 0.45003018,
            0.6608124, 0.44407403,
            0.6608124, 0.44407403,
            0.6046417, 0.474098,
            0.6358642, 0.47625053,
            0.6608124, 0.44407403,
            0.6897904, 0.45710346,
            0.6358642, 0.47625053,
            0.30334282, 0.46032065,
            0.25868708, 0.4058877,
            0.29358795, 0.37662005,
            0.30334282, 0.46032065,
            0.3315585, 0.44660738,
            0.29358795, 0.37662005,
            0.29358795, 0.37662005,
            0.3315585, 0.44660738,
            0.33767447, 0.36920527,
            0.33767447, 0.36920527,
            0.3315585, 0.44660738,
            0.39938748, 0.4509739,
            0.33767447, 0.36920527,
            0.38307145, 0.37144172,
            0.39938748, 0.4509739,
            0.39938748, 0.4509739,
            0.42051288, 0.46920142,
            0.38307145, 0.37144172,
            0.42051288, 0.46920142,
            0.38307145, 0.37144172,
            0.427138, 0.37973022,
            0.427138, 0.37973022,
            0.42051288, 0.46920142,
            0.49715194, 0.4568397,
            0.427138, 0.37973022,
            0.56077063, 0.37877172,
            0.49715194, 0.4568397,
            0.56077063, 0.37877172,
            0.5746907, 0.46799168,
            0.49715194, 0.4568397,
            0.56077063, 0.37877172,
            0.60419244, 0.37003294,
            0.5746907, 0.46799168,
            0.5746907, 0.46799168,
            0.5946012, 0.45003018,
            0.60419244, 0.37003294,
            0.60419244, 0.37003294,
            0.6493947, 0.36721912,
            0.5946012, 0.45003018,
            0.6493947, 0.36721912,
            0.5946012, 0.45003018,
            0.6608124, 0.44407403,
            0.6493947, 0.36721912,
            0.6940221, 0.37389562,
            0.6608124, 0.44407403,
            0.6608124, 0.44407403,
            0.6897904, 0.45710346,
            0.6940221, 0.37389562,
            0.6897904, 0.45710346,
            0.6940221, 0.37389562,
            0.7306584, 0.40203285,
            0.23013929, 0.4530727,
            0.25868708, 0.4058877,
            0.30334282, 0.46032065,
            0.23013929, 0.4530727,
            0.30334282, 0.46032065,
            0.23405781, 0.5288112,
            0.23405781, 0.5288112,
            0.30334282, 0.46032065,
            0.35930577, 0.47882324,
            0.23405781, 0.5288112,
            0.35930577, 0.47882324,
            0.43165106, 0.5992205,
            0.23405781, 0.5288112,
            0.43165106, 0.5992205,
            0.25671157, 0.6030855,
            0.25671157, 0.6030855,
            0.43165106, 0.5992205,
            0.29855677, 0.67327094,
            0.29855677, 0.67327094,
            0.43165106, 0.5992205,
            0.31999028, 0.6940809,
            0.31999028, 0.6940809,
            0.43165106, 0.5992205,
            0.39419416, 0.66753787,
            0.31999028, 0.6940809,
            0.39419416, 0.66753787,
            0.34401232, 0.71351486,
            0.34401232, 0.71351486,
            0.39419416, 0.66753787,
            0.4242607, 0.6861598,
            0.34401232, 0.71351486,
            0.4242607, 0.6861598,
            0.39815298, 0.7485821,
            0.39815298, 0.7485821,
            0.4242607, 0.6861598,
            0.4601879, 0.70032114,
            0.39815298, 0.7485821,
            0.4601879, 0.70032114,
            0.430026, 0.76153,
            0.430026, 0.76153,
            0.4601879, 0.70032114,
            0.50156367, 0.7042073,
            0.430026, 0.76153,
            0.50298876, 0.77115774,
            0.50156367, 0.7042073,
            0.50156367, 0.7042073,
            0.50298876, 0.77115774,
            0.5754174, 0.7596632,
            0.5754174, 0.7596632,
            0.50156367, 0.7042073,
            0.54266816, 0.6995855,
            0.5754174, 0.7596632,
            0.54266816, 0.6995855,
            0.6065784, 0.74613136,
            0.6065784, 0.74613136,
            0.57858366, 0.68422794,
            0.54266816, 0.6995855,
            0.57858366, 0.68422794,
            0.6065784, 0.74613136,
            0.660104, 0.7108921,
            0.660104, 0.7108921,
            0.57858366, 0.68422794,
            0.6084551, 0.6652478,
            0.6084551, 0.6652478,
            0.68389857, 0.6914308,
            0.660104, 0.7108921,
            0.68389857, 0.6914308,
            0.6084551, 0.6652478,
            0.5689547, 0.59760743,
            0.68389857, 0.6914308,
            0.70486104, 0.6707506,
            0.5689547, 0.59760743,
            0.70486104, 0.6707506,
            0.7449076, 0.60070807,
            0.5689547, 0.59760743,
            0.70486104, 0.6707506,
            0.7449076, 0.60070807,
            0.5689547, 0.59760743,
            0.7449076, 0.60070807,
            0.7663105, 0.5011876,
            0.5689547, 0.59760743,
            0.7663105, 0.5011876,
            0.5689547, 0.59760743,
            0.6358642, 0.47625053,
            0.6358642, 0.47625053,
            0.6897904, 0.45710346,
            0.7663105, 0.5011876,
            0.6897904, 0.45710346,
            0.765381, 0.45078963,
            0.7663105, 0.5011876,
            0.765381, 0.45078963,
            0.6897904, 0.45710346,
            0.7306584, 0.40203285
    };

    /**
     * Frame texture coordinates per mesh vertex: 588 floats, refilled by glProcess on each draw.
     */
    float[] faceOneTexCoords;

    /**
     * Clip-space position per mesh vertex: 588 floats, copied unchanged from the face points on
     * each draw.
     */
    float[] faceOnePositions;

    /**
     * Float copy of maskcoor, refilled on each draw.
     */
    float[] maskTexCoords;

    /**
     * Flat x,y point array of the first face, taken from the latest event. The highest mesh index
     * is 103, which reads elements 206 and 207, so the array must hold at least 104 points.
     */
    float[] faceOnePoints;

    float alpha = 0.0f;

    /**
     * Path handed to TextureManager when the mask texture is loaded; it stays null when the
     * no-argument constructor is used.
     */
    String maskTexturePath = null;

    /**
     * Leaves maskTexturePath null, so the first draw asks TextureManager for a null path.
     */
    public FaceMaskFilter() {
    }

    /**
     * Only stores the path. The texture is fetched later in glProcess, where a GL context is
     * current.
     */
    public FaceMaskFilter(String maskTexturePath) {
        this.maskTexturePath = maskTexturePath;
    }

    @Override
    public int glInit() {
        programId = GlUtils.createProgram("assets://glsl/faceMask.vert", "assets://glsl/faceMask.frag");
        // Attribute and uniform names must match the declarations in faceMask.vert and
        // faceMask.frag, or the lookups return -1.
        attr_position = GLES20.glGetAttribLocation(programId, "position");
        attr_inputTextureCoordinate = GLES20.glGetAttribLocation(programId, "inputTextureCoordinate");
        attr_inputTextureCoordinate2 = GLES20.glGetAttribLocation(programId, "inputTextureCoordinate2");
        uniform_inputImageTexture = GLES20.glGetUniformLocation(programId, "inputImageTexture");
        uniform_inputImageTexture2 = GLES20.glGetUniformLocation(programId, "inputImageTexture2");
        uniform_inputImageTexture3 = GLES20.glGetUniformLocation(programId, "inputImageTexture3");

        uniform_alpha = GLES20.glGetUniformLocation(programId, "alpha");
        // Each array is sized once for the whole mesh, 98 * 3 * 2 = 588 floats, and reused on
        // every frame. glProcess writes into these arrays and will fail if glInit has not run.
        faceOneTexCoords = new float[triangle_count * 3 * 2];
        faceOnePositions = new float[triangle_count * 3 * 2];
        maskTexCoords = new float[triangle_count * 3 * 2];
        return 0;
    }

    @Override
    public void onEvent(FalconEvent event) {
        this.event = event;
        // Every event replaces the stored event, so a later event with no faces stops drawing even
        // though faceOnePoints keeps the old points.
        result = event.detectResult;
        // faceOnePoints changes only when at least one face is found. Only the first face is
        // masked, and any further faces are ignored.
        if (event.detectResult != null && event.detectResult.faceCount > 0) {
            faceOnePoints = event.detectResult.faces[0].points;
        }
    }

    @Override
    public void dispose() {
        // The texture exists only after a draw that had a face, so it may still be null here.
        if (maskTexture != null) {
            maskTexture.dispose();
        }
    }

    @Override
    public void glProcess(Texture sourceTexture, int width, int height, int textureID) {
        // The guard reads the same event that onEvent took faceOnePoints from. Whenever drawing
        // proceeds, faceOnePoints therefore comes from this event's first face and is never null.
        if (event == null || event.detectResult == null || event.detectResult.faceCount <= 0) {
            return;
        }

        // The flag is set before the lookup, so the lookup runs at most once for the life of this
        // filter, whatever it returns.
        if (!maskTextureFetched) {
            maskTextureFetched = true;
            maskTexture = TextureManager.getInstance().get(maskTexturePath);
        }

        // sourceTexture.bind() here and unBind() at the end bracket the whole draw.
        sourceTexture.bind();
        GLES20.glUseProgram(programId);
        GLES20.glEnableVertexAttribArray(attr_position);

        // The mesh as 294 indices, read in triples: each triple is one triangle. Each value picks
        // a point pair from faceOnePoints; index i reads x at 2i and y at 2i+1. Vertices are not
        // shared between triangles, so a point used by several triangles appears several times.
        // The array is rebuilt on every call.
        int[] triangleIndices = new int[triangle_count * 3];
        triangleIndices[0] = 95;
        triangleIndices[1] = 94;
        triangleIndices[2] = 102;
        triangleIndices[3] = 102;
        triangleIndices[4] = 93;
        triangleIndices[5] = 94;
        triangleIndices[6] = 102;
        triangleIndices[7] = 92;
        triangleIndices[8] = 93;
        triangleIndices[9] = 102;
        triangleIndices[10] = 101;
        triangleIndices[11] = 92;
        triangleIndices[12] = 101;
        triangleIndices[13] = 91;
        triangleIndices[14] = 92;
        triangleIndices[15] = 101;
        triangleIndices[16] = 90;
        triangleIndices[17] = 91;
        triangleIndices[18] = 90;
        triangleIndices[19] = 89;
        triangleIndices[20] = 99;
        triangleIndices[21] = 98;
        triangleIndices[22] = 89;
        triangleIndices[23] = 99;
        triangleIndices[24] = 89;
        triangleIndices[25] = 88;
        triangleIndices[26] = 98;
        triangleIndices[27] = 98;
        triangleIndices[28] = 88;
        triangleIndices[29] = 87;
        triangleIndices[30] = 98;
        triangleIndices[31] = 87;
        triangleIndices[32] = 86;
        triangleIndices[33] = 86;
        triangleIndices[34] = 97;
        triangleIndices[35] = 98;
        triangleIndices[36] = 85;
        triangleIndices[37] = 86;
        triangleIndices[38] = 97;
        triangleIndices[39] = 84;
        triangleIndices[40] = 85;
        triangleIndices[41] = 97;
        triangleIndices[42] = 84;
        triangleIndices[43] = 95;
        triangleIndices[44] = 103;
        triangleIndices[45] = 103;
        triangleIndices[46] = 95;
        triangleIndices[47] = 102;
        triangleIndices[48] = 85;
        triangleIndices[49] = 86;
        triangleIndices[50] = 47;
        triangleIndices[51] = 86;
        triangleIndices[52] = 47;
        triangleIndices[53] = 48;
        triangleIndices[54] = 48;
        triangleIndices[55] = 87;
        triangleIndices[56] = 86;
        triangleIndices[57] = 48;
        triangleIndices[58] = 49;
        triangleIndices[59] = 87;
        triangleIndices[60] = 49;
        triangleIndices[61] = 87;
        triangleIndices[62] = 88;
        triangleIndices[63] = 49;
        triangleIndices[64] = 50;
        triangleIndices[65] = 88;
        triangleIndices[66] = 50;
        triangleIndices[67] = 88;
        triangleIndices[68] = 89;
        triangleIndices[69] = 89;
        triangleIndices[70] = 50;
        triangleIndices[71] = 51;
        triangleIndices[72] = 84;
        triangleIndices[73] = 85;
        triangleIndices[74] = 47;
        triangleIndices[75] = 51;
        triangleIndices[76] = 89;
        triangleIndices[77] = 90;
        triangleIndices[78] = 47;
        triangleIndices[79] = 48;
        triangleIndices[80] = 46;
        triangleIndices[81] = 46;
        triangleIndices[82] = 49;
        triangleIndices[83] = 48;
        triangleIndices[84] = 46;
        triangleIndices[85] = 49;
        triangleIndices[86] = 50;
        triangleIndices[87] = 46;
        triangleIndices[88] = 51;
        triangleIndices[89] = 50;
        triangleIndices[90] = 45;
        triangleIndices[91] = 46;
        triangleIndices[92] = 47;
        triangleIndices[93] = 45;
        triangleIndices[94] = 46;
        triangleIndices[95] = 51;
        triangleIndices[96] = 47;
        triangleIndices[97] = 73;
        triangleIndices[98] = 56;
        triangleIndices[99] = 56;
        triangleIndices[100] = 45;
        triangleIndices[101] = 47;
        triangleIndices[102] = 56;
        triangleIndices[103] = 55;
        triangleIndices[104] = 45;
        triangleIndices[105] = 55;
        triangleIndices[106] = 44;
        triangleIndices[107] = 45;
        triangleIndices[108] = 55;
        triangleIndices[109] = 43;
        triangleIndices[110] = 44;
        triangleIndices[111] = 43;
        triangleIndices[112] = 44;
        triangleIndices[113] = 58;
        triangleIndices[114] = 44;
        triangleIndices[115] = 58;
        triangleIndices[116] = 45;
        triangleIndices[117] = 63;
        triangleIndices[118] = 58;
        triangleIndices[119] = 45;
        triangleIndices[120] = 45;
        triangleIndices[121] = 63;
        triangleIndices[122] = 51;
        triangleIndices[123] = 63;
        triangleIndices[124] = 76;
        triangleIndices[125] = 51;
        triangleIndices[126] = 52;
        triangleIndices[127] = 53;
        triangleIndices[128] = 73;
        triangleIndices[129] = 53;
        triangleIndices[130] = 54;
        triangleIndices[131] = 73;
        triangleIndices[132] = 54;
        triangleIndices[133] = 73;
        triangleIndices[134] = 56;
        triangleIndices[135] = 54;
        triangleIndices[136] = 55;
        triangleIndices[137] = 56;
        triangleIndices[138] = 58;
        triangleIndices[139] = 59;
        triangleIndices[140] = 63;
        triangleIndices[141] = 63;
        triangleIndices[142] = 59;
        triangleIndices[143] = 60;
        triangleIndices[144] = 60;
        triangleIndices[145] = 63;
        triangleIndices[146] = 76;
        triangleIndices[147] = 60;
        triangleIndices[148] = 61;
        triangleIndices[149] = 76;
        triangleIndices[150] = 52;
        triangleIndices[151] = 33;
        triangleIndices[152] = 34;
        triangleIndices[153] = 52;
        triangleIndices[154] = 53;
        triangleIndices[155] = 34;
        triangleIndices[156] = 34;
        triangleIndices[157] = 53;
        triangleIndices[158] = 35;
        triangleIndices[159] = 35;
        triangleIndices[160] = 53;
        triangleIndices[161] = 54;
        triangleIndices[162] = 35;
        triangleIndices[163] = 36;
        triangleIndices[164] = 54;
        triangleIndices[165] = 54;
        triangleIndices[166] = 55;
        triangleIndices[167] = 36;
        triangleIndices[168] = 55;
        triangleIndices[169] = 36;
        triangleIndices[170] = 37;
        triangleIndices[171] = 37;
        triangleIndices[172] = 55;
        triangleIndices[173] = 43;
        triangleIndices[174] = 37;
        triangleIndices[175] = 38;
        triangleIndices[176] = 43;
        triangleIndices[177] = 38;
        triangleIndices[178] = 58;
        triangleIndices[179] = 43;
        triangleIndices[180] = 38;
        triangleIndices[181] = 39;
        triangleIndices[182] = 58;
        triangleIndices[183] = 58;
        triangleIndices[184] = 59;
        triangleIndices[185] = 39;
        triangleIndices[186] = 39;
        triangleIndices[187] = 40;
        triangleIndices[188] = 59;
        triangleIndices[189] = 40;
        triangleIndices[190] = 59;
        triangleIndices[191] = 60;
        triangleIndices[192] = 40;
        triangleIndices[193] = 41;
        triangleIndices[194] = 60;
        triangleIndices[195] = 60;
        triangleIndices[196] = 61;
        triangleIndices[197] = 41;
        triangleIndices[198] = 61;
        triangleIndices[199] = 41;
        triangleIndices[200] = 42;
        triangleIndices[201] = 0;
        triangleIndices[202] = 33;
        triangleIndices[203] = 52;
        triangleIndices[204] = 0;
        triangleIndices[205] = 52;
        triangleIndices[206] = 3;
        triangleIndices[207] = 3;
        triangleIndices[208] = 52;
        triangleIndices[209] = 73;
        triangleIndices[210] = 3;
        triangleIndices[211] = 73;
        triangleIndices[212] = 47;
        triangleIndices[213] = 3;
        triangleIndices[214] = 47;
        triangleIndices[215] = 6;
        triangleIndices[216] = 6;
        triangleIndices[217] = 47;
        triangleIndices[218] = 9;
        triangleIndices[219] = 9;
        triangleIndices[220] = 47;
        triangleIndices[221] = 10;
        triangleIndices[222] = 10;
        triangleIndices[223] = 47;
        triangleIndices[224] = 84;
        triangleIndices[225] = 10;
        triangleIndices[226] = 84;
        triangleIndices[227] = 11;
        triangleIndices[228] = 11;
        triangleIndices[229] = 84;
        triangleIndices[230] = 95;
        triangleIndices[231] = 11;
        triangleIndices[232] = 95;
        triangleIndices[233] = 13;
        triangleIndices[234] = 13;
        triangleIndices[235] = 95;
        triangleIndices[236] = 94;
        triangleIndices[237] = 13;
        triangleIndices[238] = 94;
        triangleIndices[239] = 14;
        triangleIndices[240] = 14;
        triangleIndices[241] = 94;
        triangleIndices[242] = 93;
        triangleIndices[243] = 14;
        triangleIndices[244] = 16;
        triangleIndices[245] = 93;
        triangleIndices[246] = 93;
        triangleIndices[247] = 16;
        triangleIndices[248] = 18;
        triangleIndices[249] = 18;
        triangleIndices[250] = 93;
        triangleIndices[251] = 92;
        triangleIndices[252] = 18;
        triangleIndices[253] = 92;
        triangleIndices[254] = 19;
        triangleIndices[255] = 19;
        triangleIndices[256] = 91;
        triangleIndices[257] = 92;
        triangleIndices[258] = 91;
        triangleIndices[259] = 19;
        triangleIndices[260] = 21;
        triangleIndices[261] = 21;
        triangleIndices[262] = 91;
        triangleIndices[263] = 90;
        triangleIndices[264] = 90;
        triangleIndices[265] = 22;
        triangleIndices[266] = 21;
        triangleIndices[267] = 22;
        triangleIndices[268] = 90;
        triangleIndices[269] = 51;
        triangleIndices[270] = 22;
        triangleIndices[271] = 23;
        triangleIndices[272] = 51;
        triangleIndices[273] = 23;
        triangleIndices[274] = 26;
        triangleIndices[275] = 51;
        triangleIndices[276] = 23;
        triangleIndices[277] = 26;
        triangleIndices[278] = 51;
        triangleIndices[279] = 26;
        triangleIndices[280] = 30;
        triangleIndices[281] = 51;
        triangleIndices[282] = 30;
        triangleIndices[283] = 51;
        triangleIndices[284] = 76;
        triangleIndices[285] = 76;
        triangleIndices[286] = 61;
        triangleIndices[287] = 30;
        triangleIndices[288] = 61;
        triangleIndices[289] = 32;
        triangleIndices[290] = 30;
        triangleIndices[291] = 32;
        triangleIndices[292] = 61;
        triangleIndices[293] = 42;
        // Maps each point from clip space, -1 to 1, to texture space, 0 to 1, using (p + 1) / 2.
        // For example, vertex 0 uses point 95: its x, at faceOnePoints[190], of -0.5 becomes 0.25,
        // and 1 becomes 1. The drawn vertex therefore samples the frame at its own location.
        for (int ik = 0; ik < triangle_count * 3; ik++) {
            faceOneTexCoords[ik * 2] = (faceOnePoints[triangleIndices[ik] * 2] + 1) / 2;
            faceOneTexCoords[ik * 2 + 1] = (faceOnePoints[triangleIndices[ik] * 2 + 1] + 1) / 2;
        }
        // Positions use the same points without change. The point array is treated as already
        // being in clip-space coordinates.
        for (int ik = 0; ik < triangle_count * 3; ik++) {
            faceOnePositions[ik * 2] = faceOnePoints[triangleIndices[ik] * 2];
            faceOnePositions[ik * 2 + 1] = faceOnePoints[triangleIndices[ik] * 2 + 1];
        }
        // Narrows the static double table to float for GL. Vertex 0 gets (0.4242607, 0.6861598),
        // whatever the face points are.
        for (int ik = 0; ik < triangle_count * 3; ik++) {
            maskTexCoords[ik * 2] = (float) (maskcoor[ik * 2]);
            maskTexCoords[ik * 2 + 1] = (float) (maskcoor[ik * 2 + 1]);
        }

        GLES20.glEnableVertexAttribArray(attr_position);
        // Each genFloatBuffer call allocates a new direct buffer, so every draw allocates three of
        // them.
        GLES20.glVertexAttribPointer(attr_position, 2, GLES20.GL_FLOAT, false, 0, genFloatBuffer(faceOnePositions));

        GLES20.glEnableVertexAttribArray(attr_inputTextureCoordinate);
        GLES20.glVertexAttribPointer(attr_inputTextureCoordinate, 2, GLES20.GL_FLOAT, false, 0, genFloatBuffer(faceOneTexCoords));

        GLES20.glEnableVertexAttribArray(attr_inputTextureCoordinate2);
        GLES20.glVertexAttribPointer(attr_inputTextureCoordinate2, 2, GLES20.GL_FLOAT, false, 0, genFloatBuffer(maskTexCoords));

        // The frame texture goes on unit 1, matching the value given to uniform_inputImageTexture
        // below.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureID);

        // The mask goes on unit 3, matching the value given to uniform_inputImageTexture3 below.
        maskTexture.bind(3);

        // A sampler uniform holds a texture unit number, not a texture id. These numbers must stay
        // in step with the units used above.
        GLES20.glUniform1i(uniform_inputImageTexture, 1);
        GLES20.glUniform1i(uniform_inputImageTexture3, 3);

        GLES20.glUniform1f(uniform_alpha, 0.6f);

        // Blending is turned on before the draw so the mask can combine with what is already in
        // the target. The blend function is not set here, so the current one applies.
        GLES20.glEnable(GLES20.GL_BLEND);
        // Draws 294 vertices with no index buffer. Each triangle therefore takes three consecutive
        // entries from each attribute array.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, triangle_count * 3);
        // Only the position attribute is disabled here. The two texture-coordinate attributes stay
        // enabled after the draw.
        GLES20.glDisableVertexAttribArray(attr_position);
        sourceTexture.unBind();
    }


    /**
     * Packs a float array into a direct buffer in native byte order, 4 bytes per float, which
     * GLES20 needs for client-side vertex data. The position is reset to 0 so GL reads from the
     * first value rather than from the end where put left it.
     */
    public static FloatBuffer genFloatBuffer(final float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(4 * values.length)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }


    /**
     * Reads a w by h area from the bottom-left of the current framebuffer into an RGB_565 Bitmap.
     * The bitmap is flipped upright and has its colour channels corrected, then it is also written
     * to a file through saveImage.
     */
    public Bitmap ReadBitmap(int w, int h) {
        // Four bytes per pixel, matching GL_RGBA with GL_UNSIGNED_BYTE.
        ByteBuffer buffer = ByteBuffer
                .allocateDirect(w * h * 4);
        buffer.order(ByteOrder.nativeOrder());
        GLES20.glReadPixels(0, 0, w, h, GLES20.GL_RGBA,
                GLES20.GL_UNSIGNED_BYTE, buffer);
        int pix[] = new int[w * h];
        // Each pixel's R, G, B, A bytes are reinterpreted as one int in native order. On a
        // little-endian device this gives 0xAABBGGRR, and Bitmap reads that as ARGB, so red and
        // blue arrive swapped.
        buffer.asIntBuffer().get(pix);

        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
        // GL returns rows from the bottom up. An offset of w*h - w starts at the last row read,
        // and a stride of -w steps upward. For example, with w = 4 and h = 3, bitmap row 0 takes
        // pix[8..11], the top row on screen.
        bitmap.setPixels(pix, (w * h) - w, -w, 0, 0, w, h);
        // The 16-bit pixels are copied out so the red and blue fields can be fixed by hand.
        short sBuffer[] = new short[w * h];
        ShortBuffer sb = ShortBuffer.wrap(sBuffer);
        bitmap.copyPixelsToBuffer(sb);

        // Making created bitmap (from OpenGL points) compatible with
        // Android bitmap

        for (int i = 0; i < w * h; ++i) {
            short v = sBuffer[i];
            // Swaps the 5-bit fields at bits 0-4 and bits 11-15 and leaves the 6-bit green field
            // at bits 5-10 alone, undoing the swap described above. For example, GL pure red is
            // read as blue, 0x001F, and becomes 0xF800. The mask 0xf800 clears the sign bits that
            // appear when the short is widened to int, so the right shift brings in no extra bits.
            sBuffer[i] = (short) (((v & 0x1f) << 11) | (v & 0x7e0) | ((v & 0xf800) >> 11));
        }
        // copyPixelsToBuffer advanced the buffer's position, so it is rewound before the pixels
        // are written back.
        sb.rewind();
        bitmap.copyPixelsFromBuffer(sb);
        // Every call overwrites the same file.
        saveImage(bitmap);
        return bitmap;
    }


    /**
     * Writes the bitmap as a PNG to a fixed path and replaces any earlier file there. I/O errors
     * are only printed; the caller never sees them.
     */
    public void saveImage(Bitmap bm) {
        File f = new File("/sdcard/save.png");
        try {
            FileOutputStream out = new FileOutputStream(f);
            bm.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }


    /**
     * Writes the string's bytes in the platform default charset to a fixed path and replaces any
     * earlier content. Any exception is printed and swallowed.
     */
    public static void saveFile(String point) {
        try {
            FileOutputStream outStream = null;
            String path = "/sdcard/point.txt";
            File file = new File(path);
            outStream = new FileOutputStream(file);
            outStream.write(point.getBytes());
            outStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
