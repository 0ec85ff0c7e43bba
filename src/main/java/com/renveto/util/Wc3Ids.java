/*
 * Converts between the mod's Wc3Id and Minecraft's ResourceLocation by carrying the namespace and
 * path across unchanged. The OrNull variants return null for a null input instead of calling the
 * converter.
 */
package com.renveto.util;

import com.renveto.mdx.Wc3Id;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

public final class Wc3Ids {
    private Wc3Ids() {
    }

    public static ResourceLocation toMinecraft(Wc3Id id) {
        return GeneralMethods.fromNamespaceAndPath(id.namespace(), id.path());
    }

    public static Wc3Id fromMinecraft(ResourceLocation location) {
        return Wc3Id.of(location.getNamespace(), location.getPath());
    }

    @Nullable
    public static ResourceLocation toMinecraftOrNull(@Nullable Wc3Id id) {
        return id == null ? null : toMinecraft(id);
    }

    @Nullable
    public static Wc3Id fromMinecraftOrNull(@Nullable ResourceLocation location) {
        return location == null ? null : fromMinecraft(location);
    }
}
