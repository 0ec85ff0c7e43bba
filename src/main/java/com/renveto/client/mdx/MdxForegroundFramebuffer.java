/*
 * Lets a foreground pass draw into the currently bound framebuffer's colour texture while
 * depth-testing against a snapshot of its depth taken earlier in the frame. capture must run with
 * the source bound as the draw framebuffer. It validates the attachment layout, allocates or
 * reuses an owned framebuffer and depth texture matching the size and internal format, and blits
 * the depth across. draw optionally re-blits stencil, borrows the source colour texture as its
 * colour attachment, runs the callback, then detaches it and restores bindings. Each draw clears
 * the captured flag, so every draw needs its own capture first.
 */
package com.renveto.client.mdx;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL12C;
import org.lwjgl.opengl.GL13C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GL32C;

/**
 * Per-frame framebuffer used by the MDX foreground phase.
 *
 * <p>The source framebuffer's depth is copied into this framebuffer's own depth texture, which is
 * mounted as a depth or depth-stencil attachment depending on whether the source has a stencil
 * attachment. Drawing then targets the source colour texture against that copy. Dimensions, source
 * attachments and depth format are revalidated on every capture.
 */
final class MdxForegroundFramebuffer implements AutoCloseable {
    /**
     * Zero handles mean no GL objects are allocated yet, or close has released them.
     */
    private int framebuffer;
    private int depthTexture;
    private int width;
    private int height;
    /**
     * Width, height, depth format and stencil together decide whether capture can reuse the
     * allocated objects.
     */
    private int depthFormat;
    private boolean stencil;
    /**
     * Source handles remembered from the last successful capture for matches and for the stencil
     * refresh in draw.
     */
    private int sourceFramebuffer;
    private int sourceColor;
    private int sourceDepth;
    private boolean captured;

