/*
 * Exercises the per-frame render pieces against small hand-built models. MdxAnimationSampler
 * builds bone matrices into an MdxPose, and MdxBillboardPose turns flagged bones toward the
 * camera. MdxParticleEmission and MdxParticleTimeline turn rates and speeds into spawn and
 * simulation times. MdxMeshFrame decides each mesh's color and alpha, and MdxRenderRequest clamps
 * its settings. Unless a test builds its own model, every model has the single looping stand
 * sequence over 0..1000 ms.
 */
package com.renveto.mdx.render;

import static com.renveto.mdx.MdxFixtures.bone;
import static com.renveto.mdx.MdxFixtures.emitter;
import static com.renveto.mdx.MdxFixtures.material;
import static com.renveto.mdx.MdxFixtures.track;
import static com.renveto.mdx.MdxFixtures.triangle;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renveto.mdx.animation.MdxAnimationFrame;
import com.renveto.mdx.animation.MdxAnimationLoopMode;
import com.renveto.mdx.animation.MdxAnimationSample;
import com.renveto.mdx.animation.MdxFloatTrack;
import com.renveto.mdx.animation.MdxInterpolation;
import com.renveto.mdx.animation.MdxRotationTrack;
import com.renveto.mdx.animation.MdxVectorTrack;
import com.renveto.mdx.model.MdxBlendMode;
import com.renveto.mdx.model.MdxBone;
import com.renveto.mdx.model.MdxMesh;
import com.renveto.mdx.model.MdxRenderModel;
import com.renveto.mdx.model.MdxSequence;

import java.util.List;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.junit.jupiter.api.Test;

class MdxRenderCoreTest {
    private static final MdxSequence STAND = new MdxSequence("stand", 0, 1000, true);

    private static MdxRenderModel model(List<MdxMesh> meshes, List<MdxBone> bones) {
        return new MdxRenderModel(meshes, bones, List.of(), List.of(), List.of(STAND), false);
    }

    @Test
    void samplerChainsParentMatricesAboutPivots() {
        // Only the Y component moves, linearly from 0 to 2 over 1000 ms, so at 500 ms the lift is
        // 1.
        MdxVectorTrack lift = new MdxVectorTrack(MdxFloatTrack.EMPTY, track(MdxInterpolation.LINEAR, 0, 0, 1000, 2), MdxFloatTrack.EMPTY);
        MdxRotationTrack turn = new MdxRotationTrack(MdxInterpolation.DONT_INTERPOLATE, new float[] {0},
                new Quaternionf[] {new Quaternionf().rotationY((float) Math.PI / 2)}, new Quaternionf[1], new Quaternionf[1], 0);
        // As the bone fixture is used, its arguments are name, parent index (-1 for none), flags,
        // pivot, translation track and rotation track; the child comes before its parent, so
        // parents must not need to precede children.
        MdxRenderModel model = model(List.of(), List.of(
                bone("child", 1, 0, new Vector3f(1, 0, 0), MdxVectorTrack.EMPTY, turn),
                bone("root", -1, 0, new Vector3f(), lift, MdxRotationTrack.EMPTY)));
        MdxPose pose = new MdxAnimationSampler().sampleReusable(model, new MdxAnimationFrame(STAND, 500, 500));
        // The root lifts by 1; the child turns a quarter about its pivot (1, 0, 0), so (2, 0, 0) goes to (1, 1, -1).
        Vector3f point = pose.boneMatrix(0).transformPosition(new Vector3f(2, 0, 0));
        // Traced: (2, 0, 0) is (1, 0, 0) from the pivot; a quarter turn about Y sends +X to -Z,
        // giving (0, 0, -1); adding the pivot back gives (1, 0, -1), and the root's lift raises y
        // to 1.
        assertEquals(1, point.x, 1e-5);
        assertEquals(1, point.y, 1e-5);
        assertEquals(-1, point.z, 1e-5);
        // Bones a and b are each other's parent, and sampling is expected to reject that cycle
        // with an exception rather than loop.
        MdxRenderModel cycle = model(List.of(), List.of(bone("a", 1, 0, new Vector3f(), MdxVectorTrack.EMPTY, MdxRotationTrack.EMPTY),
                bone("b", 0, 0, new Vector3f(), MdxVectorTrack.EMPTY, MdxRotationTrack.EMPTY)));
        assertThrows(IllegalArgumentException.class, () -> new MdxAnimationSampler().sampleReusable(cycle, new MdxAnimationFrame(STAND, 0, 0)));
    }

