package com.renveto.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.lwjgl.glfw.GLFW.*;
import static org.lwjgl.opengl.GL14C.*;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.renveto.api.client.MdxTestWriter;
import com.renveto.entity.AnimatedMdxProjectile;
import com.renveto.entity.MdxEffect;
import com.renveto.entity.ModTestHost;
import com.renveto.mdx.Wc3Id;
import com.renveto.mdx.model.MdxBone;
import com.renveto.mdx.model.MdxParticleEmitter2;
import com.renveto.registry.ModEntityTypes;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.opengl.GL;

class AnimatedMdxProjectileRendererTest {
    private static final Wc3Id MODEL = Wc3Id.of("renveto", "fx/bolt.mdx");
    /** The same model with a billboarded root and modulate particles. */
    private static final Wc3Id TURNING = Wc3Id.of("renveto", "fx/turning.mdx");
    /** The same model with a ribbon before the trail that is too short-lived for any segment. */
    private static final Wc3Id SHORT_RIBBON_FIRST = Wc3Id.of("renveto", "fx/short_first.mdx");
    /** The render types of the last frame by name. */
    private static final Map<String, RenderType> TYPES = new HashMap<>();
    private static EntityRenderer<AnimatedMdxProjectile> renderer;

    @TempDir
    static Path pack;

    /**
     * A triangle on a root bone that rises 10 (WC3 z) over Stand, with a particle emitter (20 a
     * second, still, 1 s life) and a ribbon (heights 1 and 1, 30 a second) on child nodes, after
     * a ribbon of 0.05 s life at 1 a second when asked.
     */
    private static byte[] model(int rootFlags, int particleFilterMode, boolean shortRibbonFirst) {
        return new MdxTestWriter().tag("MDLX").chunk("VERS", w -> w.i(800))
                .chunk("SEQS", w -> w.text("Stand", 80).i(0, 1000).f(0).i(0).f(new float[9]))
                .chunk("TEXS", w -> w.i(0).text("bolt.blp", 260).i(0))
                .chunk("MTLS", w -> w.inclusive(m -> m.i(0, 0).tag("LAYS").i(1).inclusive(layer -> layer.i(2, 0, 0, -1, 0).f(1))))
                .chunk("GEOS", w -> w.inclusive(g -> g.tag("VRTX").i(3).f(0, 0, 0, 1, 0, 0, 0, 0, 1)
                        .tag("NRMS").i(3).f(0, 0, 1, 0, 0, 1, 0, 0, 1).tag("PTYP").i(1, 4).tag("PCNT").i(1, 3)
                        .tag("PVTX").i(3).n(2, 0, 1, 2).tag("GNDX").i(3).n(1, 0, 0, 0)
                        .tag("MTGC").i(1, 1).tag("MATS").i(1, 0).i(0, 0, 0).f(new float[7]).i(0)
                        .tag("UVAS").i(1).tag("UVBS").i(3).f(0, 0, 1, 0, 0, 1)))
                .chunk("BONE", w -> w.node("Root", 0, -1, rootFlags, t -> t.track("KGTR", 2, 1).i(0).f(0, 0, 0).i(1000).f(0, 0, 10)).i(0, -1))
                .chunk("PRE2", w -> w.inclusive(p -> p.node("Sparks", 1, 0, 0, t -> { })
                        .f(0, 0, 0, 0, 1, 20, 0, 0).i(particleFilterMode, 1, 1, 0).f(0, 0.5F).f(1, 1, 1, 1, 1, 1, 1, 1, 1)
                        .n(1, 255, 255, 255).f(1, 1, 1).i(new int[12]).i(0, 0, 0, 0)))
                .chunk("RIBB", w -> (shortRibbonFirst ? w.inclusive(r -> r.node("Short", 3, 0, 0, t -> { })
                        .f(1, 1, 1, 1, 1, 1, 0.05F).i(0, 1, 1, 1, 0).f(0)) : w).inclusive(r -> r.node("Trail", 2, 0, 0, t -> { })
                        .f(1, 1, 1, 1, 1, 1, 1).i(0, 30, 1, 1, 0).f(0)))
                .chunk("PIVT", w -> w.f(new float[12]))
                .bytes();
    }

