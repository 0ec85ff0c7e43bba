/*
 * Runs the foreground renderer against a real OpenGL 3.2 core context. Setup builds a framebuffer
 * with an RGBA8 colour texture and a combined depth-stencil texture, wraps it in a RenderTarget,
 * and resets the renderer's singleton state before and after all tests. Each test binds the whole
 * target, calls captureTerrain, and then either renders or asks for buffers. The tests check draw
 * and vertex counters, restored framebuffer and viewport bindings, and glGetError. The ORDINARY
 * buffer source fails any lookup, so reaching it proves the foreground path was bypassed.
 */
package com.renveto.client.mdx;

import static org.junit.jupiter.api.Assertions.*;
import static org.lwjgl.glfw.GLFW.*;
import static org.lwjgl.opengl.GL30C.*;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.PoseStack;
import com.renveto.client.ClientForgeEvents;
import com.renveto.mdx.MdxFixtures;
import com.renveto.mdx.animation.MdxAnimationSample;
import com.renveto.mdx.animation.MdxFloatTrack;
import com.renveto.mdx.animation.MdxRotationTrack;
import com.renveto.mdx.animation.MdxVectorTrack;
import com.renveto.mdx.model.MdxBlendMode;
import com.renveto.mdx.model.MdxRenderModel;
import com.renveto.mdx.render.MdxRenderRequest;

import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import org.junit.jupiter.api.*;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL;

/** The foreground pass on a hidden GLFW window's context, with a 64x32 colour + depth-stencil target. */
class MdxForegroundPassTest {
    private static final MdxForegroundRenderer FOREGROUND = MdxForegroundRenderer.INSTANCE;
    /**
     * Tests compare buffersFor results with this instance by identity to detect the fallback to
     * ordinary buffers.
     */
    private static final MultiBufferSource ORDINARY = type -> fail("ordinary buffers used");
    /**
     * Built once in openWindow and shared by every test.
     */
    private static RenderTarget target;

