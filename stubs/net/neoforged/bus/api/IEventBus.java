// Stand-in for the host's net.neoforged.bus.api.IEventBus (NeoForge is not served by any registry); only the members this mod calls.
package net.neoforged.bus.api;

import java.util.function.Consumer;

/** Delivers each posted event to the listeners whose event type is the event's class or a supertype. */
public interface IEventBus {
    /**
     * Registers @SubscribeEvent methods: the static ones of a Class, or the instance ones of any
     * other object.
     */
    void register(Object target);

    void unregister(Object target);

    /** Adds a listener whose event type is read from the consumer's type where possible. */
    <T extends Event> void addListener(Consumer<T> listener);

    <T extends Event> void addListener(Class<T> eventType, Consumer<T> listener);

    /** Delivers the event, in registration order, and returns it. */
    <T extends Event> T post(T event);
}
