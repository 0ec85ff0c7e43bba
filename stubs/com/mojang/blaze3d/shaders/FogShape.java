// Stand-in for the host's com.mojang.blaze3d.shaders.FogShape (Minecraft is not served by any registry); only the members this mod calls.
package com.mojang.blaze3d.shaders;

public enum FogShape {
    SPHERE,
    CYLINDER
}