    @BeforeAll
    static void openWindow() {
        // glfwInit fails without a display, so the message points to running under a virtual X
        // server.
        assertTrue(glfwInit(), "GLFW needs a display (xvfb-run)");
        glfwWindowHint(GLFW_VISIBLE, GLFW_FALSE);
        glfwWindowHint(GLFW_CONTEXT_VERSION_MAJOR, 3);
        glfwWindowHint(GLFW_CONTEXT_VERSION_MINOR, 2);
        glfwWindowHint(GLFW_OPENGL_PROFILE, GLFW_OPENGL_CORE_PROFILE);
        glfwMakeContextCurrent(glfwCreateWindow(64, 32, "test", 0, 0));
        // This must come after making the context current, because LWJGL loads GL functions for
        // the context current on this thread.
        GL.createCapabilities();
        RenderSystem.initRenderThread();
        int color = glGenTextures(), depth = glGenTextures(), fbo = glGenFramebuffers();
        glBindTexture(GL_TEXTURE_2D, color);
        glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA8, 64, 32, 0, GL_RGBA, GL_UNSIGNED_BYTE, 0L);
        glBindTexture(GL_TEXTURE_2D, depth);
        // Depth and stencil share one 24/8 texture, which is attached once at the combined
        // depth-stencil point.
        glTexImage2D(GL_TEXTURE_2D, 0, GL_DEPTH24_STENCIL8, 64, 32, 0, GL_DEPTH_STENCIL, GL_UNSIGNED_INT_24_8, 0L);
        glBindFramebuffer(GL_FRAMEBUFFER, fbo);
        glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, color, 0);
        glFramebufferTexture2D(GL_FRAMEBUFFER, GL_DEPTH_STENCIL_ATTACHMENT, GL_TEXTURE_2D, depth, 0);
        assertEquals(GL_FRAMEBUFFER_COMPLETE, glCheckFramebufferStatus(GL_FRAMEBUFFER));
        target = new RenderTarget(fbo, color, depth, 64, 32);
        // FOREGROUND is a singleton, so state left over from earlier use in the JVM is cleared
        // before any test runs.
        FOREGROUND.reset();
    }

    @AfterAll
    static void closeWindow() {
        FOREGROUND.reset();
        // Clears this thread's GL capabilities before GLFW destroys the context they came from.
        GL.setCapabilities(null);
        glfwTerminate();
    }

    @BeforeEach
    void bindWholeTarget() {
        // Every test starts with the target bound and a viewport covering all 64x32 pixels,
        // because captureTerrain checks the viewport against the target.
        glBindFramebuffer(GL_FRAMEBUFFER, target.frameBufferId);
        glViewport(0, 0, 64, 32);
    }

    @Test
    void foregroundModelCapturedAfterCutoutIsReplayedOnceAfterTheLevelAndBindingsAreRestored() {
        FOREGROUND.captureTerrain(target, true);
        // One triangle on one bone, in a model whose metadata asked for the foreground pass.
        MdxRenderModel model = new MdxRenderModel(
                List.of(MdxFixtures.triangle(MdxFixtures.material(MdxBlendMode.TRANSLUCENT, MdxFloatTrack.EMPTY), MdxFloatTrack.EMPTY)),
                List.of(MdxFixtures.bone("root", -1, 0, new Vector3f(), MdxVectorTrack.EMPTY, MdxRotationTrack.EMPTY)),
                List.of(), List.of(), List.of(), true);
        // The backend receives ORDINARY, so the test fails unless the foreground model is routed
        // away from the ordinary buffers.
        CpuSkinnedMdxRenderBackend.INSTANCE.render(MdxRenderRequest.of(model, MdxAnimationSample.of("stand", 0), 0xF000F0, 0),
                new PoseStack(), ORDINARY, null);
        // An off-target viewport is set on purpose, so the test can later check that
        // renderForeground puts it back.
        glViewport(1, 2, 30, 20);
        // Taking the counters here counts only the replay's draws.
        int draws = BufferUploader.drawCount();
        long vertices = BufferUploader.drawnVertexCount();
        FOREGROUND.renderForeground(target);
        assertEquals(draws + 1, BufferUploader.drawCount());
        // One draw of three vertices is the single fixture triangle.
        assertEquals(vertices + 3, BufferUploader.drawnVertexCount());
        // A second call with nothing newly captured must not draw again.
        FOREGROUND.renderForeground(target);
        assertEquals(draws + 1, BufferUploader.drawCount(), "replayed once only");
        assertEquals(target.frameBufferId, glGetInteger(GL_DRAW_FRAMEBUFFER_BINDING));
        assertEquals(target.frameBufferId, glGetInteger(GL_READ_FRAMEBUFFER_BINDING));
        int[] viewport = new int[4];
        glGetIntegerv(GL_VIEWPORT, viewport);
        assertArrayEquals(new int[] {1, 2, 30, 20}, viewport);
        assertEquals(GL_NO_ERROR, glGetError());
    }

    @Test
    void targetWhoseViewportDoesNotCoverItFallsBackToOrdinaryBuffers() {
        // A 32x32 viewport covers only half of the 64-wide target.
        glViewport(0, 0, 32, 32);
        FOREGROUND.captureTerrain(target, true);
        assertSame(ORDINARY, FOREGROUND.buffersFor(ORDINARY));
        assertEquals(GL_NO_ERROR, glGetError());
    }

    @Test
    void loggingOutDropsTheCapturedFrame() {
        FOREGROUND.captureTerrain(target, true);
        // The logout handler clears the captured frame, so buffersFor falls back to the source it
        // was given.
        ClientForgeEvents.clearLevelState(new ClientPlayerNetworkEvent.LoggingOut());
        assertSame(ORDINARY, FOREGROUND.buffersFor(ORDINARY));
    }
}
