/*
 * Defines a projectile entity whose MDX rendering state (animation clip and start tick, model
 * scale, model id, and whether world light shades it) lives in synchronized entity data, so the
 * server's values reach clients. Setters write those entries, and most of them first check the
 * clip name, scale or model id. Getters read the entries back, and the save methods convert them
 * to and from NBT. The animation start is a tickCount value, so saving stores elapsed ticks and
 * loading rebuilds the start from the current tickCount. Loading falls back to defaults for a
 * missing or invalid scale or model id instead of throwing.
 */
package com.renveto.entity;

import com.renveto.mdx.Wc3Id;
import com.renveto.registry.ModEntityTypes;
import com.renveto.util.Wc3Ids;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/**
 * Projectile variant that carries synchronized MDX animation, scale, model and lighting state.
 */
public class AnimatedMdxProjectile extends StationaryMdxProjectile {
    /** Default projectile render scale. */
    public static final float DEFAULT_MODEL_SCALE = 0.0078125F;
    /**
     * This is the inclusive upper bound for scale. DEFAULT_MODEL_SCALE is 1/128, well inside the
     * accepted range (0, 16].
     */
    public static final float MAX_MODEL_SCALE = 16.0F;
    public static final Wc3Id DEFAULT_MODEL_ID = AnimatedMdxEntity.DEFAULT_MODEL_ID;

