// Stand-in for the host's com.mojang.blaze3d.pipeline.RenderTarget (Minecraft is not served by any registry); only the members this mod calls.
package com.mojang.blaze3d.pipeline;

/** A framebuffer and its attachments, described by GL object names; it creates no GL objects itself. */
public class RenderTarget {
    public int width;
    public int height;
    public int frameBufferId;
    protected int colorTextureId;
    protected int depthBufferId;

    public RenderTarget() {
    }

    public RenderTarget(int frameBufferId, int colorTextureId, int depthTextureId, int width, int height) {
        this.frameBufferId = frameBufferId;
        this.colorTextureId = colorTextureId;
        this.depthBufferId = depthTextureId;
        this.width = width;
        this.height = height;
    }

    public int getColorTextureId() {
        return colorTextureId;
    }

    public int getDepthTextureId() {
        return depthBufferId;
    }
}
