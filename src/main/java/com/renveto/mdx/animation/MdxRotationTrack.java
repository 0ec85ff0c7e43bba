/*
 * Samples a bone's rotation as a quaternion from parallel arrays of key values and tangents, using
 * the base class to pick the keys and writing the result into the caller's quaternion.
 */
package com.renveto.mdx.animation;

import com.renveto.mdx.model.MdxSequence;

import javax.annotation.Nullable;

import org.joml.Quaternionf;

/**
 * Bone rotation keyframes: spherical interpolation for LINEAR, and for HERMITE and BEZIER the
 * squad blend of the keys and their tangent quaternions.
 */
public final class MdxRotationTrack extends MdxTrack {
    public static final MdxRotationTrack EMPTY =
            new MdxRotationTrack(MdxInterpolation.DONT_INTERPOLATE, new float[0], new Quaternionf[0], new Quaternionf[0], new Quaternionf[0], 0.0F);

    private final Quaternionf[] values;
    private final Quaternionf[] inTans;
    private final Quaternionf[] outTans;
    /**
     * Reused by every HERMITE or BEZIER sample call, so such calls on one track must not run at
     * the same time.
     */
    private final Quaternionf keyScratch = new Quaternionf();
    private final Quaternionf tangentScratch = new Quaternionf();

    public MdxRotationTrack(MdxInterpolation interpolation, float[] timesMillis, Quaternionf[] values,
                            Quaternionf[] inTans, Quaternionf[] outTans, float globalSequenceDurationMillis) {
        // The arrays are cloned, but the quaternions inside them are shared with the caller, so
        // changing those objects afterwards changes the track.
        super(interpolation, timesMillis.clone(), globalSequenceDurationMillis);
        if (values.length != timesMillis.length || inTans.length != timesMillis.length || outTans.length != timesMillis.length) {
            throw new IllegalArgumentException("Rotation keyframe arrays must have one entry per key");
        }
        this.values = values.clone();
        this.inTans = inTans.clone();
        this.outTans = outTans.clone();
    }

    /** Writes the rotation at the frame, or the identity when no key applies. */
    public Quaternionf sample(@Nullable MdxSequence sequence, float sequenceTimeMillis, float globalTimeMillis, Quaternionf destination) {
        double position = locate(sequence, sequenceTimeMillis, globalTimeMillis);
        if (position < 0.0D) {
            return destination.identity();
        }
        int left = (int) position;
        float t = (float) (position - left);
        if (t == 0.0F || interpolation() == MdxInterpolation.DONT_INTERPOLATE) {
            return destination.set(this.values[left]);
        }
        int right = left + 1;
        if (interpolation() == MdxInterpolation.LINEAR) {
            // The three-argument slerp writes into destination and leaves the stored keys
            // unchanged.
            return this.values[left].slerp(this.values[right], t, destination);
        }
        this.values[left].slerp(this.values[right], t, this.keyScratch);
        this.outTans[left].slerp(this.inTans[right], t, this.tangentScratch);
        // The weight 2t(1 − t) is zero at both keys and peaks at 0.5 midway; at t = 0.25 it is
        // 0.375, pulling the key blend three eighths of the way towards the tangent blend.
        return this.keyScratch.slerp(this.tangentScratch, 2.0F * t * (1.0F - t), destination);
    }
}
