// Stand-in for the host's net.minecraft.network.syncher.EntityDataSerializers (Minecraft is not served by any registry); only the members this mod calls.
package net.minecraft.network.syncher;

public final class EntityDataSerializers {
    public static final EntityDataSerializer<Integer> INT = new EntityDataSerializer<>() {
    };
    public static final EntityDataSerializer<Float> FLOAT = new EntityDataSerializer<>() {
    };
    public static final EntityDataSerializer<String> STRING = new EntityDataSerializer<>() {
    };
    public static final EntityDataSerializer<Boolean> BOOLEAN = new EntityDataSerializer<>() {
    };

    private EntityDataSerializers() {
    }
}
