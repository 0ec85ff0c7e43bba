/*
 * Holds everything needed to draw one MDX model: the model and its animation sample, packed light
 * and overlay values, a detail level, separate mesh, particle and ribbon opacities, ribbon-trail
 * flags and a drain progress. Instances are immutable. `of` builds the defaults, and each
 * with-method returns a new copy with some fields replaced, so calls chain and a later call can
 * overwrite what an earlier one set. The ribbon flags are coupled: two methods set several at
 * once, and withRibbonTrailCapture derives the freeze and frozen-render flags from its arguments.
 */
package com.renveto.mdx.render;

import com.google.common.base.Preconditions;
import com.renveto.mdx.animation.MdxAnimationSample;
import com.renveto.mdx.model.MdxRenderModel;

public final class MdxRenderRequest {
    private final MdxRenderModel model;
    private final MdxAnimationSample animation;
    private final int packedLight;
    private final int packedOverlay;
    private final MdxRenderDetail detail;
    private final float meshOpacity;
    private final float particleOpacity;
    private final float ribbonOpacity;
    private final boolean captureRibbonTrail;
    /**
     * In every instance the factories produce, this flag and renderFrozenRibbonTrail are true only
     * when captureRibbonTrail is also true.
     */
    private final boolean freezeRibbonTrailCapture;
    private final boolean renderFrozenRibbonTrail;
    private final boolean ribbonOnly;
    /**
     * Every factory either stores 0 or passes the value through clamp01. Both `of` and the
     * one-argument withRibbonOnly give 0.
     */
    private final float ribbonDrainProgress;

    private MdxRenderRequest(
            MdxRenderModel model,
            MdxAnimationSample animation,
            int packedLight,
            int packedOverlay,
            MdxRenderDetail detail,
            float meshOpacity,
            float particleOpacity,
            float ribbonOpacity,
            boolean captureRibbonTrail,
            boolean freezeRibbonTrailCapture,
            boolean renderFrozenRibbonTrail,
            boolean ribbonOnly,
            float ribbonDrainProgress) {
        this.model = model;
        this.animation = animation;
        this.packedLight = packedLight;
        this.packedOverlay = packedOverlay;
        this.detail = detail;
        this.meshOpacity = meshOpacity;
        this.particleOpacity = particleOpacity;
        this.ribbonOpacity = ribbonOpacity;
        this.captureRibbonTrail = captureRibbonTrail;
        this.freezeRibbonTrailCapture = freezeRibbonTrailCapture;
        this.renderFrozenRibbonTrail = renderFrozenRibbonTrail;
        this.ribbonOnly = ribbonOnly;
        this.ribbonDrainProgress = ribbonDrainProgress;
    }

    /**
     * This is the only public way to start a request. It throws a NullPointerException naming the
     * argument if model or animation is null, then applies the defaults: FULL detail, all three
     * opacities 1, every ribbon flag false, and drain 0.
     */
    public static MdxRenderRequest of(MdxRenderModel model, MdxAnimationSample animation, int packedLight, int packedOverlay) {
        return new MdxRenderRequest(
                Preconditions.checkNotNull(model, "model"),
                Preconditions.checkNotNull(animation, "animation"),
                packedLight,
                packedOverlay,
                MdxRenderDetail.FULL,
                1.0F,
                1.0F,
                1.0F,
                false,
                false,
                false,
                false,
                0.0F);
    }

    public MdxRenderRequest withDetail(MdxRenderDetail newDetail) {
        Preconditions.checkNotNull(newDetail, "detail");
        return new MdxRenderRequest(
                model,
                animation,
                packedLight,
                packedOverlay,
                newDetail,
                meshOpacity,
                particleOpacity,
                ribbonOpacity,
                captureRibbonTrail,
                freezeRibbonTrailCapture,
                renderFrozenRibbonTrail,
                ribbonOnly,
                ribbonDrainProgress);
    }

