/*
 * Drives the effect builder and the projectile entities it spawns through a test server level,
 * after ModTestHost has loaded the mod and bound its entity types. Tests tick the level and read
 * the phase, clip name, looping flag and start tick to check the birth, loop, death and linger
 * timeline, cadence beats and following a target. They also check NBT round trips, the sanitising
 * of bad saved values, and that invalid arguments throw before any state changes.
 */
package com.renveto.entity;

import static org.junit.jupiter.api.Assertions.*;

import com.renveto.RenveTo;
import com.renveto.client.MdxClientConfig;
import com.renveto.mdx.Wc3Id;
import com.renveto.mdx.animation.MdxPhase;
import com.renveto.registry.ModEntityTypes;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.fml.config.ModConfig;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MdxEffectTest {
    /**
     * These are instance fields, so JUnit's per-method instances give each test a fresh level and
     * target.
     */
    private final ServerLevel level = new ServerLevel();
    private final LivingEntity target = new LivingEntity(
            EntityType.Builder.of(LivingEntity::new, MobCategory.MISC).build("target"), level);

    @BeforeAll
    static void loadMod() {
        // ModTestHost's static initialiser runs once per JVM; calling load only forces it to run.
        ModTestHost.load();
    }

    @Test
    void modRegistersBothEntityTypesAndTheClientConfig() {
        assertSame(ModEntityTypes.ANIMATED_MDX_PROJECTILE.get(), registered("animated_mdx_projectile"));
        assertSame(ModEntityTypes.BILLBOARD_MDX_PROJECTILE.get(), registered("billboard_mdx_projectile"));
        ModConfig config = ModTestHost.CONTAINER.getConfigs().get(0);
        assertEquals(ModConfig.Type.CLIENT, config.getType());
        assertSame(MdxClientConfig.SPEC, config.getSpec());
        assertEquals(4096, MdxClientConfig.MAX_RIBBON_SEGMENTS_PER_FRAME.get());
    }

    @Test
    void spawnedEffectGoesThroughBirthLoopDeathAndLingerThenIsRemoved() {
        level.addFreshEntity(target);
        BillboardMdxProjectile effect = MdxEffect.billboard(level, target).birth("Birth", 5).loop("Walk")
                .death("Death", 4).trailLingerTicks(6).lifespanTicks(20).spawnAt(1, 2, 3, 90, 0);
        assertTrue(level.getEntities().contains(effect));
        List<String> clips = new ArrayList<>();
        // The list index is the tick minus one, so clips.get(3) is tick 4, still in Birth, and
        // clips.get(4) is tick 5, the first Walk tick.
        for (int tick = 1; tick <= 26; tick++) {
            assertFalse(effect.isRemoved(), "tick " + tick);
            level.tickEntities();
            clips.add(effect.getMdxPhase() + " " + effect.getMdxAnimationName() + " " + effect.isMdxAnimationLooping());
        }
        assertEquals("BIRTH Birth false", clips.get(3));
        assertEquals("ACTIVE Walk true", clips.get(4));
        assertEquals("DEATH Death false", clips.get(19));
        // The death clip starts at tick 20, where the 20-tick lifespan ends.
        assertEquals(20, effect.getMdxAnimationStartTick());
        // The effect passed its isRemoved check at the start of tick 26 and is gone after that
        // tick.
        assertTrue(effect.isRemoved());
        assertFalse(level.getEntities().contains(effect));

        // With a lifespan of 3 ticks and no clips, the effect survives two ticks and is removed on
        // the third.
        AnimatedMdxProjectile bare = MdxEffect.animated(level).lifespanTicks(3).spawnAt(0, 0, 0, 0, 0);
        level.tickEntities();
        level.tickEntities();
        assertFalse(bare.isRemoved());
        level.tickEntities();
        assertTrue(bare.isRemoved());
    }

    @Test
    void onceAndHoldHoldsItsClipAndCadencePlaysEachBeatAsAnAction() {
        AnimatedMdxProjectile held = MdxEffect.animated(level).birth("Birth", 2).cadence("Attack", 2, 5)
                .onceAndHold("Spell").spawnAt(0, 0, 0, 0, 0);
        AnimatedMdxProjectile beating = MdxEffect.animated(level).loop("Walk").cadence("Attack", 2, 5)
                .spawnAt(0, 0, 0, 0, 0);
        List<String> beats = new ArrayList<>();
        for (int tick = 1; tick <= 10; tick++) {
            level.tickEntities();
            beats.add(beating.getMdxAnimationName());
        }
        // Attack plays on ticks 1 and 2, 5 and 6, and 10, with Walk in between; the gaps run two
        // ticks and then three.
        assertEquals(List.of("Attack", "Attack", "Walk", "Walk", "Attack", "Attack", "Walk", "Walk", "Walk",
                "Attack"), beats);
        // Although held also set birth and cadence, onceAndHold leaves Spell playing from tick 0,
        // not looping, with birth-to-stand off.
        assertEquals("Spell", held.getMdxAnimationName());
        assertEquals(0, held.getMdxAnimationStartTick());
        assertFalse(held.isMdxAnimationLooping() || held.isMdxBirthToStandEnabled());
    }

    @Test
    void followTargetIsTrackedForItsDuration() {
        target.setPos(8, 0, 0);
        AnimatedMdxProjectile easing = MdxEffect.animated(level).follow(target, 3, false).spawnAt(0, 0, 0, 0, 0);
        // Duration -1 is accepted here, while -2 is rejected in the validation test.
        AnimatedMdxProjectile locked = MdxEffect.animated(level).follow(target, -1, true).spawnAt(0, 0, 0, 0, 0);
        List<Double> xs = new ArrayList<>();
        for (int tick = 1; tick <= 4; tick++) {
            level.tickEntities();
            xs.add(easing.getX());
            target.setPos(target.getX() + 2, 0, 0);
        }
        // Each tick closes half the remaining gap: 4 = 0 + 8/2, 7 = 4 + (10 - 4)/2, 9.5 = 7 + (12
        // - 7)/2. After the 3-tick duration the x position stays at 9.5.
        assertEquals(List.of(4.0, 7.0, 9.5, 9.5), xs);
        level.tickEntities();
        // The locked follower sits exactly on the target after one tick.
        assertEquals(target.position(), locked.position());
    }

    @Test
    void savingThenLoadingRestoresEverySettingAndBadSavesLoadDefaults() throws ReflectiveOperationException {
        level.addFreshEntity(target);
        AnimatedMdxProjectile effect = MdxEffect.animated(level).model(Wc3Id.of("x", "a.mdx")).scale(2)
                .fullBright().offset(1, 2, 3).birth("Birth", 1).loop("Walk").cadence("Attack", 3, 10)
                .death("Dies", 7).lifespanTicks(50).fadeBeforeRemoval(9).trailLingerTicks(4)
                .follow(target, 30, true).spawnAt(0, 0, 0, 45, -10);
        effect.setMdxAnimationRange(10, 200);
        effect.setMdxAnimationSpeed(1.5F);
        effect.setMdxAnimationReturnToStand(true);
        for (int tick = 0; tick < 2; tick++) {
            level.tickEntities();
        }
        CompoundTag saved = save(effect);
        // Reflection checks that every public constant except DEFAULT_ANIMATION appears as a key.
        // get(null) only works if these are static fields holding String keys.
        for (Field key : CommonEntityConstants.class.getFields()) {
            if (!key.getName().equals("DEFAULT_ANIMATION")) {
                assertTrue(saved.contains((String) key.get(null)), key.getName());
            }
        }
        AnimatedMdxProjectile loaded = new AnimatedMdxProjectile(ModEntityTypes.ANIMATED_MDX_PROJECTILE.get(), level);
        loaded.readAdditionalSaveData(saved);
        // Comparing toString output proves that loading and saving again reproduces every stored
        // value.
        assertEquals(saved.toString(), save(loaded).toString());
        level.addFreshEntity(loaded);
        target.setPos(5, 6, 7);
        level.tickEntities();
        // The follow target survives the round trip: after one tick the loaded entity sits on the
        // target's new position.
        assertEquals(target.position(), loaded.position());

        CompoundTag bad = new CompoundTag();
        bad.putInt(CommonEntityConstants.LIFESPAN_NBT, -5);
        bad.putFloat(CommonEntityConstants.ANIMATION_SPEED_NBT, Float.NaN);
        bad.putFloat(CommonEntityConstants.RANGE_START_NBT, 5);
        bad.putFloat(CommonEntityConstants.RANGE_END_NBT, 2);
        bad.putInt(CommonEntityConstants.PHASE_NBT, 9);
        bad.putString(CommonEntityConstants.LOOP_ANIMATION_NBT, "  ");
        bad.putInt(CommonEntityConstants.FADE_DURATION_NBT, -1);
        bad.putFloat(CommonEntityConstants.MODEL_OFFSET_Y_NBT, Float.POSITIVE_INFINITY);
        bad.putFloat(CommonEntityConstants.MODEL_SCALE_NBT, 99);
        // Each value below is out of range or malformed; the asserts that follow show the fallback
        // each setting takes.
        loaded.readAdditionalSaveData(bad);
        assertEquals(StationaryMdxProjectile.DEFAULT_LIFESPAN_TICKS, loaded.getMdxLifespanTicks());
        assertEquals(1.0F, loaded.getMdxAnimationSpeed());
        // A start after the end clears the range, which reads back as an end of -1.
        assertEquals(-1.0F, loaded.getMdxAnimationRangeEndMillis());
        assertEquals(MdxPhase.ACTIVE, loaded.getMdxPhase());
        // A blank loop name falls back to "stand".
        assertEquals("stand", loaded.getMdxLoopAnimation());
        assertEquals(0, loaded.getMdxFadeDurationTicks());
        assertEquals(0.0F, loaded.getMdxModelOffsetY());
        assertEquals(AnimatedMdxProjectile.DEFAULT_MODEL_SCALE, loaded.getMdxModelScale());
    }

    @Test
    void invalidArgumentsThrowBeforeAnyStateChanges() {
        MdxEffect<AnimatedMdxProjectile> effect = MdxEffect.animated(level).cadence("Attack", 2, 8);
        // This snapshot lets the final assert prove that the throwing calls changed nothing.
        String before = save(effect.build()).toString();
        List<Runnable> calls = List.of(() -> effect.offset(0, Float.NaN, 0), () -> effect.birth(" ", 3),
                () -> effect.birth("Birth", -1), () -> effect.loop(null), () -> effect.cadence("Attack", 0, 5),
                () -> effect.cadence("Attack", 2, 0), () -> effect.lifespanTicks(-2),
                () -> effect.lifespanSeconds(Float.NaN), () -> effect.trailLingerTicks(-1),
                () -> effect.build().setMdxFadeDurationTicks(-1), () -> effect.follow(target, -2, true),
                () -> effect.build().setMdxAnimationRange(5, 2), () -> effect.build().setMdxAnimationSpeed(0),
                () -> effect.build().setMdxDeathAnimationOnLifespanEnd(true, -1));
        for (Runnable call : calls) {
            assertThrows(IllegalArgumentException.class, call::run);
        }
        // Equal saves show that each IllegalArgumentException was raised before any field was
        // written.
        assertEquals(before, save(effect.build()).toString());
    }

    private static EntityType<?> registered(String name) {
        // Looks the name up in the test host's registry, not in a game registry.
        return ModTestHost.ENTITY_TYPES.get(ResourceLocation.fromNamespaceAndPath(RenveTo.MODID, name));
    }

    private static CompoundTag save(AnimatedMdxProjectile effect) {
        // Only the additional save data is written, which is the part these tests compare.
        CompoundTag tag = new CompoundTag();
        effect.addAdditionalSaveData(tag);
        return tag;
    }
}
