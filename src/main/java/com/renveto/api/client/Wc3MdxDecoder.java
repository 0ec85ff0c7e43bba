/*
 * Decodes a binary MDX model in two passes. First every top-level chunk is cut into a tag-keyed
 * slice. Then the slices are read in a fixed order, because later chunks index into earlier
 * results: GLBS lengths are needed by any track, TEXS by materials and particle emitters, MTLS by
 * ribbons and geosets, all node chunks by PIVT's bone building, and GEOA by GEOS. The per-call
 * Decoding object holds those intermediate lists and the current section name. The static helpers
 * are stateless readers that throw BufferUnderflowException or IllegalArgumentException, which
 * decode turns into an IOException naming the section.
 */
package com.renveto.api.client;

import com.renveto.mdx.Wc3Id;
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
import com.renveto.mdx.model.MdxRenderModel;
import com.renveto.mdx.model.MdxRibbonEmitter;
import com.renveto.mdx.model.MdxSequence;
import com.renveto.mdx.model.MdxTextureWrap;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The built-in decoder for classic binary MDX models (version 800). Every node (bone, helper,
 * attachment, emitter, light, event, collision shape) takes the slot of its object id in the
 * model's bones. Positions, pivots, normals, translations and rotations turn from WC3 axes (z up)
 * to Minecraft's by (x, y, z) -> (x, z, -y); scalings swap the same components without the sign.
 * Colours, stored blue-green-red, come out red-green-blue, and particle latitudes in radians.
 * Chunks it does not use are skipped by their size; damaged data fails with an IOException.
 * <p>
 * Texture file names become ids in the model's namespace: lower-cased, backslashes turned to '/',
 * the extension replaced by ".png", every character an id path rejects replaced by '_', and
 * "textures/" put in front unless already there; an empty name with replaceable id N becomes
 * "textures/replaceable/N.png". So {@code Textures\Star Glow.blp} in {@code renveto:fx/a.mdx}
 * becomes {@code renveto:textures/star_glow.png}.
 */
public final class Wc3MdxDecoder implements MdxResourceDecoder {
    /**
     * Holds no state; each decode call builds its own Decoding, so calls share nothing.
     */
    public static final Wc3MdxDecoder INSTANCE = new Wc3MdxDecoder();

    private static final int VERSION = 800;
    /**
     * Multiplies degrees into radians, e.g. 90 × DEGREES = π/2.
     */
    private static final float DEGREES = (float) (Math.PI / 180.0D);
    /**
     * Nodes join the node list in this tag order and emitters in file order, but bones are placed
     * by object id, so the order here only affects which duplicate is reported.
     */
    private static final List<String> NODE_CHUNKS = List.of("BONE", "HELP", "ATCH", "PREM", "PRE2", "RIBB", "LITE", "EVTS", "CLID");
    // Values per key: four for quaternion tracks, three for vector tracks, one for any other tag
    // (so unknown tracks are skipped too); KMTF and KRTX store integers.
    private static final List<String> VECTOR_TRACKS = List.of("KGTR", "KGSC", "KGAC", "KRCO", "KTAT", "KTAS", "KLAC", "KLBC", "KCTR", "KTTR");
    private static final List<String> QUATERNION_TRACKS = List.of("KGRT", "KTAR");
    /**
     * Integer tracks are read with getInt and only then stored as floats.
     */
    private static final List<String> INTEGER_TRACKS = List.of("KMTF", "KRTX");

    @Override
    public MdxRenderModel decode(Wc3ModelResourceBundle resources) throws IOException {
        return new Decoding(resources).decode();
    }

    /** A track as stored: per key its time, then {@code width} values, in-tangents and out-tangents. */
    private record Track(MdxInterpolation interpolation, float globalMillis, int width, float[] times, float[][] keys) {
    }

    /**
     * A parent of -1 marks a root; bones rejects anything below that.
     */
    private record Node(String name, int id, int parent, int flags, Map<String, Track> tracks) {
    }

    /** The static alpha and colour hold where the tracks have no key. */
    private record GeosetAnimation(float staticAlpha, Vector3f staticColor, MdxFloatTrack alpha, MdxVectorTrack color) {
    }

