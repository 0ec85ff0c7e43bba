// Stand-in for the host's net.minecraft.client.Minecraft (Minecraft is not served by any registry); only the members this mod calls.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.server.packs.resources.ResourceManager;

/** The client singleton; the host may swap in its own main render target and resource manager. */
public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public final GameRenderer gameRenderer = new GameRenderer();

    private RenderTarget mainRenderTarget = new RenderTarget();
    /**
     * Every lookup finds nothing, unlike the real manager, which reads the loaded resource packs.
     */
    private ResourceManager resourceManager = location -> Optional.empty();

    private Minecraft() {
    }

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public RenderTarget getMainRenderTarget() {
        return mainRenderTarget;
    }

    public void setMainRenderTarget(RenderTarget target) {
        this.mainRenderTarget = Objects.requireNonNull(target, "target");
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public void setResourceManager(ResourceManager resourceManager) {
        this.resourceManager = Objects.requireNonNull(resourceManager, "resourceManager");
    }
}
