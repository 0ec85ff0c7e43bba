package com.renveto.mdx.model;

import java.util.Objects;

/**
 * One named animation interval on the model's timeline.
 */
public record MdxSequence(String name, float intervalStartMillis, float intervalEndMillis, boolean looping) {
    public MdxSequence {
        Objects.requireNonNull(name, "name");
        // Float.isFinite rejects NaN, which every comparison would let through. A zero-length
        // interval is allowed.
        if (!Float.isFinite(intervalStartMillis) || !Float.isFinite(intervalEndMillis) || intervalEndMillis < intervalStartMillis) {
            throw new IllegalArgumentException("Sequence interval must be finite and not end before it starts");
        }
    }

    public float durationMillis() {
        return this.intervalEndMillis - this.intervalStartMillis;
    }

    /**
     * Maps time since the sequence started onto the model timeline: a looping sequence wraps, any
     * other holds its last frame.
     */
    public float timelineTime(float elapsedMillis) {
        float duration = durationMillis();
        float elapsed = Math.max(0.0F, elapsedMillis);
        // A zero-length sequence stays on its start frame. This also avoids elapsed % 0, which is
        // NaN.
        if (duration <= 0.0F) {
            return this.intervalStartMillis;
        }
        // For Stand 0-1000, 2500 ms gives 500 when looping and 1000 otherwise.
        return this.intervalStartMillis + (this.looping ? elapsed % duration : Math.min(elapsed, duration));
    }
}
