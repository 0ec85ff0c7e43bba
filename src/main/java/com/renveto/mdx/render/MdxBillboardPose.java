/*
 * Rewrites a bone pose on the CPU so that billboarded bones turn toward the camera. apply returns
 * the source pose unchanged when no bone has a billboard flag. Otherwise it derives one
 * camera-facing rotation from the camera pose and hands it to a per-model Workspace. The Workspace
 * walks the bones parents first, rebuilds fully billboarded and axis-locked bones, rebases
 * children of rewritten bones onto their new parents, and recomputes normal matrices for rewritten
 * bones. The returned pose is the Workspace's own object and is overwritten by the next apply for
 * the same model.
 */
package com.renveto.mdx.render;

import com.renveto.mdx.model.MdxBone;
import com.renveto.mdx.model.MdxRenderModel;

import java.util.Arrays;
import java.util.Map;
import java.util.WeakHashMap;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Converts parsed MDX bone transforms to rotating Minecraft local transforms without requiring GL.
 */
public final class MdxBillboardPose {
    private static final float WC3_PLANE_TO_MINECRAFT_QUAD_Y = -((float) Math.PI * 0.5F);
    /**
     * Directions whose length is 1e-5 or less count as degenerate and stop an axis-locked
     * rotation.
     */
    private static final float DIRECTION_EPSILON_SQUARED = 1.0E-10F;

    /**
     * There is one Workspace per model, keyed weakly so that an unreferenced model and its scratch
     * matrices can be collected.
     */
    private final Map<MdxRenderModel, Workspace> workspaces = new WeakHashMap<>();
    private final Matrix3f modelRotationMatrix = new Matrix3f();
    private final Quaternionf modelRotation = new Quaternionf();
    private final Quaternionf billboardRotation = new Quaternionf();

    public MdxPose apply(final MdxRenderModel model, final MdxPose source, final Matrix4f cameraPose) {
        boolean hasBillboard = model.bones().stream().anyMatch(MdxBone::hasBillboardFlag);
        if (!hasBillboard) {
            return source;
        }

        localCameraFacingRotation(cameraPose, this.modelRotationMatrix, this.modelRotation);
        this.billboardRotation.set(this.modelRotation).rotateY(WC3_PLANE_TO_MINECRAFT_QUAD_Y).normalize();
        final Workspace workspace = this.workspaces.computeIfAbsent(model, ignored -> new Workspace(model.bones().size()));
        workspace.prepare(model, source, cameraPose, this.billboardRotation);
        return workspace.pose;
    }

    /**
     * Extracts the rotation from the upper 3x3 of the rendered pose and conjugates it, giving the
     * inverse rotation; composed under that pose, it undoes the pose's rotation.
     */
    public static Quaternionf localCameraFacingRotation(final Matrix4f renderedPose, final Matrix3f rotationScratch, final Quaternionf destination) {
        rotationScratch.set(renderedPose).getUnnormalizedRotation(destination);
        return destination.conjugate().normalize();
    }

    /**
     * Output matrices and normal matrices are indexed by bone, along with a flag for bones whose
     * matrix was rewritten and a visit state for the depth-first walk.
     */
    private static final class Workspace {
        private final Matrix4f[] matrices;
        private final Matrix3f[] normalMatrices;
        private final boolean[] overridden;
        private final byte[] visitState;
        private final MdxPose pose;
        private final Matrix4f localMatrix = new Matrix4f();
        private final Vector3f pivot = new Vector3f();
        private final Vector3f center = new Vector3f();
        private final Vector3f scale = new Vector3f();
        private final Matrix4f renderedBone = new Matrix4f();
        private final Vector3f lockAxis = new Vector3f();
        private final Vector3f facingAxis = new Vector3f();
        private final Vector3f viewLockAxis = new Vector3f();
        private final Vector3f viewFacingAxis = new Vector3f();
        private final Vector3f projectedCameraFacing = new Vector3f();
        private final Vector3f cross = new Vector3f();
        private final Quaternionf axisRotation = new Quaternionf();

