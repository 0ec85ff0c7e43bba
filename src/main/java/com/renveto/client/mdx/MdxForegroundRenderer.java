/*
 * Runs a per-frame foreground pass as a singleton. captureTerrain clears the last frame and, if
 * enabled and not failed, has the framebuffer capture the main target's depth. While accepting,
 * each buffersFor call hands out a pooled buffer and snapshots render state. renderForeground
 * replays every snapshot with its buffer at the same index, then restores the prior state and
 * clears. A runtime exception in capture or replay sets failed, which blocks later captures until
 * reset.
 */
package com.renveto.client.mdx;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;

import org.slf4j.Logger;

/// Captures terrain depth and replays buffered foreground submissions against it.
public final class MdxForegroundRenderer {
    public static final MdxForegroundRenderer INSTANCE = new MdxForegroundRenderer();

    private static final Logger LOGGER = LogUtils.getLogger();

    private final MdxForegroundFramebuffer framebuffer = new MdxForegroundFramebuffer();
    private final List<MdxForegroundBuffers> bufferPool = new ArrayList<>();
    private final List<MdxForegroundRenderState> states = new ArrayList<>();
    private boolean accepting;
    private boolean failed;

    private MdxForegroundRenderer() {
    }

    public void beginFrame() {
        accepting = false;
        // Only the first states.size() pool entries were handed out this frame; higher entries are
        // already discarded.
        for (int index = 0; index < states.size(); index++) {
            bufferPool.get(index).discard();
        }
        states.clear();
    }

    /// Captures terrain depth from the main target; a failure disables foreground effects until reset.
    public void captureTerrain(com.mojang.blaze3d.pipeline.RenderTarget main, boolean enabled) {
        beginFrame();
        if (!enabled || failed) {
            return;
        }

        try {
            // Submissions are redirected only when capture reports success.
            accepting = framebuffer.capture(
                main.frameBufferId,
                main.getColorTextureId(),
                main.getDepthTextureId(),
                main.width,
                main.height
            );
        } catch (RuntimeException failure) {
            failed = true;
            LOGGER.warn("WC3 foreground effects could not capture terrain depth; using ordinary rendering", failure);
        }
    }

    MultiBufferSource buffersFor(MultiBufferSource ordinary) {
        if (!accepting) {
            return ordinary;
        }

        // The pool grows only when every buffer is in use, e.g. a third request with two pooled
        // buffers adds one, while with five pooled it reuses index 2.
        int index = states.size();
        if (index == bufferPool.size()) {
            bufferPool.add(new MdxForegroundBuffers());
        }
        // State is captured when the submission is requested, so replay uses that moment's
        // matrices, fog and textures.
        states.add(new MdxForegroundRenderState());
        return bufferPool.get(index);
    }

    public void renderForeground(com.mojang.blaze3d.pipeline.RenderTarget main) {
        accepting = false;
        if (states.isEmpty()) {
            return;
        }

        // Taken before drawing so the finally block can restore the state the caller had.
        var previous = new MdxForegroundRenderState();
        int[] previousViewport = new int[4];
        org.lwjgl.opengl.GL11C.glGetIntegerv(org.lwjgl.opengl.GL11C.GL_VIEWPORT, previousViewport);
        var modelView = RenderSystem.getModelViewStack();
        modelView.pushMatrix();
        try {
            // If the main target's ids or size no longer match the capture, nothing is drawn and
            // beginFrame drops the submissions.
            if (framebuffer.matches(
                main.frameBufferId,
                main.getColorTextureId(),
                main.getDepthTextureId(),
                main.width,
                main.height
            )) {
                framebuffer.draw(this::drawSubmissions);
            }
        } catch (RuntimeException failure) {
            failed = true;
            LOGGER.warn("WC3 foreground pass failed; using ordinary rendering for later frames", failure);
        } finally {
            modelView.popMatrix();
            previous.apply();
            RenderSystem.viewport(
                previousViewport[0],
                previousViewport[1],
                previousViewport[2],
                previousViewport[3]
            );
            // Discards the replayed buffers even after a failure, so the next frame starts empty.
            beginFrame();
        }
    }

    private void drawSubmissions() {
        for (int index = 0; index < states.size(); index++) {
            states.get(index).apply();
            bufferPool.get(index).draw();
        }
    }

    public void reset() {
        // Calls from other threads are deferred to the render thread, since the framebuffer holds
        // GL resources.
        if (!RenderSystem.isOnRenderThread()) {
            RenderSystem.recordRenderCall(this::reset);
            return;
        }
        beginFrame();
        framebuffer.close();
        // Cleared last so the next captureTerrain retries capture.
        failed = false;
    }
}
