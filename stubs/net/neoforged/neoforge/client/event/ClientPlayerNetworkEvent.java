// Stand-in for the host's net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent (NeoForge is not served by any registry); only the members this mod calls.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientPlayerNetworkEvent extends Event {
    protected ClientPlayerNetworkEvent() {
    }

    /** Posted on the game bus when the client player leaves a world. */
    public static class LoggingOut extends ClientPlayerNetworkEvent {
        /**
         * Carries no player or connection, unlike NeoForge's event.
         */
        public LoggingOut() {
        }
    }
}
