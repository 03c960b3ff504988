/*
 * Feeds OBJ text to ObjLoader through an Input whose stream is replaced by an in-memory one, then
 * checks the flattened vertex array of the resulting Model. Each face corner becomes its own
 * vertex, so vertexCount and vertices follow the face list, not the v lines.
 */
package com.uc.falcon.source.loader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.uc.falcon.base.FalconException;
import com.uc.falcon.base.model.Input;
import com.uc.falcon.mesh.Model;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A quad face is fanned into two triangles with positions and flipped texture v per vertex. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ObjLoaderTest {
    @Test
    public void fansQuadIntoTrianglesWithTexCoords() {
        String obj = "v 0 0 0\nv 1 0 0\nv 1 1 0\nv 0 1 0\nvt 0 0\nvt 1 0\nvt 1 1\nvt 0 1\n"
                + "f 1/1 2/2 3/3 4/4\n";
        Input input = new Input("file:///m.obj");
        input.updateToStream(new ByteArrayInputStream(obj.getBytes()));
        Model model = new ObjLoader().load(input);

        // The quad is fanned from its first corner into (1,2,3) and (1,3,4): six corners of five
        // floats each, xyz then uv.
        assertEquals(6, model.vertexCount);
        // Two attributes, matching the five floats per vertex: position and texture coordinate.
        assertEquals(2, model.attributes.length);
        assertEquals(6, model.meshes[0].indices.length);
        float[] firstTriangle = new float[15];
        float[] secondTriangle = new float[15];
        System.arraycopy(model.vertices, 0, firstTriangle, 0, 15);
        System.arraycopy(model.vertices, 15, secondTriangle, 0, 15);
        // v is stored as 1 - v, so vt 0 0 becomes (0, 1) and vt 1 1 becomes (1, 0).
        assertArrayEquals(new float[]{0, 0, 0, 0, 1, 1, 0, 0, 1, 1, 1, 1, 0, 1, 0}, firstTriangle, 0f);
        assertArrayEquals(new float[]{0, 0, 0, 0, 1, 1, 1, 0, 1, 0, 0, 1, 0, 0, 0}, secondTriangle, 0f);
    }

    /** The registry keeps one loader, so a model that fails to parse must leave nothing behind. */
    @Test
    public void modelAfterABrokenOneHasOnlyItsOwnVertices() {
        ObjLoader loader = new ObjLoader();
        Input broken = new Input("file:///broken.obj");
        // The second v line has only two coordinates, which makes the load throw; the 5 5 5 read
        // before it must not reach the next load.
        broken.updateToStream(new ByteArrayInputStream("v 5 5 5\nv 1 1\n".getBytes()));
        try {
            loader.load(broken);
            fail();
        } catch (FalconException expected) {
        }
        Input input = new Input("file:///m.obj");
        input.updateToStream(new ByteArrayInputStream("v 0 0 0\nv 1 0 0\nv 1 1 0\nf 1 2 3\n".getBytes()));
        Model model = loader.load(input);

        // With 5 5 5 left over, face index 1 would resolve to it instead of 0 0 0.
        assertArrayEquals(new float[]{0, 0, 0, 1, 0, 0, 1, 1, 0}, model.vertices, 0f);
    }

    /** Vertex numbers past 32767 still name their own vertex. */
    @Test
    public void faceOfALargeModelUsesVerticesPast32767() {
        StringBuilder obj = new StringBuilder();
        // x equals each vertex's zero-based position, so x shows which vertex a face corner
        // picked.
        for (int i = 0; i < 32769; i++) {
            obj.append("v ").append(i).append(" 0 0\n");
        }
        obj.append("f 1 32768 32769\n");
        Input input = new Input("file:///big.obj");
        input.updateToStream(new ByteArrayInputStream(obj.toString().getBytes()));
        Model model = new ObjLoader().load(input);

        // Indices 32768 and 32769 must give x 32767 and 32768, past the largest signed 16-bit
        // value.
        assertArrayEquals(new float[]{0, 0, 0, 32767, 0, 0, 32768, 0, 0}, model.vertices, 0f);
    }

    /** A negative vertex number counts back from the last vertex read, -1 being that vertex. */
    @Test
    public void negativeIndicesCountBackFromTheLastVertex() {
        Input input = new Input("file:///m.obj");
        // Over three vertices, -3, -2 and -1 resolve to 1, 2 and 3.
        input.updateToStream(new ByteArrayInputStream("v 0 0 0\nv 1 0 0\nv 1 1 0\nf -3 -2 -1\n".getBytes()));
        Model model = new ObjLoader().load(input);

        assertArrayEquals(new float[]{0, 0, 0, 1, 0, 0, 1, 1, 0}, model.vertices, 0f);
    }
}
