/*
 * Holds the fixed data of one hierarchy node: its name, parent link, flag bits, pivot and three
 * transform tracks. All fields are final and the pivot is copied both in and out, so callers
 * cannot alter it through the accessors.
 */
package com.renveto.mdx.model;

import com.renveto.mdx.animation.MdxRotationTrack;
import com.renveto.mdx.animation.MdxVectorTrack;

import java.util.Objects;

import org.joml.Vector3f;

/**
 * One node of the model's hierarchy (bone, helper, attachment or emitter node), indexed by its
 * object id, with its pivot and transform tracks in Minecraft axes.
 */
public final class MdxBone {
    /**
     * Each flag is a single bit of flags; flags of 0x18, for instance, make isBillboarded and
     * isBillboardLockX both true.
     */
    public static final int FLAG_BILLBOARDED = 0x8;
    public static final int FLAG_BILLBOARDED_LOCK_X = 0x10;
    public static final int FLAG_BILLBOARDED_LOCK_Y = 0x20;
    public static final int FLAG_BILLBOARDED_LOCK_Z = 0x40;

    private final String name;
    private final int parentIndex;
    private final int flags;
    private final Vector3f pivot;
    private final MdxVectorTrack translation;
    private final MdxRotationTrack rotation;
    private final MdxVectorTrack scaling;

    /**
     * parentIndex is stored as given, with no range check; the tracks must not be null, so a node
     * without animation passes the EMPTY tracks.
     */
    public MdxBone(String name, int parentIndex, int flags, Vector3f pivot,
                   MdxVectorTrack translation, MdxRotationTrack rotation, MdxVectorTrack scaling) {
        this.name = Objects.requireNonNull(name, "name");
        this.parentIndex = parentIndex;
        this.flags = flags;
        // Copied so that later changes to the caller's vector do not move the pivot.
        this.pivot = new Vector3f(Objects.requireNonNull(pivot, "pivot"));
        this.translation = Objects.requireNonNull(translation, "translation");
        this.rotation = Objects.requireNonNull(rotation, "rotation");
        this.scaling = Objects.requireNonNull(scaling, "scaling");
    }

    public String name() {
        return this.name;
    }

    /** Index of the parent in the model's bones, or -1 for a root. */
    public int parentIndex() {
        return this.parentIndex;
    }

    public int flags() {
        return this.flags;
    }

    /**
     * Copies into destination rather than handing out the stored vector, and returns destination
     * for chaining.
     */
    public Vector3f pivot(Vector3f destination) {
        return destination.set(this.pivot);
    }

    public MdxVectorTrack translation() {
        return this.translation;
    }

    public MdxRotationTrack rotation() {
        return this.rotation;
    }

    public MdxVectorTrack scaling() {
        return this.scaling;
    }

    public boolean isBillboarded() {
        return (this.flags & FLAG_BILLBOARDED) != 0;
    }

    public boolean isBillboardLockX() {
        return (this.flags & FLAG_BILLBOARDED_LOCK_X) != 0;
    }

    public boolean isBillboardLockY() {
        return (this.flags & FLAG_BILLBOARDED_LOCK_Y) != 0;
    }

    public boolean isBillboardLockZ() {
        return (this.flags & FLAG_BILLBOARDED_LOCK_Z) != 0;
    }

    /** True for a full or an axis-locked billboard. */
    public boolean hasBillboardFlag() {
        // A node with only a lock bit set counts here even though isBillboarded is false.
        return isBillboarded() || isBillboardLockX() || isBillboardLockY() || isBillboardLockZ();
    }
}
