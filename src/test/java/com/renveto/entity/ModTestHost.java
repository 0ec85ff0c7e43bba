package com.renveto.entity;

import com.renveto.RenveTo;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Loads the mod once per test run, as the host would: a DeferredRegister joins one bus only.
 */
public final class ModTestHost {
    public static final IEventBus BUS = BusBuilder.builder().build();
    public static final ModContainer CONTAINER = new ModContainer(RenveTo.MODID);
    public static final MappedRegistry<EntityType<?>> ENTITY_TYPES = new MappedRegistry<>(Registries.ENTITY_TYPE);

    static {
        new RenveTo(BUS, CONTAINER);
        // Order matters: constructing the mod puts its registers on BUS, and only listeners
        // already on BUS see this event, so posting it first would leave ENTITY_TYPES empty.
        BUS.post(new RegisterEvent(Registries.ENTITY_TYPE, ENTITY_TYPES));
    }

    private ModTestHost() {
    }

    /** Touching this makes sure the mod is loaded and its entity types are bound. */
    public static void load() {
    }
}
