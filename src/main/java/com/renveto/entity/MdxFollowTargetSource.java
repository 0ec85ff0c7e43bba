package com.renveto.entity;

import com.renveto.mdx.animation.MdxEntityLifecycleSource;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;

/**
 * Entity follow-target settings; an implementation only has to supply the two-argument
 * setMdxFollowTarget.
 */
public interface MdxFollowTargetSource extends MdxEntityLifecycleSource {

    /**
     * Follows a native Minecraft entity for a limited number of ticks.
     */
    void setMdxFollowTarget(@Nullable Entity target, int durationTicks);

    /**
     * Follows a target with an explicit lock-on movement rule.
     *
     * @param instantMoveToTarget whether to move onto the target instantly; ignored by
     *                            the default implementation.
     */
    default void setMdxFollowTarget(@Nullable Entity target, int durationTicks, boolean instantMoveToTarget) {
        setMdxFollowTarget(target, durationTicks);
    }

    @Override
    default void clearMdxFollowTarget() {
        setMdxFollowTarget(null, 0);
    }

    default void setMdxFollowTargetSeconds(@Nullable Entity target, float durationSeconds) {
        // Seconds are turned into ticks by MdxEntityLifecycleSource.secondsToTicks; the name is
        // passed so its error message can point to the argument.
        setMdxFollowTarget(target, MdxEntityLifecycleSource.secondsToTicks(durationSeconds, "durationSeconds"));
    }

    default void setMdxFollowTargetSeconds(
            @Nullable Entity target, float durationSeconds, boolean instantMoveToTarget) {
        setMdxFollowTarget(
                target,
                MdxEntityLifecycleSource.secondsToTicks(durationSeconds, "durationSeconds"),
                instantMoveToTarget);
    }
}
