/*
 * Computes, for one animation frame, a model-space matrix and a normal matrix for every bone,
 * written into a pose that is reused from call to call. sampleReusable sizes that workspace to the
 * bone count, clears the visit marks, then resolves each bone in index order. resolve finishes the
 * parent first, so a child always multiplies onto a completed parent matrix. The scratch vectors
 * and the local matrix are fields overwritten for each bone, so concurrent calls on one sampler
 * would corrupt each other.
 */
package com.renveto.mdx.render;

import com.renveto.mdx.animation.MdxAnimationFrame;
import com.renveto.mdx.model.MdxBone;
import com.renveto.mdx.model.MdxRenderModel;

import java.util.Arrays;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Samples bone matrices for a frame: each bone turns, scales and moves about its pivot by its
 * tracks, after its parent's matrix.
 */
public final class MdxAnimationSampler {
    /**
     * Fallbacks passed to the translation and scaling tracks: no offset and unit scale.
     */
    private static final Vector3f ZERO = new Vector3f();
    private static final Vector3f ONE = new Vector3f(1.0F, 1.0F, 1.0F);

    private final Vector3f pivot = new Vector3f();
    private final Vector3f translation = new Vector3f();
    private final Vector3f scale = new Vector3f();
    private final Quaternionf rotation = new Quaternionf();
    private final Matrix4f local = new Matrix4f();
    private MdxPose pose = new MdxPose(new Matrix4f[0], new Matrix3f[0]);
    /**
     * Per bone: 0 not visited, 1 on the current recursion path, 2 finished; meeting a 1 again
     * means the parent chain loops.
     */
    private byte[] visitState = new byte[0];

    /**
     * Returns the pose for the frame in a workspace that the next call overwrites.
     *
     * @throws IllegalArgumentException when the parent chain loops
     */
    public MdxPose sampleReusable(MdxRenderModel model, MdxAnimationFrame frame) {
        int count = model.bones().size();
        // Matrices are reallocated only when the bone count changes; otherwise the old ones are
        // overwritten in place.
        if (this.pose.boneCount() != count) {
            Matrix4f[] matrices = new Matrix4f[count];
            Matrix3f[] normals = new Matrix3f[count];
            for (int index = 0; index < count; index++) {
                matrices[index] = new Matrix4f();
                normals[index] = new Matrix3f();
            }
            this.pose = new MdxPose(matrices, normals);
            this.visitState = new byte[count];
        }
        // Without this reset, bones marked finished on the last frame would be skipped and keep
        // stale matrices.
        Arrays.fill(this.visitState, (byte) 0);
        for (int index = 0; index < count; index++) {
            resolve(model, frame, index);
        }
        return this.pose;
    }

    private void resolve(MdxRenderModel model, MdxAnimationFrame frame, int boneIndex) {
        if (this.visitState[boneIndex] == 2) {
            return;
        }
        if (this.visitState[boneIndex] == 1) {
            throw new IllegalArgumentException("Cycle in MDX bone hierarchy at index " + boneIndex);
        }
        this.visitState[boneIndex] = 1;
        MdxBone bone = model.bones().get(boneIndex);
        int parent = bone.parentIndex();
        // An index outside the bone list, such as -1, marks a root.
        boolean hasParent = parent >= 0 && parent < this.visitState.length;
        if (hasParent) {
            resolve(model, frame, parent);
        }
        bone.pivot(this.pivot);
        bone.translation().sample(frame.sequence(), frame.sequenceTimeMillis(), frame.globalTimeMillis(), ZERO, this.translation);
        bone.rotation().sample(frame.sequence(), frame.sequenceTimeMillis(), frame.globalTimeMillis(), this.rotation);
        bone.scaling().sample(frame.sequence(), frame.sequenceTimeMillis(), frame.globalTimeMillis(), ONE, this.scale);
        // Pivot (1,2,3), no rotation, scale 2: point (2,2,3) becomes (1,0,0), then (2,0,0), then
        // (3,2,3), so scaling and rotation act about the pivot.
        this.local.translation(this.pivot.x + this.translation.x, this.pivot.y + this.translation.y, this.pivot.z + this.translation.z)
                .rotate(this.rotation.normalize())
                .scale(this.scale)
                .translate(-this.pivot.x, -this.pivot.y, -this.pivot.z);
        Matrix4f matrix = this.pose.boneMatrix(boneIndex);
        if (hasParent) {
            matrix.set(this.pose.boneMatrix(parent)).mul(this.local);
        } else {
            matrix.set(this.local);
        }
        // The inverse-transpose keeps normals perpendicular under non-uniform scale; a
        // near-singular matrix, such as scale 0, uses identity instead of inverting.
        Matrix3f normal = this.pose.normalMatrix(boneIndex).set(matrix);
        if (Math.abs(normal.determinant()) > 1.0E-8F) {
            normal.invert().transpose();
        } else {
            normal.identity();
        }
        this.visitState[boneIndex] = 2;
    }
}
