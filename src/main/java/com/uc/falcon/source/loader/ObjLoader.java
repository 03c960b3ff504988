/*
 * Parses a Wavefront OBJ text stream into a Model with interleaved, un-indexed vertex data and one
 * Mesh per material. load reads the stream line by line, adds positions, normals and texture
 * coordinates to shared lists, and records the indices of each face corner in the group for the
 * current material. An mtllib line makes loadMaterials read the companion material file.
 * buildModel then expands the recorded indices into one flat float array with sequential mesh
 * indices. The lists are instance state that is filled during a load and cleared afterwards, on
 * success or failure, so one instance must not parse two streams at once.
 */
package com.uc.falcon.source.loader;

import android.opengl.GLES20;

import com.uc.falcon.FalconManager;
import com.uc.falcon.base.FalconException;
import com.uc.falcon.base.InputTransformer;
import com.uc.falcon.base.model.Input;
import com.uc.falcon.mesh.Mesh;
import com.uc.falcon.mesh.MeshData;
import com.uc.falcon.mesh.Model;
import com.uc.falcon.mesh.VertexAttribute;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Only stream inputs are handled; any other Input type makes load return null rather than throw.
 */
public class ObjLoader implements InputTransformer<Model> {

    /**
     * Flat x, y, z triples in file order, so position n starts at offset n * 3.
     */
    private ArrayList<Float> vertices = new ArrayList<>();
    private ArrayList<Float> normals = new ArrayList<>();
    /**
     * Flat u, v pairs; the v value is stored flipped.
     */
    private ArrayList<Float> texCoords = new ArrayList<>();
    /**
     * Groups in the order they were first seen; this order becomes the mesh order and the vertex
     * order in the built model.
     */
    private ArrayList<ObjGroup> groups = new ArrayList<>();

    @Override
    public Model load(Input input) {
        if (input.getType() != Input.Type.STREAM)
            return null;
        BufferedReader reader = new BufferedReader(new InputStreamReader(input.getData()), 1024 * 4);
        String line;
        ArrayList<Integer> indices;
        ObjGroup last;
        HashMap<String, MeshData> materials = null;
        try {
            // Faces that appear before any usemtl line are collected in a group named "default".
            last = findGroup("default");
            while ((line = reader.readLine()) != null) {
                String[] values = line.split(" ");
                switch (values[0].toLowerCase()) {
                    case "v":
                        vertices.add(Float.parseFloat(values[1]));
                        vertices.add(Float.parseFloat(values[2]));
                        vertices.add(Float.parseFloat(values[3]));
                        break;
                    case "vn":
                        normals.add(Float.parseFloat(values[1]));
                        normals.add(Float.parseFloat(values[2]));
                        normals.add(Float.parseFloat(values[3]));
                        break;
                    case "vt":
                        texCoords.add(Float.parseFloat(values[1]));
                        // Stores 1 - v, so a file value of 0.25 becomes 0.75.
                        texCoords.add(1 - Float.parseFloat(values[2]));
                        break;
                    case "f":
                        // For each corner, indices receives the position index, then the texture
                        // index if the corner has one, then the normal index if it has one.
                        // buildModel reads them back in the same order.
                        indices = last.indices;
                        // fan triangulation around the first vertex: each pass moves on by one vertex
                        for (int i = 1; i < values.length - 2; i--) {
                            String[] parts = values[1].split("/");
                            indices.add(parseIndex(parts[0], vertices.size() / 3));
                            last.vertexCount++;
                            if (parts.length > 1 && parts[1].length() > 0) {
                                // The texture and normal flags apply to the whole group but are
                                // set only from the first corner of each triangle.
                                last.hasTexCoords = true;
                                indices.add(parseIndex(parts[1], texCoords.size() / 2));
                            }
                            if (parts.length > 2) {
                                last.hasNormals = true;
                                indices.add(parseIndex(parts[2], normals.size() / 3));
                            }
                            parts = values[++i].split("/");
                            indices.add(parseIndex(parts[0], vertices.size() / 3));
                            last.vertexCount++;
                            if (parts.length > 1 && parts[1].length() > 0) {
                                indices.add(parseIndex(parts[1], texCoords.size() / 2));
                            }
                            if (parts.length > 2) {
                                indices.add(parseIndex(parts[2], normals.size() / 3));
                            }
                            parts = values[++i].split("/");
                            indices.add(parseIndex(parts[0], vertices.size() / 3));
                            last.vertexCount++;
                            if (parts.length > 1 && parts[1].length() > 0) {
                                indices.add(parseIndex(parts[1], texCoords.size() / 2));
                            }
                            if (parts.length > 2) {
                                indices.add(parseIndex(parts[2], normals.size() / 3));
                            }
                        }
                        break;
                    case "mtllib":
                        // Treats input.toString() as a path and resolves the material file next to
                        // it. For example, "models/car.obj" with "mtllib ./car.mtl" gives
                        // "models/car.mtl".
                        int index = input.toString().lastIndexOf("/");
                        String path = input.toString().substring(0, index + 1) + values[1].replaceFirst("\\./", "");
                        materials = loadMaterials(path);
                        break;
                    case "g":
                        break;
                    case "usemtl":
                        // Groups are keyed by material name, so separate runs of faces that use
                        // the same material merge into one mesh.
                        last = findGroup(values[1]);
                        last.materialName = values[1];
                        break;
                }
            }
            return buildModel(materials);
        } catch (Exception e) {
            vertices.clear();
            texCoords.clear();
            normals.clear();
            groups.clear();
            throw new FalconException("Analysis Obj " + input.toString() + " file failed：" + e.getMessage(), e);
        }
    }

