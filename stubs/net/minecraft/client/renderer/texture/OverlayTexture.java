// Stand-in for the host's net.minecraft.client.renderer.texture.OverlayTexture (Minecraft is not served by any registry); only the members this mod calls.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.systems.RenderSystem;

import org.lwjgl.opengl.GL11C;

/** The hurt and flash overlay: a GL texture, created on first use and left empty, bound to shader texture 1. */
public final class OverlayTexture {
    /** No hurt tint: u 0, v 10, packed as (v << 16) | u. */
    public static final int NO_OVERLAY = 10 << 16;

    private int textureId;

    public void setupOverlayColor() {
        if (this.textureId == 0) {
            this.textureId = GL11C.glGenTextures();
        }
        RenderSystem.setShaderTexture(1, this.textureId);
    }

    public void teardownOverlayColor() {
        RenderSystem.setShaderTexture(1, 0);
    }
}
