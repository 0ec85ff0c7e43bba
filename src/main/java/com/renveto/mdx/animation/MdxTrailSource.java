package com.renveto.mdx.animation;

/**
 * Optional trail/ribbon data attached to a native MDX render root.
 */
public interface MdxTrailSource extends MdxEntityLifecycleSource {
    /**
     * Zero means a trail vanishes as soon as its source is no longer requested.
     */
    int DEFAULT_TRAIL_LINGER_TICKS = 0;

    /**
     * Returns requested trail continuation after the source is no longer requested.
     *
     * <p>The default is {@value DEFAULT_TRAIL_LINGER_TICKS}.</p>
     */
    default int getMdxTrailLingerTicks() {
        return DEFAULT_TRAIL_LINGER_TICKS;
    }

    /**
     * The default only validates; implementations that keep linger state must override this and
     * still reject negative values.
     */
    default void setMdxTrailLingerTicks(int lingerTicks) {
        validateTrailLingerTicks(lingerTicks);
    }

    /**
     * Requests finite continuation in seconds, converted to an integer tick value rounded up.
     *
     * <p>A positive value opts into continuation while finite, non-negative zero keeps immediate
     * disappearance. Infinite, NaN, and non-representable deadlines are rejected.</p>
     */
    default void setMdxTrailLingerSeconds(float lingerSeconds) {
        // At 20 ticks per second, 0.51 seconds gives ceil(10.2) = 11 ticks and 0 seconds gives 0
        // ticks.
        setMdxTrailLingerTicks(trailSecondsToTicks(lingerSeconds));
    }

    default boolean isMdxTrailLingerActive() {
        return false;
    }

    default float getMdxTrailLingerElapsedTicks(float partialTick) {
        return 0.0F;
    }

    default float getMdxTrailLingerProgress(float partialTick) {
        return trailProgress(isMdxTrailLingerActive(), getMdxTrailLingerTicks(), getMdxTrailLingerElapsedTicks(partialTick));
    }

    /**
     * Converts trail linger state into finite fade-out progress.
     */
    static float trailProgress(boolean active, int durationTicks, float elapsedTicks) {
        // Inactive lingering and zero duration both report no fade, so the caller never divides by
        // zero.
        if (!active || durationTicks <= 0) {
            return 0.0F;
        }
        // A non-finite elapsed time reports no fade instead of propagating NaN or infinity.
        if (!Float.isFinite(elapsedTicks)) {
            return 0.0F;
        }
        // Clamped to 0..1, so 15 elapsed ticks over a 10-tick duration reports 1.
        return Math.max(0.0F, Math.min(1.0F, elapsedTicks / durationTicks));
    }

    static void validateTrailLingerTicks(int lingerTicks) {
        if (lingerTicks < 0) {
            throw new IllegalArgumentException("trail linger ticks must be non-negative");
        }
    }

    static int trailSecondsToTicks(float lingerSeconds) {
        // The negated isFinite check also rejects NaN, which would slip past the less-than test.
        if (!Float.isFinite(lingerSeconds) || lingerSeconds < 0.0F) {
            throw new IllegalArgumentException("trail linger seconds must be finite and non-negative");
        }
        // The multiply is done in double so large inputs are compared against the int range before
        // the cast.
        double ticks = Math.ceil(lingerSeconds * 20.0D);
        // Without this check, a huge deadline would be silently narrowed by the int cast.
        if (ticks > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("trail linger duration is too large");
        }
        return (int) ticks;
    }
}
