/*
 * Holds one ribbon emitter's parsed settings and animation tracks as an immutable value. The
 * constructor rejects non-finite floats and null references and clamps counts into usable ranges.
 * The sampling methods each pass a sequence, sequence time and global time to the matching track,
 * together with the constructor's static value as the last argument. Callers thereby read animated
 * visibility, height, alpha, texture slot and color per frame, with visibility getting a fixed 1
 * as that argument.
 */
package com.renveto.mdx.model;

import com.renveto.mdx.animation.MdxFloatTrack;
import com.renveto.mdx.animation.MdxVectorTrack;

import java.util.Objects;

import javax.annotation.Nullable;

import org.joml.Vector3f;

/**
 * Ribbon emitter parsed from an MDX model.
 */
public final class MdxRibbonEmitter {
    private final String name;
    private final int boneIndex;
    private final int flags;
    /**
     * These static heights, alpha, color and texture slot are handed to the matching track's
     * sample call as its last argument.
     */
    private final float heightAbove;
    private final float heightBelow;
    private final float alpha;
    /**
     * This is a private copy made in the constructor, so later changes to the caller's vector do
     * not reach this emitter.
     */
    private final Vector3f color;
    private final float lifespanSeconds;
    private final int textureSlot;
    private final int emissionRate;
    private final int rows;
    private final int columns;
    private final float gravity;
    private final MdxMaterial material;
    private final MdxFloatTrack visibilityTrack;
    private final MdxFloatTrack heightAboveTrack;
    private final MdxFloatTrack heightBelowTrack;
    private final MdxFloatTrack alphaTrack;
    private final MdxFloatTrack textureSlotTrack;
    private final MdxVectorTrack colorTrack;

    /**
     * Throws IllegalArgumentException for NaN or infinite heights, alpha, lifespan or gravity, and
     * NullPointerException for a null name, color, material or track; boneIndex and flags are
     * stored without any check.
     */
    public MdxRibbonEmitter(final String name,
                            final int boneIndex,
                            final int flags,
                            final float heightAbove,
                            final float heightBelow,
                            final float alpha,
                            final Vector3f color,
                            final float lifespanSeconds,
                            final int textureSlot,
                            final int emissionRate,
                            final int rows,
                            final int columns,
                            final float gravity,
                            final MdxMaterial material,
                            final MdxFloatTrack visibilityTrack,
                            final MdxFloatTrack heightAboveTrack,
                            final MdxFloatTrack heightBelowTrack,
                            final MdxFloatTrack alphaTrack,
                            final MdxFloatTrack textureSlotTrack,
                            final MdxVectorTrack colorTrack) {
        this.name = Objects.requireNonNull(name, "name");
        this.boneIndex = boneIndex;
        this.flags = flags;
        this.heightAbove = finite(heightAbove, "heightAbove");
        this.heightBelow = finite(heightBelow, "heightBelow");
        this.alpha = finite(alpha, "alpha");
        this.color = new Vector3f(Objects.requireNonNull(color, "color"));
        // The finite check runs before clamping, so NaN throws while a finite negative lifespan
        // such as -2 becomes 0.
        this.lifespanSeconds = Math.max(0F, finite(lifespanSeconds, "lifespanSeconds"));
        this.textureSlot = Math.max(0, textureSlot);
        this.emissionRate = Math.max(0, emissionRate);
        // Rows and columns are at least 1, so a parsed 0 or negative count becomes 1, while
        // texture slot and emission rate floor at 0 instead.
        this.rows = Math.max(1, rows);
        this.columns = Math.max(1, columns);
        this.gravity = finite(gravity, "gravity");
        this.material = Objects.requireNonNull(material, "material");
        this.visibilityTrack = Objects.requireNonNull(visibilityTrack, "visibilityTrack");
        this.heightAboveTrack = Objects.requireNonNull(heightAboveTrack, "heightAboveTrack");
        this.heightBelowTrack = Objects.requireNonNull(heightBelowTrack, "heightBelowTrack");
        this.alphaTrack = Objects.requireNonNull(alphaTrack, "alphaTrack");
        this.textureSlotTrack = Objects.requireNonNull(textureSlotTrack, "textureSlotTrack");
        this.colorTrack = Objects.requireNonNull(colorTrack, "colorTrack");
    }

    public String name() {
        return this.name;
    }

    public int boneIndex() {
        return this.boneIndex;
    }

    public int flags() {
        return this.flags;
    }

    public float lifespanSeconds() {
        return this.lifespanSeconds;
    }

    public int emissionRate() {
        return this.emissionRate;
    }

    public int rows() {
        return this.rows;
    }

    public int columns() {
        return this.columns;
    }

    public float gravity() {
        return this.gravity;
    }

    public MdxMaterial material() {
        return this.material;
    }

    /**
     * Visibility has no static field, so 1 is passed as the track's last argument instead.
     */
    public float visibility(final @Nullable MdxSequence sequence, final float sequenceTime, final float globalTime) {
        return this.visibilityTrack.sample(sequence, sequenceTime, globalTime, 1F);
    }

    public float heightAbove(final @Nullable MdxSequence sequence, final float sequenceTime, final float globalTime) {
        return this.heightAboveTrack.sample(sequence, sequenceTime, globalTime, this.heightAbove);
    }

    public float heightBelow(final @Nullable MdxSequence sequence, final float sequenceTime, final float globalTime) {
        return this.heightBelowTrack.sample(sequence, sequenceTime, globalTime, this.heightBelow);
    }

    public float alpha(final @Nullable MdxSequence sequence, final float sequenceTime, final float globalTime) {
        return this.alphaTrack.sample(sequence, sequenceTime, globalTime, this.alpha);
    }

    public int textureSlot(final @Nullable MdxSequence sequence, final float sequenceTime, final float globalTime) {
        // The sampled float is rounded to the nearest slot and floored at 0: 2.6 gives 3, -0.4
        // gives 0, and -1.7 rounds to -2 and is then clamped to 0.
        return Math.max(0, Math.round(this.textureSlotTrack.sample(sequence, sequenceTime, globalTime, this.textureSlot)));
    }

    /**
     * Hands the stored color and the caller's destination to the track and returns the track's
     * result, so a caller can reuse one vector across frames.
     */
    public Vector3f color(final @Nullable MdxSequence sequence, final float sequenceTime, final float globalTime, final Vector3f destination) {
        return this.colorTrack.sample(sequence, sequenceTime, globalTime, this.color, destination);
    }

    /**
     * Returns the value unchanged when finite; the label only names the argument in the exception
     * message.
     */
    private static float finite(final float value, final String label) {
        if (!Float.isFinite(value)) {
            throw new IllegalArgumentException(label + " must be finite");
        }
        return value;
    }
}
