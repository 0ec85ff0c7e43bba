package com.renveto.mdx.animation;

import java.util.Objects;

/**
 * One request for an animation pose: the clip by name, the wall-clock time since it started, and
 * how it is played.
 *
 * @param requestedName   clip name, resolved against the model's sequences
 * @param elapsedMillis   wall-clock milliseconds since the clip started; playback time is this times speed
 * @param speed           playback speed, finite and positive
 * @param rangeStartMillis start of the played range inside the sequence
 * @param rangeEndMillis  end of the played range, or -1 for the sequence end
 * @param loopMode        whether the range loops
 * @param returnToStand   whether a finished, non-looping range goes on into the stand sequence
 */
public record MdxAnimationSample(
        String requestedName,
        float elapsedMillis,
        float speed,
        float rangeStartMillis,
        float rangeEndMillis,
        MdxAnimationLoopMode loopMode,
        boolean returnToStand) {

    /**
     * Rejects a null name, a null loop mode and a non-finite elapsed time. A negative elapsed time
     * is allowed through.
     */
    public MdxAnimationSample {
        Objects.requireNonNull(requestedName, "requestedName");
        Objects.requireNonNull(loopMode, "loopMode");
        if (!Float.isFinite(elapsedMillis)) {
            throw new IllegalArgumentException("elapsedMillis must be finite");
        }
        // The same rules as the entity's playback settings, so whatever an entity holds samples.
        MdxAnimationPlaybackSource.validateSpeed(speed);
        // Throws when the range starts below 0, or ends before its start without being -1.
        MdxAnimationPlaybackSource.validateRange(rangeStartMillis, rangeEndMillis);
    }

    /** The whole clip at normal speed, looping as the model says, without return to stand. */
    public static MdxAnimationSample of(String requestedName, float elapsedMillis) {
        // MODEL_DEFAULT leaves looping to the model. An entity's playback settings only ever give
        // LOOP or ONCE.
        return new MdxAnimationSample(requestedName, elapsedMillis, 1.0F, 0.0F, -1.0F, MdxAnimationLoopMode.MODEL_DEFAULT, false);
    }
}
