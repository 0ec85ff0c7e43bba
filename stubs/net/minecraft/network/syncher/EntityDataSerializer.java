// Stand-in for the host's net.minecraft.network.syncher.EntityDataSerializer (Minecraft is not served by any registry); only the members this mod calls.
package net.minecraft.network.syncher;

/** Marks the value type of a synched entry; nothing is sent over a network here. */
public interface EntityDataSerializer<T> {
}
