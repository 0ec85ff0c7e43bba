package com.renveto.mdx.animation;

/**
 * Entity-side translation of the drawn model from the entity position, in blocks.
 */
public interface MdxModelOffsetSource {
    float getMdxModelOffsetX();

    float getMdxModelOffsetY();

    float getMdxModelOffsetZ();

    /** Sets the offset; every component must be finite. */
    void setMdxModelOffset(float x, float y, float z);

    /**
     * NaN or infinite components throw. Any finite value is accepted.
     */
    static void validateModelOffset(float x, float y, float z) {
        if (!Float.isFinite(x) || !Float.isFinite(y) || !Float.isFinite(z)) {
            throw new IllegalArgumentException("model offset must be finite");
        }
    }
}
