// Stand-in for the host's net.minecraft.client.renderer.LightTexture (Minecraft is not served by any registry); only the members this mod calls.
package net.minecraft.client.renderer;

public final class LightTexture {
    /** Block and sky light both at 15, packed as (sky << 20) | (block << 4). */
    public static final int FULL_BRIGHT = 15728880;

    private LightTexture() {
    }
}
