/*
 * Client-side game event hooks that drive the per-frame and per-session state of the MDX
 * renderers. Each frame begins by resetting the foreground renderer and the CPU skinning backend,
 * the latter with the ribbon segment cap read fresh from config. During level rendering, terrain
 * is captured after cutout blocks and the foreground is drawn after the level. Client entities
 * leaving the level and logging out both release backend state.
 */
package com.renveto.client;

import com.renveto.RenveTo;
import com.renveto.client.mdx.CpuSkinnedMdxRenderBackend;
import com.renveto.client.mdx.MdxForegroundRenderer;
import com.renveto.mdx.render.MdxModelRepository;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;

@EventBusSubscriber(modid = RenveTo.MODID, value = Dist.CLIENT)
public final class ClientForgeEvents {
    private ClientForgeEvents() {
    }

    @SubscribeEvent
    public static void beginRenderFrame(RenderFrameEvent.Pre event) {
        MdxForegroundRenderer.INSTANCE.beginFrame();
        // The config value is read on every frame, so a change to the ribbon cap applies from the
        // next frame.
        CpuSkinnedMdxRenderBackend.INSTANCE.beginFrame(MdxClientConfig.MAX_RIBBON_SEGMENTS_PER_FRAME.get());
    }

    @SubscribeEvent
    public static void renderForegroundEffects(RenderLevelStageEvent event) {
        // AFTER_CUTOUT_BLOCKS runs earlier in the level pass than AFTER_LEVEL, so terrain is
        // captured before the foreground is drawn. The flag tells the capture whether any loaded
        // model has foreground effects.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_CUTOUT_BLOCKS) {
            MdxForegroundRenderer.INSTANCE.captureTerrain(
                    Minecraft.getInstance().getMainRenderTarget(),
                    MdxModelRepository.hasForegroundEffects());
            return;
        }
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            MdxForegroundRenderer.INSTANCE.renderForeground(Minecraft.getInstance().getMainRenderTarget());
        }
    }

    @SubscribeEvent
    public static void releaseDepartedEntity(EntityLeaveLevelEvent event) {
        // Only client-level departures release backend state; server-side leave events are
        // ignored.
        if (event.getLevel().isClientSide()) {
            CpuSkinnedMdxRenderBackend.INSTANCE.releaseEntity(event.getEntity());
        }
    }

    @SubscribeEvent
    public static void clearLevelState(ClientPlayerNetworkEvent.LoggingOut event) {
        CpuSkinnedMdxRenderBackend.INSTANCE.clearEntityState();
        MdxForegroundRenderer.INSTANCE.reset();
    }
}
