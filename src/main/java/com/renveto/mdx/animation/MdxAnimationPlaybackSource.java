package com.renveto.mdx.animation;

/**
 * Entity-side playback settings for the requested clip.
 */
public interface MdxAnimationPlaybackSource extends MdxAnimationSource {
    /** Starts the current clip again from its first frame. */
    void restartMdxAnimation();

    /** Whether the clip loops; a clip that does not loop holds its last frame. */
    boolean isMdxAnimationLooping();

    void setMdxAnimationLooping(boolean looping);

    /** Whether a finished, non-looping clip goes on into the model's stand sequence. */
    boolean isMdxAnimationReturnToStand();

    void setMdxAnimationReturnToStand(boolean returnToStand);

    float getMdxAnimationRangeStartMillis();

    /** End of the played range in milliseconds, or -1 for the sequence end. */
    float getMdxAnimationRangeEndMillis();

    /** Plays only part of the clip; the end is -1 for the sequence end or at least the start. */
    void setMdxAnimationRange(float startMillis, float endMillis);

    float getMdxAnimationSpeed();

    void setMdxAnimationSpeed(float speed);

    default MdxAnimationLoopMode getMdxAnimationLoopMode() {
        // The entity setting always yields LOOP or ONCE, never MODEL_DEFAULT.
        return isMdxAnimationLooping() ? MdxAnimationLoopMode.LOOP : MdxAnimationLoopMode.ONCE;
    }

    /**
     * An end of exactly -1 skips every other end check. NaN or infinite values fail isFinite.
     * Equal start and end pass.
     */
    static void validateRange(float startMillis, float endMillis) {
        if (!Float.isFinite(startMillis) || startMillis < 0.0F
                || (endMillis != -1.0F && (!Float.isFinite(endMillis) || endMillis < startMillis))) {
            throw new IllegalArgumentException("animation range must start at 0 or later and end at -1 or after its start");
        }
    }

    /**
     * Zero, negative, NaN and infinite speeds all throw.
     */
    static void validateSpeed(float speed) {
        if (!Float.isFinite(speed) || speed <= 0.0F) {
            throw new IllegalArgumentException("animation speed must be finite and positive");
        }
    }
}
