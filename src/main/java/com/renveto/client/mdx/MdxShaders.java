package com.renveto.client.mdx;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.renveto.RenveTo;
import com.renveto.util.GeneralMethods;

import java.io.IOException;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

/**
 * Registers MDX shader instances that are not expressible as vanilla render type shaders.
 *
 * <p>{@link #register(net.neoforged.neoforge.client.event.RegisterShadersEvent)} is the only public
 * hook and is invoked when the client registers shaders. The resulting instance is read by the
 * render thread.</p>
 */
@OnlyIn(Dist.CLIENT)
public final class MdxShaders {
    // Particle shader flag bits.
    public static final int PARTICLE_UNSHADED = 0x0001;
    /**
     * Flags are separate bits and are meant to be ORed together into one mask.
     */
    public static final int PARTICLE_UNFOGGED = 0x0002;
    public static final int PARTICLE_ALPHA_KEY = 0x0004;
    public static final int PARTICLE_MODULATE = 0x0008;
    public static final int PARTICLE_DEPTH_CUTOUT = 0x0010;

    /**
     * Written during shader registration and read on the render thread; it stays null until
     * registration completes.
     */
    private static ShaderInstance particleShader;

    private MdxShaders() {
    }

    /** Creates the MDX particle quad shader when the client registers shaders. */
    public static void register(final RegisterShadersEvent event) throws IOException {
        // The shader uses the NEW_ENTITY vertex format, so particle quads must supply the same
        // attributes as entity vertices.
        event.registerShader(new ShaderInstance(
            event.getResourceProvider(),
            GeneralMethods.fromNamespaceAndPath(RenveTo.MODID, "mdx_particle"),
            DefaultVertexFormat.NEW_ENTITY
        ), shader -> particleShader = shader);
    }

    static ShaderInstance particle() {
        // Falls back to the vanilla translucent entity shader until the particle shader is registered.
        return particleShader != null ? particleShader : GameRenderer.getRendertypeEntityTranslucentShader();
    }
}
