package com.renveto.client.mdx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.renveto.mdx.render.MdxRenderRequest;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.MultiBufferSource;

/// Draws an MDX render request into the given buffers.
public interface MdxRenderBackend {
    /// `context` may be null.
    void render(
        MdxRenderRequest request,
        PoseStack poseStack,
        MultiBufferSource bufferSource,
        @Nullable MdxEntityRenderContext context
    );
}
