package com.renveto.mdx.animation;

/**
 * Public entity contract consumed by mob-to-MDX renderers.
 */
public interface MdxEntitySource extends MdxAnimationPlaybackSource,
        MdxModelScaleSource,
        MdxModelSource,
        MdxModelOffsetSource,
        MdxLightingSource,
        MdxFadeSource,
        MdxBirthToStandSource,
        MdxDeathAnimationSource,
        MdxTrailSource {

    /**
     * Returns the removal tick: the lifespan plus the longer of the death duration and the trail
     * linger, saturating at {@link Integer#MAX_VALUE}; an unbounded lifespan stays {@code -1}.
     */
    @Override
    default int getMdxTotalRemovalTicks() {
        int lifespan = getMdxLifespanTicks();
        if (lifespan == -1) {
            return -1;
        }
        // The death duration counts only when deferral is enabled, while the trail linger always
        // counts.
        int death = isMdxDeathAnimationOnLifespanEndEnabled() ? getMdxDeathAnimationDurationTicks() : 0;
        // The phases run concurrently, so the longer one sets the extension. A lifespan of 100
        // with death 20 and linger 30 gives 130.
        long total = (long) lifespan + Math.max(death, getMdxTrailLingerTicks());
        return total >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) total;
    }
}
