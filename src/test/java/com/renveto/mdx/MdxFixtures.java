/*
 * Builds small model parts by hand so core tests can assemble an MdxRenderModel directly, without
 * decoding MDX bytes. It offers float tracks made from flat time and value pairs, a material on
 * the shared test texture, a one-triangle mesh, a bone, and a particle emitter with fixed
 * settings.
 */
package com.renveto.mdx;

import com.renveto.mdx.animation.MdxFloatKeyframe;
import com.renveto.mdx.animation.MdxFloatTrack;
import com.renveto.mdx.animation.MdxInterpolation;
import com.renveto.mdx.animation.MdxRotationTrack;
import com.renveto.mdx.animation.MdxVectorTrack;
import com.renveto.mdx.model.MdxBlendMode;
import com.renveto.mdx.model.MdxBone;
import com.renveto.mdx.model.MdxMaterial;
import com.renveto.mdx.model.MdxMesh;
import com.renveto.mdx.model.MdxParticleEmitter2;
import com.renveto.mdx.model.MdxParticleUvInterval;
import com.renveto.mdx.model.MdxTextureWrap;

import java.util.List;

import org.joml.Vector3f;

/** Small hand-built model parts for the core tests. */
public final class MdxFixtures {
    public static final Wc3Id TEXTURE = Wc3Id.parse("renveto:textures/test.png");

    private MdxFixtures() {
    }

    public static MdxFloatTrack track(MdxInterpolation interpolation, float... timeValuePairs) {
        // Integer division drops an odd trailing value: (0, 1, 10, 2, 20) yields two keys and
        // ignores the final 20.
        MdxFloatKeyframe[] keys = new MdxFloatKeyframe[timeValuePairs.length / 2];
        for (int index = 0; index < keys.length; index++) {
            keys[index] = new MdxFloatKeyframe(timeValuePairs[2 * index], timeValuePairs[2 * index + 1]);
        }
        return new MdxFloatTrack(interpolation, List.of(keys), 0.0F);
    }

    public static MdxMaterial material(MdxBlendMode blendMode, MdxFloatTrack alpha) {
        // Every material from here uses the single TEXTURE.
        return new MdxMaterial(blendMode, List.of(TEXTURE), 0, MdxFloatTrack.EMPTY, 1.0F, alpha, false, false, MdxTextureWrap.CLAMP);
    }

    /** One triangle skinned to bone 0. */
    public static MdxMesh triangle(MdxMaterial material, MdxFloatTrack geosetAlpha) {
        // The vertices are (0, 0, 0), (1, 0, 0) and (0, 1, 0). The two zeroed float arrays hold 9
        // and 6 values, each vertex maps to group 0, and group 0 holds only bone 0.
        return new MdxMesh(material, new float[] {0, 0, 0, 1, 0, 0, 0, 1, 0}, new float[9], new float[6],
                new int[] {0, 1, 2}, new int[3], new int[][] {{0}}, 1.0F, new Vector3f(1.0F, 1.0F, 1.0F), geosetAlpha, MdxVectorTrack.EMPTY);
    }

    public static MdxBone bone(String name, int parent, int flags, Vector3f pivot, MdxVectorTrack translation, MdxRotationTrack rotation) {
        // The bone's third track is always empty.
        return new MdxBone(name, parent, flags, pivot, translation, rotation, MdxVectorTrack.EMPTY);
    }

    public static MdxParticleEmitter2 emitter(float rate, MdxFloatTrack rateTrack, float lifespanSeconds) {
        MdxParticleUvInterval none = new MdxParticleUvInterval(0, 0, 1);
        Vector3f white = new Vector3f(1.0F, 1.0F, 1.0F);
        // The emission rate comes from the caller, both as a static value and as a track; the
        // three segment colours and alpha and scale values are all 1.
        return new MdxParticleEmitter2("emitter", 0, 0, MdxParticleEmitter2.FILTER_ADDITIVE, 1.0F, 0.0F, 0.0F, 0.0F,
                lifespanSeconds, rate, 1.0F, 1.0F, 1, 1, MdxParticleEmitter2.HEAD, 0.0F, 0.5F,
                new Vector3f[] {white, white, white}, new float[] {1, 1, 1}, new float[] {1, 1, 1},
                none, none, none, none, TEXTURE, false, MdxFloatTrack.EMPTY, MdxFloatTrack.EMPTY, MdxFloatTrack.EMPTY,
                MdxFloatTrack.EMPTY, rateTrack, MdxFloatTrack.EMPTY, MdxFloatTrack.EMPTY, MdxFloatTrack.EMPTY);
    }
}
