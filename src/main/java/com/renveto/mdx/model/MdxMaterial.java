package com.renveto.mdx.model;

import com.renveto.mdx.Wc3Id;
import com.renveto.mdx.animation.MdxFloatTrack;

import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

import org.joml.Vector4f;

/**
 * One drawable material layer: blend mode, texture (optionally animated through the texture
 * table), animated alpha and shading flags.
 */
public final class MdxMaterial {
    private final MdxBlendMode blendMode;
    private final List<Wc3Id> textures;
    private final int textureIndex;
    private final MdxFloatTrack textureIndexTrack;
    private final float alpha;
    private final MdxFloatTrack alphaTrack;
    private final boolean fullBright;
    private final boolean twoSided;
    private final MdxTextureWrap wrap;

    public MdxMaterial(MdxBlendMode blendMode, List<Wc3Id> textures, int textureIndex, MdxFloatTrack textureIndexTrack,
                       float alpha, MdxFloatTrack alphaTrack, boolean fullBright, boolean twoSided, MdxTextureWrap wrap) {
        this.blendMode = Objects.requireNonNull(blendMode, "blendMode");
        // List.copyOf detaches the table from the caller's list and rejects null entries. The
        // empty check keeps index 0 valid, so texture() always has an entry to clamp to.
        this.textures = List.copyOf(textures);
        if (this.textures.isEmpty()) {
            throw new IllegalArgumentException("A material needs at least one texture");
        }
        this.textureIndex = textureIndex;
        this.textureIndexTrack = Objects.requireNonNull(textureIndexTrack, "textureIndexTrack");
        this.alpha = alpha;
        this.alphaTrack = Objects.requireNonNull(alphaTrack, "alphaTrack");
        this.fullBright = fullBright;
        this.twoSided = twoSided;
        this.wrap = Objects.requireNonNull(wrap, "wrap");
    }

    public MdxBlendMode blendMode() {
        return this.blendMode;
    }

    /** The same layer drawn with another blend mode. */
    public MdxMaterial withBlendMode(MdxBlendMode newBlendMode) {
        // This goes through the constructor, so every check runs again for the copy.
        return new MdxMaterial(newBlendMode, this.textures, this.textureIndex, this.textureIndexTrack,
                this.alpha, this.alphaTrack, this.fullBright, this.twoSided, this.wrap);
    }

    /** Unshaded layers ignore world light. */
    public boolean fullBright() {
        return this.fullBright;
    }

    public boolean twoSided() {
        return this.twoSided;
    }

    public MdxTextureWrap wrap() {
        return this.wrap;
    }

    /** The texture at the frame; an animated index out of the table's range is clamped into it. */
    public Wc3Id texture(@Nullable MdxSequence sequence, float sequenceTimeMillis, float globalTimeMillis) {
        // The sample is rounded, then clamped. With three textures, 2.6 rounds to 3 and gives
        // entry 2, and -1 gives entry 0. NaN rounds to 0.
        int index = Math.round(this.textureIndexTrack.sample(sequence, sequenceTimeMillis, globalTimeMillis, this.textureIndex));
        return this.textures.get(Math.max(0, Math.min(this.textures.size() - 1, index)));
    }

    /** Writes white with the layer alpha at the frame. */
    public Vector4f color(@Nullable MdxSequence sequence, float sequenceTimeMillis, float globalTimeMillis, Vector4f destination) {
        // Only alpha comes from the layer. RGB is always white and the destination is overwritten,
        // not multiplied.
        return destination.set(1.0F, 1.0F, 1.0F, this.alphaTrack.sample(sequence, sequenceTimeMillis, globalTimeMillis, this.alpha));
    }
}
