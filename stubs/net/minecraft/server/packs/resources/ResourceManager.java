// Stand-in for the host's net.minecraft.server.packs.resources.ResourceManager (Minecraft is not served by any registry); only the members this mod calls.
package net.minecraft.server.packs.resources;

import java.nio.file.Path;

/** The game's resources; FolderResourceManager (or ResourceManager.ofFolder) reads them from disk. */
public interface ResourceManager extends ResourceProvider {
    /** Resources of a resource-pack folder laid out as root/assets/&lt;namespace&gt;/&lt;path&gt;. */
    static ResourceManager ofFolder(Path root) {
        return new FolderResourceManager(root);
    }
}
