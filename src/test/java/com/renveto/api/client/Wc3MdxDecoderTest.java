/*
 * Exercises the MDX decoder end to end. Each test builds bytes with MdxTestWriter, reads them into
 * a resource bundle through the decode helper, and checks the render model that comes out. The
 * helper serves the model bytes for the fixed model id and any other file by its path, so a test
 * supplies metadata JSON by putting "fx/sample.json" in the map. The tests cover axis conversion,
 * bones, sequences, animated material and geoset colour, emitters, blend overrides from metadata,
 * and the exact IOException messages for damaged input.
 */
package com.renveto.api.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renveto.mdx.Wc3Id;
import com.renveto.mdx.animation.MdxAnimationFrame;
import com.renveto.mdx.model.MdxBlendMode;
import com.renveto.mdx.model.MdxMesh;
import com.renveto.mdx.model.MdxParticleEmitter2;
import com.renveto.mdx.model.MdxRenderModel;
import com.renveto.mdx.model.MdxSequence;
import com.renveto.mdx.render.MdxMeshFrame;
import com.renveto.mdx.render.MdxRenderDetail;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

import org.joml.Vector3f;
import org.joml.Vector4f;
import org.junit.jupiter.api.Test;

class Wc3MdxDecoderTest {
    private static final Wc3Id MODEL = Wc3Id.of("renveto", "fx/sample.mdx");

    /**
     * The resolver returns the MDX bytes for MODEL, the bytes of the mapped string for a path
     * found in files (getBytes() uses the platform charset), and null for anything else.
     */
    private static MdxRenderModel decode(byte[] mdx, Map<String, String> files) throws IOException {
        Wc3ModelResourceBundle bundle = Wc3ModelResourceBundle.read(MODEL, id -> id.equals(MODEL) ? mdx
                : files.containsKey(id.path()) ? files.get(id.path()).getBytes() : null);
        return Wc3MdxDecoder.INSTANCE.decode(bundle);
    }

    @Test
    void decodesTheModelInMinecraftAxes() throws IOException {
        // Argument 800 yields a sample the decoder accepts; damagedInputFailsWithIoException shows
        // that 900 is rejected.
        MdxRenderModel model = decode(MdxTestWriter.sampleModel(800), Map.of());
        MdxMesh mesh = model.meshes().get(0);
        assertEquals(1, model.meshes().size());
        // WC3 (1, 2, 3) becomes (1, 3, -2).
        assertEquals("[1.0, 3.0, -2.0]", Arrays.toString(Arrays.copyOfRange(mesh.positions(), 6, 9)));
        assertEquals(6, mesh.triangles().length);
        assertEquals(1, mesh.bonesOf(3)[0]);
        assertEquals(MdxBlendMode.TRANSLUCENT, mesh.material().blendMode());
        assertEquals(Wc3Id.of("renveto", "textures/star_glow.png"), mesh.material().texture(null, 0, 0));

        assertEquals(5, model.bones().size());
        assertEquals(0, model.bones().get(1).parentIndex());
        assertEquals(1, model.bones().get(2).parentIndex());
        // The bone pivot goes through the same axis swap as the mesh positions.
        assertEquals(new Vector3f(1, 3, -2), model.bones().get(1).pivot(new Vector3f()));

        MdxSequence stand = model.findSequence("stand");
        MdxSequence death = model.findSequence("death");
        assertTrue(stand.looping());
        assertFalse(death.looping());
        assertEquals(1000, death.intervalStartMillis());
        assertEquals(2000, death.intervalEndMillis());
        // A translation track sampled at time 0 of Stand gives the converted vector, so keyframed
        // vectors are swapped as well as static ones.
        assertEquals(new Vector3f(1, 3, -2), model.bones().get(0).translation()
                .sample(stand, 0, 0, new Vector3f(), new Vector3f()));
        // Halfway through Stand, at 500 ms, the material alpha is 0.5; the delta absorbs float
        // rounding.
        assertEquals(0.5F, mesh.material().color(stand, 500, 0, new Vector4f()).w, 1e-6F);

        MdxParticleEmitter2 particles = model.particleEmitters().get(0);
        assertEquals(3, particles.boneIndex());
        assertEquals(20, particles.emissionRate(stand, 0, 0));
        // Latitude comes back in radians, here a quarter turn.
        assertEquals((float) Math.PI / 2, particles.latitude(stand, 0, 0), 1e-6F);
        assertEquals(new Vector3f(1, 0, 0), particles.segmentColors()[0]);
        // The second segment alpha is stored as 128 and read back divided by 255.
        assertEquals(128 / 255F, particles.segmentAlphas()[1]);
        assertEquals(4, model.ribbonEmitters().get(0).boneIndex());
        assertEquals(30, model.ribbonEmitters().get(0).emissionRate());
        assertFalse(model.foregroundEffect());
    }

