package com.renveto.api.client;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.Consumer;

/** Builds little-endian MDX bytes for tests; chunk and object sizes are filled in after their bodies. */
public final class MdxTestWriter {
    /**
     * The buffer has a fixed 64 KiB. A larger test model throws BufferOverflowException.
     */
    private final ByteBuffer out = ByteBuffer.allocate(1 << 16).order(ByteOrder.LITTLE_ENDIAN);

    /**
     * A model in WC3 axes: a four-vertex geoset of two triangles on bones 0 and 1, bones Root (0)
     * and Arm (1, child of 0, pivot 1 2 3), helper 2 under Arm, a particle emitter (3) and a ribbon
     * (4), sequences Stand 0-1000 (looping) and Death 1000-2000, and one blended layer whose alpha
     * runs linearly from 0 to 1 over Stand.
     */
    public static byte[] sampleModel(int version) {
        // Stand's alpha has keys 0 at 0 ms and 1 at 1000 ms, so linear sampling at 500 ms gives
        // 0.5. The geoset has 4 vertices, so VRTX and NRMS carry 12 floats each, and PVTX carries
        // 6 shorts for two triangles.
        return new MdxTestWriter().tag("MDLX").chunk("VERS", w -> w.i(version))
                .chunk("MODL", w -> w.text("Sample", 340).f(new float[7]).i(150))
                .chunk("SEQS", w -> w.text("Stand", 80).i(0, 1000).f(0).i(0).f(new float[9])
                        .text("Death", 80).i(1000, 2000).f(0).i(1).f(new float[9]))
                .chunk("GLBS", w -> w.i(500))
                .chunk("TEXS", w -> w.i(0).text("Textures\\Star Glow.blp", 260).i(3).i(1).text("", 260).i(0))
                .chunk("MTLS", w -> w.inclusive(m -> m.i(0, 0).tag("LAYS").i(1).inclusive(layer -> layer
                        .i(2, 0x11, 0, -1, 0).f(1).track("KMTA", 2, 1).i(0).f(0).i(1000).f(1))))
                .chunk("GEOS", w -> w.inclusive(g -> g.tag("VRTX").i(4).f(0, 0, 0, 1, 0, 0, 1, 2, 3, 0, 1, 0)
                        .tag("NRMS").i(4).f(0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1).tag("PTYP").i(1, 4).tag("PCNT").i(1, 6)
                        .tag("PVTX").i(6).n(2, 0, 1, 2, 0, 2, 3).tag("GNDX").i(4).n(1, 0, 0, 1, 1)
                        .tag("MTGC").i(2, 1, 1).tag("MATS").i(2, 0, 1).i(0, 0, 0).f(new float[7]).i(0)
                        .tag("UVAS").i(1).tag("UVBS").i(4).f(0, 0, 1, 0, 1, 1, 0, 1)))
                .chunk("BONE", w -> w.node("Root", 0, -1, 0, t -> t.track("KGTR", 1, 1).i(0).f(1, 2, 3)).i(0, -1)
                        .node("Arm", 1, 0, 0, t -> { }).i(0, -1))
                .chunk("HELP", w -> w.node("Helper", 2, 1, 0, t -> { }))
                .chunk("PRE2", w -> w.inclusive(p -> p.node("Sparks", 3, 2, 0, t -> { })
                        .f(10, 0, 90, 0, 1, 20, 1, 1).i(0, 1, 1, 0).f(0, 0.5F).f(0, 0, 1, 0, 1, 0, 1, 0, 0)
                        .n(1, 255, 128, 0).f(1, 1, 1).i(new int[12]).i(0, 0, 0, 0)))
                .chunk("RIBB", w -> w.inclusive(r -> r.node("Trail", 4, 0, 0, t -> { })
                        .f(5, 6, 1, 1, 1, 1, 1).i(0, 30, 1, 1, 0).f(0)))
                .chunk("PIVT", w -> w.f(0, 0, 0, 1, 2, 3).f(new float[9]))
                .bytes();
    }

    public MdxTestWriter i(int... values) {
        return n(4, values);
    }

    public MdxTestWriter f(float... values) {
        for (float value : values) {
            this.out.putFloat(value);
        }
        return this;
    }

    /** Integers of the given width in bytes: 1, 2 or 4. */
    public MdxTestWriter n(int bytes, int... values) {
        // Any width other than 4 or 2 writes one byte. Casts keep only the low bits, so 255
        // written as one byte is 0xFF.
        for (int value : values) {
            if (bytes == 4) {
                this.out.putInt(value);
            } else if (bytes == 2) {
                this.out.putShort((short) value);
            } else {
                this.out.put((byte) value);
            }
        }
        return this;
    }

    /** Text padded with zero bytes to a fixed length (4 for a tag). */
    public MdxTestWriter text(String text, int length) {
        // ISO-8859-1 gives one byte per character, and characters outside it become '?'. copyOf
        // pads short text with zeros and silently cuts text longer than length.
        this.out.put(Arrays.copyOf(text.getBytes(StandardCharsets.ISO_8859_1), length));
        return this;
    }

    public MdxTestWriter tag(String tag) {
        return text(tag, 4);
    }

    /** A chunk: tag, size without the eight header bytes, body. */
    public MdxTestWriter chunk(String tag, Consumer<MdxTestWriter> body) {
        // The tag is written before sized, and 4 is excluded, so a 4-byte VERS body gives size 4,
        // not 8.
        return tag(tag).sized(body, 4);
    }

    /** An object led by its size, counting the size field itself. */
    public MdxTestWriter inclusive(Consumer<MdxTestWriter> body) {
        return sized(body, 0);
    }

    /** The common node header, then whatever tracks writes. */
    public MdxTestWriter node(String name, int id, int parent, int flags, Consumer<MdxTestWriter> tracks) {
        // The size covers the size field, the 80-byte name and the id, parent and flags, so 96
        // bytes before any tracks.
        return inclusive(node -> tracks.accept(node.text(name, 80).i(id, parent, flags)));
    }

    /** A track header: tag, key count, interpolation (1 linear), no global sequence. */
    public MdxTestWriter track(String tag, int keys, int interpolation) {
        return tag(tag).i(keys, interpolation, -1);
    }

    public byte[] bytes() {
        // array() is the whole backing buffer, so only the bytes up to the position are copied.
        return Arrays.copyOf(this.out.array(), this.out.position());
    }

    private MdxTestWriter sized(Consumer<MdxTestWriter> body, int excluded) {
        int at = this.out.position();
        // A placeholder is written first. The absolute putInt later fills it in without moving the
        // position.
        this.out.putInt(0);
        body.accept(this);
        // Excluding 0 counts the size field and body; excluding 4 counts only the body.
        this.out.putInt(at, this.out.position() - at - excluded);
        return this;
    }
}
