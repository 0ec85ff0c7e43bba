package com.renveto.mdx.animation;

import com.renveto.mdx.model.MdxSequence;

import java.util.Objects;

import javax.annotation.Nullable;

/**
 * Keyframe times shared by the float and rotation tracks, and the rule that picks the keys for a
 * frame: a track bound to a global sequence reads all its keys at the global time wrapped into that
 * cycle; any other track reads only the keys inside the playing sequence's interval.
 */
abstract class MdxTrack {
    private final MdxInterpolation interpolation;
    private final float[] times;
    private final float globalSequenceDurationMillis;

    MdxTrack(MdxInterpolation interpolation, float[] times, float globalSequenceDurationMillis) {
        this.interpolation = Objects.requireNonNull(interpolation, "interpolation");
        for (int index = 1; index < times.length; index++) {
            // The negated test also rejects NaN, because NaN compares false. Equal neighbouring
            // times are allowed.
            if (!(times[index] >= times[index - 1])) {
                throw new IllegalArgumentException("Keyframe times must be finite and ascending");
            }
        }
        // The array is kept as given. Both subclasses pass a freshly built or cloned array.
        this.times = times;
        // NaN, infinite or negative durations become 0, which binds the track to the playing
        // sequence.
        this.globalSequenceDurationMillis = Float.isFinite(globalSequenceDurationMillis)
                ? Math.max(0.0F, globalSequenceDurationMillis) : 0.0F;
    }

    public MdxInterpolation interpolation() {
        return this.interpolation;
    }

    public int keyframeCount() {
        return this.times.length;
    }

    public float keyframeTimeMillis(int index) {
        return this.times[index];
    }

    /** Zero when the track follows the playing sequence. */
    public float globalSequenceDurationMillis() {
        return this.globalSequenceDurationMillis;
    }

    /**
     * Returns the left key index plus the fraction towards the next key, or -1 when no key applies
     * and the caller's default holds. Before the first key and after the last, the last key's index
     * is returned with no fraction, so the last key's value holds there.
     */
    final double locate(@Nullable MdxSequence sequence, float sequenceTimeMillis, float globalTimeMillis) {
        int first = 0;
        int end = this.times.length;
        float time;
        if (this.globalSequenceDurationMillis > 0.0F) {
            // Java's % keeps the dividend's sign. For example, -100 with a 1000 ms cycle gives
            // -100, which is then shifted to 900.
            time = globalTimeMillis % this.globalSequenceDurationMillis;
            if (time < 0.0F) {
                time += this.globalSequenceDurationMillis;
            }
        } else {
            // Without a sequence, a sequence-bound track has no keys to read, so the caller's
            // default applies.
            if (sequence == null) {
                return -1.0D;
            }
            // Narrows the keys to those inside the sequence interval, both ends inclusive, so keys
            // of other sequences are never blended in.
            while (first < end && this.times[first] < sequence.intervalStartMillis()) {
                first++;
            }
            while (end > first && this.times[end - 1] > sequence.intervalEndMillis()) {
                end--;
            }
            time = sequenceTimeMillis;
        }
        // An empty track, or one with no key inside the interval, falls back to the caller's
        // default.
        if (first == end) {
            return -1.0D;
        }
        int right = first;
        // right becomes the first key later than time. Keys at exactly time are passed, so a
        // repeated time reads the later key.
        while (right < end && this.times[right] <= time) {
            right++;
        }
        // Before the first key and past the last, the range's last key holds, as the method doc
        // states.
        if (right == first || right == end) {
            return end - 1;
        }
        int left = right - 1;
        double span = this.times[right] - this.times[left];
        double fraction = span <= 0.0D ? 0.0D : (time - this.times[left]) / span;
        // Capped below 1 so the integer part stays on the left key. For example, keys at 0 and 100
        // with time 25 give left + 0.25.
        return left + Math.min(fraction, 0.999999D);
    }

    /** Value between two keys at the fraction t, by the same cubics as the particle emission profile. */
    static float cubic(MdxInterpolation interpolation, float left, float right, float outTan, float inTan, float t) {
        // Horner form. HERMITE treats the tangents as slopes and BEZIER as control values. Both
        // give left at t 0 and right at t 1.
        return switch (interpolation) {
            case DONT_INTERPOLATE -> left;
            case LINEAR -> left + (right - left) * t;
            case HERMITE -> left + t * (outTan
                    + t * ((-3.0F * left - 2.0F * outTan + 3.0F * right - inTan)
                    + t * (2.0F * left + outTan - 2.0F * right + inTan)));
            case BEZIER -> left + t * (3.0F * (outTan - left)
                    + t * (3.0F * (left - 2.0F * outTan + inTan)
                    + t * (-left + 3.0F * outTan - 3.0F * inTan + right)));
        };
    }
}
