// Stand-in for the host's net.minecraft.world.entity.Entity (Minecraft is not served by any registry); only the members this mod calls.
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SyncedDataHolder;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** An object in a level with position, rotation, synched data and a tick counter; nothing here moves it by its motion or gravity. */
public abstract class Entity implements SyncedDataHolder {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final EntityType<?> type;
    private final Level level;
    private final int id = ENTITY_COUNTER.incrementAndGet();
    private final UUID uuid = UUID.randomUUID();
    protected final SynchedEntityData entityData;
    public int tickCount;
    public double xo;
    public double yo;
    public double zo;
    public float yRotO;
    public float xRotO;
    private Vec3 position = Vec3.ZERO;
    private float yRot;
    private float xRot;
    private boolean removed;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        // As in the game, subclasses define their synched values here, before their own fields
        // are initialized.
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        defineSynchedData(builder);
        this.entityData = builder.build();
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);

    protected abstract void readAdditionalSaveData(CompoundTag tag);

    protected abstract void addAdditionalSaveData(CompoundTag tag);

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {
    }

    /** One game tick of this entity's own logic; the level advances tickCount and the old position. */
    public void tick() {
    }

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    public int getId() {
        return id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public double getX() {
        return position.x;
    }

    public double getY() {
        return position.y;
    }

    public double getZ() {
        return position.z;
    }

    public Vec3 position() {
        return position;
    }

    public void setPos(double x, double y, double z) {
        position = new Vec3(x, y, z);
    }

    /** Places the entity and rotates it, with no interpolation from where it was. */
    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
        setOldPosAndRot();
    }

    public void setOldPosAndRot() {
        xo = getX();
        yo = getY();
        zo = getZ();
        yRotO = yRot;
        xRotO = xRot;
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        if (Float.isFinite(yRot)) {
            this.yRot = yRot;
        }
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        if (Float.isFinite(xRot)) {
            this.xRot = xRot;
        }
    }

    /**
     * Motion is dropped here; the game's Entity stores it and gives it back through
     * getDeltaMovement.
     */
    public void setDeltaMovement(Vec3 deltaMovement) {
    }

    public void setDeltaMovement(double x, double y, double z) {
        setDeltaMovement(new Vec3(x, y, z));
    }

    /**
     * This is ignored here; the game keeps it as a synched flag.
     */
    public void setNoGravity(boolean noGravity) {
    }

    /** Marks the entity removed and takes it out of its level. */
    public void discard() {
        if (!removed) {
            removed = true;
            level.removeEntity(this);
        }
    }

    public boolean isRemoved() {
        return removed;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + id + " " + type + " at " + position + "]";
    }
}
