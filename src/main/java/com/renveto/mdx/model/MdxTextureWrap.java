package com.renveto.mdx.model;

/**
 * Texture wrap flags packed by WC3 `TEXS`.
 */
public record MdxTextureWrap(boolean wrapWidth, boolean wrapHeight) {
    /**
     * Clamps on both axes.
     */
    public static final MdxTextureWrap CLAMP = new MdxTextureWrap(false, false);
}
