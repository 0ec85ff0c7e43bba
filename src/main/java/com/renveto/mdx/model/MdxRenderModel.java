package com.renveto.mdx.model;

import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

/**
 * A decoded MDX model ready to draw, in Minecraft axes (y up). Bones are indexed by object id.
 * Models compare by identity, since per-model render caches are keyed by them.
 */
public final class MdxRenderModel {
    private final List<MdxMesh> meshes;
    private final List<MdxBone> bones;
    private final List<MdxParticleEmitter2> particleEmitters;
    private final List<MdxRibbonEmitter> ribbonEmitters;
    private final List<MdxSequence> sequences;
    private final boolean foregroundEffect;

    public MdxRenderModel(List<MdxMesh> meshes, List<MdxBone> bones, List<MdxParticleEmitter2> particleEmitters,
                          List<MdxRibbonEmitter> ribbonEmitters, List<MdxSequence> sequences, boolean foregroundEffect) {
        // List.copyOf detaches every list from the caller's and rejects null entries.
        this.meshes = List.copyOf(meshes);
        this.bones = List.copyOf(bones);
        this.particleEmitters = List.copyOf(particleEmitters);
        this.ribbonEmitters = List.copyOf(ribbonEmitters);
        this.sequences = List.copyOf(sequences);
        this.foregroundEffect = foregroundEffect;
    }

    public List<MdxMesh> meshes() {
        return this.meshes;
    }

    public List<MdxBone> bones() {
        return this.bones;
    }

    public List<MdxParticleEmitter2> particleEmitters() {
        return this.particleEmitters;
    }

    public List<MdxRibbonEmitter> ribbonEmitters() {
        return this.ribbonEmitters;
    }

    public List<MdxSequence> sequences() {
        return this.sequences;
    }

    /** Whether the model's metadata asks for drawing over terrain after the level. */
    public boolean foregroundEffect() {
        return this.foregroundEffect;
    }

    /** The sequence named exactly so, ignoring case and surrounding or repeated whitespace. */
    @Nullable
    public MdxSequence findSequence(String name) {
        // When two sequences normalise to the same name, the first in list order wins.
        String wanted = normalizeAnimationName(name);
        for (MdxSequence sequence : this.sequences) {
            if (normalizeAnimationName(sequence.name()).equals(wanted)) {
                return sequence;
            }
        }
        return null;
    }

    /**
     * The sequence a requested clip plays: the exact name first, else the first variant of it, so
     * "stand" also finds "Stand - 2" and "Stand Ready"; null when neither exists.
     */
    @Nullable
    public MdxSequence resolveSequence(String name) {
        MdxSequence exact = findSequence(name);
        if (exact != null) {
            return exact;
        }
        String wanted = normalizeAnimationName(name);
        // An empty request would otherwise match any sequence whose normalised name starts with
        // '-' or '_'.
        if (wanted.isEmpty()) {
            return null;
        }
        for (MdxSequence sequence : this.sequences) {
            String candidate = normalizeAnimationName(sequence.name());
            // The prefix must be followed by a separator. So "stand" matches "stand - 2" and
            // "stand_ready", but not "standing". The first such sequence in list order is
            // returned.
            if (candidate.length() > wanted.length() && candidate.startsWith(wanted)) {
                char separator = candidate.charAt(wanted.length());
                if (separator == ' ' || separator == '-' || separator == '_') {
                    return sequence;
                }
            }
        }
        return null;
    }

    /** Lower case, trimmed, with runs of whitespace folded to one space; null gives "". */
    public static String normalizeAnimationName(@Nullable String name) {
        if (name == null) {
            return "";
        }
        // strip() trims Unicode whitespace, while \s folds only ASCII whitespace runs. Locale.ROOT
        // keeps case folding the same on every system locale.
        return name.strip().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
    }
}
