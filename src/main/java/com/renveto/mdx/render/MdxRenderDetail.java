package com.renveto.mdx.render;

/**
 * How much of a model is drawn: whether anything is, and how many visible translucent or additive
 * mesh layers at most.
 */
public record MdxRenderDetail(boolean rendered, int maxBlendedLayers) {
    /**
     * Integer.MAX_VALUE lets every possible index pass, so FULL never drops a layer.
     */
    public static final MdxRenderDetail FULL = new MdxRenderDetail(true, Integer.MAX_VALUE);

    public MdxRenderDetail {
        if (maxBlendedLayers < 0) {
            throw new IllegalArgumentException("maxBlendedLayers must be non-negative");
        }
    }

    /** Whether the blended layer at this 0-based position among the visible ones is drawn. */
    public boolean shouldRenderBlendedLayer(int visibleBlendedLayerIndex) {
        // rendered false hides every blended layer whatever the limit. A limit of 0 hides them all
        // while the model still renders.
        return this.rendered && visibleBlendedLayerIndex < this.maxBlendedLayers;
    }
}
