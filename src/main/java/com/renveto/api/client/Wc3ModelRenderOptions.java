/*
 * Immutable set of five render flags, where the shorter constructors fill in the rest. The
 * one-argument form applies its value to the translucent, mesh and ribbon flags and sets particle
 * and foreground to false, so DEFAULT is all false. The three-argument form leaves
 * translucentAsAlphaTest false, and every shorter form leaves foregroundEffect false.
 */
package com.renveto.api.client;

public record Wc3ModelRenderOptions(
        boolean translucentAsAlphaTest,
        boolean meshTranslucentAsAlphaTest,
        boolean ribbonTranslucentAsAlphaTest,
        boolean particleTranslucentAsAlphaTest,
        boolean foregroundEffect) {

    public static final Wc3ModelRenderOptions DEFAULT = new Wc3ModelRenderOptions(false);

    public Wc3ModelRenderOptions(
            boolean translucentAsAlphaTest,
            boolean meshTranslucentAsAlphaTest,
            boolean ribbonTranslucentAsAlphaTest,
            boolean particleTranslucentAsAlphaTest) {
        this(
                translucentAsAlphaTest,
                meshTranslucentAsAlphaTest,
                ribbonTranslucentAsAlphaTest,
                particleTranslucentAsAlphaTest,
                false);
    }

    /**
     * Example: new Wc3ModelRenderOptions(true) yields (true, true, true, false, false).
     */
    public Wc3ModelRenderOptions(boolean translucentAsAlphaTest) {
        this(
                translucentAsAlphaTest,
                translucentAsAlphaTest,
                translucentAsAlphaTest,
                false);
    }

    public Wc3ModelRenderOptions(
            boolean meshTranslucentAsAlphaTest,
            boolean ribbonTranslucentAsAlphaTest,
            boolean particleTranslucentAsAlphaTest) {
        this(
                false,
                meshTranslucentAsAlphaTest,
                ribbonTranslucentAsAlphaTest,
                particleTranslucentAsAlphaTest);
    }
}