    /**
     * Every face corner becomes its own vertex, laid out as position, then texture coordinate,
     * then normal. A group with 6 corners and both extras therefore takes 6 * 8 = 48 floats.
     */
    private Model buildModel(HashMap<String, MeshData> materials) {
        int numFloats = 0;
        int numVertices = 0;
        int vertexPos = 0;
        int attrIndex = 0;
        // The counter runs on across meshes, so each mesh's indices continue where the previous
        // mesh stopped, matching its slice of the shared vertex array.
        short indicesPos = 0;
        for (ObjGroup group : groups) {
            numVertices += group.vertexCount;
            numFloats += group.vertexCount * 3;
            if (group.hasNormals) {
                numFloats += group.vertexCount * 3;
            }
            if (group.hasTexCoords) {
                numFloats += group.vertexCount * 2;
            }
        }
        Model model = new Model();
        model.materials = materials;
        model.vertexCount = numVertices;
        model.vertices = new float[numFloats];
        // The attribute order of position, texture coordinate, normal matches the interleaving
        // order written below. Whether an optional attribute is present depends on the global
        // lists, not on each group.
        VertexAttribute[] attr = new VertexAttribute[1 + (texCoords.size() > 0 ? 1 : 0) + (normals.size() > 0 ? 1 : 0)];
        attr[attrIndex++] = new VertexAttribute(com.uc.falcon.graphics.gl.VertexAttribute.Position, 3);
        if (texCoords.size() > 0) {
            attr[attrIndex++] = new VertexAttribute(com.uc.falcon.graphics.gl.VertexAttribute.TextureCoordinate, 2);
        }
        if (normals.size() > 0) {
            attr[attrIndex++] = new VertexAttribute(com.uc.falcon.graphics.gl.VertexAttribute.Normal, 3);
        }
        model.attributes = attr;
        // one mesh for every group that received faces
        int meshCount = 0;
        for (ObjGroup objGroup : groups) {
            if (objGroup.indices.size() > 0) {
                meshCount++;
            }
        }
        model.meshes = new Mesh[meshCount];
        int meshIndex = 0;
        for (ObjGroup objGroup : groups) {
            if (objGroup.indices.size() > 0) {
                // k advances over one, two or three entries per corner, depending on the group's
                // texture and normal flags.
                for (int k = 0; k < objGroup.indices.size(); ) {
                    int index = objGroup.indices.get(k++) * 3;
                    model.vertices[vertexPos++] = vertices.get(index++);
                    model.vertices[vertexPos++] = vertices.get(index++);
                    model.vertices[vertexPos++] = vertices.get(index);
                    if (objGroup.hasTexCoords) {
                        index = objGroup.indices.get(k++) * 2;
                        model.vertices[vertexPos++] = texCoords.get(index++);
                        model.vertices[vertexPos++] = texCoords.get(index);
                    }
                    if (objGroup.hasNormals) {
                        index = objGroup.indices.get(k++) * 3;
                        model.vertices[vertexPos++] = normals.get(index++);
                        model.vertices[vertexPos++] = normals.get(index++);
                        model.vertices[vertexPos++] = normals.get(index);
                    }
                }
                Mesh mesh = new Mesh();
                mesh.name = objGroup.name;
                mesh.indices = new short[objGroup.vertexCount];
                mesh.drawMode = GLES20.GL_TRIANGLES;
                mesh.materialKey = objGroup.materialName;
                for (int k = 0; k < objGroup.vertexCount; k++) {
                    mesh.indices[k] = indicesPos++;
                }
                model.meshes[meshIndex++] = mesh;
            }
        }
        model.drawMode = GLES20.GL_TRIANGLES;
        // Clears the shared lists so the instance can parse another stream.
        vertices.clear();
        texCoords.clear();
        normals.clear();
        groups.clear();
        return model;
    }

