// Stand-in for the host's net.minecraft.server.packs.resources.IoSupplier (Minecraft is not served by any registry); only the members this mod calls.
package net.minecraft.server.packs.resources;

import java.io.IOException;

@FunctionalInterface
public interface IoSupplier<T> {
    T get() throws IOException;
}
