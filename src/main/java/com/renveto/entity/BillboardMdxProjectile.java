package com.renveto.entity;

import com.renveto.registry.ModEntityTypes;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/**
 * Animated MDX effect whose whole model turns to face the camera when drawn; renderers recognise
 * it by this type.
 */
public class BillboardMdxProjectile extends AnimatedMdxProjectile {
    public BillboardMdxProjectile(EntityType<? extends BillboardMdxProjectile> entityType, Level level) {
        super(entityType, level);
    }

    public BillboardMdxProjectile(Level level, LivingEntity owner) {
        // Uses the billboard entity type, which renderers check for, then places the effect at the
        // owner.
        this(ModEntityTypes.BILLBOARD_MDX_PROJECTILE.get(), level);
        placeAtOwner(owner);
    }
}
