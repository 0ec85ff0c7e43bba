// Stand-in for the host's net.minecraft.client.renderer.GameRenderer (Minecraft is not served by any registry); only the members this mod calls.
package net.minecraft.client.renderer;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.texture.OverlayTexture;

/** Holds the game's shared shaders (null until the host sets them), the lightmap and the overlay texture. */
public final class GameRenderer {
    @Nullable
    private static ShaderInstance rendertypeEntityTranslucentShader;

    private final LightTexture lightTexture = new LightTexture();
    private final OverlayTexture overlayTexture = new OverlayTexture();

    public LightTexture lightTexture() {
        return this.lightTexture;
    }

    public OverlayTexture overlayTexture() {
        return this.overlayTexture;
    }

    @Nullable
    public static ShaderInstance getRendertypeEntityTranslucentShader() {
        return rendertypeEntityTranslucentShader;
    }
}
