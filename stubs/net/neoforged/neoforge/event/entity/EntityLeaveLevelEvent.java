// Stand-in for the host's net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent (NeoForge is not served by any registry); only the members this mod calls.
package net.neoforged.neoforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;

/** Posted on NeoForge.EVENT_BUS when an entity is taken out of a level, client or server side. */
public class EntityLeaveLevelEvent extends Event {
    private final Entity entity;
    private final Level level;

    public EntityLeaveLevelEvent(Entity entity, Level level) {
        this.entity = entity;
        this.level = level;
    }

    public Entity getEntity() {
        return entity;
    }

    public Level getLevel() {
        return level;
    }
}
