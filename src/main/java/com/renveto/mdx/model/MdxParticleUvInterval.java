package com.renveto.mdx.model;

/**
 * One parser-owned finite-particle UV interval.
 *
 * @param start dynamic UV track field selector 0..N
 * @param end dynamic UV track field selector 0..N
 * @param repeat positive interval repeat count parsed from reference `UVInterval`
 */
public record MdxParticleUvInterval(int start, int end, int repeat) {
}
