// Stand-in for the host's net.neoforged.neoforge.client.event.RenderFrameEvent (NeoForge is not served by any registry); only the members this mod calls.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

/** Posted on the game bus around each rendered frame. */
public abstract class RenderFrameEvent extends Event {
    protected RenderFrameEvent() {
    }

    public static class Pre extends RenderFrameEvent {
        public Pre() {
        }
    }

    public static class Post extends RenderFrameEvent {
        public Post() {
        }
    }
}
