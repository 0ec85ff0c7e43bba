package com.renveto.registry;

import com.renveto.RenveTo;
import com.renveto.entity.AnimatedMdxProjectile;
import com.renveto.entity.BillboardMdxProjectile;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The mod's entity types; each holder resolves once the host posts the entity-type RegisterEvent
 * on the bus given to register.
 */
public final class ModEntityTypes {
    /**
     * The holders below are created when this class loads. register must run before the host posts
     * the entity-type RegisterEvent, or they never resolve.
     */
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(Registries.ENTITY_TYPE, RenveTo.MODID);

    /**
     * The supplier runs only during that event, so effectType must not be called earlier.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<AnimatedMdxProjectile>> ANIMATED_MDX_PROJECTILE =
            ENTITY_TYPES.register("animated_mdx_projectile", () -> effectType(AnimatedMdxProjectile::new,
                    "animated_mdx_projectile"));
    public static final DeferredHolder<EntityType<?>, EntityType<BillboardMdxProjectile>> BILLBOARD_MDX_PROJECTILE =
            ENTITY_TYPES.register("billboard_mdx_projectile", () -> effectType(BillboardMdxProjectile::new,
                    "billboard_mdx_projectile"));

    private ModEntityTypes() {
    }

    /** Can be called once only: a DeferredRegister joins a single bus. */
    public static void register(IEventBus modEventBus) {
        ENTITY_TYPES.register(modEventBus);
    }

    /**
     * The bound requires BillboardMdxProjectile to be an AnimatedMdxProjectile, so both types
     * share this builder.
     */
    private static <T extends AnimatedMdxProjectile> EntityType<T> effectType(
            EntityType.EntityFactory<T> factory, String name) {
        // Small hitbox; effects are visual only. Positions are sent every tick for smooth following.
        return EntityType.Builder.of(factory, MobCategory.MISC)
                .sized(0.25F, 0.25F).clientTrackingRange(8).updateInterval(1).build(name);
    }
}
