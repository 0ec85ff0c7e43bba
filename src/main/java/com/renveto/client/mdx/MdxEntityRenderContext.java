package com.renveto.client.mdx;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * World anchor and renderer base transform for one rendered MDX entity.
 *
 * <p>The anchor is kept in double precision; the linear part of the renderer base pose is used to
 * recover the model-to-world transform from the rendered model pose.</p>
 */
public final class MdxEntityRenderContext {
    private final Entity entity;
    private final double anchorX;
    private final double anchorY;
    private final double anchorZ;
    private final float partialTick;
    private final Matrix3f rendererBaseLinear;

    private MdxEntityRenderContext(Entity entity, double anchorX, double anchorY, double anchorZ, float partialTick, Matrix3f rendererBaseLinear) {
        this.entity = Objects.requireNonNull(entity, "entity");
        if (!Double.isFinite(anchorX) || !Double.isFinite(anchorY) || !Double.isFinite(anchorZ)) {
            throw new IllegalArgumentException("MDX render anchor must be finite");
        }
        if (!Float.isFinite(partialTick)) {
            throw new IllegalArgumentException("partialTick must be finite");
        }
        this.anchorX = anchorX;
        this.anchorY = anchorY;
        this.anchorZ = anchorZ;
        this.partialTick = partialTick;
        // The matrix is copied so later changes by the caller do not affect this context.
        this.rendererBaseLinear = new Matrix3f(Objects.requireNonNull(rendererBaseLinear, "rendererBaseLinear"));
    }

    /** Creates a context from an entity and the extra translation supplied to the renderer. */
    public static MdxEntityRenderContext atModelOffset(Entity entity, float partialTick, double offsetX, double offsetY, double offsetZ) {
        return atModelOffset(entity, partialTick, null, offsetX, offsetY, offsetZ);
    }

    /** Creates a context that retains the linear part of the renderer base pose. */
    public static MdxEntityRenderContext atModelOffset(Entity entity, float partialTick, @Nullable PoseStack.Pose basePose, double offsetX, double offsetY, double offsetZ) {
        // Without a base pose the identity is used, making the rendered pose itself the
        // model-to-world linear part.
        Matrix3f baseLinear = basePose == null ? new Matrix3f() : new Matrix3f(basePose.pose());
        return new MdxEntityRenderContext(
                entity,
                Mth.lerp(partialTick, entity.xo, entity.getX()) + offsetX,
                Mth.lerp(partialTick, entity.yo, entity.getY()) + offsetY,
                Mth.lerp(partialTick, entity.zo, entity.getZ()) + offsetZ,
                partialTick,
                baseLinear
        );
    }

    public Entity entity() {
        return entity;
    }

    /** Current world-space origin captured once for this submitted model instance. */
    public double anchorX() {
        return anchorX;
    }

    public double anchorY() {
        return anchorY;
    }

    public double anchorZ() {
        return anchorZ;
    }

    double renderTimeTicks() {
        // Render time in ticks plus the partial tick; it rewinds if tickCount resets, and the
        // motion history handles that.
        return entity.tickCount + partialTick;
    }

    Matrix3f modelToWorldLinear(Matrix4f renderedModelPose, Matrix3f destination, Matrix3f renderedLinearScratch) {
        return extractModelToWorldLinear(rendererBaseLinear, renderedModelPose, destination, renderedLinearScratch);
    }

    static Matrix3f extractModelToWorldLinear(Matrix3f rendererBaseLinear, Matrix4f renderedModelPose, Matrix3f destination, Matrix3f renderedLinearScratch) {
        renderedLinearScratch.set(renderedModelPose);
        // Removes the renderer base linear from the rendered pose: inverse(base) times rendered. A
        // singular base matrix gives an undefined result.
        return destination.set(rendererBaseLinear).invert().mul(renderedLinearScratch);
    }
}