    /** The mesh colour at the end of Stand (layer alpha 1) with a GEOA of this static alpha, flags and BGR colour, no tracks. */
    private static Vector4f colorWithGeosetAnimation(float alpha, int flags, float... bgr) throws IOException {
        byte[] sample = MdxTestWriter.sampleModel(800);
        // The GEOA record holds the static alpha, the flags, three colour floats in BGR order and
        // a trailing int 0, all inside an inclusive-size block.
        byte[] animation = new MdxTestWriter().chunk("GEOA", w -> w.inclusive(a -> a.f(alpha).i(flags).f(bgr).i(0))).bytes();
        // The GEOA chunk is appended after the complete sample, so the decoder must pick up a
        // chunk that follows all the others.
        MdxRenderModel model = decode(ByteBuffer.allocate(sample.length + animation.length).put(sample).put(animation).array(), Map.of());
        MdxMeshFrame frame = new MdxMeshFrame();
        // The frame has to be prepared for a model and animation time before color can be read
        // from it.
        frame.prepare(model, new MdxAnimationFrame(model.findSequence("stand"), 1000, 0), MdxRenderDetail.FULL, 1.0F);
        return frame.color(model.meshes().get(0));
    }

    @Test
    void staticGeosetAlphaAndColourHoldWithoutTracks() throws IOException {
        // A static geoset alpha of 0 makes color return null instead of a fully transparent
        // colour.
        assertEquals(null, colorWithGeosetAnimation(0, 2, 1, 1, 1));
        // BGR (0, 0, 1) reads back as RGB red (1, 0, 0), because flag 2 applies the colour.
        assertEquals(new Vector4f(1, 0, 0, 1), colorWithGeosetAnimation(1, 2, 0, 0, 1));
        // Without the use-colour flag the static colour is not applied.
        assertEquals(new Vector4f(1, 1, 1, 1), colorWithGeosetAnimation(1, 0, 0, 0, 1));
    }

    @Test
    void metadataChangesBlendModes() throws IOException {
        // The metadata lives beside the model at the same path with a .json extension.
        MdxRenderModel model = decode(MdxTestWriter.sampleModel(800), Map.of("fx/sample.json",
                "{\"format_version\": 1, \"render\": {\"mesh_translucent_as_alpha_test\": true,"
                        + " \"particle_translucent_as_alpha_test\": true, \"foreground_effect\": true}}"));
        assertEquals(MdxBlendMode.ALPHA_TEST, model.meshes().get(0).material().blendMode());
        // Only the mesh and particle keys were set, so the ribbon material keeps TRANSLUCENT.
        assertEquals(MdxBlendMode.TRANSLUCENT, model.ribbonEmitters().get(0).material().blendMode());
        // For particles the override shows up as the alpha-key filter mode, not as a blend mode.
        assertEquals(MdxParticleEmitter2.FILTER_ALPHA_KEY, model.particleEmitters().get(0).filterMode());
        assertTrue(model.foregroundEffect());
    }

    @Test
    void damagedInputFailsWithIoException() {
        byte[] model = MdxTestWriter.sampleModel(800);
        // Dropping the last 30 bytes cuts into PIVT, so PIVT must be the final chunk the sample
        // writes.
        IOException truncated = assertThrows(IOException.class, () -> decode(Arrays.copyOf(model, model.length - 30), Map.of()));
        assertEquals("Invalid MDX renveto:fx/sample.mdx: truncated PIVT chunk", truncated.getMessage());
        assertThrows(IOException.class, () -> decode(MdxTestWriter.sampleModel(900), Map.of()));
        // Valid MDX bytes still fail when the metadata beside them has an unsupported
        // format_version.
        assertThrows(IOException.class, () -> decode(model, Map.of("fx/sample.json", "{\"format_version\": 2}")));
        // The first matrix group claims three of the two MATS indices.
        byte[] groups = MdxTestWriter.sampleModel(800);
        // ISO-8859-1 maps each byte to one char, so the string index equals the byte offset.
        // Adding 8 skips the MTGC tag and the int after it, and the little-endian write then
        // overwrites the first group's size.
        ByteBuffer.wrap(groups).order(ByteOrder.LITTLE_ENDIAN).putInt(new String(groups, StandardCharsets.ISO_8859_1).indexOf("MTGC") + 8, 3);
        IOException pastIndices = assertThrows(IOException.class, () -> decode(groups, Map.of()));
        assertEquals("Invalid MDX renveto:fx/sample.mdx: malformed GEOS chunk: matrix group 0 runs past the MATS indices",
                pastIndices.getMessage());
    }
}
