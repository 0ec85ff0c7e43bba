package com.renveto.mdx.animation;

import javax.annotation.Nullable;

/**
 * Entity-side birth/active/death playback contract consumed by renderers.
 * <p>
 * The contract exposes animation names rather than clip types.
 */
public interface MdxPhaseSource {
    /** Fallback looped animation name. */
    String DEFAULT_LOOP_ANIMATION = "stand";

    /** Returns the current lifecycle phase. */
    default MdxPhase getMdxPhase() {
        // By default an entity is permanently ACTIVE, with no birth phase.
        return MdxPhase.ACTIVE;
    }

    /** Changes the lifecycle phase. */
    default void setMdxPhase(MdxPhase phase) {
    }

    /** Returns the ticks elapsed in the current phase. */
    default int getMdxPhaseElapsedTicks() {
        return 0;
    }

    /** Returns the name of the birth animation, or {@code null} when there is none. */
    @Nullable
    default String getMdxBirthAnimation() {
        return null;
    }

    /** Returns the duration of the birth phase in ticks. */
    default int getMdxBirthTicks() {
        // A birth duration of 0 makes BIRTH move to ACTIVE on the next lifecycle tick.
        return 0;
    }

    /** Returns the looped animation that birth completes into and a finished action restores. */
    default String getMdxLoopAnimation() {
        return DEFAULT_LOOP_ANIMATION;
    }

    /** Returns a one-shot action requested over {@link #getMdxLoopAnimation()}, or {@code null} for an idle loop. */
    @Nullable
    default String getMdxActionAnimation() {
        return null;
    }

    /** Returns the duration of {@link #getMdxActionAnimation()} in entity ticks. */
    default int getMdxActionTicks() {
        return 0;
    }

    /** Ticks elapsed since the current one-shot action started. */
    default int getMdxActionElapsedTicks() {
        return 0;
    }

    /** Returns whether an action currently overrides the loop animation. */
    default boolean isMdxActionActive() {
        // An action counts only in the ACTIVE phase, so actions are ignored during birth and
        // death.
        return this.getMdxPhase() == MdxPhase.ACTIVE && this.getMdxActionAnimation() != null;
    }

    /** Returns whether the entity is active with no action running. */
    default boolean isMdxIdle() {
        // This is the exact complement of isMdxActionActive when the phase is ACTIVE; outside
        // ACTIVE, both are false.
        return this.getMdxPhase() == MdxPhase.ACTIVE && this.getMdxActionAnimation() == null;
    }
}
