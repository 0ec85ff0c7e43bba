package com.renveto.mdx.animation;

/**
 * Entity-side fade-out: either over the first ticks after birth, or over the last ticks before
 * removal.
 */
public interface MdxFadeSource {
    boolean isMdxFadeEnabled();

    void setMdxFadeEnabled(boolean enabled);

    /** True to fade out from birth, false to fade out before removal. */
    boolean isMdxFadeFromBirth();

    void setMdxFadeFromBirth(boolean fromBirth);

    int getMdxFadeDurationTicks();

    /** Sets the fade duration; negative values are rejected. */
    void setMdxFadeDurationTicks(int ticks);

    /**
     * Opacity from 0 to 1 at an entity age; removalTicks is the tick of removal, or -1 for none,
     * in which case a fade before removal never starts.
     */
    default float getMdxFadeOpacity(float ageTicks, int removalTicks) {
        int duration = getMdxFadeDurationTicks();
        // A disabled fade, a zero-length fade or a non-finite age leaves the model fully opaque.
        if (!isMdxFadeEnabled() || duration <= 0 || !Float.isFinite(ageTicks)) {
            return 1.0F;
        }
        // With a duration of 10, a fade from birth at age 4 gives 6/10 = 0.6. Before removal at
        // tick 100, age 95 gives 0.5, and age 80 clamps to 1.
        float remaining = isMdxFadeFromBirth() ? duration - ageTicks
                : removalTicks == -1 ? duration : removalTicks - ageTicks;
        return Math.max(0.0F, Math.min(1.0F, remaining / duration));
    }

    static void validateFadeDurationTicks(int ticks) {
        if (ticks < 0) {
            throw new IllegalArgumentException("fade duration ticks must be non-negative");
        }
    }
}
