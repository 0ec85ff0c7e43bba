// Stand-in for the host's net.minecraft.client.renderer.MultiBufferSource (Minecraft is not served by any registry); only the members this mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);
}