    /** The state of one decode. */
    private static final class Decoding {
        private final Wc3ModelResourceBundle resources;
        private final Wc3ModelRenderOptions options;
        /**
         * Keyed by tag, so a second chunk with the same tag replaces the first.
         */
        private final Map<String, ByteBuffer> chunks = new HashMap<>();
        /**
         * textures and wraps grow together, one entry per TEXS record, so an index means the same
         * texture in both.
         */
        private final List<Wc3Id> textures = new ArrayList<>();
        private final List<MdxTextureWrap> wraps = new ArrayList<>();
        /**
         * One list of layers per material, indexed by material id from RIBB and GEOS.
         */
        private final List<List<MdxMaterial>> materials = new ArrayList<>();
        private final List<Node> nodes = new ArrayList<>();
        private final List<MdxParticleEmitter2> particleEmitters = new ArrayList<>();
        private final List<MdxRibbonEmitter> ribbonEmitters = new ArrayList<>();
        /**
         * The chunk being read, named in error messages; chunk() updates it before each section.
         */
        private String section = "MDLX";
        /**
         * Length of each global sequence in milliseconds, indexed by a track's global sequence id.
         */
        private float[] globalSequences = new float[0];

        Decoding(Wc3ModelResourceBundle resources) {
            this.resources = resources;
            this.options = resources.options();
        }

        MdxRenderModel decode() throws IOException {
            try {
                // MDX integers and floats are little-endian.
                ByteBuffer in = ByteBuffer.wrap(this.resources.mdxBytes()).order(ByteOrder.LITTLE_ENDIAN);
                if (!tag(in).equals("MDLX")) {
                    throw invalid("not an MDX file");
                }
                while (in.hasRemaining()) {
                    // Set before slicing, so a bad chunk size is reported under that chunk's tag.
                    this.section = tag(in);
                    this.chunks.put(this.section, slice(in, in.getInt()));
                }
                this.section = "VERS";
                ByteBuffer version = this.chunks.get("VERS");
                if (version == null) {
                    throw invalid("missing VERS chunk");
                }
                // getInt advances, so the message rereads the value at absolute index 0.
                if (version.getInt() != VERSION) {
                    throw invalid("unsupported version " + version.getInt(0) + ", only " + VERSION + " is read");
                }
                ByteBuffer globals = chunk("GLBS");
                // Four bytes per global sequence; a trailing partial value is dropped by the
                // integer division, e.g. 10 bytes give 2 entries.
                this.globalSequences = new float[globals.remaining() / 4];
                for (int index = 0; index < this.globalSequences.length; index++) {
                    // Read as unsigned, so 0xFFFFFFFF becomes 4294967295 rather than -1.
                    this.globalSequences[index] = Integer.toUnsignedLong(globals.getInt());
                }
                List<MdxSequence> sequences = sequences(chunk("SEQS"));
                readTextures(chunk("TEXS"));
                readMaterials(chunk("MTLS"));
                for (String tag : NODE_CHUNKS) {
                    readNodes(chunk(tag), tag);
                }
                List<MdxBone> bones = bones(chunk("PIVT"));
                Map<Integer, GeosetAnimation> animations = geosetAnimations(chunk("GEOA"));
                List<MdxMesh> meshes = meshes(chunk("GEOS"), animations, bones.size());
                return new MdxRenderModel(meshes, bones, this.particleEmitters, this.ribbonEmitters, sequences,
                        this.options.foregroundEffect());
            } catch (BufferUnderflowException exception) {
                // Slices and helpers signal short data with BufferUnderflowException; this turns
                // it into an IOException naming the section.
                throw new IOException(prefix() + "truncated " + this.section + " chunk", exception);
            } catch (IllegalArgumentException | IndexOutOfBoundsException | NegativeArraySizeException exception) {
                throw new IOException(prefix() + "malformed " + this.section + " chunk: " + exception.getMessage(), exception);
            }
        }

        /**
         * Each record is 132 bytes: an 80-byte name, start and end times, then 4 + 4 + 36 skipped
         * or flag bytes.
         */
        private List<MdxSequence> sequences(ByteBuffer in) {
            List<MdxSequence> sequences = new ArrayList<>();
            while (in.hasRemaining()) {
                String name = text(in, 80);
                float start = Integer.toUnsignedLong(in.getInt());
                float end = Integer.toUnsignedLong(in.getInt());
                skip(in, 4); // move speed
                int flags = in.getInt();
                skip(in, 36); // rarity, sync point, extent
                // The last argument is true only when flag bit 0 is clear; flags 1 gives false.
                sequences.add(new MdxSequence(name, start, end, (flags & 1) == 0));
            }
            return sequences;
        }

