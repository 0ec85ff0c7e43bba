// Stand-in for the host's net.minecraft.client.renderer.entity.EntityRenderDispatcher (Minecraft is not served by any registry); only the members this mod calls.
package net.minecraft.client.renderer.entity;

import org.joml.Quaternionf;

/** Holds the camera orientation the host sets before drawing entities. */
public class EntityRenderDispatcher {
    private final Quaternionf cameraOrientation = new Quaternionf();

    public Quaternionf cameraOrientation() {
        return cameraOrientation;
    }
}
