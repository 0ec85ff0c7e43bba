/*
 * Holds one scalar channel as keyframes and samples it at a frame: the inherited locate picks the
 * left key and the fraction towards the next, then sample returns the caller's default, a key's
 * own value, or a blend of two neighbouring keys by the shared cubic.
 */
package com.renveto.mdx.animation;

import com.renveto.mdx.model.MdxSequence;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Scalar keyframe track (alpha, visibility, emission rate, heights and the like).
 */
public final class MdxFloatTrack extends MdxTrack {
    /** A track with no keys, which always samples to the caller's default. */
    public static final MdxFloatTrack EMPTY = new MdxFloatTrack(MdxInterpolation.DONT_INTERPOLATE, List.of(), 0.0F);

    private final List<MdxFloatKeyframe> keyframes;

    public MdxFloatTrack(MdxInterpolation interpolation, List<MdxFloatKeyframe> keyframes, float globalSequenceDurationMillis) {
        // The key times are pulled out before the copy so the base constructor can check that they
        // ascend.
        super(interpolation, times(keyframes), globalSequenceDurationMillis);
        this.keyframes = List.copyOf(keyframes);
    }

    public float keyframeValue(int index) {
        return this.keyframes.get(index).value();
    }

    public float keyframeInTan(int index) {
        return this.keyframes.get(index).inTan();
    }

    public float keyframeOutTan(int index) {
        return this.keyframes.get(index).outTan();
    }

    public float sample(@Nullable MdxSequence sequence, float sequenceTimeMillis, float globalTimeMillis, float defaultValue) {
        double position = locate(sequence, sequenceTimeMillis, globalTimeMillis);
        if (position < 0.0D) {
            return defaultValue;
        }
        // A position such as 2.25 gives left key 2 and t 0.25; under LINEAR with values 10 and 30
        // the result is 10 + 20 × 0.25 = 15.
        int left = (int) position;
        float t = (float) (position - left);
        // An exact key returns here, and so does the last key held before and after the keys, so
        // left + 1 is read only when a following key exists.
        if (t == 0.0F) {
            return keyframeValue(left);
        }
        MdxFloatKeyframe from = this.keyframes.get(left);
        MdxFloatKeyframe to = this.keyframes.get(left + 1);
        return cubic(interpolation(), from.value(), to.value(), from.outTan(), to.inTan(), t);
    }

    private static float[] times(List<MdxFloatKeyframe> keyframes) {
        float[] times = new float[keyframes.size()];
        for (int index = 0; index < times.length; index++) {
            times[index] = keyframes.get(index).timeMillis();
        }
        return times;
    }
}