    @BeforeAll
    static void registerAsTheHostDoes() throws IOException {
        // Render types set up GL state, so they need a context.
        assertTrue(glfwInit(), "GLFW needs a display (xvfb-run)");
        glfwWindowHint(GLFW_VISIBLE, GLFW_FALSE);
        // The hidden window's context must be current before createCapabilities.
        glfwMakeContextCurrent(glfwCreateWindow(16, 16, "test", 0, 0));
        GL.createCapabilities();
        ModTestHost.load();
        Path folder = Files.createDirectories(pack.resolve("assets/renveto/fx"));
        // The three variants go under assets/renveto/fx in the temporary pack, matching the Wc3Id
        // paths above.
        Files.write(folder.resolve("bolt.mdx"), model(0, MdxParticleEmitter2.FILTER_ADDITIVE, false));
        Files.write(folder.resolve("turning.mdx"), model(MdxBone.FLAG_BILLBOARDED, MdxParticleEmitter2.FILTER_MODULATE, false));
        Files.write(folder.resolve("short_first.mdx"), model(0, MdxParticleEmitter2.FILTER_ADDITIVE, true));
        Minecraft.getInstance().setResourceManager(ResourceManager.ofFolder(pack));
        ModTestHost.BUS.register(ClientModEvents.class);
        NeoForge.EVENT_BUS.register(ClientForgeEvents.class);
        // Posting RegisterRenderers on the mod bus yields the renderer provider for the projectile
        // type.
        EntityRenderersEvent.RegisterRenderers event = new EntityRenderersEvent.RegisterRenderers();
        ModTestHost.BUS.post(event);
        @SuppressWarnings("unchecked")
        EntityRendererProvider<AnimatedMdxProjectile> provider = (EntityRendererProvider<AnimatedMdxProjectile>)
                event.getRenderers().get(ModEntityTypes.ANIMATED_MDX_PROJECTILE.get());
        renderer = provider.create(new EntityRendererProvider.Context(new EntityRenderDispatcher()));
    }

    @AfterAll
    static void closeWindow() {
        GL.setCapabilities(null);
        glfwTerminate();
    }

