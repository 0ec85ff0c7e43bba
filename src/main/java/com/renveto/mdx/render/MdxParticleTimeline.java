/*
 * Maps scaled elapsed playback time to the sequence and sequence-local time at which an emitter's
 * animated values are read, and converts between scaled elapsed time and particle simulation time.
 * prepare stores the resolved sequence, clamped range, looping flag and stand sequence, and the
 * other instance methods read that state, so prepare must run again after the animation changes. A
 * finished non-looping range either hands over to the stand sequence, with time past the range
 * divided by speed, or holds at the range end. A static helper uses visibility and a repeatable
 * draw to decide whether a spawn index actually emits.
 */
package com.renveto.mdx.render;

import com.renveto.mdx.animation.MdxAnimationSample;
import com.renveto.mdx.model.MdxParticleEmitter2;
import com.renveto.mdx.model.MdxRenderModel;
import com.renveto.mdx.model.MdxSequence;

import javax.annotation.Nullable;

/**
 * Resolves scaled elapsed playback time to a sequence and local sequence time,
 * including the optional transition to the stand sequence after a finite range.
 */
public final class MdxParticleTimeline {
    @Nullable private MdxSequence requestedSequence;
    @Nullable private MdxSequence standSequence;
    private float speed;
    private float rangeStartMillis;
    private float rangeEndMillis;
    private float rangeDurationMillis;
    private boolean looping;
    private boolean returnToStand;

    public void prepare(MdxRenderModel model, MdxAnimationSample animation) {
        this.requestedSequence = model.resolveSequence(animation.requestedName());
        this.speed = animation.speed();
        this.returnToStand = animation.returnToStand();
        this.standSequence = returnToStand ? model.findSequence("stand") : null;
        // Without a sequence, the range is empty and not looping, so resolveScaledElapsed reports
        // a null sequence.
        if (requestedSequence == null) {
            this.rangeStartMillis = 0.0F;
            this.rangeEndMillis = 0.0F;
            this.rangeDurationMillis = 0.0F;
            this.looping = false;
            return;
        }
        float durationMillis = requestedSequence.durationMillis();
        this.rangeStartMillis = clamp(animation.rangeStartMillis(), 0.0F, durationMillis);
        // -1 means the full sequence; the end is then clamped into [start, duration].
        float requestedEndMillis = animation.rangeEndMillis() == -1.0F
                ? durationMillis
                : animation.rangeEndMillis();
        this.rangeEndMillis = clamp(requestedEndMillis, rangeStartMillis, durationMillis);
        this.rangeDurationMillis = rangeEndMillis - rangeStartMillis;
        this.looping = animation.loopMode().isLooping(requestedSequence);
    }

    /**
     * Converts scaled elapsed time to particle simulation time. During a stand
     * transition, the time past the range is divided by the playback speed.
     */
    public float simulationTimeMillis(float scaledElapsedMillis) {
        // Example: with a 1000 ms range and speed 2, scaled 1600 maps to 1000 + 600 / 2 = 1300.
        if (hasStandTransition() && scaledElapsedMillis > rangeDurationMillis) {
            return rangeDurationMillis + (scaledElapsedMillis - rangeDurationMillis) / speed;
        }
        return scaledElapsedMillis;
    }

    /** Inverse of {@link #simulationTimeMillis(float)}. */
    public float scaledElapsedForSimulationTime(float simulationTimeMillis) {
        // With the same settings, 1300 maps back to 1000 + 300 * 2 = 1600.
        if (hasStandTransition() && simulationTimeMillis > rangeDurationMillis) {
            return rangeDurationMillis
                    + (simulationTimeMillis - rangeDurationMillis) * speed;
        }
        return simulationTimeMillis;
    }

    private boolean hasStandTransition() {
        // Same conditions under which MdxParticleEmission builds its stand stage, so both classes
        // switch time scale at the same point.
        return !looping && returnToStand && standSequence != null
                && rangeDurationMillis > 0.0F;
    }

