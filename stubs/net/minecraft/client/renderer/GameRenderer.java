// Stand-in for the host's net.minecraft.client.renderer.GameRenderer (Minecraft is not served by any registry); only the members this mod calls.
package net.minecraft.client.renderer;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.texture.OverlayTexture;

/** Holds the lightmap and the overlay texture, and the game's shared shaders, of which none is compiled here. */
public final class GameRenderer {
    private final LightTexture lightTexture = new LightTexture();
    private final OverlayTexture overlayTexture = new OverlayTexture();

    public LightTexture lightTexture() {
        return this.lightTexture;
    }

    public OverlayTexture overlayTexture() {
        return this.overlayTexture;
    }

    /** Null: no game shader is compiled here (MdxShaders registers its own through RegisterShadersEvent). */
    @Nullable
    public static ShaderInstance getRendertypeEntityTranslucentShader() {
        return null;
    }
}
