package com.renveto.util;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/**
 * Utility class that wraps Minecraft API calls used across the mod.
 */
public class GeneralMethods {
    /**
     * Entity.level() returns the level the entity is currently in.
     */
    public static Level getLevel(Entity e) {
        return e.level();
    }

    /**
     * Callers build resource locations through this one method instead of calling ResourceLocation
     * directly.
     */
    public static ResourceLocation fromNamespaceAndPath(String namespace, String path) {
        return ResourceLocation.fromNamespaceAndPath(namespace, path);
    }
}