    @Test
    void emissionFollowsTheRateTrack() {
        // Sample arguments as in the animation tests: name, elapsed, speed, range start, range end
        // (-1 for the sequence end), loop mode, return-to-stand.
        MdxAnimationSample sample = new MdxAnimationSample("stand", 0, 1, 0, -1, MdxAnimationLoopMode.MODEL_DEFAULT, false);
        MdxParticleEmission emission = new MdxParticleEmission();
        MdxRenderModel model = model(List.of(), List.of());
        // A constant 10 per second puts spawn n at n × 100 ms, so by 450 ms the newest spawn is
        // index 4, and spawn 3 is at 300 ms.
        emission.prepare(model, sample, emitter(10, MdxFloatTrack.EMPTY, 1));
        assertEquals(4, emission.newestSpawn(450));
        assertEquals(300, emission.spawnTimeMillis(3), 1e-6);
        // A rate rising from 0 to 20 per second spawns t^2 / 100000 particles by t ms, and repeats each loop.
        emission.prepare(model, sample, emitter(10, track(MdxInterpolation.LINEAR, 0, 0, 1000, 20), 1));
        // At 400 ms, 400² / 100000 = 1.6, so index 1 is the newest; it was spawned when t² /
        // 100000 reached 1, at √100000 ≈ 316 ms.
        assertEquals(1, emission.newestSpawn(400));
        assertEquals(Math.sqrt(100000), emission.spawnTimeMillis(1), 1e-3);
        // 1000² / 100000 = 10 spawns in one loop, so index 11 is the first spawn of the second
        // loop, offset by 1000 ms.
        assertEquals(10, emission.newestSpawn(1000));
        assertEquals(1000 + Math.sqrt(100000), emission.spawnTimeMillis(11), 1e-3);
        // Negative spawn indices are rejected.
        assertThrows(IllegalArgumentException.class, () -> emission.spawnTimeMillis(-1));
    }

    @Test
    void timelineStretchesStandTimeBySpeedAfterARange() {
        MdxSequence once = new MdxSequence("spell", 2000, 3000, false);
        MdxRenderModel model = new MdxRenderModel(List.of(), List.of(), List.of(), List.of(), List.of(STAND, once), false);
        MdxParticleTimeline timeline = new MdxParticleTimeline();
        // Speed 2 with return-to-stand: scaled elapsed time runs 1000 ms through the spell, then
        // stand time advances at scaled time divided by the speed.
        timeline.prepare(model, new MdxAnimationSample("spell", 0, 2, 0, -1, MdxAnimationLoopMode.MODEL_DEFAULT, true));
        // Traced: 1400 scaled is 1000 in the spell plus 400 / 2 = 200 in stand, giving 1200.
        assertEquals(1200, timeline.simulationTimeMillis(1400), 1e-3);
        // The inverse: 1200 is 1000 plus 200 × 2, giving 1400.
        assertEquals(1400, timeline.scaledElapsedForSimulationTime(1200), 1e-3);
        MdxParticleTimeline.Resolved resolved = new MdxParticleTimeline.Resolved();
        // 500 ms scaled is still inside the spell, so it resolves to 2000 + 500 = 2500.
        timeline.resolveScaledElapsed(500, resolved);
        assertSame(once, resolved.sequence());
        assertEquals(2500, resolved.sequenceTimeMillis(), 1e-3);
        // A NaN time is rejected instead of resolving to any sequence.
        assertThrows(IllegalArgumentException.class, () -> timeline.resolveScaledElapsed(Float.NaN, resolved));
    }