    /**
     * One value drives all three opacities, so it overwrites the zeroed mesh and particle opacity
     * left by withRibbonOnly. The ribbon flags are copied unchanged, so ribbonOnly stays set.
     */
    public MdxRenderRequest withOpacity(float newOpacity) {
        return new MdxRenderRequest(
                model,
                animation,
                packedLight,
                packedOverlay,
                detail,
                MdxParticleRandom.clamp01(newOpacity),
                MdxParticleRandom.clamp01(newOpacity),
                MdxParticleRandom.clamp01(newOpacity),
                captureRibbonTrail,
                freezeRibbonTrailCapture,
                renderFrozenRibbonTrail,
                ribbonOnly,
                ribbonDrainProgress);
    }

    /**
     * Delegates with a drain progress of 0.
     */
    public MdxRenderRequest withRibbonOnly(float newRibbonOpacity) {
        return withRibbonOnly(newRibbonOpacity, 0.0F);
    }

    /**
     * Zeroes mesh and particle opacity and sets capture, freeze, frozen rendering and ribbonOnly
     * all to true. Only the ribbon opacity and the drain progress come from the caller, and both
     * pass through clamp01.
     */
    public MdxRenderRequest withRibbonOnly(float newRibbonOpacity, float drainProgress) {
        return new MdxRenderRequest(
                model,
                animation,
                packedLight,
                packedOverlay,
                detail,
                0.0F,
                0.0F,
                MdxParticleRandom.clamp01(newRibbonOpacity),
                true,
                true,
                true,
                true,
                MdxParticleRandom.clamp01(drainProgress));
    }

    /**
     * Passes frozen as false, so capture enabled through this overload is never frozen.
     */
    public MdxRenderRequest withRibbonTrailCapture(boolean enabled) {
        return withRibbonTrailCapture(enabled, false);
    }

    /**
     * Freezing requires enabled. Disabling capture also clears renderFrozenRibbonTrail, while
     * enabling keeps that flag's previous value instead of setting it. Example: after
     * withFrozenRibbonTrailOverlay(0.5F), withRibbonTrailCapture(true) gives capture true, freeze
     * false and render-frozen true, while withRibbonTrailCapture(false) gives all three false.
     */
    public MdxRenderRequest withRibbonTrailCapture(boolean enabled, boolean frozen) {
        return new MdxRenderRequest(
                model,
                animation,
                packedLight,
                packedOverlay,
                detail,
                meshOpacity,
                particleOpacity,
                ribbonOpacity,
                enabled,
                enabled && frozen,
                enabled && renderFrozenRibbonTrail,
                ribbonOnly,
                ribbonDrainProgress);
    }

    /**
     * Sets the same three capture flags as withRibbonOnly, but keeps the current opacities and
     * sets ribbonOnly to false.
     */
    public MdxRenderRequest withFrozenRibbonTrailOverlay(float drainProgress) {
        return new MdxRenderRequest(
                model,
                animation,
                packedLight,
                packedOverlay,
                detail,
                meshOpacity,
                particleOpacity,
                ribbonOpacity,
                true,
                true,
                true,
                false,
                MdxParticleRandom.clamp01(drainProgress));
    }

    public MdxRenderModel model() {
        return model;
    }

    public MdxAnimationSample animation() {
        return animation;
    }

    public int packedLight() {
        return packedLight;
    }

    public int packedOverlay() {
        return packedOverlay;
    }

    public MdxRenderDetail detail() {
        return detail;
    }

    /**
     * Returns the mesh opacity only; particle and ribbon opacity have their own accessors.
     */
    public float opacity() {
        return meshOpacity;
    }

    public float particleOpacity() {
        return particleOpacity;
    }

    public float ribbonOpacity() {
        return ribbonOpacity;
    }

    public boolean captureRibbonTrail() {
        return captureRibbonTrail;
    }

    public boolean freezeRibbonTrailCapture() {
        return freezeRibbonTrailCapture;
    }

    public boolean renderFrozenRibbonTrail() {
        return renderFrozenRibbonTrail;
    }

    public boolean ribbonOnly() {
        return ribbonOnly;
    }

    public float ribbonDrainProgress() {
        return ribbonDrainProgress;
    }
}
