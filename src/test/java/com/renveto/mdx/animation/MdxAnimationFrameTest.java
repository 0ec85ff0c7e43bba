/*
 * Checks how MdxAnimationFrame.resolve turns a sample (sequence name, elapsed time, speed, range
 * start and end, loop mode, return-to-stand flag) into a sequence and a time inside it. It uses
 * one model with a looping stand sequence over 0..1000 ms and a non-looping attack sequence over
 * 2000..3000 ms. The frame helper passes the same elapsed value both inside the sample and as
 * resolve's last argument, so the global-time check rests on that pairing. The " STAND " and
 * "attack" lookups show that name matching is expected to ignore case and surrounding spaces.
 */
package com.renveto.mdx.animation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.renveto.mdx.model.MdxRenderModel;
import com.renveto.mdx.model.MdxSequence;

import java.util.List;

import org.junit.jupiter.api.Test;

class MdxAnimationFrameTest {
    private static final MdxSequence STAND = new MdxSequence("Stand", 0, 1000, true);
    /**
     * The lookup "attack" is expected to find this sequence even though its name carries a " - 1"
     * suffix.
     */
    private static final MdxSequence ATTACK = new MdxSequence("Attack - 1", 2000, 3000, false);
    private static final MdxRenderModel MODEL = new MdxRenderModel(List.of(), List.of(), List.of(), List.of(), List.of(STAND, ATTACK), false);

    private static MdxAnimationFrame frame(String name, float elapsed, float speed, float start, float end,
                                           MdxAnimationLoopMode mode, boolean returnToStand) {
        return MdxAnimationFrame.resolve(MODEL, new MdxAnimationSample(name, elapsed, speed, start, end, mode, returnToStand), elapsed);
    }

    @Test
    void loopingPlaybackWrapsAndSpeedScalesTime() {
        // End -1 selects the whole sequence: 1250 ms at speed 2 is 2500 ms of playback, which
        // wraps in the 1000 ms stand to 500.
        MdxAnimationFrame frame = frame(" STAND ", 1250, 2, 0, -1, MdxAnimationLoopMode.MODEL_DEFAULT, false);
        assertSame(STAND, frame.sequence());
        assertEquals(500, frame.sequenceTimeMillis(), 1e-3);
        // The global time is expected to be scaled by speed too: 1250 × 2 = 2500.
        assertEquals(2500, frame.globalTimeMillis(), 1e-3);
    }

    @Test
    void nonLoopingPlaybackHoldsTheLastFrameOfItsRange() {
        // 5000 ms overruns the 1000 ms attack; MODEL_DEFAULT follows the sequence's non-looping
        // flag, so time holds at its end, 3000.
        MdxAnimationFrame held = frame("attack", 5000, 1, 0, -1, MdxAnimationLoopMode.MODEL_DEFAULT, false);
        assertSame(ATTACK, held.sequence());
        assertEquals(3000, held.sequenceTimeMillis(), 1e-3);
        // Start 200 and end 400 are offsets into the sequence, giving 2200..2400; 300 ms passes
        // the 200 ms range, so ONCE holds at 2400.
        MdxAnimationFrame ranged = frame("attack", 300, 1, 200, 400, MdxAnimationLoopMode.ONCE, false);
        assertEquals(2400, ranged.sequenceTimeMillis(), 1e-3);
        // LOOP overrides the non-looping sequence: 500 mod 200 = 100, so 2200 + 100 = 2300.
        MdxAnimationFrame forcedLoop = frame("attack", 500, 1, 200, 400, MdxAnimationLoopMode.LOOP, false);
        assertEquals(2300, forcedLoop.sequenceTimeMillis(), 1e-3);
    }

    @Test
    void returnToStandContinuesInStandAtElapsedOverSpeed() {
        MdxAnimationFrame frame = frame("attack", 700, 2, 0, -1, MdxAnimationLoopMode.ONCE, true);
        // 1400 ms of playback: 1000 in the attack, then (1400 - 1000) / 2 in stand.
        assertSame(STAND, frame.sequence());
        assertEquals(200, frame.sequenceTimeMillis(), 1e-3);
        // An unknown name resolves to no sequence, even with return-to-stand set.
        assertNull(frame("missing", 100, 1, 0, -1, MdxAnimationLoopMode.MODEL_DEFAULT, true).sequence());
    }
}
