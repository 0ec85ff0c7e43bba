// Stand-in for the host's com.mojang.blaze3d.vertex.MeshData (Minecraft is not served by any registry); only the members this mod calls.
package com.mojang.blaze3d.vertex;

import java.util.List;

/** Finished geometry from a BufferBuilder: its vertices, format and mode, holding arena space until closed. */
public class MeshData implements AutoCloseable {
    private final ByteBufferBuilder.Result vertexBuffer;
    private final List<Vertex> vertices;
    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private boolean closed;

    public MeshData(ByteBufferBuilder.Result vertexBuffer, List<Vertex> vertices, VertexFormat format, VertexFormat.Mode mode) {
        this.vertexBuffer = vertexBuffer;
        this.vertices = List.copyOf(vertices);
        this.format = format;
        this.mode = mode;
    }

    public List<Vertex> vertices() {
        return vertices;
    }

    public int vertexCount() {
        return vertices.size();
    }

    public VertexFormat format() {
        return format;
    }

    public VertexFormat.Mode mode() {
        return mode;
    }

    public ByteBufferBuilder.Result vertexBuffer() {
        return vertexBuffer;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        if (!closed) {
            closed = true;
            vertexBuffer.close();
        }
    }

    /**
     * One vertex as given to the builder: position already transformed by the pose, color 0-255,
     * texture uv, packed overlay and light, and normal. Elements the format lacks stay zero.
     */
    public record Vertex(
            float x, float y, float z,
            int red, int green, int blue, int alpha,
            float u, float v,
            int overlay, int light,
            float normalX, float normalY, float normalZ) {
    }
}