        private Workspace(final int boneCount) {
            this.matrices = new Matrix4f[boneCount];
            this.normalMatrices = new Matrix3f[boneCount];
            this.overridden = new boolean[boneCount];
            this.visitState = new byte[boneCount];
            for (int index = 0; index < boneCount; index++) {
                this.matrices[index] = new Matrix4f();
                this.normalMatrices[index] = new Matrix3f();
            }
            this.pose = new MdxPose(this.matrices, this.normalMatrices);
        }

        private void prepare(final MdxRenderModel model, final MdxPose source, final Matrix4f renderedPose, final Quaternionf billboardRotation) {
            // Both arrays are reset on each call because resolve only ever sets overridden to
            // true, so stale flags would rebase children onto last frame's billboards.
            Arrays.fill(this.visitState, (byte) 0);
            Arrays.fill(this.overridden, false);
            for (int boneIndex = 0; boneIndex < model.bones().size(); boneIndex++) {
                this.resolve(boneIndex, model, source, renderedPose, billboardRotation);
            }
        }

        /**
         * visitState 0 means unseen, 1 means on the current parent chain, and 2 means finished, so
         * each bone is resolved once per prepare and a parent chain that loops back throws.
         */
        private void resolve(final int boneIndex,
                             final MdxRenderModel model,
                             final MdxPose source,
                             final Matrix4f renderedPose,
                             final Quaternionf billboardRotation) {
            if (this.visitState[boneIndex] == 2) {
                return;
            }
            if (this.visitState[boneIndex] == 1) {
                throw new IllegalArgumentException("Cycle in MDX billboard hierarchy at index " + boneIndex);
            }

            this.visitState[boneIndex] = 1;
            final MdxBone bone = model.bones().get(boneIndex);
            final int parentIndex = bone.parentIndex();
            // The parent is resolved first so that matrices[parentIndex] already holds its final
            // transform before the child reads it.
            if (parentIndex >= 0) {
                this.resolve(parentIndex, model, source, renderedPose, billboardRotation);
            }

            final Matrix4f sourceMatrix = source.boneMatrix(boneIndex);
            final Matrix4f destination = this.matrices[boneIndex];
            // A child of a rewritten bone keeps its source offset from the parent,
            // inverse(sourceParent) * sourceChild, and reapplies it to the new parent matrix; the
            // flag then spreads down the chain.
            if (parentIndex >= 0 && this.overridden[parentIndex]) {
                this.localMatrix.set(source.boneMatrix(parentIndex)).invert().mul(sourceMatrix);
                destination.set(this.matrices[parentIndex]).mul(this.localMatrix);
                this.overridden[boneIndex] = true;
            } else {
                destination.set(sourceMatrix);
            }

            // A full billboard keeps the pivot's transformed position and the matrix scale but
            // replaces the rotation, rebuilding T(center)·R·S·T(-pivot). For example, pivot
            // (0,1,0) under a pure translation by (5,0,0) gives center (5,1,0), and the rebuilt
            // matrix still maps the pivot there.
            if (bone.isBillboarded()) {
                bone.pivot(this.pivot);
                destination.transformPosition(this.pivot, this.center);
                destination.getScale(this.scale);
                destination.identity()
                    .translate(this.center)
                    .rotate(billboardRotation)
                    .scale(this.scale)
                    .translate(-this.pivot.x, -this.pivot.y, -this.pivot.z);
                this.overridden[boneIndex] = true;
            } else if (bone.isBillboardLockX() || bone.isBillboardLockY() || bone.isBillboardLockZ()) {
                this.applyAxisLockedBillboard(bone, destination, renderedPose);
                this.overridden[boneIndex] = true;
            }

            // Rewritten bones get the inverse transpose of their 3x3, or identity when the
            // determinant is near zero, as for a bone scaled to 0; other bones copy the source
            // normal matrix.
            final Matrix3f normal = this.normalMatrices[boneIndex];
            if (this.overridden[boneIndex]) {
                normal.set(destination);
                if (Math.abs(normal.determinant()) > 1.0E-8F) {
                    normal.invert().transpose();
                } else {
                    normal.identity();
                }
            } else {
                normal.set(source.normalMatrix(boneIndex));
            }
            this.visitState[boneIndex] = 2;
        }

