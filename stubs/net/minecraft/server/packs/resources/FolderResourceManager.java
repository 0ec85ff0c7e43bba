// Stand-in for the host's resource manager (Minecraft is not served by any registry): a single resource-pack folder on disk.
package net.minecraft.server.packs.resources;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

/** Reads root/assets/&lt;namespace&gt;/&lt;path&gt;; locations that leave that folder are never found. */
public class FolderResourceManager implements ResourceManager {
    private final Path root;
    private final Path assets;

    public FolderResourceManager(Path root) {
        this.root = root.toAbsolutePath().normalize();
        this.assets = this.root.resolve("assets");
    }

    @Override
    public Optional<Resource> getResource(ResourceLocation location) {
        Path namespaceFolder = assets.resolve(location.getNamespace()).normalize();
        Path file = namespaceFolder.resolve(location.getPath()).normalize();
        if (!assets.equals(namespaceFolder.getParent()) || !file.startsWith(namespaceFolder) || !Files.isRegularFile(file)) {
            return Optional.empty();
        }
        return Optional.of(new Resource(root.toString(), () -> Files.newInputStream(file)));
    }
}
