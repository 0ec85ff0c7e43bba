// Stand-in for the host's net.minecraft.network.syncher.EntityDataAccessor (Minecraft is not served by any registry); only the members this mod calls.
package net.minecraft.network.syncher;

public record EntityDataAccessor<T>(int id, EntityDataSerializer<T> serializer) {
}
