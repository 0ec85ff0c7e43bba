// Stand-in for the host's net.minecraft.client.renderer.GameRenderer (Minecraft is not served by any registry); only the members this mod calls.
package net.minecraft.client.renderer;

import javax.annotation.Nullable;

/** Holds the game's shared shaders; null until the host sets them. */
public final class GameRenderer {
    @Nullable
    private static ShaderInstance rendertypeEntityTranslucentShader;

    private GameRenderer() {
    }

    @Nullable
    public static ShaderInstance getRendertypeEntityTranslucentShader() {
        return rendertypeEntityTranslucentShader;
    }

    public static void setRendertypeEntityTranslucentShader(@Nullable ShaderInstance shader) {
        rendertypeEntityTranslucentShader = shader;
    }
}
