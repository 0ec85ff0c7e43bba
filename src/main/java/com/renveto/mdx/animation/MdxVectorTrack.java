/*
 * Bundles three independent scalar tracks and samples them into one vector.
 */
package com.renveto.mdx.animation;

import com.renveto.mdx.model.MdxSequence;

import java.util.Objects;

import javax.annotation.Nullable;

import org.joml.Vector3f;

/**
 * Three-component keyframe track (translation, scaling, colour), sampled per component by the
 * rules of {@link MdxFloatTrack}.
 */
public record MdxVectorTrack(MdxFloatTrack x, MdxFloatTrack y, MdxFloatTrack z) {
    public static final MdxVectorTrack EMPTY = new MdxVectorTrack(MdxFloatTrack.EMPTY, MdxFloatTrack.EMPTY, MdxFloatTrack.EMPTY);

    public MdxVectorTrack {
        Objects.requireNonNull(x, "x");
        Objects.requireNonNull(y, "y");
        Objects.requireNonNull(z, "z");
    }

    public Vector3f sample(@Nullable MdxSequence sequence, float sequenceTimeMillis, float globalTimeMillis,
                           Vector3f defaultValue, Vector3f destination) {
        // Each axis is located on its own, so the axes may have different key times and an axis
        // without keys keeps its default component; all three arguments are evaluated before set,
        // so defaultValue and destination may be the same vector.
        return destination.set(
                this.x.sample(sequence, sequenceTimeMillis, globalTimeMillis, defaultValue.x),
                this.y.sample(sequence, sequenceTimeMillis, globalTimeMillis, defaultValue.y),
                this.z.sample(sequence, sequenceTimeMillis, globalTimeMillis, defaultValue.z));
    }
}
