package com.renveto.mdx.animation;

/**
 * Entity-side death-phase timing for lifecycle-driven death animations.
 */
public interface MdxDeathAnimationSource extends MdxEntityLifecycleSource {
    /** WC3 sequence name used for lifespan-expiry deaths. */
    String LIFESPAN_DEATH_ANIMATION = "Death";

    /** Default death-phase duration in ticks. */
    int DEFAULT_DEATH_ANIMATION_DURATION_TICKS = 20;

    /** Returns whether lifespan expiry should defer removal until the death animation completes. */
    default boolean isMdxDeathAnimationOnLifespanEndEnabled() {
        return false;
    }

    /** Enables or disables lifespan-expiry death deferral. */
    default void setMdxDeathAnimationOnLifespanEnd(boolean enabled) {
    }

    /** Returns the configured death-phase duration in ticks. */
    default int getMdxDeathAnimationDurationTicks() {
        return DEFAULT_DEATH_ANIMATION_DURATION_TICKS;
    }

    /** Sets the death-phase duration; the default only validates it. */
    default void setMdxDeathAnimationDurationTicks(int ticks) {
        validateDeathAnimationDurationTicks(ticks);
    }

    /** Animation to play when the death phase starts. */
    default String getMdxDeathAnimation() {
        return LIFESPAN_DEATH_ANIMATION;
    }

    /** True while the lifespan death animation is running. */
    default boolean isMdxLifespanDeathAnimationActive() {
        return false;
    }

    /** Configures lifespan-expiry death deferral with an explicit duration. */
    default void setMdxDeathAnimationOnLifespanEnd(boolean enabled, int ticks) {
        // The duration is set before the flag, so a negative duration throws before deferral is
        // enabled.
        setMdxDeathAnimationDurationTicks(ticks);
        setMdxDeathAnimationOnLifespanEnd(enabled);
    }

    /**
     * Sets the duration in seconds.
     * <p>
     * Finite non-negative durations round up to whole ticks.
     */
    default void setMdxDeathAnimationDurationSeconds(float seconds) {
        setMdxDeathAnimationDurationTicks(deathSecondsToTicks(seconds));
    }

    /** Configures lifespan-expiry deferral with a duration in seconds. */
    default void setMdxDeathAnimationOnLifespanEndSeconds(boolean enabled, float seconds) {
        setMdxDeathAnimationOnLifespanEnd(enabled, deathSecondsToTicks(seconds));
    }

    /**
     * Returns the tick at which the entity is removed.
     * <p>
     * With a bounded lifespan and death deferral enabled, the death duration is added (saturating at
     * {@link Integer#MAX_VALUE}); otherwise the lifespan is returned as is, including {@code -1} for
     * an unbounded lifespan.
     */
    default int getMdxTotalRemovalTicks() {
        int lifespan = getMdxLifespanTicks();
        // An unbounded lifespan of -1 is returned unchanged, even when deferral is enabled.
        if (lifespan == -1 || !isMdxDeathAnimationOnLifespanEndEnabled()) {
            return lifespan;
        }
        return saturatedAdd(lifespan, getMdxDeathAnimationDurationTicks());
    }

    /** Rejects negative durations. */
    static void validateDeathAnimationDurationTicks(int ticks) {
        if (ticks < 0) {
            throw new IllegalArgumentException("death animation duration ticks must be non-negative");
        }
    }

    /** Converts finite non-negative seconds to a ceiling tick count. */
    static int deathSecondsToTicks(float seconds) {
        if (!Float.isFinite(seconds) || seconds < 0.0F) {
            throw new IllegalArgumentException("death animation duration seconds must be finite and non-negative");
        }
        // Seconds are converted at 20 ticks per second and rounded up, so 0.51 s becomes 11 ticks.
        // The product is taken in double so it does not lose float precision.
        double ticks = Math.ceil(seconds * 20.0D);
        // Values above int range are rejected rather than wrapped.
        if (ticks > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("death animation duration is too large");
        }
        return (int) ticks;
    }

    private static int saturatedAdd(int left, int right) {
        long sum = (long) left + right;
        // The sum is computed in long and clamped, so 2147483600 + 100 gives Integer.MAX_VALUE.
        return sum >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) sum;
    }
}
