package com.renveto.mdx.animation;

import com.renveto.mdx.model.MdxSequence;

/**
 * How playback should treat the underlying MDX sequence's loop flag.
 */
public enum MdxAnimationLoopMode {
    /** Use the sequence's {@link MdxSequence#looping() loop flag}. */
    MODEL_DEFAULT,
    /** Force looping playback, regardless of the sequence flag. */
    LOOP,
    /** Force non-looping playback, regardless of the sequence flag. */
    ONCE;

    /** Returns whether playback should loop according to this mode and {@code sequence}. */
    public boolean isLooping(MdxSequence sequence) {
        // In MODEL_DEFAULT mode the sequence must be non-null, because its loop flag is read; the
        // other modes ignore it.
        return switch (this) {
            case MODEL_DEFAULT -> sequence.looping();
            case LOOP -> true;
            case ONCE -> false;
        };
    }
}
