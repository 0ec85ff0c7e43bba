// Stand-in for the host's com.mojang.blaze3d.vertex.BufferUploader (Minecraft is not served by any registry); only the members this mod calls.
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.systems.RenderSystem;

/** Records draws instead of issuing them: counts draws and vertices for the host to read. */
public final class BufferUploader {
    private static int drawCount;
    private static long drawnVertexCount;

    private BufferUploader() {
    }

    /** Counts the mesh as drawn; the caller still owns and closes it. */
    public static void drawWithShader(MeshData mesh) {
        RenderSystem.assertOnRenderThread();
        if (mesh.isClosed()) {
            throw new IllegalStateException("Cannot draw closed MeshData");
        }
        // Nothing reaches GL; the real method also closes the mesh.
        drawCount++;
        drawnVertexCount += mesh.vertexCount();
    }

    public static int drawCount() {
        return drawCount;
    }

    public static long drawnVertexCount() {
        return drawnVertexCount;
    }
}
