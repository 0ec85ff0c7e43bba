// Stand-in for the host's net.neoforged.neoforge.client.event.RegisterShadersEvent (NeoForge is not served by any registry); only the members this mod calls.
package net.neoforged.neoforge.client.event;

import java.util.function.Consumer;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.neoforged.bus.api.Event;

/** Posted on the mod bus when shaders load; registered shaders are handed to their consumers at once. */
public class RegisterShadersEvent extends Event {
    private final ResourceProvider resourceProvider;

    public RegisterShadersEvent(ResourceProvider resourceProvider) {
        this.resourceProvider = resourceProvider;
    }

    public ResourceProvider getResourceProvider() {
        return resourceProvider;
    }

    public void registerShader(ShaderInstance shader, Consumer<ShaderInstance> onLoaded) {
        // Called at once; NeoForge holds the consumer until every shader is loaded.
        onLoaded.accept(shader);
    }
}
