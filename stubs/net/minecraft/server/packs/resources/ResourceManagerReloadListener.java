// Stand-in for the host's net.minecraft.server.packs.resources.ResourceManagerReloadListener (Minecraft is not served by any registry); only the members this mod calls.
package net.minecraft.server.packs.resources;

/** A reload listener that works in one step on the reloaded resource manager. */
@FunctionalInterface
public interface ResourceManagerReloadListener extends PreparableReloadListener {
    void onResourceManagerReload(ResourceManager resourceManager);
}
