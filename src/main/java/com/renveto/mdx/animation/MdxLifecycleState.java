package com.renveto.mdx.animation;

/**
 * Shared lifecycle state machine for imported mob-to-MDX containers.
 * <p>
 * The state owns only backend-neutral clocks and ordering; the host decides how to freeze motion,
 * play animations, or remove itself. If both a death animation and a trail linger are running,
 * removal waits until both have completed.
 */
public final class MdxLifecycleState {
    /**
     * The counters only increase during tick. Setters clamp to zero or above, and
     * lifespanElapsedTicks saturates at Integer.MAX_VALUE.
     */
    private int lifespanElapsedTicks;
    private int deathAnimationElapsedTicks;
    private int trailLingerElapsedTicks;
    private int followElapsedTicks;

    /** Backend-only operations required by the shared lifecycle sequence. */
    public interface Host extends MdxDeathAnimationSource, MdxTrailSource, MdxPhaseSource {
        void mdxFreezeMotion();

        void mdxDiscard();

        /** Starts the configured death phase and returns whether it is now active. */
        boolean mdxBeginDeathAnimation();

        /** Starts linger-only persistence and returns whether trail persistence is now active. */
        default boolean mdxBeginTrailLinger() {
            return false;
        }

        /** Ends the death phase, without destroying the entity. */
        void mdxCompleteDeathAnimation();

        void mdxCompleteTrailLinger();

        void mdxTrackFollowTarget();

        void mdxTruncateLifespanToNow(int elapsedTicks);

        void mdxPlayPhaseAnimation(String animation, boolean loop);

        void mdxClearAction();
    }

    /**
     * Advances one entity tick after phases. When the lifespan runs out, the ending phases are
     * started, or the host is discarded if none starts; once they complete, the host is discarded.
     */
    public void tick(Host host) {
        // The phase advances before the lifespan checks, so birth and action transitions still
        // happen on the tick the lifespan ends.
        advancePhase(host);
        boolean death = host.isMdxLifespanDeathAnimationActive();
        boolean trail = host.isMdxTrailLingerActive();
        if (death || trail) {
            // While a death animation or trail linger runs, motion is frozen and follow tracking
            // is skipped.
            host.mdxFreezeMotion();
            if (lifespanElapsedTicks < Integer.MAX_VALUE) {
                lifespanElapsedTicks++;
            }
            if (death) {
                int deathDuration = host.getMdxDeathAnimationDurationTicks();
                // A zero duration or an already-reached clock completes at once. Otherwise the
                // clock increments before the comparison, so a duration of 3 completes on the
                // third tick.
                if (deathDuration == 0 || deathAnimationElapsedTicks >= deathDuration
                        || ++deathAnimationElapsedTicks >= deathDuration) {
                    host.mdxCompleteDeathAnimation();
                }
            }
            if (trail) {
                int linger = host.getMdxTrailLingerTicks();
                if (linger == 0 || trailLingerElapsedTicks >= linger || ++trailLingerElapsedTicks >= linger) {
                    host.mdxCompleteTrailLinger();
                }
            }
            // The host is discarded only after both the death and trail phases have reported
            // completion.
            if (!host.isMdxLifespanDeathAnimationActive() && !host.isMdxTrailLingerActive()) {
                host.mdxDiscard();
            }
            return;
        }
        int lifespan = host.getMdxLifespanTicks();
        // A lifespan of 0 ends on the first tick. Otherwise the counter increments first, so a
        // lifespan of N ends on tick N.
        if (lifespan != -1 && (lifespan == 0 || ++lifespanElapsedTicks >= lifespan)) {
            if (!beginEndingPhases(host)) {
                host.mdxDiscard();
            }
            return;
        }

        int follow = host.getMdxFollowDurationTicks();
        // A follow duration of 0 disables following, while -1 follows indefinitely.
        if (follow == 0) {
            return;
        }
        // This covers an elapsed count restored at or beyond the limit, clearing the follow
        // without tracking once more.
        if (follow != -1 && followElapsedTicks >= follow) {
            clearFollow(host);
            return;
        }
        host.mdxTrackFollowTarget();
        if (follow != -1 && ++followElapsedTicks >= follow) {
            clearFollow(host);
        }
    }

    /**
     * Starts the ending phases now, or discards the host if none starts. Does nothing while a death
     * animation or trail linger is already active.
     */
    public void endNow(Host host) {
        if (host.isMdxLifespanDeathAnimationActive() || host.isMdxTrailLingerActive()) {
            return;
        }
        if (beginEndingPhases(host)) {
            // The lifespan is truncated only when an ending phase started; otherwise the host is
            // gone already.
            host.mdxTruncateLifespanToNow(lifespanElapsedTicks);
        } else {
            host.mdxDiscard();
        }
    }

    private boolean beginEndingPhases(Host host) {
        // Both begin calls always run, with no short-circuit, so death and trail can start
        // together.
        boolean death = host.mdxBeginDeathAnimation();
        boolean trail = host.mdxBeginTrailLinger();
        return death || trail;
    }

    private void advancePhase(Host host) {
        // Transitions stop once the phase is DEATH.
        if (host.getMdxPhase() == MdxPhase.DEATH) {
            return;
        }
        if (host.getMdxPhase() == MdxPhase.BIRTH && host.getMdxPhaseElapsedTicks() >= host.getMdxBirthTicks()) {
            host.setMdxPhase(MdxPhase.ACTIVE);
            host.mdxPlayPhaseAnimation(host.getMdxLoopAnimation(), true);
            return;
        }
        // Finishing an action restores the looped animation.
        if (host.isMdxActionActive() && host.getMdxActionElapsedTicks() >= host.getMdxActionTicks()) {
            host.mdxClearAction();
            host.mdxPlayPhaseAnimation(host.getMdxLoopAnimation(), true);
        }
    }

    private void clearFollow(Host host) {
        host.clearMdxFollowTarget();
        followElapsedTicks = 0;
    }

    public int lifespanElapsedTicks() { return lifespanElapsedTicks; }
    public void setLifespanElapsedTicks(int ticks) { lifespanElapsedTicks = Math.max(0, ticks); }
    public int deathAnimationElapsedTicks() { return deathAnimationElapsedTicks; }
    public void setDeathAnimationElapsedTicks(int ticks) { deathAnimationElapsedTicks = Math.max(0, ticks); }
    public void resetDeathAnimationClock() { deathAnimationElapsedTicks = 0; }
    public int trailLingerElapsedTicks() { return trailLingerElapsedTicks; }
    public void setTrailLingerElapsedTicks(int ticks) { trailLingerElapsedTicks = Math.max(0, ticks); }
    public void resetTrailLingerClock() { trailLingerElapsedTicks = 0; }
    public int followElapsedTicks() { return followElapsedTicks; }
    public void setFollowElapsedTicks(int ticks) { followElapsedTicks = Math.max(0, ticks); }
    public void resetFollowClock() { followElapsedTicks = 0; }
}
