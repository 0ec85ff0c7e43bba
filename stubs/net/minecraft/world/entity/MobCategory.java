// Stand-in for the host's net.minecraft.world.entity.MobCategory (Minecraft is not served by any registry); only the members this mod calls.
package net.minecraft.world.entity;

public enum MobCategory {
    MONSTER,
    CREATURE,
    AMBIENT,
    MISC
}
