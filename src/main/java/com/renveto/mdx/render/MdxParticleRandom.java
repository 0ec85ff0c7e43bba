package com.renveto.mdx.render;

/**
 * Stateless, repeatable randomness for particles: the same seed always gives the same value, so a
 * particle looks the same in every frame without stored state.
 */
public final class MdxParticleRandom {
    private MdxParticleRandom() {
    }

    /** Clamps to 0..1; NaN becomes 0. */
    public static float clamp01(float value) {
        return value >= 0.0F ? Math.min(1.0F, value) : 0.0F;
    }

    /** SplitMix64 finaliser: spreads every input bit over the whole result. */
    public static long mix64(long value) {
        long z = value;
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }

    /** A value in [-1, 1) from the top 24 bits of the mixed seed. */
    public static float signedRandom(long seed) {
        // The shift leaves 24 bits, 0 to 2^24 - 1, which a float holds exactly. Scaling by 2/2^24
        // gives 0 to just under 2, and subtracting 1 gives [-1, 1).
        return (mix64(seed) >>> 40) * (2.0F / (1 << 24)) - 1.0F;
    }
}