        /**
         * Each record is 268 bytes: replaceable id, a 260-byte file name and flags whose bits 0
         * and 1 become the wrap settings.
         */
        private void readTextures(ByteBuffer in) {
            while (in.hasRemaining()) {
                int replaceableId = in.getInt();
                String fileName = text(in, 260);
                int flags = in.getInt();
                this.textures.add(textureId(this.resources.modelId(), fileName, replaceableId));
                this.wraps.add(new MdxTextureWrap((flags & 1) != 0, (flags & 2) != 0));
            }
        }

        private void readMaterials(ByteBuffer in) {
            while (in.hasRemaining()) {
                ByteBuffer material = inclusive(in);
                skip(material, 8); // priority plane, flags
                expect(material, "LAYS");
                // 28 bytes is only a lower bound per layer, since layers can carry tracks; it
                // still rejects counts the material cannot hold.
                int layerCount = count(material, 28);
                List<MdxMaterial> layers = new ArrayList<>(layerCount);
                for (int index = 0; index < layerCount; index++) {
                    ByteBuffer layer = inclusive(material);
                    int filterMode = layer.getInt();
                    int shading = layer.getInt();
                    // An out-of-range texture index fails in wraps.get below with
                    // IndexOutOfBoundsException, reported as a malformed MTLS chunk.
                    int texture = layer.getInt();
                    skip(layer, 8); // texture animation id, UV set id
                    float alpha = layer.getFloat();
                    // The tracks run to the end of the layer slice, so the layer's inclusive size
                    // bounds them.
                    Map<String, Track> tracks = tracks(layer);
                    // The whole texture list goes in with the index, so the KMTF integer track can
                    // switch textures over time. Shading bits 0x1 and 0x10 become the two
                    // booleans.
                    layers.add(new MdxMaterial(blendMode(filterMode), this.textures, texture, floats(tracks.get("KMTF"), 0, 1.0F),
                            alpha, floats(tracks.get("KMTA"), 0, 1.0F), (shading & 0x1) != 0, (shading & 0x10) != 0,
                            this.wraps.get(texture)));
                }
                this.materials.add(layers);
            }
        }

        /**
         * BONE, HELP, EVTS and CLID read their extra fields straight after the node. Other tags
         * are wrapped in an inclusive-size object whose unused fields are dropped with the slice;
         * only PRE2 and RIBB read further.
         */
        private void readNodes(ByteBuffer in, String tag) {
            while (in.hasRemaining()) {
                switch (tag) {
                    case "BONE" -> {
                        node(in);
                        skip(in, 8); // geoset id, geoset animation id
                    }
                    case "HELP" -> node(in);
                    case "EVTS" -> {
                        node(in);
                        // The event track has no interpolation: count, global sequence, times.
                        if (in.remaining() >= 4 && text(in.duplicate(), 4).equals("KEVT")) {
                            skip(in, 4);
                            int keys = in.getInt();
                            // Skips the global sequence id plus 4 bytes per key time, e.g. 3 keys
                            // skip 16 bytes; a negative count fails in skip.
                            skip(in, 4 + 4L * keys);
                        }
                    }
                    case "CLID" -> {
                        node(in);
                        int shape = in.getInt();
                        // Box and plane: two corners; sphere: centre and radius; cylinder: two ends and radius.
                        skip(in, shape == 2 ? 16 : shape == 3 ? 28 : 24);
                    }
                    default -> {
                        ByteBuffer object = inclusive(in);
                        // node() consumes its own inclusive slice from object, leaving object
                        // positioned at the emitter fields that follow.
                        Node node = node(object);
                        if (tag.equals("PRE2")) {
                            this.particleEmitters.add(particleEmitter(node, object));
                        } else if (tag.equals("RIBB")) {
                            this.ribbonEmitters.add(ribbonEmitter(node, object));
                        }
                    }
                }
            }
        }

        /**
         * The node's size bounds its tracks, so tracks(node) stops at the node's end and not at
         * the object's.
         */
        private Node node(ByteBuffer in) {
            ByteBuffer node = inclusive(in);
            String name = text(node, 80);
            Node result = new Node(name, node.getInt(), node.getInt(), node.getInt(), tracks(node));
            this.nodes.add(result);
            return result;
        }

