package com.renveto.mdx.animation;

import javax.annotation.Nullable;

/**
 * Entity-side repeating action cadence.
 * <p>
 * Implementations only expose data; {@link #resolveMdxCadence(float)} turns it into the current beat.
 */
public interface MdxCadenceSource {
    /** Returns whether the cadence is enabled. */
    default boolean isMdxCadenceEnabled() {
        return false;
    }

    /** Returns the fixed beat duration in entity ticks. */
    default int getMdxCadenceIntervalTicks() {
        return 0;
    }

    /** Returns the animation requested for each beat, or {@code null} when there is none. */
    @Nullable
    default String getMdxCadenceAnimation() {
        return null;
    }

    /** Returns the action duration of {@link #getMdxCadenceAnimation()} in ticks. */
    default int getMdxCadenceActionTicks() {
        return 0;
    }

    /** Returns the elapsed beat clock in ticks. */
    default float getMdxCadenceElapsedTicks(float partialTick) {
        return 0.0F;
    }

    /** Returns whether this entity carries a complete, enabled cadence. */
    default boolean isMdxCadenceActive() {
        // Unlike resolveMdxCadence, this method also requires an animation; a cadence without one
        // still resolves beats, but it is never active.
        return isMdxCadenceEnabled()
                && getMdxCadenceIntervalTicks() > 0
                && getMdxCadenceActionTicks() > 0
                && getMdxCadenceAnimation() != null;
    }

    /** Resolves the current beat using the entity's cadence clock. */
    default MdxCadence.Beat resolveMdxCadence(float partialTick) {
        // The elapsed clock is read first, so overrides see the partial tick before the timing
        // values are read.
        return MdxCadence.resolve(
                getMdxCadenceElapsedTicks(partialTick),
                getMdxCadenceIntervalTicks(),
                getMdxCadenceActionTicks(),
                isMdxCadenceEnabled());
    }
}
