// Stand-in for the host's net.minecraft.world.entity.LivingEntity (Minecraft is not served by any registry); only the members this mod calls.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.level.Level;

/** Concrete here (abstract in the game) so tests can create owners directly. */
public class LivingEntity extends Entity {
    public LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    /**
     * Saves nothing here, unlike the game, which saves health and effects.
     */
    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }
}
