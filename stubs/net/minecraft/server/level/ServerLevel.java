// Stand-in for the host's net.minecraft.server.level.ServerLevel (Minecraft is not served by any registry); only the members this mod calls.
package net.minecraft.server.level;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/** The server side of a world, where entities can be found by UUID. */
public class ServerLevel extends Level {
    public ServerLevel() {
        super(false);
    }

    @Nullable
    public Entity getEntity(UUID uuid) {
        for (Entity entity : getEntities()) {
            if (entity.getUUID().equals(uuid)) {
                return entity;
            }
        }
        return null;
    }
}