        private MdxParticleEmitter2 particleEmitter(Node node, ByteBuffer in) {
            float speed = in.getFloat();
            float variation = in.getFloat();
            // Stored in degrees, kept in radians.
            float latitude = in.getFloat() * DEGREES;
            float gravity = in.getFloat();
            float lifespan = in.getFloat();
            float emissionRate = in.getFloat();
            float width = in.getFloat();
            float length = in.getFloat();
            int filterMode = in.getInt();
            int rows = in.getInt();
            int columns = in.getInt();
            int headOrTail = in.getInt();
            float tailLength = in.getFloat();
            float timeMiddle = in.getFloat();
            Vector3f[] colors = new Vector3f[3];
            for (int index = 0; index < 3; index++) {
                float blue = in.getFloat();
                float green = in.getFloat();
                // Stored blue, green, red; the red value is the getFloat inside the constructor,
                // read third.
                colors[index] = new Vector3f(in.getFloat(), green, blue);
            }
            float[] alphas = new float[3];
            for (int index = 0; index < 3; index++) {
                // Unsigned bytes scaled to 0..1, e.g. 255 gives 1.0 and 128 about 0.502.
                alphas[index] = (in.get() & 0xFF) / 255.0F;
            }
            float[] scaling = {in.getFloat(), in.getFloat(), in.getFloat()};
            MdxParticleUvInterval[] intervals = new MdxParticleUvInterval[4]; // head life, head decay, tail life, tail decay
            for (int index = 0; index < 4; index++) {
                intervals[index] = new MdxParticleUvInterval(in.getInt(), in.getInt(), in.getInt());
            }
            // An out-of-range index throws IndexOutOfBoundsException, reported as a malformed PRE2
            // chunk.
            Wc3Id texture = this.textures.get(in.getInt());
            boolean squirt = in.getInt() != 0;
            skip(in, 8); // priority plane, replaceable id
            Map<String, Track> tracks = tracks(in);
            // With this option, blend-mode particles are built with FILTER_ALPHA_KEY instead.
            if (this.options.particleTranslucentAsAlphaTest() && filterMode == MdxParticleEmitter2.FILTER_BLEND) {
                filterMode = MdxParticleEmitter2.FILTER_ALPHA_KEY;
            }
            // The KP2L latitude track is scaled by DEGREES, like the static latitude above.
            return new MdxParticleEmitter2(node.name(), node.id(), node.flags(), filterMode, speed, variation, latitude,
                    gravity, lifespan, emissionRate, width, length, rows, columns, headOrTail, tailLength, timeMiddle,
                    colors, alphas, scaling, intervals[0], intervals[1], intervals[2], intervals[3], texture, squirt,
                    floats(tracks.get("KP2S"), 0, 1.0F), floats(tracks.get("KP2R"), 0, 1.0F),
                    floats(tracks.get("KP2L"), 0, DEGREES), floats(tracks.get("KP2G"), 0, 1.0F),
                    floats(tracks.get("KP2E"), 0, 1.0F), floats(tracks.get("KP2W"), 0, 1.0F),
                    floats(tracks.get("KP2N"), 0, 1.0F), floats(tracks.get("KP2V"), 0, 1.0F));
        }

        private MdxRibbonEmitter ribbonEmitter(Node node, ByteBuffer in) {
            float heightAbove = in.getFloat();
            float heightBelow = in.getFloat();
            float alpha = in.getFloat();
            float blue = in.getFloat();
            float green = in.getFloat();
            // Same blue-green-red order as the particle colours, with red read last.
            Vector3f color = new Vector3f(in.getFloat(), green, blue);
            float lifespan = in.getFloat();
            int textureSlot = in.getInt();
            int emissionRate = in.getInt();
            int rows = in.getInt();
            int columns = in.getInt();
            // Takes the first layer of the named material; an empty layer list or bad id throws
            // IndexOutOfBoundsException.
            MdxMaterial material = this.materials.get(in.getInt()).get(0);
            float gravity = in.getFloat();
            Map<String, Track> tracks = tracks(in);
            // The component order 2, 1, 0 turns the stored blue-green-red KRCO keys into
            // red-green-blue, with no sign change.
            return new MdxRibbonEmitter(node.name(), node.id(), node.flags(), heightAbove, heightBelow, alpha, color,
                    lifespan, textureSlot, emissionRate, rows, columns, gravity,
                    alphaTested(material, this.options.ribbonTranslucentAsAlphaTest()),
                    floats(tracks.get("KRVS"), 0, 1.0F), floats(tracks.get("KRHA"), 0, 1.0F),
                    floats(tracks.get("KRHB"), 0, 1.0F), floats(tracks.get("KRAL"), 0, 1.0F),
                    floats(tracks.get("KRTX"), 0, 1.0F), vector(tracks.get("KRCO"), 2, 1, 0, 1.0F));
        }

