// Stand-in for the host's net.neoforged.bus.api.Event (NeoForge is not served by any registry); only the members this mod calls.
package net.neoforged.bus.api;

public abstract class Event {
    protected Event() {
    }
}
