/*
 * Holds the string constants shared by the MDX entities: the default clip name and the NBT tag
 * keys under which entity state is saved and read back. Renaming a key string makes existing saves
 * lose that value, since the readers shown fall back to defaults when a key is absent.
 */
package com.renveto.entity;

/**
 * The class has only static constants. Keys are matched by exact text, so each string must stay
 * distinct from every other key one entity writes, or one value would overwrite another.
 */
public class CommonEntityConstants {
    /**
     * These two keys carry no Mdx prefix, unlike every other NBT key here.
     */
    public static final String POS_HORIZONTAL_FACING_DEG = "horizontalFacingDegree";
    public static final String POS_VERTICAL_FACING_DEG = "verticalFacingDegree";
    /**
     * This is a clip name, not a tag key: it is the synced default and the value used when a save
     * has no animation entry.
     */
    public static final String DEFAULT_ANIMATION = "stand";
    public static final String ANIMATION_NBT = "MdxAnimation";
    /**
     * Holds ticks elapsed since the clip started, not an absolute tick, so progress survives a
     * reload.
     */
    public static final String ANIMATION_ELAPSED_NBT = "MdxAnimationElapsedTicks";
    public static final String MODEL_SCALE_NBT = "MdxModelScale";
    public static final String MODEL_OFFSET_X_NBT = "MdxModelOffsetX";
    public static final String MODEL_OFFSET_Y_NBT = "MdxModelOffsetY";
    public static final String MODEL_OFFSET_Z_NBT = "MdxModelOffsetZ";
    public static final String MODEL_ID_NBT = "MdxModelId";
    /**
     * A missing entry reads back as true in AnimatedMdxProjectile.
     */
    public static final String AFFECTED_BY_LIGHT_NBT = "MdxAffectedByLight";
    public static final String ANIMATION_LOOPING_NBT = "MdxAnimationLooping";
    public static final String RETURN_TO_STAND_NBT = "MdxAnimationReturnToStand";
    public static final String BIRTH_TO_STAND_NBT = "MdxBirthToStand";
    /**
     * Unlike the tick-based keys, these two range keys carry Millis in their stored text.
     */
    public static final String RANGE_START_NBT = "MdxAnimationRangeStartMillis";
    public static final String RANGE_END_NBT = "MdxAnimationRangeEndMillis";
    public static final String ANIMATION_SPEED_NBT = "MdxAnimationSpeed";
    /**
     * The lifespan, death, trail, follow, phase, action and cadence keys below pair a setting with
     * an ElapsedTicks counter wherever progress is tracked, the same pattern as the animation
     * keys.
     */
    public static final String LIFESPAN_NBT = "MdxLifespanTicks";
    public static final String LIFESPAN_ELAPSED_NBT = "MdxLifespanElapsedTicks";
    public static final String DEATH_ANIMATION_ON_LIFESPAN_END_NBT =
            "MdxDeathAnimationOnLifespanEnd";
    public static final String DEATH_ANIMATION_DURATION_NBT = "MdxDeathAnimationDurationTicks";
    public static final String DEATH_ANIMATION_ACTIVE_NBT = "MdxDeathAnimationActive";
    public static final String DEATH_ANIMATION_ELAPSED_NBT = "MdxDeathAnimationElapsedTicks";
    public static final String TRAIL_LINGER_TICKS_NBT = "MdxTrailLingerTicks";
    public static final String TRAIL_LINGER_ACTIVE_NBT = "MdxTrailLingerActive";
    public static final String TRAIL_LINGER_ELAPSED_NBT = "MdxTrailLingerElapsedTicks";
    public static final String FADE_ENABLED_NBT = "MdxFadeEnabled";
    public static final String FADE_FROM_BIRTH_NBT = "MdxFadeFromBirth";
    public static final String FADE_DURATION_NBT = "MdxFadeDurationTicks";
    public static final String FOLLOW_TARGET_NBT = "MdxFollowTarget";
    public static final String FOLLOW_DURATION_NBT = "MdxFollowDurationTicks";
    public static final String FOLLOW_ELAPSED_NBT = "MdxFollowElapsedTicks";
    public static final String FOLLOW_INSTANT_MOVE_NBT = "MdxFollowInstantMoveToTarget";
    public static final String PHASE_NBT = "MdxPhase";
    public static final String PHASE_ELAPSED_NBT = "MdxPhaseElapsedTicks";
    public static final String BIRTH_ANIMATION_NBT = "MdxBirthAnimation";
    public static final String BIRTH_TICKS_NBT = "MdxBirthTicks";
    public static final String LOOP_ANIMATION_NBT = "MdxLoopAnimation";
    public static final String ACTION_ANIMATION_NBT = "MdxActionAnimation";
    public static final String ACTION_TICKS_NBT = "MdxActionTicks";
    public static final String ACTION_ELAPSED_NBT = "MdxActionElapsedTicks";
    public static final String DEATH_ANIMATION_NBT = "MdxDeathAnimation";
    public static final String CADENCE_ENABLED_NBT = "MdxCadenceEnabled";
    public static final String CADENCE_INTERVAL_NBT = "MdxCadenceIntervalTicks";
    public static final String CADENCE_ANIMATION_NBT = "MdxCadenceAnimation";
    public static final String CADENCE_ACTION_TICKS_NBT = "MdxCadenceActionTicks";
    public static final String CADENCE_ELAPSED_NBT = "MdxCadenceElapsedTicks";

}