    /**
     * Each accessor is registered against this class and must receive a default in
     * defineSynchedData before entityData can read or write it.
     */
    private static final EntityDataAccessor<String> ANIMATION_NAME = SynchedEntityData.defineId(
            AnimatedMdxProjectile.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Integer> ANIMATION_START_TICK = SynchedEntityData.defineId(
            AnimatedMdxProjectile.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> MODEL_SCALE = SynchedEntityData.defineId(
            AnimatedMdxProjectile.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<String> MODEL_ID = SynchedEntityData.defineId(
            AnimatedMdxProjectile.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Boolean> AFFECTED_BY_LIGHT = SynchedEntityData.defineId(
            AnimatedMdxProjectile.class, EntityDataSerializers.BOOLEAN);

    public AnimatedMdxProjectile(EntityType<? extends AnimatedMdxProjectile> entityType, Level level) {
        super(entityType, level);
    }

    public AnimatedMdxProjectile(Level level, LivingEntity owner) {
        super(ModEntityTypes.ANIMATED_MDX_PROJECTILE.get(), owner, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder syncBuilder) {
        // The parent's entries are defined first, then these defaults: clip "stand" from
        // CommonEntityConstants, start tick 0, scale 1/128, the default model id as text, and
        // world lighting on.
        super.defineSynchedData(syncBuilder);
        syncBuilder.define(ANIMATION_NAME, CommonEntityConstants.DEFAULT_ANIMATION);
        syncBuilder.define(ANIMATION_START_TICK, 0);
        syncBuilder.define(MODEL_SCALE, DEFAULT_MODEL_SCALE);
        // The model id is synced as a string, so getMdxModelId reparses it on every read.
        syncBuilder.define(MODEL_ID, DEFAULT_MODEL_ID.toString());
        syncBuilder.define(AFFECTED_BY_LIGHT, true);
    }

    /** Returns the synchronized animation clip currently driving this projectile. */
    @Override
    public String getMdxAnimationName() {
        return entityData.get(ANIMATION_NAME);
    }

    /** Returns the local-entity tick at which the current animation started. */
    @Override
    public int getMdxAnimationStartTick() {
        return entityData.get(ANIMATION_START_TICK);
    }

    /** Plays or switches a named projectile animation clip. */
    @Override
    public void playMdxAnimation(String animationName) {
        String checkedName = validateAnimationName(animationName);
        // Switching to the clip already playing does nothing, so repeated calls keep the clip's
        // progress; restartMdxAnimation rewinds it instead. For example, " walk " is stripped to
        // "walk" before the comparison.
        if (!checkedName.equals(entityData.get(ANIMATION_NAME))) {
            entityData.set(ANIMATION_NAME, checkedName);
            entityData.set(ANIMATION_START_TICK, tickCount);
        }
    }

    @Override
    public void restartMdxAnimation() {
        // Rewinds by moving the start tick to now, without touching the clip name.
        entityData.set(ANIMATION_START_TICK, tickCount);
    }

    @Override
    public float getMdxModelScale() {
        return entityData.get(MODEL_SCALE);
    }

    /** Sets the model scale for this projectile. */
    @Override
    public void setMdxModelScale(float modelScale) {
        // Throws before writing, so an out-of-range value never reaches the synced entry.
        validateModelScale(modelScale);
        entityData.set(MODEL_SCALE, modelScale);
    }

    @Override
    public Wc3Id getMdxModelId() {
        // A stored string that fails to parse falls back to DEFAULT_MODEL_ID rather than returning
        // null.
        Wc3Id modelId = Wc3Id.tryParse(entityData.get(MODEL_ID));
        return modelId == null ? DEFAULT_MODEL_ID : modelId;
    }

    /** Selects the projectile MDX model resource by original WC3 identifier. */
    @Override
    public void setMdxModelId(Wc3Id modelId) {
        // The suffix check is case-sensitive, so a path ending in ".MDX" is rejected as well.
        if (modelId == null || !modelId.path().endsWith(".mdx")) {
            throw new IllegalArgumentException("modelId must identify an .mdx resource");
        }
        entityData.set(MODEL_ID, modelId.toString());
    }

    public ResourceLocation getMdxModelLocation() {
        return Wc3Ids.toMinecraft(getMdxModelId());
    }

    /** Overload accepting a Minecraft resource location instead of a WC3 id. */
    public void setMdxModelId(ResourceLocation modelId) {
        setMdxModelId(Wc3Ids.fromMinecraft(modelId));
    }

    @Override
    public boolean isMdxAffectedByLight() {
        return entityData.get(AFFECTED_BY_LIGHT);
    }

    /** Chooses projectile shading: self-lit full bright or sampled world light. */
    @Override
    public void setMdxAffectedByLight(boolean affectedByLight) {
        entityData.set(AFFECTED_BY_LIGHT, affectedByLight);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putString(CommonEntityConstants.ANIMATION_NBT, getMdxAnimationName());
        // Stores ticks elapsed, not the start tick: tickCount 100 with start 40 saves 60. The
        // value is clamped at 0 when the start lies ahead of tickCount.
        tag.putInt(CommonEntityConstants.ANIMATION_ELAPSED_NBT,
                Math.max(0, tickCount - getMdxAnimationStartTick()));
        tag.putFloat(CommonEntityConstants.MODEL_SCALE_NBT, getMdxModelScale());
        tag.putString(CommonEntityConstants.MODEL_ID_NBT, getMdxModelId().toString());
        tag.putBoolean(CommonEntityConstants.AFFECTED_BY_LIGHT_NBT, isMdxAffectedByLight());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // A present name is still stripped and checked, so a blank saved name or one over 80
        // characters throws here. An absent key gives "stand".
        String animation = tag.contains(CommonEntityConstants.ANIMATION_NBT)
                ? validateAnimationName(tag.getString(CommonEntityConstants.ANIMATION_NBT))
                : CommonEntityConstants.DEFAULT_ANIMATION;
        int elapsed = Math.max(0, tag.getInt(CommonEntityConstants.ANIMATION_ELAPSED_NBT));
        entityData.set(ANIMATION_NAME, animation);
        // Rebuilds the start relative to the current tickCount. With elapsed 60 and tickCount 0
        // after loading, the start becomes -60, so the clip resumes 60 ticks in.
        entityData.set(ANIMATION_START_TICK, tickCount - elapsed);

        float savedScale = tag.contains(CommonEntityConstants.MODEL_SCALE_NBT)
                ? tag.getFloat(CommonEntityConstants.MODEL_SCALE_NBT) : DEFAULT_MODEL_SCALE;
        // Unlike setMdxModelScale, a NaN, zero, negative or too-large saved scale is replaced by
        // the default instead of throwing.
        entityData.set(MODEL_SCALE, isValidModelScale(savedScale) ? savedScale : DEFAULT_MODEL_SCALE);

        Wc3Id savedModelId = tag.contains(CommonEntityConstants.MODEL_ID_NBT)
                ? Wc3Id.tryParse(tag.getString(CommonEntityConstants.MODEL_ID_NBT))
                : DEFAULT_MODEL_ID;
        // An unparseable id, or one whose path lacks the .mdx suffix, is replaced by the default
        // id.
        entityData.set(MODEL_ID, savedModelId != null && savedModelId.path().endsWith(".mdx")
                ? savedModelId.toString() : DEFAULT_MODEL_ID.toString());
        // True when the key is absent, matching the synced default.
        entityData.set(AFFECTED_BY_LIGHT, !tag.contains(CommonEntityConstants.AFFECTED_BY_LIGHT_NBT)
                || tag.getBoolean(CommonEntityConstants.AFFECTED_BY_LIGHT_NBT));
    }

    /**
     * Used by playMdxAnimation and by loading. It rejects null, strips surrounding whitespace, and
     * then requires 1 to 80 characters, so "   " strips to empty and throws.
     */
    static String validateAnimationName(String animationName) {
        if (animationName == null) {
            throw new IllegalArgumentException("animationName cannot be null");
        }
        String checkedName = animationName.strip();
        if (checkedName.isEmpty() || checkedName.length() > 80) {
            throw new IllegalArgumentException("animationName must contain 1 to 80 characters");
        }
        return checkedName;
    }

    private static void validateModelScale(float modelScale) {
        if (!isValidModelScale(modelScale)) {
            throw new IllegalArgumentException(
                    "modelScale must be finite and in the range (0, " + MAX_MODEL_SCALE + "]");
        }
    }

    private static boolean isValidModelScale(float modelScale) {
        // Float.isFinite rejects NaN and both infinities; then 0 is excluded and 16.0 included, so
        // 16.01 fails.
        return Float.isFinite(modelScale) && modelScale > 0.0F && modelScale <= MAX_MODEL_SCALE;
    }
}