    public void resolveScaledElapsed(float scaledElapsedMillis, Resolved destination) {
        if (!Float.isFinite(scaledElapsedMillis)) {
            throw new IllegalArgumentException("scaledElapsedMillis must be finite");
        }
        // Negative times are treated as zero.
        scaledElapsedMillis = Math.max(0.0F, scaledElapsedMillis);
        MdxSequence sequence = requestedSequence;
        if (sequence == null) {
            destination.set(null, 0.0F, scaledElapsedMillis);
            return;
        }
        // A zero-length range freezes at the range start.
        if (rangeDurationMillis <= 0.0F) {
            destination.set(sequence, sequence.intervalStartMillis() + rangeStartMillis, scaledElapsedMillis);
            return;
        }
        if (looping) {
            // Example: a range start of 200, a length of 1000 and elapsed 2350 give interval start
            // + 200 + 350.
            destination.set(sequence, sequence.intervalStartMillis() + rangeStartMillis
                    + positiveModulo(scaledElapsedMillis, rangeDurationMillis), scaledElapsedMillis);
            return;
        }
        if (scaledElapsedMillis < rangeDurationMillis) {
            destination.set(sequence, sequence.intervalStartMillis() + rangeStartMillis + scaledElapsedMillis, scaledElapsedMillis);
            return;
        }
        if (returnToStand && standSequence != null) {
            // After the range, stand time is elapsed past the range divided by speed, and it is
            // also reported as global time.
            float standElapsedMillis = Math.max(0.0F, (scaledElapsedMillis - rangeDurationMillis) / speed);
            destination.set(standSequence, standSequence.timelineTime(standElapsedMillis), standElapsedMillis);
            return;
        }
        // Without a stand, the animation holds at the range end and global time stops at the range
        // length.
        destination.set(sequence, sequence.intervalStartMillis() + rangeEndMillis, rangeDurationMillis);
    }

    /**
     * Decides whether a continuous emitter's particle was emitted, using its
     * visibility at the spawn frame and a deterministic hashed draw keyed by the
     * emitter index and spawn index.
     */
    public static boolean wasContinuousParticleEmitted(
            MdxParticleEmitter2 emitter, int emitterIndex, long spawnIndex,
            Resolved resolvedSpawnFrame
    ) {
        float visibility = visibilityAt(emitter, resolvedSpawnFrame);
        // Near-zero and near-one visibilities decide without a draw.
        if (visibility <= 0.0001F) return false;
        if (visibility >= 0.9999F) return true;
        // The emitter index sits in the upper 32 bits so it does not overlap small spawn indices,
        // which keeps the draw repeatable per emitter and spawn.
        long visibilitySeed = MdxParticleRandom.mix64(((long) emitterIndex << 32)
                ^ spawnIndex ^ 0x9E3779B97F4A7C15L);
        float sample = (MdxParticleRandom.signedRandom(visibilitySeed) + 1.0F) * 0.5F;
        // At visibility 0.3, the particle emits only when the rescaled draw is below 0.3.
        return sample < visibility;
    }

    public static float visibilityAt(MdxParticleEmitter2 emitter, Resolved frame) {
        // Visibility is clamped into 0..1 before any comparison.
        return MdxParticleRandom.clamp01(emitter.visibility(
                frame.sequence(), frame.sequenceTimeMillis(), frame.globalTimeMillis()));
    }

    /** Mutable result filled by {@link #resolveScaledElapsed(float, Resolved)}. */
    public static final class Resolved {
        @Nullable private MdxSequence sequence;
        private float sequenceTimeMillis;
        private float globalTimeMillis;

        @Nullable public MdxSequence sequence() { return sequence; }
        public float sequenceTimeMillis() { return sequenceTimeMillis; }
        public float globalTimeMillis() { return globalTimeMillis; }

        /**
         * Private, so only resolveScaledElapsed writes the result.
         */
        private void set(
                @Nullable MdxSequence sequence, float sequenceTimeMillis, float globalTimeMillis
        ) {
            this.sequence = sequence;
            this.sequenceTimeMillis = sequenceTimeMillis;
            this.globalTimeMillis = globalTimeMillis;
        }
    }

    private static float clamp(float value, float minimum, float maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    private static float positiveModulo(float value, float modulus) {
        // Java's % keeps the sign of the dividend, so a negative result is lifted into [0,
        // modulus).
        float result = value % modulus;
        return result < 0.0F ? result + modulus : result;
    }
}
