package com.renveto.mdx.animation;

/**
 * Resolves the phase of a repeating action beat from an entity tick clock.
 */
public final class MdxCadence {
    private MdxCadence() {
    }

    /**
     * The current beat phase.
     *
     * @param acting true while the beat's configured action duration is active
     * @param cycle which beat has elapsed
     * @param positionTicks ticks elapsed inside the current beat
     */
    public record Beat(
            boolean acting,
            long cycle,
            float positionTicks
    ) {
        /**
         * The position inside the current beat in milliseconds.
         *
         * @return millisecond position since the current beat start
         */
        public float positionMillis() {
            // Twenty ticks per second gives 50 ms per tick.
            return this.positionTicks * 50.0F;
        }
    }

    private static final Beat IDLE = new Beat(false, 0L, 0.0F);

    /**
     * Resolves a beat position from the elapsed tick clock.
     * <p>
     * Invalid timing and disabled cadence are treated identically: an idle beat with no active action.
     */
    public static Beat resolve(float currentElapsedTicks, int intervalTicks, int actionTicks, boolean enabled) {
        // A disabled cadence, non-positive timing, NaN, infinity or a negative clock all yield the
        // shared IDLE beat.
        if (!enabled
                || intervalTicks <= 0
                || actionTicks <= 0
                || !Float.isFinite(currentElapsedTicks)
                || currentElapsedTicks < 0.0F) {
            return IDLE;
        }
        // For example, 45.5 elapsed ticks with a 20-tick interval and 5 action ticks gives cycle 2
        // at position 5.5, so the beat is not acting.
        long cycle = (long) (currentElapsedTicks / intervalTicks);
        float position = currentElapsedTicks - ((float) cycle * intervalTicks);
        return new Beat(position < actionTicks, cycle, position);
    }
}
