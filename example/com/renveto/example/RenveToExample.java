/*
 * Starts the mod and a minimal game around it, then plays one effect and prints what each tick
 * drew. It posts the mod's setup events on a fresh mod bus. It opens a hidden window whose
 * framebuffer becomes the main render target, and it puts the given folder in front of the mod's
 * bundled assets. It collects entity renderers, shaders and reload listeners from the mod bus. It
 * spawns the effect and runs a fixed loop: tick the level, clear, post the frame and stage events,
 * render each entity into one buffer per RenderType, draw those buffers, and print phase and
 * counts. Afterwards it round-trips the effect through save data, posts the leave and logout
 * events, and closes the window.
 */
package com.renveto.example;

import static org.lwjgl.glfw.GLFW.*;
import static org.lwjgl.opengl.GL30C.*;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.*;
import com.renveto.RenveTo;
import com.renveto.client.*;
import com.renveto.entity.*;
import com.renveto.mdx.Wc3Id;
import java.nio.file.Path;
import java.util.*;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.*;
import net.minecraft.client.renderer.entity.*;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.packs.resources.*;
import net.minecraft.world.entity.*;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.*;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.client.event.*;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent.Stage;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.registries.RegisterEvent;
import org.joml.Matrix4f;
import org.lwjgl.opengl.GL;

/** Starts the mod as loader and game would and plays one effect: {@code <resource folder> <model id> [ticks]}. */
public final class RenveToExample {
    private static final int W = 320, H = 240;

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void main(String[] args) {
        if (args.length < 2) {
            System.err.println("usage: RenveToExample <resource folder> <model id> [ticks]");
            return;
        }
        // The tick limit defaults to 80. A third argument that is not an integer ends the run with
        // a NumberFormatException.
        int ticks = args.length > 2 ? Integer.parseInt(args[2]) : 80;
        // The loader: the mod with its bus and container, then its @EventBusSubscriber classes.
        IEventBus modBus = BusBuilder.builder().build();
        new RenveTo(modBus, new ModContainer(RenveTo.MODID));
        NeoForge.EVENT_BUS.register(ClientForgeEvents.class);
        modBus.register(ClientModEvents.class);
        // Gives entity-type listeners on the mod bus a registry to fill before any renderer is
        // built or effect spawned. The type that later creates the loaded copy must already exist
        // by then.
        modBus.post(new RegisterEvent(Registries.ENTITY_TYPE, new MappedRegistry<>(Registries.ENTITY_TYPE)));

        // The game: a hidden window with an OpenGL 3.2 core context and a colour+depth main target.
        if (!glfwInit()) throw new IllegalStateException("No display: start under xvfb-run");
        glfwWindowHint(GLFW_VISIBLE, GLFW_FALSE);
        glfwWindowHint(GLFW_CONTEXT_VERSION_MAJOR, 3);
        glfwWindowHint(GLFW_CONTEXT_VERSION_MINOR, 2);
        glfwWindowHint(GLFW_OPENGL_PROFILE, GLFW_OPENGL_CORE_PROFILE);
        long window = glfwCreateWindow(W, H, "RenveTo", 0, 0);
        glfwMakeContextCurrent(window);
        // LWJGL binds GL functions to the context current on this thread, so this must follow
        // glfwMakeContextCurrent and come before any gl call.
        GL.createCapabilities();
        RenderSystem.initRenderThread();
        // Both textures get W×H storage from the helper below and are attached to one framebuffer,
        // giving colour plus a 24-bit depth buffer for depth testing.
        int color = texture(GL_RGBA8, GL_RGBA), depth = texture(GL_DEPTH_COMPONENT24, GL_DEPTH_COMPONENT), fbo = glGenFramebuffers();
        glBindFramebuffer(GL_FRAMEBUFFER, fbo);
        glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, color, 0);
        glFramebufferTexture2D(GL_FRAMEBUFFER, GL_DEPTH_ATTACHMENT, GL_TEXTURE_2D, depth, 0);
        var minecraft = Minecraft.getInstance();
        minecraft.setMainRenderTarget(new RenderTarget(fbo, color, depth, W, H));
        // The vertical field of view is 1.2 radians, the aspect is 320/240 ≈ 1.333, and the planes
        // are at 0.05 and 256 blocks.
        RenderSystem.setProjectionMatrix(new Matrix4f().setPerspective(1.2F, (float) W / H, 0.05F, 256), VertexSorting.DISTANCE_TO_ORIGIN);
        // Resources: the given pack folder over the mod's own (its particle shader).
        var pack = ResourceManager.ofFolder(Path.of(args[0]));
        // The folder is searched first, then the classpath. For example, id renveto:shaders/x
        // falls back to /assets/renveto/shaders/x, and a name found in neither gives an empty
        // Optional.
        minecraft.setResourceManager(id -> pack.getResource(id).or(() -> {
            var url = RenveTo.class.getResource("/assets/" + id.getNamespace() + "/" + id.getPath());
            return Optional.ofNullable(url).map(found -> new Resource(RenveTo.MODID, found::openStream));
        }));
        System.out.printf("OpenGL %s, framebuffer complete %b; effect %s, up to %d ticks%n", glGetString(GL_VERSION),
                glCheckFramebufferStatus(GL_FRAMEBUFFER) == GL_FRAMEBUFFER_COMPLETE, args[1], ticks);
        var context = new EntityRendererProvider.Context(new EntityRenderDispatcher());
        var renderers = new HashMap<EntityType<?>, EntityRenderer<?>>();
        // Each provider is created once with the shared context; the map is looked up by entity
        // type in the render loop.
        modBus.post(new EntityRenderersEvent.RegisterRenderers()).getRenderers()
                .forEach((type, provider) -> renderers.put(type, provider.create(context)));
        modBus.post(new RegisterShadersEvent(minecraft.getResourceManager()));
        // Each listener is cast to ResourceManagerReloadListener, so any other kind throws
        // ClassCastException. The reload runs synchronously, after shader registration.
        for (var listener : modBus.post(new RegisterClientReloadListenersEvent()).getListeners()) {
            ((ResourceManagerReloadListener) listener).onResourceManagerReload(minecraft.getResourceManager());
        }

