package com.renveto.mdx.model;

import com.renveto.mdx.animation.MdxFloatTrack;
import com.renveto.mdx.animation.MdxVectorTrack;

import java.util.Objects;

import javax.annotation.Nullable;

import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * One geoset drawn with one material layer. Each vertex belongs to a matrix group, a list of bones
 * whose matrices are averaged to skin it. The arrays are shared, not copied: callers must not
 * change them.
 */
public final class MdxMesh {
    private final MdxMaterial material;
    private final float[] positions;
    private final float[] normals;
    private final float[] uvs;
    private final int[] triangles;
    private final int[] vertexGroups;
    private final int[][] matrixGroups;
    private final float geosetAlpha;
    private final Vector3f geosetColor;
    private final MdxFloatTrack geosetAlphaTrack;
    private final MdxVectorTrack geosetColorTrack;

    public MdxMesh(MdxMaterial material, float[] positions, float[] normals, float[] uvs, int[] triangles,
                   int[] vertexGroups, int[][] matrixGroups, float geosetAlpha, Vector3f geosetColor,
                   MdxFloatTrack geosetAlphaTrack, MdxVectorTrack geosetColorTrack) {
        this.material = Objects.requireNonNull(material, "material");
        // Every array length is checked against the position count. For example, 12 position
        // floats mean 4 vertices, so the mesh needs 12 normal floats, 8 uv floats and 4 vertex
        // groups. Triangles must come in whole sets of three.
        int vertices = positions.length / 3;
        if (positions.length % 3 != 0 || normals.length != positions.length || uvs.length != vertices * 2
                || vertexGroups.length != vertices || triangles.length % 3 != 0) {
            throw new IllegalArgumentException("Mesh arrays do not describe the same vertices");
        }
        // Checking every index here means a triangle never reads past the vertex arrays.
        for (int index : triangles) {
            if (index < 0 || index >= vertices) {
                throw new IllegalArgumentException("Triangle index out of range: " + index);
            }
        }
        // Only the group index is checked; the bone indices inside each group are taken as given.
        for (int group : vertexGroups) {
            if (group < 0 || group >= matrixGroups.length) {
                throw new IllegalArgumentException("Vertex group out of range: " + group);
            }
        }
        this.positions = positions;
        this.normals = normals;
        this.uvs = uvs;
        this.triangles = triangles;
        this.vertexGroups = vertexGroups;
        this.matrixGroups = matrixGroups;
        this.geosetAlpha = geosetAlpha;
        // The colour is copied, unlike the arrays, so later changes to the caller's vector do not
        // reach the mesh.
        this.geosetColor = new Vector3f(Objects.requireNonNull(geosetColor, "geosetColor"));
        this.geosetAlphaTrack = Objects.requireNonNull(geosetAlphaTrack, "geosetAlphaTrack");
        this.geosetColorTrack = Objects.requireNonNull(geosetColorTrack, "geosetColorTrack");
    }

    public MdxMaterial material() {
        return this.material;
    }

    /**
     * This equals positions.length / 3, which the constructor enforces.
     */
    public int vertexCount() {
        return this.vertexGroups.length;
    }

    /** x, y, z per vertex, in Minecraft axes. */
    public float[] positions() {
        return this.positions;
    }

    public float[] normals() {
        return this.normals;
    }

    /** u, v per vertex. */
    public float[] uvs() {
        return this.uvs;
    }

    /** Three vertex indices per triangle. */
    public int[] triangles() {
        return this.triangles;
    }

    /** The bone indices that skin a vertex. */
    public int[] bonesOf(int vertex) {
        // An out-of-range vertex throws ArrayIndexOutOfBoundsException. The returned array is the
        // shared group, so callers must not change it.
        return this.matrixGroups[this.vertexGroups[vertex]];
    }

    /** Multiplies the alpha by the geoset animation's alpha at the frame (its static alpha without a key). */
    public void applyGeosetAlpha(@Nullable MdxSequence sequence, float sequenceTimeMillis, float globalTimeMillis, Vector4f color) {
        // Multiplying keeps the layer alpha: a layer alpha of 0.5 with a geoset alpha of 0.4 gives
        // 0.2.
        color.w *= this.geosetAlphaTrack.sample(sequence, sequenceTimeMillis, globalTimeMillis, this.geosetAlpha);
    }

    /** Multiplies the colour by the geoset animation's colour at the frame (its static colour without a key). */
    public void applyGeosetColor(@Nullable MdxSequence sequence, float sequenceTimeMillis, float globalTimeMillis,
                                 Vector4f color, Vector3f scratch) {
        // scratch is overwritten with the sampled colour. color.w is left alone.
        this.geosetColorTrack.sample(sequence, sequenceTimeMillis, globalTimeMillis, this.geosetColor, scratch);
        color.x *= scratch.x;
        color.y *= scratch.y;
        color.z *= scratch.z;
    }
}
