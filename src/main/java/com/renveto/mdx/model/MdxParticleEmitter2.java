package com.renveto.mdx.model;

import com.renveto.mdx.Wc3Id;
import com.renveto.mdx.animation.MdxFloatTrack;

import java.util.Objects;

import javax.annotation.Nullable;

import org.joml.Vector3f;

/**
 * Particle emitter (PRE2) parsed from an MDX model. Particles leave the emitter bone's pivot
 * within a width by length rectangle, heading up (+Y) within the latitude cone, and change colour,
 * alpha and scale over three segments of their life split at {@code timeMiddle}.
 *
 * @param segmentAlphas alpha per segment, 0 to 1
 * @param headOrTail    {@link #HEAD}, {@link #TAIL} or {@link #BOTH}
 * @param texture       the particle texture sheet of {@code columns} by {@code rows} cells
 */
public record MdxParticleEmitter2(
        String name,
        int boneIndex,
        int flags,
        int filterMode,
        float speed,
        float variation,
        float latitude,
        float gravity,
        float lifespanSeconds,
        float emissionRate,
        float width,
        float length,
        int rows,
        int columns,
        int headOrTail,
        float tailLength,
        float timeMiddle,
        Vector3f[] segmentColors,
        float[] segmentAlphas,
        float[] segmentScaling,
        MdxParticleUvInterval headLife,
        MdxParticleUvInterval headDecay,
        MdxParticleUvInterval tailLife,
        MdxParticleUvInterval tailDecay,
        Wc3Id texture,
        boolean squirt,
        MdxFloatTrack speedTrack,
        MdxFloatTrack variationTrack,
        MdxFloatTrack latitudeTrack,
        MdxFloatTrack gravityTrack,
        MdxFloatTrack emissionRateTrack,
        MdxFloatTrack widthTrack,
        MdxFloatTrack lengthTrack,
        MdxFloatTrack visibilityTrack) {

    public static final int FILTER_BLEND = 0;
    public static final int FILTER_ADDITIVE = 1;
    public static final int FILTER_MODULATE = 2;
    public static final int FILTER_MODULATE_2X = 3;
    public static final int FILTER_ALPHA_KEY = 4;
    public static final int HEAD = 0;
    public static final int TAIL = 1;
    public static final int BOTH = 2;
    public static final int FLAG_UNSHADED = 0x8000;
    public static final int FLAG_LINE_EMITTER = 0x20000;
    public static final int FLAG_UNFOGGED = 0x40000;
    public static final int FLAG_MODEL_SPACE = 0x80000;
    public static final int FLAG_XY_QUAD = 0x100000;

    public MdxParticleEmitter2 {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(texture, "texture");
        // The three per-segment arrays must each have exactly three entries. A null array throws
        // NullPointerException here. The arrays are held by the record, not copied.
        if (segmentColors.length != 3 || segmentAlphas.length != 3 || segmentScaling.length != 3) {
            throw new IllegalArgumentException("Particle emitters have three segments");
        }
        // NaN, infinite and negative lifespans all become 0, so lifetime arithmetic later sees
        // only finite, non-negative seconds.
        lifespanSeconds = Float.isFinite(lifespanSeconds) ? Math.max(0.0F, lifespanSeconds) : 0.0F;
        // Rows and columns are at least 1, so the texture sheet always has at least one cell.
        rows = Math.max(1, rows);
        columns = Math.max(1, columns);
        // Only these two tracks are checked. The other tracks and the UV intervals are stored as
        // given.
        Objects.requireNonNull(emissionRateTrack, "emissionRateTrack");
        Objects.requireNonNull(visibilityTrack, "visibilityTrack");
    }

    /** Model-space particles move with the model; the others stay where they were emitted. */
    public boolean isModelSpace() {
        return (this.flags & FLAG_MODEL_SPACE) != 0;
    }

    public boolean isUnshaded() {
        return (this.flags & FLAG_UNSHADED) != 0;
    }

    public boolean isUnfogged() {
        return (this.flags & FLAG_UNFOGGED) != 0;
    }

    public boolean isXyQuad() {
        return (this.flags & FLAG_XY_QUAD) != 0;
    }

    public float visibility(@Nullable MdxSequence sequence, float sequenceTimeMillis, float globalTimeMillis) {
        // 1.0 is passed as the static value because the emitter keeps no static visibility field.
        return this.visibilityTrack.sample(sequence, sequenceTimeMillis, globalTimeMillis, 1.0F);
    }

    /** Particles per second at the frame. */
    public float emissionRate(@Nullable MdxSequence sequence, float sequenceTimeMillis, float globalTimeMillis) {
        return this.emissionRateTrack.sample(sequence, sequenceTimeMillis, globalTimeMillis, this.emissionRate);
    }

    public float speed(@Nullable MdxSequence sequence, float sequenceTimeMillis, float globalTimeMillis) {
        return this.speedTrack.sample(sequence, sequenceTimeMillis, globalTimeMillis, this.speed);
    }

    public float variation(@Nullable MdxSequence sequence, float sequenceTimeMillis, float globalTimeMillis) {
        return this.variationTrack.sample(sequence, sequenceTimeMillis, globalTimeMillis, this.variation);
    }

    /** Half-angle of the emission cone in radians. */
    public float latitude(@Nullable MdxSequence sequence, float sequenceTimeMillis, float globalTimeMillis) {
        return this.latitudeTrack.sample(sequence, sequenceTimeMillis, globalTimeMillis, this.latitude);
    }

    public float gravity(@Nullable MdxSequence sequence, float sequenceTimeMillis, float globalTimeMillis) {
        return this.gravityTrack.sample(sequence, sequenceTimeMillis, globalTimeMillis, this.gravity);
    }

    public float width(@Nullable MdxSequence sequence, float sequenceTimeMillis, float globalTimeMillis) {
        return this.widthTrack.sample(sequence, sequenceTimeMillis, globalTimeMillis, this.width);
    }

    public float length(@Nullable MdxSequence sequence, float sequenceTimeMillis, float globalTimeMillis) {
        return this.lengthTrack.sample(sequence, sequenceTimeMillis, globalTimeMillis, this.length);
    }

    /** The blend mode the filter mode draws with. */
    public MdxBlendMode blendMode() {
        // Only additive and alpha-key filter modes have their own mapping. Blend, both modulate
        // modes and any unknown value all draw translucent.
        return switch (this.filterMode) {
            case FILTER_ADDITIVE -> MdxBlendMode.ADDITIVE;
            case FILTER_ALPHA_KEY -> MdxBlendMode.ALPHA_TEST;
            default -> MdxBlendMode.TRANSLUCENT;
        };
    }
}