        // The server side runs the entity lifecycle; the camera stands 4 blocks back and 1 up.
        Level level = new Level(false);
        // Built at the origin with the options chained here. requireNonNull stops the run at once
        // if spawnAt returns null.
        AnimatedMdxProjectile effect = Objects.requireNonNull(MdxEffect.animated(level).model(Wc3Id.parse(args[1]))
                .scale(1 / 64F).fullBright().birth("birth", 10).loop("stand").death("death", 20).trailLingerTicks(10)
                .lifespanTicks(40).spawnAt(0, 0, 0, 0, 0));
        for (int tick = 1; tick <= ticks; tick++) {
            // Entities tick before drawing, so each frame shows the state after that tick.
            level.tickEntities();
            // Rebinds the framebuffer and viewport every frame so drawing targets fbo at full size
            // whatever the posted events left bound.
            glBindFramebuffer(GL_FRAMEBUFFER, fbo);
            glViewport(0, 0, W, H);
            glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);
            NeoForge.EVENT_BUS.post(new RenderFrameEvent.Pre());
            NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(Stage.AFTER_CUTOUT_BLOCKS));
            // A LinkedHashMap keeps the order in which renderers first asked for each RenderType,
            // and buffers are drawn in that order.
            var builders = new LinkedHashMap<RenderType, BufferBuilder>();
            MultiBufferSource buffers = type -> builders.computeIfAbsent(type,
                    t -> new BufferBuilder(new ByteBufferBuilder(t.bufferSize()), t.mode(), t.format()));
            for (Entity entity : level.getEntities()) {
                var poseStack = new PoseStack();
                // The camera sits at the origin, so an entity at (0,0,0) is drawn at (0,-1,-4): 4
                // blocks ahead and 1 below the eye. The raw cast lets a wildcard renderer take any
                // entity.
                poseStack.translate(entity.getX(), entity.getY() - 1, entity.getZ() - 4);
                ((EntityRenderer) renderers.get(entity.getType())).render(entity, entity.getYRot(), 0, poseStack, buffers,
                        LightTexture.FULL_BRIGHT);
            }
            var drawn = new TreeMap<String, Integer>();
            builders.forEach((type, builder) -> {
                // try-with-resources closes each mesh after its draw. A null mesh means nothing
                // was written, and the return skips only that type.
                try (MeshData mesh = builder.build()) {
                    if (mesh == null) return;
                    // The key drops a renveto_mdx_ prefix and everything from the first colon, so
                    // a name like renveto_mdx_additive:x counts under "additive"; types sharing a
                    // key sum their vertices.
                    drawn.merge(type.name().replaceAll("renveto_mdx_|:.*", ""), mesh.vertexCount(), Integer::sum);
                    type.setupRenderState();
                    BufferUploader.drawWithShader(mesh);
                    type.clearRenderState();
                }
            });
            // Snapshots the counters before AFTER_LEVEL, so the printed differences count only
            // what that stage's listeners drew.
            int draws = BufferUploader.drawCount();
            long vertices = BufferUploader.drawnVertexCount();
            NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(Stage.AFTER_LEVEL));
            // Checked after drawing, so the last frame still renders before the loop stops.
            if (effect.isRemoved()) {
                System.out.printf("tick %2d  removed%n", tick);
                break;
            }
            System.out.printf("tick %2d  %-11s %-6s drawn %s  foreground %d draws %d vertices%n", tick,
                    effect.getMdxPhase() + (effect.isMdxTrailLingerActive() ? "+linger" : ""), effect.getMdxAnimationName(),
                    drawn, BufferUploader.drawCount() - draws, BufferUploader.drawnVertexCount() - vertices);
        }
        CompoundTag tag = new CompoundTag();
        effect.addAdditionalSaveData(tag);
        // A fresh instance of the same type reads the tag back, testing that the saved values
        // restore model, scale, phase, animation and lifespan.
        var loaded = (AnimatedMdxProjectile) effect.getType().create(level);
        loaded.readAdditionalSaveData(tag);
        System.out.printf("saved %d values, loaded: %s x%s %s %s lifespan %d%n", tag.getAllKeys().size(), loaded.getMdxModelId(),
                loaded.getMdxModelScale(), loaded.getMdxPhase(), loaded.getMdxAnimationName(), loaded.getMdxLifespanTicks());
        // The game's client copy of a removed effect leaves the client level.
        if (effect.isRemoved()) NeoForge.EVENT_BUS.post(new EntityLeaveLevelEvent(effect, new Level(true)));
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        // glGetError returns one pending error flag, or 0 when none was raised.
        System.out.printf("logged out, GL error %d%n", glGetError());
        glfwDestroyWindow(window);
        glfwTerminate();
    }

    /**
     * Allocates W×H storage with no initial data (null pixel pointer) and leaves the texture bound
     * to GL_TEXTURE_2D.
     */
    private static int texture(int internalFormat, int format) {
        int texture = glGenTextures();
        glBindTexture(GL_TEXTURE_2D, texture);
        glTexImage2D(GL_TEXTURE_2D, 0, internalFormat, W, H, 0, format, GL_UNSIGNED_BYTE, 0L);
        return texture;
    }
}