        /**
         * Rotates the bone about its bone-space lock axis, through its pivot, by the signed
         * view-space angle between its facing axis and +Z, after both are projected onto the plane
         * perpendicular to the lock axis. Any degenerate or non-finite step returns with
         * destination unchanged, though the caller still marks the bone rewritten.
         */
        private void applyAxisLockedBillboard(final MdxBone bone,
                                              final Matrix4f destination,
                                              final Matrix4f renderedPose) {
            setConvertedBillboardAxes(bone, this.lockAxis, this.facingAxis);
            this.renderedBone.set(renderedPose).mul(destination);
            this.viewLockAxis.set(this.lockAxis);
            this.renderedBone.transformDirection(this.viewLockAxis);
            if (!normalizeDirection(this.viewLockAxis)) {
                return;
            }

            this.viewFacingAxis.set(this.facingAxis);
            this.renderedBone.transformDirection(this.viewFacingAxis);
            // This removes the lock-axis component, so the facing axis lies in the plane of
            // rotation.
            this.viewFacingAxis.fma(-this.viewFacingAxis.dot(this.viewLockAxis), this.viewLockAxis);
            if (!normalizeDirection(this.viewFacingAxis)) {
                return;
            }

            // If the view lock axis is (0,0,1), this yields (0,0,1) - 1·(0,0,1) = 0, and the bone
            // is left as it was.
            this.projectedCameraFacing.set(0.0F, 0.0F, 1.0F)
                .fma(-this.viewLockAxis.z, this.viewLockAxis);
            if (!normalizeDirection(this.projectedCameraFacing)) {
                return;
            }

            this.cross.set(this.viewFacingAxis).cross(this.projectedCameraFacing);
            // atan2 of the triple product and the dot product gives an angle from -π to π, whose
            // sign picks the turning direction about the lock axis.
            final float angle = (float) Math.atan2(this.viewLockAxis.dot(this.cross),
                this.viewFacingAxis.dot(this.projectedCameraFacing));
            if (!Float.isFinite(angle)) {
                return;
            }

            this.axisRotation.rotationAxis(angle, this.lockAxis);
            bone.pivot(this.pivot);
            destination.translate(this.pivot)
                .rotate(this.axisRotation)
                .translate(-this.pivot.x, -this.pivot.y, -this.pivot.z);
        }

        /**
         * The X lock takes precedence over Y, and Y over Z. The Y lock uses -Z and the Z lock uses
         * +Y, and each facing axis is perpendicular to its lock axis.
         */
        private static void setConvertedBillboardAxes(final MdxBone bone,
                                                      final Vector3f lockAxis,
                                                      final Vector3f facingAxis) {
            if (bone.isBillboardLockX()) {
                lockAxis.set(1.0F, 0.0F, 0.0F);
                facingAxis.set(0.0F, 0.0F, -1.0F);
            } else if (bone.isBillboardLockY()) {
                lockAxis.set(0.0F, 0.0F, -1.0F);
                facingAxis.set(1.0F, 0.0F, 0.0F);
            } else {
                lockAxis.set(0.0F, 1.0F, 0.0F);
                facingAxis.set(1.0F, 0.0F, 0.0F);
            }
        }

        /**
         * Normalizes in place, taking the reciprocal square root in double; it returns false for a
         * non-finite vector or one of length 1e-5 or less, leaving that vector as it was.
         */
        private static boolean normalizeDirection(final Vector3f direction) {
            final float lengthSquared = direction.lengthSquared();
            if (!Float.isFinite(lengthSquared) || lengthSquared <= DIRECTION_EPSILON_SQUARED) {
                return false;
            }
            direction.mul((float) (1.0D / Math.sqrt(lengthSquared)));
            return true;
        }
    }
}