        /** One bone per object id; ids no node uses become plain nodes at their pivot. */
        private List<MdxBone> bones(ByteBuffer pivotChunk) throws IOException {
            // Twelve bytes per pivot; a trailing partial pivot is ignored.
            float[] pivots = points(pivotChunk, pivotChunk.remaining() / 12);
            int count = 0;
            for (Node node : this.nodes) {
                // Ids index the pivots, so one far past them is damage, not a sparse model.
                if (node.id() < 0 || node.id() >= Math.max(this.nodes.size(), pivots.length / 3)) {
                    throw invalid("object id " + node.id() + " out of range");
                }
                // count is the highest id plus one, so the array also covers ids no node uses.
                count = Math.max(count, node.id() + 1);
            }
            MdxBone[] bones = new MdxBone[count];
            for (Node node : this.nodes) {
                if (bones[node.id()] != null) {
                    throw invalid("object id " + node.id() + " used twice");
                }
                // Parents may point at gap slots, which are filled as roots below.
                if (node.parent() < -1 || node.parent() >= count) {
                    throw invalid("parent id " + node.parent() + " out of range");
                }
                Map<String, Track> tracks = node.tracks();
                // The arguments 0, 2, 1 with -1 build new x from stored x, new y from stored z and
                // new z from stored y negated; scaling uses the same order with factor 1.
                bones[node.id()] = new MdxBone(node.name(), node.parent(), node.flags(), pivot(pivots, node.id()),
                        vector(tracks.get("KGTR"), 0, 2, 1, -1.0F), rotation(tracks.get("KGRT")),
                        vector(tracks.get("KGSC"), 0, 2, 1, 1.0F));
            }
            for (int id = 0; id < count; id++) {
                if (bones[id] == null) {
                    // A filler bone is a root with no tracks, so it stays at its pivot.
                    bones[id] = new MdxBone("", -1, 0, pivot(pivots, id), MdxVectorTrack.EMPTY, MdxRotationTrack.EMPTY, MdxVectorTrack.EMPTY);
                }
            }
            // A chain longer than count steps must revisit a bone. For example, with 0→1→0 and
            // count 2, the walk from id 0 reaches step 3 and throws.
            for (int id = 0; id < count; id++) {
                int parent = id;
                for (int steps = 0; parent >= 0; steps++) {
                    if (steps > count) {
                        throw invalid("bone hierarchy loops at object id " + id);
                    }
                    parent = bones[parent].parentIndex();
                }
            }
            // A fixed-size list backed by the array.
            return Arrays.asList(bones);
        }

        /**
         * Keyed by the geoset index each record names; a later record for the same geoset replaces
         * the earlier one.
         */
        private Map<Integer, GeosetAnimation> geosetAnimations(ByteBuffer in) {
            Map<Integer, GeosetAnimation> animations = new HashMap<>();
            while (in.hasRemaining()) {
                ByteBuffer animation = inclusive(in);
                float alpha = animation.getFloat();
                int flags = animation.getInt();
                float blue = animation.getFloat();
                float green = animation.getFloat();
                float red = animation.getFloat();
                // The static colour counts only where flag 2 (use colour) is set.
                Vector3f color = (flags & 2) != 0 ? new Vector3f(red, green, blue) : new Vector3f(1.0F, 1.0F, 1.0F);
                // Compared with the position of each GEOS geoset in meshes.
                int geoset = animation.getInt();
                Map<String, Track> tracks = tracks(animation);
                // Alpha comes from component 0 of KGAO; KGAC, like the static colour, turns
                // blue-green-red into red-green-blue.
                animations.put(geoset, new GeosetAnimation(alpha, color, floats(tracks.get("KGAO"), 0, 1.0F),
                        vector(tracks.get("KGAC"), 2, 1, 0, 1.0F)));
            }
            return animations;
        }

