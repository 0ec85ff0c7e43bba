package com.renveto.entity;

import static com.renveto.entity.CommonEntityConstants.*;

import com.renveto.mdx.animation.MdxAnimationPlaybackSource;
import com.renveto.mdx.animation.MdxCadence;
import com.renveto.mdx.animation.MdxCadenceSource;
import com.renveto.mdx.animation.MdxDeathAnimationSource;
import com.renveto.mdx.animation.MdxEntitySource;
import com.renveto.mdx.animation.MdxFadeSource;
import com.renveto.mdx.animation.MdxLifecycleState;
import com.renveto.mdx.animation.MdxModelOffsetSource;
import com.renveto.mdx.animation.MdxPhase;
import com.renveto.mdx.animation.MdxPhaseSource;
import com.renveto.mdx.animation.MdxTrailSource;

import java.util.Objects;
import java.util.UUID;
import java.util.function.IntPredicate;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializer;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Projectile base for MDX effects that stays where it is put (no motion, no gravity) and runs the
 * effect lifecycle on the server: birth clip, loop clip, one-shot actions and their cadence,
 * lifespan, death clip, trail linger, fade and follow target. Subclasses supply the clip, model,
 * scale and lighting state.
 * <p>
 * What the renderer reads is synced; start ticks are in this entity's own tickCount, as in
 * AnimatedMdxProjectile. Timing that only the server uses is kept in plain fields.
 */
