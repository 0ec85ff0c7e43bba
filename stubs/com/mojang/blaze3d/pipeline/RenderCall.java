// Stand-in for the host's com.mojang.blaze3d.pipeline.RenderCall (Minecraft is not served by any registry); only the members this mod calls.
package com.mojang.blaze3d.pipeline;

@FunctionalInterface
public interface RenderCall {
    void execute();
}
