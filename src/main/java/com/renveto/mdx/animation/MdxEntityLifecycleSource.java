package com.renveto.mdx.animation;

/**
 * Entity-side lifespan and follow timing shared by the lifecycle interfaces.
 */
public interface MdxEntityLifecycleSource {
    /** Lifespan in ticks, or -1 for an entity that never expires. */
    int getMdxLifespanTicks();

    /** Sets the lifespan in ticks; -1 means endless, other negative values are rejected. */
    void setMdxLifespanTicks(int ticks);

    default void setMdxLifespanSeconds(float seconds) {
        // Seconds round up, so 0.01 s lasts one tick. The endless -1 cannot be set this way,
        // because negative seconds throw.
        setMdxLifespanTicks(secondsToTicks(seconds, "seconds"));
    }

    /** Ticks a follow target is tracked for; 0 disables following and -1 follows indefinitely. */
    default int getMdxFollowDurationTicks() {
        return 0;
    }

    default void clearMdxFollowTarget() {
    }

    /** Converts finite non-negative seconds to whole ticks at 20 per second, rounding up. */
    static int secondsToTicks(float seconds, String argumentName) {
        if (!Float.isFinite(seconds) || seconds < 0.0F) {
            throw new IllegalArgumentException(argumentName + " must be finite and non-negative");
        }
        // The product is computed in double, so the range check sees the real size. For example,
        // 1.5 s gives ceil(30.0) = 30 ticks.
        double ticks = Math.ceil(seconds * 20.0D);
        // Values past the int range throw instead of wrapping on the cast below.
        if (ticks > Integer.MAX_VALUE) {
            throw new IllegalArgumentException(argumentName + " is too large");
        }
        return (int) ticks;
    }
}
