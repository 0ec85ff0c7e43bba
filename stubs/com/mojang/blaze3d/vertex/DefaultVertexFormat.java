// Stand-in for the host's com.mojang.blaze3d.vertex.DefaultVertexFormat (Minecraft is not served by any registry); only the members this mod calls.
package com.mojang.blaze3d.vertex;

public final class DefaultVertexFormat {
    /** Position, color, texture uv, overlay uv, light uv and normal: 36 bytes a vertex. */
    public static final VertexFormat NEW_ENTITY = VertexFormat.builder()
            .add("Position", 12)
            .add("Color", 4)
            .add("UV0", 8)
            .add("UV1", 4)
            .add("UV2", 4)
            .add("Normal", 3)
            .padding(1)
            .build();

    private DefaultVertexFormat() {
    }
}
