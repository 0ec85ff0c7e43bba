package com.renveto.mdx.model;

/**
 * Reference material blend modes packed by WC3 `MATS`.
 */
public enum MdxBlendMode {
    /**
     * The declaration order of these constants is part of how the values are identified.
     */
    OPAQUE,
    ALPHA_TEST,
    TRANSLUCENT,
    ADDITIVE
}
