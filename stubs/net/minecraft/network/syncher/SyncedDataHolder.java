// Stand-in for the host's net.minecraft.network.syncher.SyncedDataHolder (Minecraft is not served by any registry); only the members this mod calls.
package net.minecraft.network.syncher;

public interface SyncedDataHolder {
    /** Called after a synched value changed. */
    void onSyncedDataUpdated(EntityDataAccessor<?> accessor);
}