public abstract class StationaryMdxProjectile extends Projectile implements MdxEntitySource,
        MdxFollowTargetSource, MdxCadenceSource, MdxPhaseSource, MdxLifecycleState.Host {
    /** Lifespan until one is set, 10 seconds, so an effect nobody configured does not stay forever. */
    public static final int DEFAULT_LIFESPAN_TICKS = 200;
    /** Without instant move, each follow tick covers this share of the distance left to the target. */
    public static final double FOLLOW_STEP_FRACTION = 0.5D;

    /**
     * Ids are assigned in definition order for this class. Every accessor here needs a default in
     * defineSynchedData, or reading it fails.
     */
    private static final EntityDataAccessor<Float> OFFSET_X = define(EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> OFFSET_Y = define(EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> OFFSET_Z = define(EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Boolean> LOOPING = define(EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> RETURN_TO_STAND = define(EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Float> RANGE_START = define(EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> RANGE_END = define(EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> SPEED = define(EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Boolean> BIRTH_TO_STAND = define(EntityDataSerializers.BOOLEAN);
    /**
     * Synced, and also saved, as the enum ordinal, so reordering MdxPhase changes the meaning of
     * both.
     */
    private static final EntityDataAccessor<Integer> PHASE = define(EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> FADE_ENABLED = define(EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> FADE_FROM_BIRTH = define(EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> FADE_DURATION = define(EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> LIFESPAN = define(EntityDataSerializers.INT);
    /** The tick the lifespan clock counts from; below 0 after a load restored an older age. */
    private static final EntityDataAccessor<Integer> SPAWN_TICK = define(EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> DEATH_ON_END = define(EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> DEATH_DURATION = define(EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> DEATH_ACTIVE = define(EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> LINGER_TICKS = define(EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> LINGER_ACTIVE = define(EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> LINGER_START_TICK = define(EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> CADENCE_ENABLED = define(EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> CADENCE_INTERVAL = define(EntityDataSerializers.INT);
    /** Empty for no cadence clip, as synced strings cannot be null. */
    private static final EntityDataAccessor<String> CADENCE_ANIMATION = define(EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Integer> CADENCE_ACTION_TICKS = define(EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> CADENCE_START_TICK = define(EntityDataSerializers.INT);

    private final MdxLifecycleState lifecycle = new MdxLifecycleState();
    @Nullable private String birthAnimation;
    private int birthTicks;
    /**
     * Server-only state. Clients see only the clip that mdxPlayPhaseAnimation starts, not these
     * names.
     */
    private String loopAnimation = DEFAULT_LOOP_ANIMATION;
    /**
     * Counted in tickCount, like every start tick in this class.
     */
    private int phaseStartTick;
    @Nullable private String actionAnimation;
    private int actionTicks;
    private int actionStartTick;
    private String deathAnimation = LIFESPAN_DEATH_ANIMATION;
    /** The beat that last played its action, so each beat plays once. */
    private long lastCadenceCycle = -1L;
    @Nullable private Entity followTarget;
    /** Kept apart from followTarget: after a load only the UUID is known until the target is found. */
    @Nullable private UUID followTargetId;
    private int followDurationTicks;
    private boolean followInstantMove;

    protected StationaryMdxProjectile(EntityType<? extends StationaryMdxProjectile> entityType, Level level) {
        super(entityType, level);
        // Without this, the projectile would fall; tick also clears motion every tick.
        setNoGravity(true);
    }

    protected StationaryMdxProjectile(EntityType<? extends StationaryMdxProjectile> entityType,
                                      LivingEntity owner, Level level) {
        this(entityType, level);
        placeAtOwner(owner);
    }

    /** Makes owner the owner of this effect and puts the effect where the owner stands. */
    protected final void placeAtOwner(LivingEntity owner) {
        setOwner(owner);
        // Only the position is taken from the owner; the rotation is left unchanged.
        setPos(owner.getX(), owner.getY(), owner.getZ());
    }

    private static <T> EntityDataAccessor<T> define(EntityDataSerializer<T> serializer) {
        return SynchedEntityData.defineId(StationaryMdxProjectile.class, serializer);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // These defaults match the fallbacks in readAdditionalSaveData, so a missing key loads the
        // same as a fresh spawn. Keep the two in step.
        builder.define(OFFSET_X, 0.0F).define(OFFSET_Y, 0.0F).define(OFFSET_Z, 0.0F)
                .define(LOOPING, true).define(RETURN_TO_STAND, false)
                .define(RANGE_START, 0.0F).define(RANGE_END, -1.0F).define(SPEED, 1.0F)
                // On by default so a birth clip shorter than its birth ticks goes on into Stand.
                .define(BIRTH_TO_STAND, true).define(PHASE, MdxPhase.ACTIVE.ordinal())
                .define(FADE_ENABLED, false).define(FADE_FROM_BIRTH, false).define(FADE_DURATION, 0)
                .define(LIFESPAN, DEFAULT_LIFESPAN_TICKS).define(SPAWN_TICK, 0)
                .define(DEATH_ON_END, false).define(DEATH_DURATION, DEFAULT_DEATH_ANIMATION_DURATION_TICKS)
                .define(DEATH_ACTIVE, false)
                .define(LINGER_TICKS, DEFAULT_TRAIL_LINGER_TICKS).define(LINGER_ACTIVE, false)
                .define(LINGER_START_TICK, 0)
                .define(CADENCE_ENABLED, false).define(CADENCE_INTERVAL, 0).define(CADENCE_ANIMATION, "")
                .define(CADENCE_ACTION_TICKS, 0).define(CADENCE_START_TICK, 0);
    }

    @Override
    public void tick() {
        // super.tick runs first, so any motion it applies is zeroed right after.
        super.tick();
        // Nothing but follow and moveTo moves this entity.
        setDeltaMovement(Vec3.ZERO);
        // The lifecycle runs on the server only; clients get its results through the synced state.
        if (level().isClientSide()) {
            return;
        }
        // The lifecycle may discard the entity, hence the isRemoved check before the cadence.
        lifecycle.tick(this);
        if (!isRemoved() && isMdxCadenceActive() && isMdxIdle()) {
            // Partial tick 0: the server works on whole ticks.
            MdxCadence.Beat beat = resolveMdxCadence(0.0F);
            // A beat plays its clip once, on its first idle tick inside its acting window (normally
            // the beat's first tick), as an action lasting the cadence action ticks.
            if (beat.acting() && beat.cycle() != lastCadenceCycle) {
                // The cycle is recorded before the clip starts, so later ticks of the same beat do
                // not play it again.
                lastCadenceCycle = beat.cycle();
                actionAnimation = getMdxCadenceAnimation();
                actionTicks = getMdxCadenceActionTicks();
                actionStartTick = tickCount;
                // Not looped: the action plays once, and the lifecycle restores the loop clip when
                // the action ends.
                mdxPlayPhaseAnimation(actionAnimation, false);
            }
        }
    }

    // ---- Offset and playback settings ----

    @Override public float getMdxModelOffsetX() { return entityData.get(OFFSET_X); }
    @Override public float getMdxModelOffsetY() { return entityData.get(OFFSET_Y); }
    @Override public float getMdxModelOffsetZ() { return entityData.get(OFFSET_Z); }

    @Override
    public void setMdxModelOffset(float x, float y, float z) {
        // Validated before any write, so a rejected offset leaves all three axes unchanged.
        MdxModelOffsetSource.validateModelOffset(x, y, z);
        entityData.set(OFFSET_X, x);
        entityData.set(OFFSET_Y, y);
        entityData.set(OFFSET_Z, z);
    }

    @Override public boolean isMdxAnimationLooping() { return entityData.get(LOOPING); }
    @Override public void setMdxAnimationLooping(boolean looping) { entityData.set(LOOPING, looping); }
    @Override public boolean isMdxAnimationReturnToStand() { return entityData.get(RETURN_TO_STAND); }
    @Override public void setMdxAnimationReturnToStand(boolean value) { entityData.set(RETURN_TO_STAND, value); }
    @Override public float getMdxAnimationRangeStartMillis() { return entityData.get(RANGE_START); }
    @Override public float getMdxAnimationRangeEndMillis() { return entityData.get(RANGE_END); }

    @Override
    public void setMdxAnimationRange(float startMillis, float endMillis) {
        // Validated before either end is written, so a bad range changes nothing.
        MdxAnimationPlaybackSource.validateRange(startMillis, endMillis);
        entityData.set(RANGE_START, startMillis);
        entityData.set(RANGE_END, endMillis);
    }

    @Override public float getMdxAnimationSpeed() { return entityData.get(SPEED); }

    @Override
    public void setMdxAnimationSpeed(float speed) {
        MdxAnimationPlaybackSource.validateSpeed(speed);
        entityData.set(SPEED, speed);
    }

    @Override public boolean isMdxBirthToStandEnabled() { return entityData.get(BIRTH_TO_STAND); }
    @Override public void setMdxBirthToStandEnabled(boolean enabled) { entityData.set(BIRTH_TO_STAND, enabled); }

    // ---- Phases: birth, loop, one-shot action ----

    @Override public MdxPhase getMdxPhase() { return MdxPhase.byOrdinal(entityData.get(PHASE)); }

    @Override
    public void setMdxPhase(MdxPhase phase) {
        Objects.requireNonNull(phase, "phase");
        // Beats count from the moment the effect becomes active, so a birth does not swallow the
        // first beat.
        if (phase == MdxPhase.ACTIVE && getMdxPhase() != MdxPhase.ACTIVE) {
            restartCadence();
        }
        entityData.set(PHASE, phase.ordinal());
        // The phase clock restarts on every call, even when the phase is set to the one it already
        // has.
        phaseStartTick = tickCount;
    }

    /**
     * Clamped so that a start tick ahead of tickCount reads as 0 elapsed.
     */
    @Override public int getMdxPhaseElapsedTicks() { return Math.max(0, tickCount - phaseStartTick); }
    @Override @Nullable public String getMdxBirthAnimation() { return birthAnimation; }
    @Override public int getMdxBirthTicks() { return birthTicks; }

    /**
     * A name starts phase BIRTH and plays the clip once; after birthTicks the loop clip takes over.
     * A null name clears the birth (birthTicks is then ignored).
     */
    public void setMdxBirthAnimation(@Nullable String animationName, int birthTicks) {
        // Clearing leaves the current phase and clip as they are.
        if (animationName == null) {
            this.birthAnimation = null;
            this.birthTicks = 0;
            return;
        }
        // Both checks run before any change, so a rejected call leaves the birth untouched.
        String name = AnimatedMdxProjectile.validateAnimationName(animationName);
        validateTicks(birthTicks, 0, "birthTicks");
        this.birthAnimation = name;
        this.birthTicks = birthTicks;
        // Setting BIRTH does not restart the cadence; only the step into ACTIVE does.
        setMdxPhase(MdxPhase.BIRTH);
        mdxPlayPhaseAnimation(name, false);
    }

    @Override public String getMdxLoopAnimation() { return loopAnimation; }

    /** Sets the looped clip; an idle active effect switches to it at once. */
    public void setMdxLoopAnimation(String animationName) {
        loopAnimation = AnimatedMdxProjectile.validateAnimationName(animationName);
        // When the effect is not idle, the new clip takes over only once the lifecycle restores
        // the loop.
        if (isMdxIdle()) {
            mdxPlayPhaseAnimation(loopAnimation, true);
        }
    }

    @Override @Nullable public String getMdxActionAnimation() { return actionAnimation; }
    @Override public int getMdxActionTicks() { return actionTicks; }
    @Override public int getMdxActionElapsedTicks() { return Math.max(0, tickCount - actionStartTick); }

    /** Ends the action; the loop clip is restored by the caller (the lifecycle does so). */
    @Override
    public void mdxClearAction() {
        actionAnimation = null;
        actionTicks = 0;
    }

    /** Plays the clip from its first frame even if it is already playing, looping or held. */
    @Override
    public void mdxPlayPhaseAnimation(String animation, boolean loop) {
        // The order matters: the clip is chosen, then restarted, and only then is its looping flag
        // set.
        playMdxAnimation(animation);
        restartMdxAnimation();
        setMdxAnimationLooping(loop);
    }

    // ---- Cadence ----

    @Override public boolean isMdxCadenceEnabled() { return entityData.get(CADENCE_ENABLED); }
    @Override public int getMdxCadenceIntervalTicks() { return entityData.get(CADENCE_INTERVAL); }
    @Override public int getMdxCadenceActionTicks() { return entityData.get(CADENCE_ACTION_TICKS); }

    @Override
    @Nullable
    public String getMdxCadenceAnimation() {
        String name = entityData.get(CADENCE_ANIMATION);
        // Maps the synced empty string back to null.
        return name.isEmpty() ? null : name;
    }

    @Override
    public float getMdxCadenceElapsedTicks(float partialTick) {
        // For example, a start tick of 100, tickCount 130 and partial 0.5 give 30.5.
        return Math.max(0, tickCount - entityData.get(CADENCE_START_TICK)) + partialTick;
    }

    /**
     * Every intervalTicks, while active and idle, plays the clip once as an action of actionTicks;
     * enables the cadence and starts its first beat now.
     */
    public void setMdxCadence(String animationName, int actionTicks, int intervalTicks) {
        String name = AnimatedMdxProjectile.validateAnimationName(animationName);
        // Both are at least 1, so every beat and every action lasts at least a tick.
        validateTicks(actionTicks, 1, "actionTicks");
        validateTicks(intervalTicks, 1, "intervalTicks");
        entityData.set(CADENCE_ANIMATION, name);
        entityData.set(CADENCE_ACTION_TICKS, actionTicks);
        entityData.set(CADENCE_INTERVAL, intervalTicks);
        entityData.set(CADENCE_ENABLED, true);
        // Every synced cadence value is written before the clock restarts, so the first beat uses
        // the new settings.
        restartCadence();
    }

    /** Enabling a disabled cadence starts its first beat now. */
    public void setMdxCadenceEnabled(boolean enabled) {
        // Enabling a cadence that is already on keeps its current beat and clock.
        if (enabled && !isMdxCadenceEnabled()) {
            restartCadence();
        }
        entityData.set(CADENCE_ENABLED, enabled);
    }

    private void restartCadence() {
        entityData.set(CADENCE_START_TICK, tickCount);
        // -1 marks that no beat has played yet, so the next acting beat plays.
        lastCadenceCycle = -1L;
    }

    // ---- Lifespan, fade, death, trail linger ----

    @Override public int getMdxLifespanTicks() { return entityData.get(LIFESPAN); }

    /** Ticks from spawn to the end of the lifespan, or -1 for an effect that never ends. */
    @Override
    public void setMdxLifespanTicks(int ticks) {
        // -1 is the smallest value accepted and means the effect never ends.
        validateTicks(ticks, -1, "lifespan ticks");
        entityData.set(LIFESPAN, ticks);
    }

    /** Age on the lifespan clock, which survives saving; the fade is measured on it. */
    public float getMdxAgeTicks(float partialTick) {
        // SPAWN_TICK can be below 0 after a load, so the age can exceed tickCount. Loading at
        // tickCount 0 with 150 elapsed ticks sets SPAWN_TICK to -150, and the age reads 150.
        return tickCount - entityData.get(SPAWN_TICK) + partialTick;
    }

    @Override public boolean isMdxFadeEnabled() { return entityData.get(FADE_ENABLED); }
    @Override public void setMdxFadeEnabled(boolean enabled) { entityData.set(FADE_ENABLED, enabled); }
    @Override public boolean isMdxFadeFromBirth() { return entityData.get(FADE_FROM_BIRTH); }
    @Override public void setMdxFadeFromBirth(boolean fromBirth) { entityData.set(FADE_FROM_BIRTH, fromBirth); }
    @Override public int getMdxFadeDurationTicks() { return entityData.get(FADE_DURATION); }

    @Override
    public void setMdxFadeDurationTicks(int ticks) {
        MdxFadeSource.validateFadeDurationTicks(ticks);
        entityData.set(FADE_DURATION, ticks);
    }

    /** Opacity from 0 to 1 for this frame, from the age and the removal tick. */
    public float getMdxFadeOpacity(float partialTick) {
        return getMdxFadeOpacity(getMdxAgeTicks(partialTick), getMdxTotalRemovalTicks());
    }

    @Override public boolean isMdxDeathAnimationOnLifespanEndEnabled() { return entityData.get(DEATH_ON_END); }
    @Override public void setMdxDeathAnimationOnLifespanEnd(boolean enabled) { entityData.set(DEATH_ON_END, enabled); }
    @Override public int getMdxDeathAnimationDurationTicks() { return entityData.get(DEATH_DURATION); }

    @Override
    public void setMdxDeathAnimationDurationTicks(int ticks) {
        MdxDeathAnimationSource.validateDeathAnimationDurationTicks(ticks);
        entityData.set(DEATH_DURATION, ticks);
    }

    @Override public String getMdxDeathAnimation() { return deathAnimation; }

    public void setMdxDeathAnimation(String animationName) {
        deathAnimation = AnimatedMdxProjectile.validateAnimationName(animationName);
    }

    @Override public boolean isMdxLifespanDeathAnimationActive() { return entityData.get(DEATH_ACTIVE); }
    @Override public int getMdxTrailLingerTicks() { return entityData.get(LINGER_TICKS); }

    @Override
    public void setMdxTrailLingerTicks(int lingerTicks) {
        MdxTrailSource.validateTrailLingerTicks(lingerTicks);
        entityData.set(LINGER_TICKS, lingerTicks);
    }

    @Override public boolean isMdxTrailLingerActive() { return entityData.get(LINGER_ACTIVE); }

    @Override
    public float getMdxTrailLingerElapsedTicks(float partialTick) {
        return isMdxTrailLingerActive()
                ? Math.max(0, tickCount - entityData.get(LINGER_START_TICK)) + partialTick : 0.0F;
    }

    // ---- Follow target ----

    @Override public int getMdxFollowDurationTicks() { return followDurationTicks; }

    @Override
    public void setMdxFollowTarget(@Nullable Entity target, int durationTicks) {
        setMdxFollowTarget(target, durationTicks, false);
    }

    /**
     * Follows target for durationTicks (-1 without end): with instantMoveToTarget the effect is put
     * exactly on the target each tick; otherwise each tick covers FOLLOW_STEP_FRACTION of the
     * distance left. A null target stops following.
     */
    @Override
    public void setMdxFollowTarget(@Nullable Entity target, int durationTicks, boolean instantMoveToTarget) {
        validateTicks(durationTicks, -1, "follow durationTicks");
        followTarget = target;
        followTargetId = target == null ? null : target.getUUID();
        followDurationTicks = target == null ? 0 : durationTicks;
        followInstantMove = target != null && instantMoveToTarget;
        lifecycle.resetFollowClock();
    }

    // ---- Lifecycle host ----

    @Override
    public void mdxTrackFollowTarget() {
        if (followTarget == null && followTargetId != null && level() instanceof ServerLevel server) {
            // Looked up by UUID on every tick until it is found. Until then, the effect stays
            // where it is.
            followTarget = server.getEntity(followTargetId);
        }
        Entity target = followTarget;
        if (target == null) {
            return;
        }
        if (target.isRemoved()) {
            clearMdxFollowTarget();
        } else if (followInstantMove) {
            setPos(target.getX(), target.getY(), target.getZ());
        } else {
            // Halves the gap each tick: 8 blocks becomes 4, then 2, then 1. The effect nears the
            // target but does not land exactly on it.
            setPos(getX() + (target.getX() - getX()) * FOLLOW_STEP_FRACTION,
                    getY() + (target.getY() - getY()) * FOLLOW_STEP_FRACTION,
                    getZ() + (target.getZ() - getZ()) * FOLLOW_STEP_FRACTION);
        }
    }

    @Override public void mdxFreezeMotion() { setDeltaMovement(Vec3.ZERO); }
    @Override public void mdxDiscard() { discard(); }

    @Override
    public void mdxTruncateLifespanToNow(int elapsedTicks) {
        // The lifespan becomes the age already reached, so it ends now; the value is clamped to at
        // least 0.
        entityData.set(LIFESPAN, Math.max(0, elapsedTicks));
    }

    /** Only with death on lifespan end: phase DEATH, the death clip plays once for its duration. */
    @Override
    public boolean mdxBeginDeathAnimation() {
        if (!isMdxDeathAnimationOnLifespanEndEnabled()) {
            return false;
        }
        // The action is cleared first, so its end cannot bring back the loop clip during the
        // death.
        mdxClearAction();
        setMdxPhase(MdxPhase.DEATH);
        // Synced, so clients know the death clip is running.
        entityData.set(DEATH_ACTIVE, true);
        lifecycle.resetDeathAnimationClock();
        mdxPlayPhaseAnimation(deathAnimation, false);
        return true;
    }

    /** Only with linger ticks above 0; the linger clock starts now. */
    @Override
    public boolean mdxBeginTrailLinger() {
        if (getMdxTrailLingerTicks() <= 0) {
            return false;
        }
        entityData.set(LINGER_ACTIVE, true);
        // The start tick is synced so clients can compute the linger time themselves.
        entityData.set(LINGER_START_TICK, tickCount);
        lifecycle.resetTrailLingerClock();
        return true;
    }

    /** The phase stays DEATH, holding the clip's last frame while a trail may still linger. */
    @Override public void mdxCompleteDeathAnimation() { entityData.set(DEATH_ACTIVE, false); }
    @Override public void mdxCompleteTrailLinger() { entityData.set(LINGER_ACTIVE, false); }

    // ---- Saving ----

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putFloat(POS_HORIZONTAL_FACING_DEG, getYRot());
        tag.putFloat(POS_VERTICAL_FACING_DEG, getXRot());
        tag.putFloat(MODEL_OFFSET_X_NBT, getMdxModelOffsetX());
        tag.putFloat(MODEL_OFFSET_Y_NBT, getMdxModelOffsetY());
        tag.putFloat(MODEL_OFFSET_Z_NBT, getMdxModelOffsetZ());
        tag.putBoolean(ANIMATION_LOOPING_NBT, isMdxAnimationLooping());
        tag.putBoolean(RETURN_TO_STAND_NBT, isMdxAnimationReturnToStand());
        tag.putBoolean(BIRTH_TO_STAND_NBT, isMdxBirthToStandEnabled());
        tag.putFloat(RANGE_START_NBT, getMdxAnimationRangeStartMillis());
        tag.putFloat(RANGE_END_NBT, getMdxAnimationRangeEndMillis());
        tag.putFloat(ANIMATION_SPEED_NBT, getMdxAnimationSpeed());
        tag.putInt(LIFESPAN_NBT, getMdxLifespanTicks());
        // Clocks are saved as elapsed ticks, because they are turned back into start ticks against
        // the reloaded tickCount.
        tag.putInt(LIFESPAN_ELAPSED_NBT, lifecycle.lifespanElapsedTicks());
        tag.putBoolean(DEATH_ANIMATION_ON_LIFESPAN_END_NBT, isMdxDeathAnimationOnLifespanEndEnabled());
        tag.putInt(DEATH_ANIMATION_DURATION_NBT, getMdxDeathAnimationDurationTicks());
        tag.putBoolean(DEATH_ANIMATION_ACTIVE_NBT, isMdxLifespanDeathAnimationActive());
        tag.putInt(DEATH_ANIMATION_ELAPSED_NBT, lifecycle.deathAnimationElapsedTicks());
        tag.putInt(TRAIL_LINGER_TICKS_NBT, getMdxTrailLingerTicks());
        tag.putBoolean(TRAIL_LINGER_ACTIVE_NBT, isMdxTrailLingerActive());
        tag.putInt(TRAIL_LINGER_ELAPSED_NBT, lifecycle.trailLingerElapsedTicks());
        tag.putBoolean(FADE_ENABLED_NBT, isMdxFadeEnabled());
        tag.putBoolean(FADE_FROM_BIRTH_NBT, isMdxFadeFromBirth());
        tag.putInt(FADE_DURATION_NBT, getMdxFadeDurationTicks());
        if (followTargetId != null) {
            tag.putUUID(FOLLOW_TARGET_NBT, followTargetId);
        }
        tag.putInt(FOLLOW_DURATION_NBT, followDurationTicks);
        tag.putInt(FOLLOW_ELAPSED_NBT, lifecycle.followElapsedTicks());
        tag.putBoolean(FOLLOW_INSTANT_MOVE_NBT, followInstantMove);
        tag.putInt(PHASE_NBT, getMdxPhase().ordinal());
        tag.putInt(PHASE_ELAPSED_NBT, getMdxPhaseElapsedTicks());
        // Absent names (no birth, no action, no cadence clip) are left out and load as absent.
        putName(tag, BIRTH_ANIMATION_NBT, birthAnimation);
        tag.putInt(BIRTH_TICKS_NBT, birthTicks);
        tag.putString(LOOP_ANIMATION_NBT, loopAnimation);
        putName(tag, ACTION_ANIMATION_NBT, actionAnimation);
        tag.putInt(ACTION_TICKS_NBT, actionTicks);
        tag.putInt(ACTION_ELAPSED_NBT, getMdxActionElapsedTicks());
        tag.putString(DEATH_ANIMATION_NBT, deathAnimation);
        tag.putBoolean(CADENCE_ENABLED_NBT, isMdxCadenceEnabled());
        tag.putInt(CADENCE_INTERVAL_NBT, getMdxCadenceIntervalTicks());
        putName(tag, CADENCE_ANIMATION_NBT, getMdxCadenceAnimation());
        tag.putInt(CADENCE_ACTION_TICKS_NBT, getMdxCadenceActionTicks());
        // The cast drops nothing here, since the partial tick is 0.
        tag.putInt(CADENCE_ELAPSED_NBT, (int) getMdxCadenceElapsedTicks(0.0F));
    }

    /**
     * Missing or invalid values load as their defaults without an error, so a bad save still loads;
     * saved clocks are turned back into start ticks against the reloaded tickCount.
     */
    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        setYRot(readFloat(tag, POS_HORIZONTAL_FACING_DEG, 0.0F));
        setXRot(readFloat(tag, POS_VERTICAL_FACING_DEG, 0.0F));
        entityData.set(OFFSET_X, readFloat(tag, MODEL_OFFSET_X_NBT, 0.0F));
        entityData.set(OFFSET_Y, readFloat(tag, MODEL_OFFSET_Y_NBT, 0.0F));
        entityData.set(OFFSET_Z, readFloat(tag, MODEL_OFFSET_Z_NBT, 0.0F));
        entityData.set(LOOPING, readBoolean(tag, ANIMATION_LOOPING_NBT, true));
        entityData.set(RETURN_TO_STAND, readBoolean(tag, RETURN_TO_STAND_NBT, false));
        entityData.set(BIRTH_TO_STAND, readBoolean(tag, BIRTH_TO_STAND_NBT, true));
        float start = readFloat(tag, RANGE_START_NBT, 0.0F);
        float end = readFloat(tag, RANGE_END_NBT, -1.0F);
        // A range that fails validation resets both ends together, never just one.
        boolean range = passes(() -> MdxAnimationPlaybackSource.validateRange(start, end));
        entityData.set(RANGE_START, range ? start : 0.0F);
        entityData.set(RANGE_END, range ? end : -1.0F);
        float speed = readFloat(tag, ANIMATION_SPEED_NBT, 1.0F);
        entityData.set(SPEED, passes(() -> MdxAnimationPlaybackSource.validateSpeed(speed)) ? speed : 1.0F);

        entityData.set(LIFESPAN, readInt(tag, LIFESPAN_NBT, DEFAULT_LIFESPAN_TICKS, t -> t >= -1));
        // A missing key reads as 0 elapsed.
        lifecycle.setLifespanElapsedTicks(tag.getInt(LIFESPAN_ELAPSED_NBT));
        // Rebuilt from the elapsed ticks, so the fade and the age carry on from where they were
        // saved.
        entityData.set(SPAWN_TICK, tickCount - lifecycle.lifespanElapsedTicks());
        entityData.set(DEATH_ON_END, readBoolean(tag, DEATH_ANIMATION_ON_LIFESPAN_END_NBT, false));
        entityData.set(DEATH_DURATION, readInt(tag, DEATH_ANIMATION_DURATION_NBT,
                DEFAULT_DEATH_ANIMATION_DURATION_TICKS, t -> t >= 0));
        entityData.set(DEATH_ACTIVE, readBoolean(tag, DEATH_ANIMATION_ACTIVE_NBT, false));
        lifecycle.setDeathAnimationElapsedTicks(tag.getInt(DEATH_ANIMATION_ELAPSED_NBT));
        entityData.set(LINGER_TICKS, readInt(tag, TRAIL_LINGER_TICKS_NBT, DEFAULT_TRAIL_LINGER_TICKS, t -> t >= 0));
        entityData.set(LINGER_ACTIVE, readBoolean(tag, TRAIL_LINGER_ACTIVE_NBT, false));
        lifecycle.setTrailLingerElapsedTicks(tag.getInt(TRAIL_LINGER_ELAPSED_NBT));
        // Rebuilt even when no linger is active; the start tick is only read while one is.
        entityData.set(LINGER_START_TICK, tickCount - lifecycle.trailLingerElapsedTicks());
        entityData.set(FADE_ENABLED, readBoolean(tag, FADE_ENABLED_NBT, false));
        entityData.set(FADE_FROM_BIRTH, readBoolean(tag, FADE_FROM_BIRTH_NBT, false));
        entityData.set(FADE_DURATION, readInt(tag, FADE_DURATION_NBT, 0, t -> t >= 0));

        // The target itself is found again by UUID when the follow is next tracked.
        followTarget = null;
        followTargetId = tag.hasUUID(FOLLOW_TARGET_NBT) ? tag.getUUID(FOLLOW_TARGET_NBT) : null;
        // A duration is kept only when a target was saved, as setMdxFollowTarget does.
        followDurationTicks = followTargetId == null ? 0 : readInt(tag, FOLLOW_DURATION_NBT, 0, t -> t >= -1);
        lifecycle.setFollowElapsedTicks(tag.getInt(FOLLOW_ELAPSED_NBT));
        followInstantMove = followTargetId != null && tag.getBoolean(FOLLOW_INSTANT_MOVE_NBT);

        // With no saved phase, the effect loads as ACTIVE.
        entityData.set(PHASE, (tag.contains(PHASE_NBT) ? MdxPhase.byOrdinal(tag.getInt(PHASE_NBT)) : MdxPhase.ACTIVE)
                .ordinal());
        // A negative saved elapsed value counts as 0, so the phase starts at the load tick.
        phaseStartTick = tickCount - Math.max(0, tag.getInt(PHASE_ELAPSED_NBT));
        birthAnimation = readName(tag, BIRTH_ANIMATION_NBT, null);
        birthTicks = readInt(tag, BIRTH_TICKS_NBT, 0, t -> t >= 0);
        loopAnimation = readName(tag, LOOP_ANIMATION_NBT, DEFAULT_LOOP_ANIMATION);
        actionAnimation = readName(tag, ACTION_ANIMATION_NBT, null);
        actionTicks = readInt(tag, ACTION_TICKS_NBT, 0, t -> t >= 0);
        actionStartTick = tickCount - Math.max(0, tag.getInt(ACTION_ELAPSED_NBT));
        deathAnimation = readName(tag, DEATH_ANIMATION_NBT, LIFESPAN_DEATH_ANIMATION);
        entityData.set(CADENCE_ENABLED, readBoolean(tag, CADENCE_ENABLED_NBT, false));
        entityData.set(CADENCE_INTERVAL, readInt(tag, CADENCE_INTERVAL_NBT, 0, t -> t > 0));
        String cadence = readName(tag, CADENCE_ANIMATION_NBT, null);
        entityData.set(CADENCE_ANIMATION, cadence == null ? "" : cadence);
        entityData.set(CADENCE_ACTION_TICKS, readInt(tag, CADENCE_ACTION_TICKS_NBT, 0, t -> t > 0));
        entityData.set(CADENCE_START_TICK, tickCount - Math.max(0, tag.getInt(CADENCE_ELAPSED_NBT)));
        // Not saved, so after a load no beat counts as played.
        lastCadenceCycle = -1L;
    }

    private static void putName(CompoundTag tag, String key, @Nullable String name) {
        if (name != null) {
            tag.putString(key, name);
        }
    }

    @Nullable
    private static String readName(CompoundTag tag, String key, @Nullable String fallback) {
        String name = tag.getString(key);
        // contains is checked because getString returns an empty string for a missing key. The
        // stored name has its surrounding whitespace stripped.
        return tag.contains(key) && passes(() -> AnimatedMdxProjectile.validateAnimationName(name))
                ? name.strip() : fallback;
    }

    private static float readFloat(CompoundTag tag, String key, float fallback) {
        float value = tag.getFloat(key);
        // NaN and infinite values fall back, as well as missing keys.
        return tag.contains(key) && Float.isFinite(value) ? value : fallback;
    }

    private static boolean readBoolean(CompoundTag tag, String key, boolean fallback) {
        return tag.contains(key) ? tag.getBoolean(key) : fallback;
    }

    private static int readInt(CompoundTag tag, String key, int fallback, IntPredicate valid) {
        int value = tag.getInt(key);
        // contains is checked because getInt returns 0 for a missing key, and 0 may pass valid.
        return tag.contains(key) && valid.test(value) ? value : fallback;
    }

    /** Reuses a throwing validator as a test, so loading applies the same rules as the setters. */
    private static boolean passes(Runnable validation) {
        try {
            validation.run();
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static void validateTicks(int ticks, int min, String argumentName) {
        // min itself is allowed.
        if (ticks < min) {
            throw new IllegalArgumentException(argumentName + " must be at least " + min);
        }
    }
}
