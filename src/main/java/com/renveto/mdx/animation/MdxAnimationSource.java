package com.renveto.mdx.animation;

/**
 * Entity-side animation state consumed by renderers.
 */
public interface MdxAnimationSource {
    /** Requests a named animation. */
    void playMdxAnimation(String animationName);

    /** Returns the requested animation name. */
    String getMdxAnimationName();

    /** Returns the entity tick on which the current animation became active. */
    int getMdxAnimationStartTick();
}
