package com.renveto.mdx.animation;

/**
 * Coarse WC3 entity lifecycle phase.
 * <p>
 * Ordinals may be persisted; {@link #byOrdinal(int)} decodes them.
 */
public enum MdxPhase {
    /** Birth animation is playing. */
    BIRTH,
    /** Normal simulation, including any one-shot action. */
    ACTIVE,
    /** Death animation is playing. */
    DEATH;

    private static final MdxPhase[] VALUES = values();

    /** Decodes a persisted ordinal; unknown values fall back to {@link #ACTIVE}. */
    public static MdxPhase byOrdinal(int ordinal) {
        // Negative or out-of-range ordinals decode to ACTIVE rather than throwing.
        return ordinal >= 0 && ordinal < VALUES.length ? VALUES[ordinal] : ACTIVE;
    }
}