        /**
         * Each geoset must hold its sub-chunks in exactly this order; expect throws on the first
         * tag that differs.
         */
        private List<MdxMesh> meshes(ByteBuffer in, Map<Integer, GeosetAnimation> animations, int boneCount) {
            List<MdxMesh> meshes = new ArrayList<>();
            for (int index = 0; in.hasRemaining(); index++) {
                ByteBuffer geoset = inclusive(in);
                expect(geoset, "VRTX");
                float[] positions = points(geoset, count(geoset, 12));
                expect(geoset, "NRMS");
                float[] normals = points(geoset, count(geoset, 12));
                expect(geoset, "PTYP");
                // Every face-type entry must be 4, so PVTX can be read as plain triangles.
                for (int type : ints(geoset, 4)) {
                    if (type != 4) {
                        throw new IllegalArgumentException("face type " + type + " is not a triangle list");
                    }
                }
                expect(geoset, "PCNT");
                // PCNT is only bounds-checked and consumed.
                ints(geoset, 4);
                expect(geoset, "PVTX");
                // Triangle vertex indices are unsigned 16-bit, three per triangle.
                int[] triangles = ints(geoset, 2);
                expect(geoset, "GNDX");
                // One unsigned byte per vertex, selecting its matrix group.
                int[] vertexGroups = ints(geoset, 1);
                expect(geoset, "MTGC");
                int[] groupSizes = ints(geoset, 4);
                expect(geoset, "MATS");
                int[] matrixIndices = ints(geoset, 4);
                int materialId = geoset.getInt();
                skip(geoset, 36); // selection group, selection flags, extent
                // Reads a count of 28-byte per-sequence extents and skips them all.
                skip(geoset, 28L * count(geoset, 28)); // extents per sequence
                expect(geoset, "UVAS");
                // Zero-filled UVs, two per vertex, stay in place when the geoset has no UV set.
                float[] uvs = new float[positions.length / 3 * 2];
                if (geoset.getInt() > 0) {
                    expect(geoset, "UVBS");
                    // Only the first UVBS set is read; its count, not the vertex count, sizes the
                    // array.
                    uvs = new float[count(geoset, 8) * 2];
                    for (int uv = 0; uv < uvs.length; uv++) {
                        uvs[uv] = geoset.getFloat();
                    }
                }
                int[][] matrixGroups = new int[groupSizes.length][];
                // Splits the flat MATS list by MTGC sizes, e.g. sizes [2, 1] over indices [3, 4,
                // 7] give [3, 4] and [7].
                for (int group = 0, start = 0; group < groupSizes.length; start += groupSizes[group++]) {
                    if (groupSizes[group] < 0 || groupSizes[group] > matrixIndices.length - start) {
                        throw new IllegalArgumentException("matrix group " + group + " runs past the MATS indices");
                    }
                    matrixGroups[group] = Arrays.copyOfRange(matrixIndices, start, start + groupSizes[group]);
                    for (int bone : matrixGroups[group]) {
                        if (bone < 0 || bone >= boneCount) {
                            throw new IllegalArgumentException("matrix index " + bone + " names no node");
                        }
                    }
                }
                // Without a GEOA record, a geoset stays fully opaque and white with empty tracks.
                GeosetAnimation animation = animations.getOrDefault(index,
                        new GeosetAnimation(1.0F, new Vector3f(1.0F, 1.0F, 1.0F), MdxFloatTrack.EMPTY, MdxVectorTrack.EMPTY));
                // One mesh per material layer, all sharing the same geometry arrays; a bad
                // material id throws IndexOutOfBoundsException.
                for (MdxMaterial layer : this.materials.get(materialId)) {
                    meshes.add(new MdxMesh(alphaTested(layer, this.options.meshTranslucentAsAlphaTest()), positions, normals,
                            uvs, triangles, vertexGroups, matrixGroups, animation.staticAlpha(), animation.staticColor(),
                            animation.alpha(), animation.color()));
                }
            }
            return meshes;
        }

        /** Reads keyframe tracks up to the end of an object. */
        private Map<String, Track> tracks(ByteBuffer in) {
            // A repeated tag replaces the earlier track.
            Map<String, Track> tracks = new HashMap<>();
            while (in.hasRemaining()) {
                String tag = tag(in);
                int width = QUATERNION_TRACKS.contains(tag) ? 4 : VECTOR_TRACKS.contains(tag) ? 3 : 1;
                boolean integers = INTEGER_TRACKS.contains(tag);
                int keyCount = in.getInt();
                int type = in.getInt();
                if (type < 0 || type > 3) {
                    throw new IllegalArgumentException(tag + " has unknown interpolation " + type);
                }
                // Interpolation types 0 to 3 map to MdxInterpolation by ordinal.
                MdxInterpolation interpolation = MdxInterpolation.values()[type];
                int globalSequence = in.getInt();
                // A negative id means no global sequence; an id past the GLBS list throws
                // ArrayIndexOutOfBoundsException, reported as malformed.
                float globalMillis = globalSequence < 0 ? 0.0F : this.globalSequences[globalSequence];
                // Hermite and Bezier keys carry in- and out-tangents after the value.
                int stored = interpolation.compareTo(MdxInterpolation.HERMITE) >= 0 ? 3 * width : width;
                // Each key takes 4 time bytes plus 4 per stored value; a Hermite KGRT key stores
                // 12 values, so 52 bytes. The long product cannot overflow.
                if (keyCount < 0 || (long) keyCount * (4 + 4 * stored) > in.remaining()) {
                    throw new BufferUnderflowException();
                }
                float[] times = new float[keyCount];
                // Every key gets room for value, in-tangent and out-tangent, whatever the
                // interpolation.
                float[][] keys = new float[keyCount][3 * width];
                for (int key = 0; key < keyCount; key++) {
                    times[key] = in.getInt();
                    for (int value = 0; value < stored; value++) {
                        keys[key][value] = integers ? in.getInt() : in.getFloat();
                    }
                    // Keys without stored tangents copy their value into both tangent slots, e.g.
                    // [a,b,c,0,0,0,0,0,0] becomes [a,b,c,a,b,c,a,b,c].
                    if (stored == width) {
                        System.arraycopy(keys[key], 0, keys[key], width, width);
                        System.arraycopy(keys[key], 0, keys[key], 2 * width, width);
                    }
                }
                tracks.put(tag, new Track(interpolation, globalMillis, width, times, keys));
            }
            return tracks;
        }

