/*
 * Snapshots the render-system state at construction and writes it back in apply(). The state
 * covers the projection and model-view matrices, vertex sorting, fog, shader color, current
 * shader, twelve texture slots and two light directions. Each field initializer reads RenderSystem
 * when the object is created, so a snapshot reflects the state at the moment it is constructed,
 * not when it is applied.
 */
package com.renveto.client.mdx;

import com.mojang.blaze3d.shaders.FogShape;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexSorting;

import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/// Snapshot of render-system state, restored before replaying a foreground submission.
final class MdxForegroundRenderState {
    private final Matrix4f projection = new Matrix4f(RenderSystem.getProjectionMatrix());
    private final Matrix4f modelView = new Matrix4f(RenderSystem.getModelViewMatrix());
    private final VertexSorting sorting = RenderSystem.getVertexSorting();
    private final float fogStart = RenderSystem.getShaderFogStart();
    private final float fogEnd = RenderSystem.getShaderFogEnd();
    private final FogShape fogShape = RenderSystem.getShaderFogShape();
    /**
     * Cloned so later writes to RenderSystem's fog color array cannot change this snapshot.
     */
    private final float[] fogColor = RenderSystem.getShaderFogColor().clone();
    private final float[] color = RenderSystem.getShaderColor().clone();
    private final ShaderInstance shader = RenderSystem.getShader();
    private final int[] textures = captureTextures();
    private final Vector3f[] lights = captureLights();

    void apply() {
        RenderSystem.setProjectionMatrix(projection, sorting);
        // Setting the stack top alone does not change what shaders see; applyModelViewMatrix
        // pushes it into the active model-view matrix.
        RenderSystem.getModelViewStack().set(modelView);
        RenderSystem.applyModelViewMatrix();
        RenderSystem.setShaderFogStart(fogStart);
        RenderSystem.setShaderFogEnd(fogEnd);
        RenderSystem.setShaderFogShape(fogShape);
        RenderSystem.setShaderFogColor(fogColor[0], fogColor[1], fogColor[2], fogColor[3]);
        RenderSystem.setShaderColor(color[0], color[1], color[2], color[3]);
        // Null when the particle shader or either light uniform was unavailable at capture; the
        // current lights are then left as they are.
        if (lights != null) {
            RenderSystem.setShaderLights(lights[0], lights[1]);
        }
        // Supplier returns the captured instance, even if RenderSystem's shader has since changed.
        RenderSystem.setShader(() -> shader);
        for (int index = 0; index < textures.length; index++) {
            RenderSystem.setShaderTexture(index, textures[index]);
        }
    }

    private static int[] captureTextures() {
        // Covers texture slots 0 through 11, all of which apply() rebinds by index.
        var textures = new int[12];
        for (int index = 0; index < textures.length; index++) {
            textures[index] = RenderSystem.getShaderTexture(index);
        }
        return textures;
    }

    private static Vector3f[] captureLights() {
        var shader = MdxShaders.particle();
        if (shader == null || shader.LIGHT0_DIRECTION == null || shader.LIGHT1_DIRECTION == null) {
            return null;
        }

        // Writes the current light directions into the shader's uniforms so they can be read back
        // as vectors below.
        RenderSystem.setupShaderLights(shader);
        return new Vector3f[]{
            vector(shader.LIGHT0_DIRECTION.getFloatBuffer()),
            vector(shader.LIGHT1_DIRECTION.getFloatBuffer())
        };
    }

    private static Vector3f vector(java.nio.FloatBuffer values) {
        return new Vector3f(values.get(0), values.get(1), values.get(2));
    }
}
