// Stand-in for the host's com.mojang.blaze3d.vertex.BufferBuilder (Minecraft is not served by any registry); only the members this mod calls.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Collects vertices in the given mode and format, reserving each vertex's bytes in the arena.
 * Every element of the format must be set before the next vertex starts or build() is called.
 */
public class BufferBuilder implements VertexConsumer {
    private static final String[] ELEMENTS = {"Position", "Color", "UV0", "UV1", "UV2", "Normal"};
    private static final int POSITION = 0, COLOR = 1, UV0 = 2, UV1 = 3, UV2 = 4, NORMAL = 5;

    private final ByteBufferBuilder buffer;
    private final VertexFormat.Mode mode;
    private final VertexFormat format;
    private final boolean[] inFormat = new boolean[ELEMENTS.length];
    private final List<MeshData.Vertex> vertices = new ArrayList<>();
    private boolean building = true;
    private boolean hasVertex;
    private final boolean[] set = new boolean[ELEMENTS.length];
    private float x, y, z, u, v, normalX, normalY, normalZ;
    private int red, green, blue, alpha, overlay, light;

    public BufferBuilder(ByteBufferBuilder buffer, VertexFormat.Mode mode, VertexFormat format) {
        this.buffer = buffer;
        this.mode = mode;
        this.format = format;
        for (int i = 0; i < ELEMENTS.length; i++) {
            inFormat[i] = format.getElementAttributeNames().contains(ELEMENTS[i]);
        }
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        if (!building) {
            throw new IllegalStateException("Not building!");
        }
        endVertex();
        // Only reserves the format's vertex size in the arena and writes nothing into it; the
        // values are kept in the vertex list instead, whereas Minecraft's BufferBuilder writes
        // each element into that reserved memory.
        buffer.reserve(format.getVertexSize());
        hasVertex = true;
        this.x = x;
        this.y = y;
        this.z = z;
        this.u = this.v = this.normalX = this.normalY = this.normalZ = 0.0F;
        this.red = this.green = this.blue = this.alpha = this.overlay = this.light = 0;
        java.util.Arrays.fill(set, false);
        set[POSITION] = true;
        return this;
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        if (element(COLOR)) {
            this.red = red;
            this.green = green;
            this.blue = blue;
            this.alpha = alpha;
        }
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        if (element(UV0)) {
            this.u = u;
            this.v = v;
        }
        return this;
    }

    @Override
    public VertexConsumer setOverlay(int packedOverlay) {
        if (element(UV1)) {
            this.overlay = packedOverlay;
        }
        return this;
    }

    @Override
    public VertexConsumer setLight(int packedLight) {
        if (element(UV2)) {
            this.light = packedLight;
        }
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        if (element(NORMAL)) {
            this.normalX = x;
            this.normalY = y;
            this.normalZ = z;
        }
        return this;
    }

    /** Finishes building: the collected vertices as MeshData, or null when none were added. */
    @Nullable
    public MeshData build() {
        if (!building) {
            throw new IllegalStateException("Not building!");
        }
        endVertex();
        building = false;
        if (vertices.isEmpty()) {
            return null;
        }
        ByteBufferBuilder.Result result = buffer.build();
        return result == null ? null : new MeshData(result, vertices, format, mode);
    }

    /** Marks the element set; false when the format has no such element, which ignores the value. */
    private boolean element(int index) {
        if (!hasVertex) {
            throw new IllegalStateException("Not building!");
        }
        set[index] = true;
        return inFormat[index];
    }

    private void endVertex() {
        if (!hasVertex) {
            return;
        }
        StringBuilder missing = new StringBuilder();
        for (int i = 0; i < ELEMENTS.length; i++) {
            if (inFormat[i] && !set[i]) {
                missing.append(missing.length() == 0 ? "" : ", ").append(ELEMENTS[i]);
            }
        }
        if (missing.length() > 0) {
            throw new IllegalStateException("Missing elements in vertex: " + missing);
        }
        vertices.add(new MeshData.Vertex(x, y, z, red, green, blue, alpha, u, v, overlay, light, normalX, normalY, normalZ));
        hasVertex = false;
    }
}
