/*
 * Enumerates four interpolation modes: none, linear, Hermite and Bezier.
 */
package com.renveto.mdx.animation;

public enum MdxInterpolation {
    DONT_INTERPOLATE,
    LINEAR,
    HERMITE,
    BEZIER
}
