// Stand-in for the host's net.neoforged.bus.api.BusBuilder (NeoForge is not served by any registry); only the members this mod calls.
package net.neoforged.bus.api;

import net.neoforged.bus.EventBus;

/** How the host makes an event bus: BusBuilder.builder().build(). */
public final class BusBuilder {
    private BusBuilder() {
    }

    public static BusBuilder builder() {
        return new BusBuilder();
    }

    public IEventBus build() {
        return new EventBus();
    }
}
