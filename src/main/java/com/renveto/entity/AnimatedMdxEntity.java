package com.renveto.entity;

import com.renveto.RenveTo;
import com.renveto.mdx.Wc3Id;

/**
 * Model defaults shared by the MDX entities.
 */
public final class AnimatedMdxEntity {
    /**
     * A blank model shipped with the mod (a valid version 800 .mdx with no geometry), so an effect
     * whose model was never chosen draws nothing instead of failing to load.
     */
    public static final Wc3Id DEFAULT_MODEL_ID = Wc3Id.of(RenveTo.MODID, "models/mdx/blank.mdx");

    /**
     * Holds constants only and is never instantiated.
     */
    private AnimatedMdxEntity() {
    }
}
