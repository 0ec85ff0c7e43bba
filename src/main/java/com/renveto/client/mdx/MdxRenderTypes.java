package com.renveto.client.mdx;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.renveto.mdx.Wc3Id;
import com.renveto.mdx.model.MdxBlendMode;
import com.renveto.mdx.model.MdxParticleEmitter2;
import com.renveto.util.Wc3Ids;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

import org.lwjgl.opengl.GL11C;

/**
 * Render types for MDX geometry, one per texture and state, created once and reused. All draw
 * triangles in the entity vertex format, which {@link MdxForegroundBuffers} requires.
 */
final class MdxRenderTypes {
    /**
     * Keyed by the full type name. The first call that builds a name fixes its shader, blend
     * factors and particle flags for every later call with that name.
     */
    private static final Map<String, RenderType> TYPES = new ConcurrentHashMap<>();

    private MdxRenderTypes() {
    }

    /** Adds colour onto what is behind, as WC3's additive layers do. */
    static RenderType additive(final Wc3Id texture, final boolean doubleSided) {
        return type("additive", texture, doubleSided, true, GameRenderer::getRendertypeEntityTranslucentShader,
                GL11C.GL_SRC_ALPHA, GL11C.GL_ONE, -1);
    }

    static RenderType translucent(final Wc3Id texture, final boolean doubleSided) {
        return type("translucent", texture, doubleSided, true, GameRenderer::getRendertypeEntityTranslucentShader,
                GL11C.GL_SRC_ALPHA, GL11C.GL_ONE_MINUS_SRC_ALPHA, -1);
    }

    /** Opaque or alpha-tested layers: no blending, so they sort and write depth like terrain. */
    static RenderType cutout(final Wc3Id texture, final boolean doubleSided) {
        // The factors 0 and 0 are never applied, because blending stays off for this type.
        return type("cutout", texture, doubleSided, false, GameRenderer::getRendertypeEntityTranslucentShader, 0, 0, -1);
    }

    /**
     * Particles on the MDX particle shader, with {@code MdxShaders.PARTICLE_*} flags for it. Modulated
     * particles multiply what is behind them, modulate 2x doubling it.
     */
    static RenderType particle(final MdxParticleEmitter2 emitter, final int flags) {
        final MdxBlendMode blendMode = emitter.blendMode();
        // Alpha-tested and opaque particles skip both blending and sorting on upload.
        final boolean blended = blendMode != MdxBlendMode.ALPHA_TEST && blendMode != MdxBlendMode.OPAQUE;
        final boolean modulate = emitter.filterMode() == MdxParticleEmitter2.FILTER_MODULATE;
        final boolean modulate2x = emitter.filterMode() == MdxParticleEmitter2.FILTER_MODULATE_2X;
        // Modulate: what is behind times the particle; modulate 2x: that twice.
        final int sourceFactor = modulate ? GL11C.GL_ZERO : modulate2x ? GL11C.GL_DST_COLOR : GL11C.GL_SRC_ALPHA;
        // Both modulate modes use SRC_COLOR as the destination factor. 2x also puts DST_COLOR on
        // the source side, giving 2 × source × behind: a particle of 0.5 over 0.8 gives 0.4 with
        // modulate and 0.8 with 2x.
        final int destinationFactor = modulate || modulate2x ? GL11C.GL_SRC_COLOR
                : blendMode == MdxBlendMode.ADDITIVE ? GL11C.GL_ONE : GL11C.GL_ONE_MINUS_SRC_ALPHA;
        // The name carries the blend mode, the flags and the 2x mark; type adds the cull choice
        // and the texture.
        return type("particle_" + blendMode.name().toLowerCase(Locale.ROOT) + "_" + flags + (modulate2x ? "_2x" : ""),
                emitter.texture(), true, blended, MdxShaders::particle, sourceFactor, destinationFactor, flags);
    }

    private static RenderType type(final String kind, final Wc3Id texture, final boolean doubleSided, final boolean blended,
                                   final Supplier<ShaderInstance> shader, final int sourceFactor, final int destinationFactor,
                                   final int particleFlags) {
        // particleFlags is -1 for the types that do not draw with the particle shader.
        final String name = "renveto_mdx_" + kind + (doubleSided ? "_no_cull:" : ":") + texture;
        // computeIfAbsent builds each name once, even when several threads ask for it at the same
        // time.
        return TYPES.computeIfAbsent(name, ignored -> {
            final ResourceLocation location = Wc3Ids.toMinecraft(texture);
            // Starts with a 1536-byte buffer. Blended types are sorted on upload; the others are
            // not.
            return new RenderType(name, DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.TRIANGLES, 1536, true, blended, () -> {
                RenderSystem.setShader(shader);
                RenderSystem.setShaderTexture(0, location);
                // The lightmap and overlay, as every entity render type binds them.
                Minecraft.getInstance().gameRenderer.lightTexture().turnOnLightLayer();
                Minecraft.getInstance().gameRenderer.overlayTexture().setupOverlayColor();
                // Particle types always write their flags, since the shader is shared between them.
                if (shader.get() != null && particleFlags >= 0) {
                    shader.get().safeGetUniform("ParticleFlags").set(particleFlags);
                }
                if (blended) {
                    RenderSystem.enableBlend();
                    RenderSystem.blendFunc(sourceFactor, destinationFactor);
                }
                if (doubleSided) {
                    RenderSystem.disableCull();
                }
            }, () -> {
                Minecraft.getInstance().gameRenderer.lightTexture().turnOffLightLayer();
                Minecraft.getInstance().gameRenderer.overlayTexture().teardownOverlayColor();
                // Teardown undoes exactly what setup turned on, so the next render type starts
                // from the default blend and culling.
                if (blended) {
                    RenderSystem.disableBlend();
                    RenderSystem.defaultBlendFunc();
                }
                if (doubleSided) {
                    RenderSystem.enableCull();
                }
            }) {
            };
        });
    }
}