    /** Draws one frame and returns the vertices collected per render type name. */
    private static Map<String, List<MeshData.Vertex>> frame(AnimatedMdxProjectile entity, int ribbonBudget) {
        // With a budget of 0, no ribbon render type appears in the frame. The camera test depends
        // on this to see only two types.
        MdxClientConfig.MAX_RIBBON_SEGMENTS_PER_FRAME.set(ribbonBudget);
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Pre());
        Map<RenderType, BufferBuilder> builders = new LinkedHashMap<>();
        // Each render type gets one builder on first request, and the LinkedHashMap keeps request
        // order.
        MultiBufferSource buffers = type -> builders.computeIfAbsent(type,
                t -> new BufferBuilder(new ByteBufferBuilder(256), t.mode(), t.format()));
        // This packed light value differs from FULL_BRIGHT, so the light checks can tell world
        // light from full bright.
        renderer.render(entity, 0.0F, 0.0F, new PoseStack(), buffers, 0x00A000A0);
        Map<String, List<MeshData.Vertex>> vertices = new LinkedHashMap<>();
        TYPES.clear();
        builders.forEach((type, builder) -> {
            try (MeshData mesh = builder.build()) {
                // Every render type name must contain ':'. An indexOf of -1 would make substring
                // throw.
                String name = type.name().substring(0, type.name().indexOf(':'));
                TYPES.put(name, type);
                // A builder that received no vertex builds to null. It still shows up as a key
                // with an empty list.
                vertices.put(name, mesh == null ? List.of() : mesh.vertices());
            }
        });
        return vertices;
    }

    private static AnimatedMdxProjectile effect(Level level, Wc3Id model, int elapsedTicks) {
        AnimatedMdxProjectile entity = MdxEffect.animated(level).model(model).scale(1.0F).loop("stand").build();
        // The clock counts ticks at 20 a second, so tick 10 is 500 ms, half of Stand.
        entity.tickCount = elapsedTicks;
        return entity;
    }

    @Test
    void meshMovesWithItsBoneAndFullBrightIgnoresWorldLight() {
        Level level = new Level(false);
        AnimatedMdxProjectile entity = effect(level, MODEL, 0);
        MeshData.Vertex start = frame(entity, 0).get("renveto_mdx_translucent").get(0);
        assertEquals(0x00A000A0, start.light());
        entity.tickCount = 10;
        entity.setMdxAffectedByLight(false);
        MeshData.Vertex half = frame(entity, 0).get("renveto_mdx_translucent").get(0);
        // Half of Stand lifts the root by 5 (WC3 z is Minecraft y).
        assertEquals(start.y() + 5.0F, half.y(), 1e-4);
        assertEquals(LightTexture.FULL_BRIGHT, half.light());
    }

    @Test
    void particlesFollowTheEmissionRateFromTheClockStart() {
        AnimatedMdxProjectile entity = effect(new Level(false), MODEL, 5);
        // The restart pins the clock start to tick 5. Tick 0 then lies before it, and tick 15 is
        // ten ticks (0.5 s) in.
        entity.restartMdxAnimation();
        entity.tickCount = 0;
        assertTrue(frame(entity, 0).keySet().stream().noneMatch(name -> name.contains("particle")));
        entity.tickCount = 15;
        // Ten ticks, 0.5 s at 20 a second: spawns at 0, 50, ... 500 ms, one quad of six vertices each.
        assertEquals(11 * 6, frame(entity, 0).get("renveto_mdx_particle_additive_0_no_cull").size());
    }

    @Test
    void ribbonsFollowTheirBoneUpToTheFrameBudget() {
        AnimatedMdxProjectile entity = effect(new Level(false), MODEL, 10);
        // 30 x 10.5 stations a second over 0.5 s is 157 quads, more than a budget of 40.
        List<MeshData.Vertex> ribbon = frame(entity, 40).get("renveto_mdx_translucent_no_cull");
        assertEquals(40 * 6, ribbon.size());
        // The newest upper end sits 1 above the pivot of a root lifted by 5.
        assertEquals(6.0F, ribbon.get(0).y(), 1e-4);
        assertEquals(157 * 6, frame(entity, 4096).get("renveto_mdx_translucent_no_cull").size());
        // A ribbon with no segment yet spends none of the budget and does not stop the trail after it.
        entity = effect(new Level(false), SHORT_RIBBON_FIRST, 10);
        assertEquals(157 * 6, frame(entity, 4096).get("renveto_mdx_translucent_no_cull").size());
    }

    @Test
    void aTrailLingerDrawsTheRetainedRibbonOnlyUntilTheClientCopyLeaves() {
        Level level = new Level(false);
        // A lifespan of 10 ticks followed by 20 ticks of trail linger.
        AnimatedMdxProjectile entity = MdxEffect.animated(level).model(MODEL).scale(1.0F).loop("stand")
                .lifespanTicks(10).trailLingerTicks(20).spawnAt(0.0, 0.0, 0.0, 0.0F, 0.0F);
        // Ten level ticks use up the lifespan, so the entity is lingering afterwards.
        for (int tick = 0; tick < 10; tick++) {
            frame(entity, 4096);
            level.tickEntities();
        }
        assertTrue(entity.isMdxTrailLingerActive());
        Map<String, List<MeshData.Vertex>> lingering = frame(entity, 4096);
        // While lingering, only the ribbon's render type is drawn; the mesh and particles are
        // gone.
        assertEquals(List.of("renveto_mdx_translucent_no_cull"), List.copyOf(lingering.keySet()));
        assertTrue(lingering.get("renveto_mdx_translucent_no_cull").size() > 0);
        // The server's own leave event changes nothing; the client copy leaving drops the trail.
        NeoForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, level));
        assertEquals(lingering.keySet(), frame(entity, 4096).keySet());
        NeoForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, new Level(true)));
        assertTrue(frame(entity, 4096).isEmpty());
    }

    /** One frame under this model-view matrix: each triangle's edges from its first vertex, in view space. */
    private static Map<String, List<Vector3f>> viewSpaceFrame(AnimatedMdxProjectile entity, Matrix4f modelView) {
        RenderSystem.getModelViewStack().set(modelView);
        RenderSystem.applyModelViewMatrix();
        Map<String, List<Vector3f>> frame = new HashMap<>();
        frame(entity, 0).forEach((type, vertices) -> frame.put(type, IntStream.range(0, vertices.size()).mapToObj(index -> {
            MeshData.Vertex vertex = vertices.get(index);
            // index - index % 3 is the first vertex of the triangle that holds this vertex.
            MeshData.Vertex first = vertices.get(index - index % 3);
            // Edges from the first vertex drop the translation. Camera-facing geometry then gives
            // the same view-space edges under any model-view rotation.
            return modelView.transformDirection(new Vector3f(vertex.x() - first.x(), vertex.y() - first.y(), vertex.z() - first.z()));
        }).toList()));
        // The identity is restored so later frames draw without this rotation.
        RenderSystem.getModelViewStack().identity();
        RenderSystem.applyModelViewMatrix();
        return frame;
    }

    @Test
    void particlesAndBillboardedBonesFaceTheCameraTurnedByTheModelView() {
        AnimatedMdxProjectile entity = effect(new Level(false), TURNING, 15);
        Map<String, List<Vector3f>> ahead = viewSpaceFrame(entity, new Matrix4f());
        Map<String, List<Vector3f>> turned = viewSpaceFrame(entity, new Matrix4f().rotateY(1.0F).rotateX(0.5F));
        // These are the mesh and particle types; ribbons are absent under a budget of 0.
        assertEquals(2, ahead.size());
        ahead.forEach((type, vertices) -> {
            for (int index = 0; index < vertices.size(); index++) {
                assertTrue(vertices.get(index).equals(turned.get(type).get(index), 1e-4F), type + " vertex " + index);
            }
        });
    }

    @Test
    void renderTypesBindTheLightmapAndOverlayAndModulateParticlesMultiply() {
        AnimatedMdxProjectile entity = effect(new Level(false), TURNING, 15);
        frame(entity, 0);
        RenderType modulate = TYPES.get("renveto_mdx_particle_translucent_8_no_cull");
        modulate.setupRenderState();
        // Texture units 2 and 1 are the lightmap and overlay, and clearRenderState must unbind
        // both.
        assertNotEquals(0, RenderSystem.getShaderTexture(2));
        assertNotEquals(0, RenderSystem.getShaderTexture(1));
        // The blend is src * 0 + dst * srcColor, which multiplies the frame by the particle
        // colour.
        assertEquals(GL_ZERO, glGetInteger(GL_BLEND_SRC_RGB));
        assertEquals(GL_SRC_COLOR, glGetInteger(GL_BLEND_DST_RGB));
        modulate.clearRenderState();
        assertEquals(0, RenderSystem.getShaderTexture(2));
        assertEquals(0, RenderSystem.getShaderTexture(1));
    }
}
