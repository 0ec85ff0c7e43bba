/*
 * Builds one MDX projectile entity through chained calls. A static factory creates the entity, and
 * each chained method calls one or more entity setters and returns the same builder. spawnAt or
 * build then hands the entity out. Most checks happen in the entity's setters, so a bad argument
 * throws at the call that supplied it. The builder keeps that one instance throughout, so calls
 * made after spawnAt or build keep changing the entity already handed out.
 */
package com.renveto.entity;

import com.renveto.mdx.Wc3Id;
import com.renveto.mdx.animation.MdxPhase;
import com.renveto.registry.ModEntityTypes;
import com.renveto.util.GeneralMethods;

import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Fluent builder for a configured MDX effect entity.
 */
public final class MdxEffect<T extends StationaryMdxProjectile> {
    private final T entity;

    private MdxEffect(T entity) {
        this.entity = entity;
    }

    /**
     * Throws NullPointerException for a null level; a non-null owner selects the owner-taking
     * constructor instead.
     */
    public static MdxEffect<AnimatedMdxProjectile> animated(Level level, @Nullable LivingEntity owner) {
        Objects.requireNonNull(level, "level");
        // Without an owner, the entity-type constructor is used.
        return new MdxEffect<>(owner == null
                ? new AnimatedMdxProjectile(ModEntityTypes.ANIMATED_MDX_PROJECTILE.get(), level)
                : new AnimatedMdxProjectile(level, owner));
    }

    public static MdxEffect<BillboardMdxProjectile> billboard(Level level, @Nullable LivingEntity owner) {
        Objects.requireNonNull(level, "level");
        return new MdxEffect<>(owner == null
                ? new BillboardMdxProjectile(ModEntityTypes.BILLBOARD_MDX_PROJECTILE.get(), level)
                : new BillboardMdxProjectile(level, owner));
    }

    /**
     * Shorthand for an ownerless effect.
     */
    public static MdxEffect<AnimatedMdxProjectile> animated(Level level) {
        return animated(level, null);
    }

    public static MdxEffect<BillboardMdxProjectile> billboard(Level level) {
        return billboard(level, null);
    }

    /**
     * For AnimatedMdxProjectile, these throw IllegalArgumentException for a model path not ending
     * in .mdx or a scale outside (0, 16].
     */
    public MdxEffect<T> model(Wc3Id modelId) { entity.setMdxModelId(modelId); return this; }
    public MdxEffect<T> scale(float modelScale) { entity.setMdxModelScale(modelScale); return this; }
    /**
     * In AnimatedMdxProjectile lighting starts on, so litByWorld only changes anything after
     * fullBright.
     */
    public MdxEffect<T> fullBright() { entity.setMdxAffectedByLight(false); return this; }
    public MdxEffect<T> litByWorld() { entity.setMdxAffectedByLight(true); return this; }
    public MdxEffect<T> offset(float x, float y, float z) { entity.setMdxModelOffset(x, y, z); return this; }
    public MdxEffect<T> birth(String animationName, int durationTicks) {
        entity.setMdxBirthAnimation(animationName, durationTicks); return this;
    }
    public MdxEffect<T> loop(String animationName) { entity.setMdxLoopAnimation(animationName); return this; }

    /**
     * Plays a clip once without looping, clearing the birth, action and cadence clips
     * and the return to stand after birth.
     */
    public MdxEffect<T> onceAndHold(String animationName) {
        // Checks the name before any entity call, so a null or blank name leaves the entity
        // unchanged. Surrounding whitespace is trimmed.
        String name = Objects.requireNonNull(animationName, "animationName").trim();
        if (name.isEmpty()) throw new IllegalArgumentException("animationName must not be blank");
        // Clears the birth clip with null and 0, sets the phase to ACTIVE, and drops the action
        // and cadence before the clip is started last, so none of them takes over from the held
        // clip.
        entity.setMdxBirthAnimation(null, 0);
        entity.setMdxPhase(MdxPhase.ACTIVE);
        entity.mdxClearAction();
        entity.setMdxCadenceEnabled(false);
        entity.setMdxBirthToStandEnabled(false);
        entity.mdxPlayPhaseAnimation(name, false);
        return this;
    }

    public MdxEffect<T> death(String animationName, int durationTicks) {
        // Also switches on the lifespan-end flag with the given duration in the same call, so no
        // separate toggle is needed.
        entity.setMdxDeathAnimation(animationName);
        entity.setMdxDeathAnimationOnLifespanEnd(true, durationTicks);
        return this;
    }

    public MdxEffect<T> cadence(String animationName, int actionTicks, int intervalTicks) {
        entity.setMdxCadence(animationName, actionTicks, intervalTicks); return this;
    }

    public MdxEffect<T> lifespanTicks(int ticks) { entity.setMdxLifespanTicks(ticks); return this; }
    public MdxEffect<T> lifespanSeconds(float seconds) { entity.setMdxLifespanSeconds(seconds); return this; }
    public MdxEffect<T> infiniteLifespan() { entity.setMdxLifespanTicks(-1); return this; }

    /**
     * Both fade methods write the same three settings and differ only in the from-birth flag, so
     * whichever is called last wins.
     */
    public MdxEffect<T> fadeFromBirth(int durationTicks) {
        entity.setMdxFadeEnabled(true); entity.setMdxFadeFromBirth(true);
        entity.setMdxFadeDurationTicks(durationTicks); return this;
    }
    public MdxEffect<T> fadeBeforeRemoval(int durationTicks) {
        entity.setMdxFadeEnabled(true); entity.setMdxFadeFromBirth(false);
        entity.setMdxFadeDurationTicks(durationTicks); return this;
    }

    public MdxEffect<T> trailLingerTicks(int durationTicks) {
        entity.setMdxTrailLingerTicks(durationTicks); return this;
    }
    public MdxEffect<T> trailLingerSeconds(float durationSeconds) {
        entity.setMdxTrailLingerSeconds(durationSeconds); return this;
    }

    public MdxEffect<T> follow(Entity target, int durationTicks, boolean lockExactly) {
        entity.setMdxFollowTarget(target, durationTicks, lockExactly); return this;
    }

    @Nullable public T spawnAt(double x, double y, double z, float yaw, float pitch) {
        // Positions the entity before adding it, so it enters the level at the given place and
        // facing.
        entity.moveTo(x, y, z, yaw, pitch);
        // Returns null when the level refuses the entity; callers must check before using the
        // result.
        return GeneralMethods.getLevel(entity).addFreshEntity(entity) ? entity : null;
    }

    @Nullable public T spawnAt(Vec3 position, float yaw, float pitch) {
        // A null position throws NullPointerException with the message "position".
        Objects.requireNonNull(position, "position");
        return spawnAt(position.x, position.y, position.z, yaw, pitch);
    }

    @Nullable public T spawnAt(Vec3 position) { return spawnAt(position, 0.0F, 0.0F); }

    /** Builds without adding to the world, for callers using a custom add flow. */
    public T build() { return entity; }
}
