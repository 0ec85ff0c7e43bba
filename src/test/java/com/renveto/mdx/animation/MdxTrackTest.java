/*
 * Checks track sampling for each interpolation mode. A sample takes the playing sequence, a
 * sequence time, a global time and a default, and only keys inside the sequence's interval count.
 * A global-sequence track, whose last constructor argument is its length, instead wraps the global
 * time by that length and ignores the sequence. The track fixture takes flat time/value pairs.
 */
package com.renveto.mdx.animation;

import static com.renveto.mdx.MdxFixtures.track;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renveto.mdx.model.MdxSequence;

import java.util.List;

import org.joml.Quaternionf;
import org.junit.jupiter.api.Test;

class MdxTrackTest {
    private static final MdxSequence FIRST = new MdxSequence("stand", 0, 1000, true);
    private static final MdxSequence SECOND = new MdxSequence("walk", 2000, 3000, true);

    @Test
    void samplesEachInterpolationInsideTheSequence() {
        // Keys of the second sequence are ignored while the first plays.
        float[] keys = {0, 0, 1000, 10, 2500, 99};
        // DONT_INTERPOLATE holds the key at or before 500 ms, the value 0 at time 0.
        assertEquals(0.0F, track(MdxInterpolation.DONT_INTERPOLATE, keys).sample(FIRST, 500, 0, -1), 1e-5);
        // Linear from (0, 0) to (1000, 10) is halfway at 500 ms, giving 5.
        assertEquals(5.0F, track(MdxInterpolation.LINEAR, keys).sample(FIRST, 500, 0, -1), 1e-5);
        // The third and fourth keyframe arguments are the in and out tangents: the worked sums
        // below use the first key's out tangent 4 and the second key's in tangent 2.
        MdxFloatTrack hermite = new MdxFloatTrack(MdxInterpolation.HERMITE,
                List.of(new MdxFloatKeyframe(0, 0, 0, 4), new MdxFloatKeyframe(1000, 10, 2, 0)), 0);
        // c1 = 4, c2 = 30 - 8 - 2 = 20, c3 = 4 - 20 + 2 = -14: 2 + 5 - 1.75 at t = 0.5.
        assertEquals(5.25F, hermite.sample(FIRST, 500, 0, -1), 1e-4);
        MdxFloatTrack bezier = new MdxFloatTrack(MdxInterpolation.BEZIER,
                List.of(new MdxFloatKeyframe(0, 0, 0, 4), new MdxFloatKeyframe(1000, 10, 2, 0)), 0);
        // c1 = 12, c2 = 3 * (0 - 8 + 2) = -18, c3 = 12 - 6 + 10 = 16: 6 - 4.5 + 2 at t = 0.5.
        assertEquals(3.5F, bezier.sample(FIRST, 500, 0, -1), 1e-4);
        // Outside the keys the last key of the interval holds; no key in the interval gives the default.
        assertEquals(99.0F, track(MdxInterpolation.LINEAR, keys).sample(SECOND, 2100, 0, -1), 1e-5);
        // 2500 is the only key inside 2000..3000, so times on either side of it give 99.
        assertEquals(99.0F, track(MdxInterpolation.LINEAR, keys).sample(SECOND, 2900, 0, -1), 1e-5);
        // The single key at 500 ms lies outside 2000..3000, so the default -1 comes back.
        assertEquals(-1.0F, track(MdxInterpolation.LINEAR, 500, 3).sample(SECOND, 2500, 0, -1), 1e-5);
        // With no sequence playing, a non-global track gives the default.
        assertEquals(-1.0F, track(MdxInterpolation.LINEAR, keys).sample(null, 500, 0, -1), 1e-5);
    }

    @Test
    void globalSequenceTrackWrapsGlobalTimeAndIgnoresTheSequence() {
        MdxFloatTrack global = new MdxFloatTrack(MdxInterpolation.LINEAR,
                List.of(new MdxFloatKeyframe(0, 0), new MdxFloatKeyframe(400, 8)), 400);
        // The sequence and its time are ignored: 900 mod 400 = 100, a quarter of the way from 0 to
        // 8, giving 2.
        assertEquals(2.0F, global.sample(SECOND, 2000, 900, -1), 1e-5);
        // A null sequence still samples a global track: 100 ms is again a quarter of the way,
        // giving 2.
        assertEquals(2.0F, global.sample(null, 0, 100, -1), 1e-5);
    }

    @Test
    void rotationTrackInterpolatesSpherically() {
        Quaternionf quarter = new Quaternionf().rotationY((float) Math.PI / 2);
        MdxRotationTrack rotation = new MdxRotationTrack(MdxInterpolation.LINEAR, new float[] {0, 1000},
                new Quaternionf[] {new Quaternionf(), quarter}, new Quaternionf[2], new Quaternionf[2], 0);
        // Halfway between the identity and a quarter turn about Y, spherical interpolation gives
        // an eighth turn, an angle of π/4.
        Quaternionf half = rotation.sample(FIRST, 500, 0, new Quaternionf());
        assertEquals((float) Math.PI / 4, half.angle(), 1e-4);
        // Both keys fall outside 2000..3000, so the result is expected to have no rotation.
        assertEquals(0.0F, rotation.sample(SECOND, 2500, 0, new Quaternionf()).angle(), 1e-6);
    }
}
