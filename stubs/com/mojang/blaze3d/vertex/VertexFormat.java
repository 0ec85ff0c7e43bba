// Stand-in for the host's com.mojang.blaze3d.vertex.VertexFormat (Minecraft is not served by any registry); only the members this mod calls.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

/** Ordered named vertex elements and the byte size of one vertex. */
public class VertexFormat {
    private final List<String> elementNames;
    private final int vertexSize;

    private VertexFormat(List<String> elementNames, int vertexSize) {
        this.elementNames = List.copyOf(elementNames);
        this.vertexSize = vertexSize;
    }

    public static Builder builder() {
        return new Builder();
    }

    public List<String> getElementAttributeNames() {
        return elementNames;
    }

    public int getVertexSize() {
        return vertexSize;
    }

    @Override
    public String toString() {
        return "VertexFormat" + elementNames;
    }

    public static final class Builder {
        private final List<String> names = new ArrayList<>();
        private int size;

        public Builder add(String name, int byteSize) {
            names.add(name);
            size += byteSize;
            return this;
        }

        public Builder padding(int bytes) {
            size += bytes;
            return this;
        }

        public VertexFormat build() {
            return new VertexFormat(names, size);
        }
    }

    public enum Mode {
        LINES(2, 2, false),
        LINE_STRIP(2, 1, true),
        DEBUG_LINES(2, 2, false),
        DEBUG_LINE_STRIP(2, 1, true),
        TRIANGLES(3, 3, false),
        TRIANGLE_STRIP(3, 1, true),
        TRIANGLE_FAN(3, 1, true),
        QUADS(4, 4, false);

        public final int primitiveLength;
        public final int primitiveStride;
        /** Strips and fans share vertices between primitives, so their batches cannot be merged. */
        public final boolean connectedPrimitives;

        Mode(int primitiveLength, int primitiveStride, boolean connectedPrimitives) {
            this.primitiveLength = primitiveLength;
            this.primitiveStride = primitiveStride;
            this.connectedPrimitives = connectedPrimitives;
        }
    }
}
