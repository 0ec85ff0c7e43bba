/*
 * Holds one keyframe of a float track: a time in milliseconds, a value and in and out tangents.
 */
package com.renveto.mdx.animation;

public record MdxFloatKeyframe(float timeMillis, float value, float inTan, float outTan) {
    public MdxFloatKeyframe(float timeMillis, float value) {
        // The two-argument form uses the value itself as both tangents.
        this(timeMillis, value, value, value);
    }

    public MdxFloatKeyframe(float timeMillis, float value, float inTan, float outTan) {
        // NaN or infinity in any component throws IllegalArgumentException, so every constructed
        // keyframe is fully finite.
        if (!Float.isFinite(timeMillis)
                || !Float.isFinite(value)
                || !Float.isFinite(inTan)
                || !Float.isFinite(outTan)) {
            throw new IllegalArgumentException("Float keyframe values must be finite");
        }
        this.timeMillis = timeMillis;
        this.value = value;
        this.inTan = inTan;
        this.outTan = outTan;
    }
}
