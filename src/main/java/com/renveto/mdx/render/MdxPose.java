package com.renveto.mdx.render;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Model-space bone matrices for one frame, with their normal matrices, indexed like the model's
 * bones. The arrays are held, not copied, so a pose can be a reusable workspace.
 */
public final class MdxPose {
    private final Matrix4f[] boneMatrices;
    private final Matrix3f[] normalMatrices;

    public MdxPose(Matrix4f[] boneMatrices, Matrix3f[] normalMatrices) {
        // Only the lengths are checked. The entries must be non-null, since boneMatrix and
        // normalMatrix hand them out directly.
        if (boneMatrices.length != normalMatrices.length) {
            throw new IllegalArgumentException("Each bone needs one normal matrix");
        }
        this.boneMatrices = boneMatrices;
        this.normalMatrices = normalMatrices;
    }

    public int boneCount() {
        return this.boneMatrices.length;
    }

    /**
     * The index follows the model's bone order. An out-of-range index throws
     * ArrayIndexOutOfBoundsException.
     */
    public Matrix4f boneMatrix(int boneIndex) {
        return this.boneMatrices[boneIndex];
    }

    public Matrix3f normalMatrix(int boneIndex) {
        return this.normalMatrices[boneIndex];
    }
}
