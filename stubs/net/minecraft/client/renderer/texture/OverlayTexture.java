// Stand-in for the host's net.minecraft.client.renderer.texture.OverlayTexture (Minecraft is not served by any registry); only the members this mod calls.
package net.minecraft.client.renderer.texture;

public final class OverlayTexture {
    /** No hurt tint: u 0, v 10, packed as (v << 16) | u. */
    public static final int NO_OVERLAY = 10 << 16;

    private OverlayTexture() {
    }
}
