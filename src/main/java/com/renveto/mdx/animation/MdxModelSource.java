package com.renveto.mdx.animation;

import com.renveto.mdx.Wc3Id;

/**
 * Entity-side model identity.
 */
public interface MdxModelSource {
    /** Requested MDX model ID. */
    Wc3Id getMdxModelId();

    /** Sets the requested MDX model ID. */
    void setMdxModelId(Wc3Id mdxModelId);
}
