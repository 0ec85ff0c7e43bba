// Stand-in for the host's net.minecraft.world.level.Level (Minecraft is not served by any registry); only the members this mod calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;

/**
 * The entities of one world, client or server side. Concrete here (abstract in the game): the host
 * creates one with new Level(clientSide) and advances it with tickEntities().
 */
public class Level {
    private final boolean clientSide;
    private final List<Entity> entities = new ArrayList<>();

    public Level(boolean clientSide) {
        this.clientSide = clientSide;
    }

    public boolean isClientSide() {
        return clientSide;
    }

    /** Adds an entity of this level; false if it is removed, of another level, or already here. */
    public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved() || entity.level() != this || entities.contains(entity)) {
            return false;
        }
        // Posts no EntityJoinLevelEvent, unlike NeoForge, where adding a fresh entity posts one.
        entities.add(entity);
        return true;
    }

    /** Takes the entity out and posts EntityLeaveLevelEvent on NeoForge.EVENT_BUS; Entity.discard() calls it. */
    public void removeEntity(Entity entity) {
        if (entities.remove(entity)) {
            NeoForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, this));
        }
    }

    /** The entities in the order they were added (a read-only view). */
    public List<Entity> getEntities() {
        return Collections.unmodifiableList(entities);
    }

    /** One game tick: each entity keeps its old position, counts the tick, then runs tick(). */
    public void tickEntities() {
        for (Entity entity : List.copyOf(entities)) {
            if (!entity.isRemoved() && entities.contains(entity)) {
                entity.setOldPosAndRot();
                entity.tickCount++;
                entity.tick();
            }
        }
    }
}
