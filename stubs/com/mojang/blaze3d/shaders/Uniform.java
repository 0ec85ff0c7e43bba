// Stand-in for the host's com.mojang.blaze3d.shaders.Uniform (Minecraft is not served by any registry); only the members this mod calls.
package com.mojang.blaze3d.shaders;

import java.nio.FloatBuffer;

import org.joml.Vector3f;

/** A named float uniform; values are kept in memory and never uploaded to GL. */
public class Uniform {
    private final String name;
    private final FloatBuffer values;

    public Uniform(String name, int count) {
        this.name = name;
        this.values = FloatBuffer.allocate(count);
    }

    public String getName() {
        return name;
    }

    public void set(float x, float y, float z) {
        values.put(0, x).put(1, y).put(2, z);
    }

    public void set(int value) {
        values.put(0, value);
    }

    public void set(Vector3f vector) {
        set(vector.x, vector.y, vector.z);
    }

    public FloatBuffer getFloatBuffer() {
        return values;
    }
}
