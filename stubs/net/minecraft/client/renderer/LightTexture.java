// Stand-in for the host's net.minecraft.client.renderer.LightTexture (Minecraft is not served by any registry); only the members this mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;

import org.lwjgl.opengl.GL11C;

/** The lightmap: a GL texture, created on first use and left empty, bound to shader texture 2. */
public final class LightTexture {
    /** Block and sky light both at 15, packed as (sky << 20) | (block << 4). */
    public static final int FULL_BRIGHT = 15728880;

    private int textureId;

    LightTexture() {
    }

    public void turnOnLightLayer() {
        if (this.textureId == 0) {
            this.textureId = GL11C.glGenTextures();
        }
        RenderSystem.setShaderTexture(2, this.textureId);
    }

    public void turnOffLightLayer() {
        RenderSystem.setShaderTexture(2, 0);
    }
}