        private ByteBuffer chunk(String tag) {
            this.section = tag;
            ByteBuffer chunk = this.chunks.get(tag);
            // A missing chunk reads as empty, so its reading loop does nothing and the model
            // simply lacks that part.
            return chunk == null ? ByteBuffer.allocate(0) : chunk;
        }

        private String prefix() {
            return "Invalid MDX " + this.resources.modelId() + ": ";
        }

        private IOException invalid(String reason) {
            return new IOException(prefix() + reason);
        }
    }

    /** The id a TEXS file name maps to, by the rule in the class comment. */
    static Wc3Id textureId(Wc3Id model, String fileName, int replaceableId) {
        // The id is written unsigned, e.g. replaceable id 1 gives textures/replaceable/1.png.
        if (fileName.isEmpty()) {
            return model.withPath("textures/replaceable/" + Integer.toUnsignedString(replaceableId) + ".png");
        }
        String path = fileName.toLowerCase(Locale.ROOT).replace('\\', '/');
        int dot = path.lastIndexOf('.');
        // A dot counts as an extension only after the last slash, so "fx.v2/glow" keeps its dot.
        if (dot > path.lastIndexOf('/')) {
            path = path.substring(0, dot);
        }
        StringBuilder result = new StringBuilder(path.startsWith("textures/") ? "" : "textures/");
        for (char character : (path + ".png").toCharArray()) {
            // Each character is checked alone, so a space or colon becomes '_'.
            result.append(Wc3Id.isValidPath(String.valueOf(character)) ? character : '_');
        }
        return model.withPath(result.toString());
    }

    private static MdxBlendMode blendMode(int filterMode) {
        return switch (filterMode) {
            case 0 -> MdxBlendMode.OPAQUE;
            case 1 -> MdxBlendMode.ALPHA_TEST;
            case 2, 5, 6 -> MdxBlendMode.TRANSLUCENT; // blend, modulate, modulate 2x
            case 3, 4 -> MdxBlendMode.ADDITIVE; // additive, add alpha
            // An unknown mode surfaces as a malformed chunk through decode's
            // IllegalArgumentException handler.
            default -> throw new IllegalArgumentException("unknown filter mode " + filterMode);
        };
    }

    private static MdxMaterial alphaTested(MdxMaterial material, boolean translucentAsAlphaTest) {
        // Only TRANSLUCENT changes; additive and other modes pass through unchanged.
        return translucentAsAlphaTest && material.blendMode() == MdxBlendMode.TRANSLUCENT
                ? material.withBlendMode(MdxBlendMode.ALPHA_TEST) : material;
    }

    /** One component of a track, each value and tangent multiplied by scale. */
    private static MdxFloatTrack floats(@Nullable Track track, int component, float scale) {
        if (track == null) {
            return MdxFloatTrack.EMPTY;
        }
        List<MdxFloatKeyframe> keys = new ArrayList<>(track.times().length);
        int width = track.width();
        for (int key = 0; key < track.times().length; key++) {
            float[] values = track.keys()[key];
            // For width 3 and component 2, value, in-tangent and out-tangent come from indices 2,
            // 5 and 8.
            keys.add(new MdxFloatKeyframe(track.times()[key], values[component] * scale,
                    values[width + component] * scale, values[2 * width + component] * scale));
        }
        return new MdxFloatTrack(track.interpolation(), keys, track.globalMillis());
    }