    /**
     * Converts OBJ's 1-based indices to 0-based ones, and negative indices to offsets from the
     * current end of the list. "3" gives 2; "-1" with 10 elements so far gives 9; an empty value
     * gives 0.
     */
    private int parseIndex(String value, int arraySize) {
        if (value == null || value.length() == 0) {
            return 0;
        }
        int index = Integer.parseInt(value);
        if (index < 0) {
            return index + arraySize;
        } else {
            return index - 1;
        }
    }

    /**
     * Performs a linear search by exact name and creates and appends a new group when none
     * matches, so each name maps to a single group.
     */
    private ObjGroup findGroup(String name) {
        for (ObjGroup group : groups) {
            if (group.name.equals(name)) {
                return group;
            }
        }
        ObjGroup group = new ObjGroup(name);
        groups.add(group);
        return group;
    }

    /**
     * Texture paths in the material file are resolved against that file's own directory. Lines
     * starting with "#" are skipped.
     */
    private HashMap<String, MeshData> loadMaterials(String path) throws IOException {
        int i = path.lastIndexOf("/");
        String parent = path.substring(0, i + 1);
        InputStream in = FalconManager.resourceStorage.load(path, InputStream.class);
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        MeshData meshData = null;
        HashMap<String, MeshData> meshDataHashMap = new HashMap<>();
        String line = null;
        while ((line = reader.readLine()) != null) {
            if (line.startsWith("#"))
                continue;
            String[] value = line.split(" ");
            // The newmtl keyword is matched case-sensitively, and a repeated material name
            // replaces the earlier map entry.
            if ("newmtl".equals(value[0])) {
                meshData = new MeshData();
                meshData.name = value[1];
                meshDataHashMap.put(value[1], meshData);
                continue;
            }
            // Properties that appear before the first newmtl line are ignored. Property keywords
            // are compared in lower case, so "Kd" and "kd" both match.
            if (meshData != null) {
                switch (value[0].toLowerCase()) {
                    case "ka":
                        meshData.ambientColor = new float[]{
                                Float.parseFloat(value[1]),
                                Float.parseFloat(value[2]),
                                Float.parseFloat(value[3])
                        };
                        break;
                    case "kd":
                        meshData.diffuseColor = new float[]{
                                Float.parseFloat(value[1]),
                                Float.parseFloat(value[2]),
                                Float.parseFloat(value[3])
                        };
                        break;
                    case "ks":
                        meshData.specularColor = new float[]{
                                Float.parseFloat(value[1]),
                                Float.parseFloat(value[2]),
                                Float.parseFloat(value[3])
                        };
                        break;
                    case "map_kd":
                        meshData.texturePath = parent + value[1].replaceFirst("\\./", "");
                        break;
                }
            }
        }
        return meshDataHashMap;
    }

    /**
     * Holds the faces gathered for one material, along with the corner count that sizes its part
     * of the vertex array and its index array.
     */
    private class ObjGroup {

        String name;
        boolean hasNormals;
        boolean hasTexCoords;
        ArrayList<Integer> indices = new ArrayList<>();
        int vertexCount = 0;
        String materialName;

        ObjGroup(String name) {
            this.name = name;
        }
    }
}
