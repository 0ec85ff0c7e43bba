// Stand-in for the host's net.minecraft.server.packs.resources.PreparableReloadListener (Minecraft is not served by any registry); only the members this mod calls.
package net.minecraft.server.packs.resources;

/** Something told when resource packs are reloaded. */
public interface PreparableReloadListener {
}