    /** Copies the source depth when the source framebuffer layout is supported; returns false otherwise. */
    boolean capture(int source, int color, int depth, int newWidth, int newHeight) {
        // Cleared first, so that any early return or exception leaves draw refusing to run.
        captured = false;
        // The source must already be the draw framebuffer, because every attachment query reads
        // GL_DRAW_FRAMEBUFFER.
        if (source <= 0 || color <= 0 || depth <= 0 || newWidth <= 0 || newHeight <= 0
                || GL11C.glGetInteger(GL30C.GL_DRAW_FRAMEBUFFER_BINDING) != source) {
            return false;
        }
        // Bindings are saved here and restored in finally, so the caller's state survives both
        // success and failure; the viewport is only read, never changed, here.
        int previousRead = GL11C.glGetInteger(GL30C.GL_READ_FRAMEBUFFER_BINDING);
        int previousDraw = GL11C.glGetInteger(GL30C.GL_DRAW_FRAMEBUFFER_BINDING);
        int previousTexture = GL11C.glGetInteger(GL11C.GL_TEXTURE_BINDING_2D);
        try {
            int[] previousViewport = new int[4];
            GL11C.glGetIntegerv(GL11C.GL_VIEWPORT, previousViewport);
            if (GL11C.glGetInteger(GL13C.GL_SAMPLES) != 0
                    || previousViewport[0] != 0 || previousViewport[1] != 0
                    || previousViewport[2] != newWidth || previousViewport[3] != newHeight) {
                // Only single-sampled targets whose viewport covers the whole surface are supported.
                return false;
            }
            // The colour and depth attachments must be exactly the textures the caller named.
            if (!textureAttachment(GL30C.GL_COLOR_ATTACHMENT0, color)
                    || !textureAttachment(GL30C.GL_DEPTH_ATTACHMENT, depth)) {
                return false;
            }
            // GL_NONE means the source has no stencil attachment; otherwise the stencil must live
            // in the same packed depth texture.
            int stencilType = attachment(GL30C.GL_STENCIL_ATTACHMENT, GL30C.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_TYPE);
            boolean newStencil = stencilType != GL11C.GL_NONE;
            if (newStencil && !textureAttachment(GL30C.GL_STENCIL_ATTACHMENT, depth)) {
                return false;
            }
            GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, depth);
            // A depth or stencil blit needs matching formats on both sides, so the copy's texture
            // is created with the source's internal format.
            int format = GL11C.glGetTexLevelParameteri(GL11C.GL_TEXTURE_2D, 0, GL11C.GL_TEXTURE_INTERNAL_FORMAT);
            if (framebuffer == 0 || newWidth != width || newHeight != height
                    || format != depthFormat || newStencil != stencil) {
                // Any change in size, format or stencil layout deletes the old objects and
                // allocates new ones.
                close();
                width = newWidth;
                height = newHeight;
                depthFormat = format;
                stencil = newStencil;
                allocate();
            }
            GL30C.glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, source);
            GL30C.glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, framebuffer);
            // Copies depth only; stencil is copied later in draw.
            copyWholeAttachment(GL11C.GL_DEPTH_BUFFER_BIT);
            sourceFramebuffer = source;
            sourceColor = color;
            sourceDepth = depth;
            captured = true;
            return true;
        } catch (RuntimeException exception) {
            // Deleting the objects on failure makes the next capture allocate from scratch.
            close();
            throw exception;
        } finally {
            GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, previousTexture);
            GL30C.glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, previousRead);
            GL30C.glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, previousDraw);
        }
    }

    /**
     * Returns false after a draw, since draw clears captured.
     */
    boolean matches(int source, int color, int depth, int currentWidth, int currentHeight) {
        return captured && source == sourceFramebuffer && color == sourceColor && depth == sourceDepth
                && currentWidth == width && currentHeight == height;
    }

    /** Runs the foreground pass into the source colour texture against the depth captured this frame. */
    void draw(Runnable foreground) {
        if (!captured) {
            throw new IllegalStateException("Foreground draw requires this frame's terrain depth");
        }
        int previousRead = GL11C.glGetInteger(GL30C.GL_READ_FRAMEBUFFER_BINDING);
        int previousDraw = GL11C.glGetInteger(GL30C.GL_DRAW_FRAMEBUFFER_BINDING);
        int[] previousViewport = new int[4];
        GL11C.glGetIntegerv(GL11C.GL_VIEWPORT, previousViewport);
        try {
            if (stencil) {
                // Refresh the stencil from the source; depth was copied during capture.
                GL30C.glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, sourceFramebuffer);
                GL30C.glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, framebuffer);
                copyWholeAttachment(GL11C.GL_STENCIL_BUFFER_BIT);
            }
            // Render into the source colour texture.
            GL30C.glBindFramebuffer(GL30C.GL_FRAMEBUFFER, framebuffer);
            // Borrows the source colour texture, so the foreground pass writes straight into the
            // source image.
            GL30C.glFramebufferTexture2D(GL30C.GL_FRAMEBUFFER, GL30C.GL_COLOR_ATTACHMENT0,
                    GL11C.GL_TEXTURE_2D, sourceColor, 0);
            GL11C.glDrawBuffer(GL30C.GL_COLOR_ATTACHMENT0);
            GL11C.glReadBuffer(GL30C.GL_COLOR_ATTACHMENT0);
            // Throwing here still runs the finally block, which detaches the borrowed texture.
            requireComplete();
            GL11C.glViewport(0, 0, width, height);
            foreground.run();
        } finally {
            // Detach the borrowed colour texture before restoring the previous bindings.
            GL30C.glBindFramebuffer(GL30C.GL_FRAMEBUFFER, framebuffer);
            // The owned framebuffer keeps no reference to the source colour texture between
            // frames.
            GL30C.glFramebufferTexture2D(GL30C.GL_FRAMEBUFFER, GL30C.GL_COLOR_ATTACHMENT0,
                    GL11C.GL_TEXTURE_2D, 0, 0);
            GL11C.glDrawBuffer(GL11C.GL_NONE);
            GL11C.glReadBuffer(GL11C.GL_NONE);
            GL30C.glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, previousRead);
            GL30C.glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, previousDraw);
            GL11C.glViewport(previousViewport[0], previousViewport[1], previousViewport[2], previousViewport[3]);
            // Each draw consumes its capture; a second draw without a new capture throws.
            captured = false;
        }
    }

    private void copyWholeAttachment(int mask) {
        // Blits are affected by the scissor test, so it is disabled for the whole-surface copy.
        boolean scissor = GL11C.glIsEnabled(GL11C.GL_SCISSOR_TEST);
        if (scissor) {
            GL11C.glDisable(GL11C.GL_SCISSOR_TEST);
        }
        try {
            // Both rectangles use this object's size, which capture checked against the source
            // viewport. GL requires nearest filtering for depth and stencil blits.
            GL30C.glBlitFramebuffer(0, 0, width, height, 0, 0, width, height,
                    mask, GL11C.GL_NEAREST);
        } finally {
            if (scissor) {
                GL11C.glEnable(GL11C.GL_SCISSOR_TEST);
            }
        }
    }

    /**
     * Leaves depthTexture bound to GL_TEXTURE_2D and the new framebuffer bound to GL_FRAMEBUFFER;
     * capture's finally block restores the caller's bindings.
     */
    private void allocate() {
        framebuffer = GL30C.glGenFramebuffers();
        depthTexture = GL11C.glGenTextures();
        GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, depthTexture);
        GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MIN_FILTER, GL11C.GL_NEAREST);
        GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MAG_FILTER, GL11C.GL_NEAREST);
        GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_WRAP_S, GL12C.GL_CLAMP_TO_EDGE);
        GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_WRAP_T, GL12C.GL_CLAMP_TO_EDGE);
        // DEPTH24_STENCIL8 allocates as DEPTH_STENCIL with UNSIGNED_INT_24_8, DEPTH32F_STENCIL8 as
        // DEPTH_STENCIL with FLOAT_32_UNSIGNED_INT_24_8_REV, and any other format as
        // DEPTH_COMPONENT with FLOAT.
        boolean packedDepth = depthFormat == GL30C.GL_DEPTH24_STENCIL8 || depthFormat == GL30C.GL_DEPTH32F_STENCIL8;
        int storageFormat = packedDepth ? GL30C.GL_DEPTH_STENCIL : GL11C.GL_DEPTH_COMPONENT;
        int dataType = depthFormat == GL30C.GL_DEPTH32F_STENCIL8
                ? GL30C.GL_FLOAT_32_UNSIGNED_INT_24_8_REV
                : packedDepth ? GL30C.GL_UNSIGNED_INT_24_8 : GL11C.GL_FLOAT;
        // A null data pointer reserves storage without uploading pixels, since the blit fills it.
        GL11C.glTexImage2D(GL11C.GL_TEXTURE_2D, 0, depthFormat, width, height, 0,
                storageFormat, dataType, 0L);
        GL30C.glBindFramebuffer(GL30C.GL_FRAMEBUFFER, framebuffer);
        GL30C.glFramebufferTexture2D(GL30C.GL_FRAMEBUFFER,
                stencil ? GL30C.GL_DEPTH_STENCIL_ATTACHMENT : GL30C.GL_DEPTH_ATTACHMENT,
                GL11C.GL_TEXTURE_2D, depthTexture, 0);
        // With no colour attachment until draw, the draw and read buffers are set to none so the
        // depth-only framebuffer can be complete.
        GL11C.glDrawBuffer(GL11C.GL_NONE);
        GL11C.glReadBuffer(GL11C.GL_NONE);
        requireComplete();
    }

    private static boolean textureAttachment(int attachment, int expectedTexture) {
        // Accept only mip level 0 of the expected texture, without cube-map face or layering.
        return attachment(attachment, GL30C.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_TYPE) == GL11C.GL_TEXTURE
                && attachment(attachment, GL30C.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_NAME) == expectedTexture
                && attachment(attachment, GL30C.GL_FRAMEBUFFER_ATTACHMENT_TEXTURE_LEVEL) == 0
                && attachment(attachment, GL30C.GL_FRAMEBUFFER_ATTACHMENT_TEXTURE_CUBE_MAP_FACE) == 0
                && attachment(attachment, GL32C.GL_FRAMEBUFFER_ATTACHMENT_LAYERED) == 0;
    }

    /**
     * Queries whatever framebuffer is bound for drawing, which during capture is the source.
     */
    private static int attachment(int attachment, int parameter) {
        return GL30C.glGetFramebufferAttachmentParameteri(
                GL30C.GL_DRAW_FRAMEBUFFER, attachment, parameter);
    }

    private static void requireComplete() {
        // Checks the framebuffer bound to GL_FRAMEBUFFER, which is the owned one at both call
        // sites.
        int status = GL30C.glCheckFramebufferStatus(GL30C.GL_FRAMEBUFFER);
        if (status != GL30C.GL_FRAMEBUFFER_COMPLETE) {
            throw new IllegalStateException("Incomplete foreground framebuffer: " + status);
        }
    }

    @Override
    public void close() {
        captured = false;
        if (framebuffer != 0) {
            GL30C.glDeleteFramebuffers(framebuffer);
        }
        if (depthTexture != 0) {
            GL11C.glDeleteTextures(depthTexture);
        }
        framebuffer = 0;
        depthTexture = 0;
    }
}
