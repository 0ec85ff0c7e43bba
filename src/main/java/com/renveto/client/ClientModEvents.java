/*
 * NeoForge finds these static handlers through the subscriber annotation and calls each at its
 * stage of client start-up or resource loading. None keeps state of its own; they reach the rest
 * of the mod only through the shared entity-type registry, the shader registration helper and the
 * static model repository, whose cache the reload handler drops so later lookups read the new
 * resources.
 */
package com.renveto.client;

import com.renveto.RenveTo;
import com.renveto.client.mdx.MdxShaders;
import com.renveto.mdx.render.MdxModelRepository;
import com.renveto.registry.ModEntityTypes;

import java.io.IOException;

import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

/**
 * Mod-bus listeners, registered on the client only: renderers, the particle shader, and emptying
 * the model cache when resources reload.
 */
@EventBusSubscriber(modid = RenveTo.MODID, bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ClientModEvents {
    private ClientModEvents() {
    }

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // Both entity types share one renderer class, because the renderer itself checks for the
        // billboard entity class when it orients the model.
        event.registerEntityRenderer(ModEntityTypes.ANIMATED_MDX_PROJECTILE.get(), AnimatedMdxProjectileRenderer::new);
        event.registerEntityRenderer(ModEntityTypes.BILLBOARD_MDX_PROJECTILE.get(), AnimatedMdxProjectileRenderer::new);
    }

    @SubscribeEvent
    public static void registerShaders(RegisterShadersEvent event) throws IOException {
        // Any IOException from loading the shader resources is not caught here and passes out of
        // the handler.
        MdxShaders.register(event);
    }

    @SubscribeEvent
    public static void registerReloadListeners(RegisterClientReloadListenersEvent event) {
        // The cast gives the lambda the single-method ResourceManagerReloadListener shape, so
        // clearing the model cache runs on each client resource reload.
        event.registerReloadListener((ResourceManagerReloadListener) manager -> MdxModelRepository.clear());
    }
}