    /** A vector track from the stored components x, y and z, the last multiplied by zScale. */
    private static MdxVectorTrack vector(@Nullable Track track, int x, int y, int z, float zScale) {
        return track == null ? MdxVectorTrack.EMPTY
                : new MdxVectorTrack(floats(track, x, 1.0F), floats(track, y, 1.0F), floats(track, z, zScale));
    }

    private static MdxRotationTrack rotation(@Nullable Track track) {
        if (track == null) {
            return MdxRotationTrack.EMPTY;
        }
        int count = track.times().length;
        Quaternionf[][] parts = new Quaternionf[3][count]; // values, in-tangents, out-tangents
        for (int key = 0; key < count; key++) {
            float[] values = track.keys()[key];
            for (int part = 0; part < 3; part++) {
                int at = part * 4;
                // Stored (x, y, z, w) becomes (x, z, -y, w), the same axis change applied to
                // positions.
                parts[part][key] = new Quaternionf(values[at], values[at + 2], -values[at + 1], values[at + 3]);
            }
        }
        return new MdxRotationTrack(track.interpolation(), track.times(), parts[0], parts[1], parts[2], track.globalMillis());
    }

    /** Reads count points and turns them into Minecraft axes. */
    private static float[] points(ByteBuffer in, int count) {
        // Reads x, y, z and stores (x, z, -y).
        float[] points = new float[count * 3];
        for (int index = 0; index < points.length; index += 3) {
            points[index] = in.getFloat();
            float y = in.getFloat();
            points[index + 1] = in.getFloat();
            points[index + 2] = -y;
        }
        return points;
    }

    private static Vector3f pivot(float[] pivots, int id) {
        int at = id * 3;
        // Ids past the pivot table get the origin.
        return at < pivots.length ? new Vector3f(pivots[at], pivots[at + 1], pivots[at + 2]) : new Vector3f();
    }

    /** A counted array of unsigned integers, each {@code bytes} long. */
    private static int[] ints(ByteBuffer in, int bytes) {
        int[] values = new int[count(in, bytes)];
        for (int index = 0; index < values.length; index++) {
            // One- and two-byte values are masked unsigned, e.g. byte 0xFF gives 255.
            values[index] = bytes == 1 ? in.get() & 0xFF : bytes == 2 ? in.getShort() & 0xFFFF : in.getInt();
        }
        return values;
    }

    /** Reads an item count and checks that the items fit. */
    private static int count(ByteBuffer in, int itemBytes) {
        int count = in.getInt();
        // The long product keeps a huge count from overflowing past the check, e.g. 0x40000000
        // items of 12 bytes.
        if (count < 0 || (long) count * itemBytes > in.remaining()) {
            throw new BufferUnderflowException();
        }
        return count;
    }

    private static String tag(ByteBuffer in) {
        return text(in, 4);
    }

    private static void expect(ByteBuffer in, String tag) {
        String found = tag(in);
        if (!found.equals(tag)) {
            throw new IllegalArgumentException("expected " + tag + " but found " + found);
        }
    }

    /** A fixed-length text field, cut at its first zero byte. */
    private static String text(ByteBuffer in, int length) {
        byte[] bytes = new byte[length];
        // Always consumes the whole field, even after the first zero byte; ISO-8859-1 maps each
        // byte to one character.
        in.get(bytes);
        int end = 0;
        while (end < length && bytes[end] != 0) {
            end++;
        }
        return new String(bytes, 0, end, StandardCharsets.ISO_8859_1);
    }

    private static void skip(ByteBuffer in, long bytes) {
        if (bytes < 0 || bytes > in.remaining()) {
            throw new BufferUnderflowException();
        }
        // The bounds check above keeps the int cast in range.
        in.position(in.position() + (int) bytes);
    }

    private static ByteBuffer slice(ByteBuffer in, int size) {
        if (size < 0 || size > in.remaining()) {
            throw new BufferUnderflowException();
        }
        // A slice reverts to big-endian, so the order must be set again.
        ByteBuffer slice = in.slice(in.position(), size).order(ByteOrder.LITTLE_ENDIAN);
        in.position(in.position() + size);
        return slice;
    }

    /** An object led by its inclusive size, positioned after that size. */
    private static ByteBuffer inclusive(ByteBuffer in) {
        // The size counts its own 4 bytes. The buffer steps back so the slice starts at the size
        // field, and then skips it inside the object. For example, size 100 yields 96 readable
        // bytes and moves the outer buffer 100 bytes; a size below 4 fails in skip.
        int size = in.getInt();
        in.position(in.position() - 4);
        ByteBuffer object = slice(in, size);
        skip(object, 4);
        return object;
    }
}