    @Test
    void meshFrameMultipliesAlphasAndSpendsTheBlendedLayerBudgetOnVisibleLayers() {
        // The material alpha track holds 0, so this mesh is invisible.
        MdxMesh hidden = triangle(material(MdxBlendMode.TRANSLUCENT, track(MdxInterpolation.LINEAR, 0, 0)), MdxFloatTrack.EMPTY);
        // Material alpha 0.5 × mesh alpha 0.5 × request opacity 0.8 gives the 0.2 checked below.
        MdxMesh first = triangle(material(MdxBlendMode.ADDITIVE, track(MdxInterpolation.LINEAR, 0, 0.5F)),
                track(MdxInterpolation.LINEAR, 0, 0.5F));
        MdxMesh second = triangle(material(MdxBlendMode.TRANSLUCENT, MdxFloatTrack.EMPTY), MdxFloatTrack.EMPTY);
        MdxMesh opaque = triangle(material(MdxBlendMode.OPAQUE, MdxFloatTrack.EMPTY), MdxFloatTrack.EMPTY);
        MdxRenderModel model = model(List.of(hidden, first, second, opaque), List.of());
        MdxMeshFrame frame = new MdxMeshFrame();
        // The results fit a budget of one blended layer: the hidden mesh does not spend it, the
        // additive mesh takes it, the next translucent mesh is dropped and the opaque mesh is not
        // counted.
        frame.prepare(model, new MdxAnimationFrame(STAND, 0, 0), new MdxRenderDetail(true, 1), 0.8F);
        assertNull(frame.color(hidden));
        Vector4f color = frame.color(first);
        assertNotNull(color);
        assertEquals(0.2F, color.w, 1e-6);
        // The budget is already spent, so this translucent mesh gets no color.
        assertNull(frame.color(second));
        assertNotNull(frame.color(opaque));
        // At opacity 0, even the opaque mesh gets no color.
        frame.prepare(model, new MdxAnimationFrame(STAND, 0, 0), MdxRenderDetail.FULL, 0.0F);
        assertNull(frame.color(opaque));
    }

    @Test
    void billboardedBonesKeepTheirPivotAndFaceTheCamera() {
        MdxRenderModel plain = model(List.of(), List.of(bone("b", -1, 0, new Vector3f(), MdxVectorTrack.EMPTY, MdxRotationTrack.EMPTY)));
        MdxPose source = new MdxAnimationSampler().sampleReusable(plain, new MdxAnimationFrame(STAND, 0, 0));
        Matrix4f camera = new Matrix4f().rotationY(0.7F);
        // With no billboarded bone, apply is expected to return the very same pose object.
        assertSame(source, new MdxBillboardPose().apply(plain, source, camera));

        // The pivot (0, 1, 0) sits off the origin, so the checks below show the turn happens about
        // it.
        MdxRenderModel billboard = model(List.of(), List.of(bone("b", -1, MdxBone.FLAG_BILLBOARDED, new Vector3f(0, 1, 0),
                MdxVectorTrack.EMPTY, MdxRotationTrack.EMPTY)));
        MdxPose facing = new MdxBillboardPose().apply(billboard, new MdxAnimationSampler().sampleReusable(billboard,
                new MdxAnimationFrame(STAND, 0, 0)), camera);
        // A y of 1 together with a length of 1 forces x and z to 0, so the pivot stays at (0, 1,
        // 0).
        Vector3f pivot = facing.boneMatrix(0).transformPosition(new Vector3f(0, 1, 0));
        assertEquals(1, pivot.y, 1e-5);
        assertEquals(0, pivot.length() - 1, 1e-5);
        // Seen through the camera, the billboard's plane (WC3 +X, here +Z after the quarter turn) points at the viewer.
        Vector3f normal = new Matrix4f(camera).mul(facing.boneMatrix(0)).transformDirection(new Vector3f(1, 0, 0));
        // The absolute value accepts the plane facing either toward or away from the viewer along
        // Z.
        assertEquals(1, Math.abs(normal.z), 1e-5);
    }

    @Test
    void requestClampsOpacitiesAndClearsFrozenFlagsWithCapture() {
        MdxRenderRequest request = MdxRenderRequest.of(model(List.of(), List.of()), MdxAnimationSample.of("stand", 0), 1, 2);
        // Opacities are clamped to 0..1: 1.5 becomes 1 and -0.2 becomes 0.
        assertEquals(1.0F, request.withOpacity(1.5F).opacity());
        assertEquals(0.0F, request.withOpacity(-0.2F).particleOpacity());
        // Ribbon-only zeroes the main opacity, keeps 0.5 for ribbons, clamps the drain progress
        // 2.0 to 1 and turns on the frozen trail.
        MdxRenderRequest ribbons = request.withRibbonOnly(0.5F, 2.0F);
        assertEquals(0.0F, ribbons.opacity());
        assertEquals(0.5F, ribbons.ribbonOpacity());
        assertEquals(1.0F, ribbons.ribbonDrainProgress());
        assertTrue(ribbons.renderFrozenRibbonTrail());
        // Turning capture off is expected to clear both frozen-trail flags, even though the second
        // argument is true.
        MdxRenderRequest off = ribbons.withRibbonTrailCapture(false, true);
        assertFalse(off.freezeRibbonTrailCapture() || off.renderFrozenRibbonTrail());
        // A null model fails at once with NullPointerException.
        assertThrows(NullPointerException.class, () -> MdxRenderRequest.of(null, MdxAnimationSample.of("stand", 0), 0, 0));
    }
}
