// Stand-in for the host's com.mojang.blaze3d.systems.RenderSystem (Minecraft is not served by any registry); only the members this mod calls.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.pipeline.RenderCall;
import com.mojang.blaze3d.shaders.FogShape;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11C;

/**
 * Render state held in plain static fields. Until initRenderThread() is called every thread counts
 * as the render thread; after it, only the thread that called it.
 */
public final class RenderSystem {
    private static final Queue<RenderCall> RECORDING_QUEUE = new ConcurrentLinkedQueue<>();
    private static volatile Thread renderThread;

    private static Matrix4f projectionMatrix = new Matrix4f();
    private static VertexSorting vertexSorting = VertexSorting.DISTANCE_TO_ORIGIN;
    private static final Matrix4fStack MODEL_VIEW_STACK = new Matrix4fStack(16);
    private static Matrix4f modelViewMatrix = new Matrix4f();
    private static float shaderFogStart;
    private static float shaderFogEnd = 1.0F;
    private static FogShape shaderFogShape = FogShape.SPHERE;
    private static final float[] SHADER_FOG_COLOR = {0.0F, 0.0F, 0.0F, 0.0F};
    private static final float[] SHADER_COLOR = {1.0F, 1.0F, 1.0F, 1.0F};
    private static final int[] SHADER_TEXTURES = new int[12];
    private static final Vector3f[] SHADER_LIGHT_DIRECTIONS = {new Vector3f(), new Vector3f()};
    @Nullable
    private static ShaderInstance shader;

    private RenderSystem() {
    }

    /** Makes the calling thread the only render thread. */
    public static void initRenderThread() {
        renderThread = Thread.currentThread();
    }

    public static boolean isOnRenderThread() {
        Thread thread = renderThread;
        return thread == null || thread == Thread.currentThread();
    }

    public static void assertOnRenderThread() {
        if (!isOnRenderThread()) {
            throw new IllegalStateException("Rendersystem called from wrong thread");
        }
    }

    /** Queues a call for the render thread; replayQueue() runs the queued calls. */
    public static void recordRenderCall(RenderCall call) {
        RECORDING_QUEUE.add(call);
    }

    public static void replayQueue() {
        assertOnRenderThread();
        RenderCall call;
        while ((call = RECORDING_QUEUE.poll()) != null) {
            call.execute();
        }
    }

    public static void viewport(int x, int y, int width, int height) {
        assertOnRenderThread();
        GL11C.glViewport(x, y, width, height);
    }

    public static Matrix4f getProjectionMatrix() {
        return projectionMatrix;
    }

    public static void setProjectionMatrix(Matrix4f matrix, VertexSorting sorting) {
        projectionMatrix = new Matrix4f(matrix);
        vertexSorting = sorting;
    }

    public static VertexSorting getVertexSorting() {
        return vertexSorting;
    }

    public static Matrix4fStack getModelViewStack() {
        return MODEL_VIEW_STACK;
    }

    public static Matrix4f getModelViewMatrix() {
        return modelViewMatrix;
    }

    /** Copies the model-view stack's top into the model-view matrix. */
    public static void applyModelViewMatrix() {
        modelViewMatrix = new Matrix4f(MODEL_VIEW_STACK);
    }

    public static float getShaderFogStart() {
        return shaderFogStart;
    }

    public static void setShaderFogStart(float start) {
        shaderFogStart = start;
    }

    public static float getShaderFogEnd() {
        return shaderFogEnd;
    }

    public static void setShaderFogEnd(float end) {
        shaderFogEnd = end;
    }

    public static FogShape getShaderFogShape() {
        return shaderFogShape;
    }

    public static void setShaderFogShape(FogShape shape) {
        shaderFogShape = shape;
    }

    /** The live fog color array. */
    public static float[] getShaderFogColor() {
        return SHADER_FOG_COLOR;
    }

    public static void setShaderFogColor(float red, float green, float blue, float alpha) {
        SHADER_FOG_COLOR[0] = red;
        SHADER_FOG_COLOR[1] = green;
        SHADER_FOG_COLOR[2] = blue;
        SHADER_FOG_COLOR[3] = alpha;
    }

    /** The live shader color array. */
    public static float[] getShaderColor() {
        return SHADER_COLOR;
    }

    public static void setShaderColor(float red, float green, float blue, float alpha) {
        SHADER_COLOR[0] = red;
        SHADER_COLOR[1] = green;
        SHADER_COLOR[2] = blue;
        SHADER_COLOR[3] = alpha;
    }

    @Nullable
    public static ShaderInstance getShader() {
        return shader;
    }

    public static void setShader(Supplier<ShaderInstance> supplier) {
        shader = supplier.get();
    }

    public static int getShaderTexture(int index) {
        return index >= 0 && index < SHADER_TEXTURES.length ? SHADER_TEXTURES[index] : 0;
    }

    public static void setShaderTexture(int index, int textureId) {
        if (index >= 0 && index < SHADER_TEXTURES.length) {
            SHADER_TEXTURES[index] = textureId;
        }
    }

    /** No texture manager here: no GL texture is bound for a location, so the slot holds 0. */
    public static void setShaderTexture(int index, ResourceLocation texture) {
        // Unlike Minecraft, which looks the location up in its texture manager and stores that
        // texture's id, this index has no range check, so an index outside 0..11 throws
        // ArrayIndexOutOfBoundsException instead of being ignored.
        SHADER_TEXTURES[index] = 0;
    }

    /**
     * This and the other blend and cull calls go straight to GL without asserting the render
     * thread, whereas Minecraft's versions assert it and pass through GlStateManager's cached
     * state.
     */
    public static void enableBlend() {
        GL11C.glEnable(GL11C.GL_BLEND);
    }

    public static void disableBlend() {
        GL11C.glDisable(GL11C.GL_BLEND);
    }

    public static void blendFunc(int sourceFactor, int destinationFactor) {
        GL11C.glBlendFunc(sourceFactor, destinationFactor);
    }

    public static void defaultBlendFunc() {
        blendFunc(GL11C.GL_SRC_ALPHA, GL11C.GL_ONE_MINUS_SRC_ALPHA);
    }

    public static void enableCull() {
        GL11C.glEnable(GL11C.GL_CULL_FACE);
    }

    public static void disableCull() {
        GL11C.glDisable(GL11C.GL_CULL_FACE);
    }

    public static void setShaderLights(Vector3f light0, Vector3f light1) {
        SHADER_LIGHT_DIRECTIONS[0].set(light0);
        SHADER_LIGHT_DIRECTIONS[1].set(light1);
    }

    /** Writes the current light directions into the shader's light uniforms, where it has them. */
    public static void setupShaderLights(ShaderInstance instance) {
        if (instance.LIGHT0_DIRECTION != null) {
            instance.LIGHT0_DIRECTION.set(SHADER_LIGHT_DIRECTIONS[0]);
        }
        if (instance.LIGHT1_DIRECTION != null) {
            instance.LIGHT1_DIRECTION.set(SHADER_LIGHT_DIRECTIONS[1]);
        }
    }
}
