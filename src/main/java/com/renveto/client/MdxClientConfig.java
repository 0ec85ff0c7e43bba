package com.renveto.client;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Client-side settings, registered by RenveTo as the CLIENT config.
 */
public final class MdxClientConfig {
    /**
     * Static fields initialise top to bottom, so every value defined through BUILDER must come
     * before SPEC.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    /** Ribbon quads drawn across all visible emitters in one frame; 0 draws no ribbons. */
    public static final ModConfigSpec.IntValue MAX_RIBBON_SEGMENTS_PER_FRAME = BUILDER
            .comment("Most ribbon (trail) quads drawn per frame across all MDX effects; 0 turns ribbons off.")
            .defineInRange("maxRibbonSegmentsPerFrame", 4096, 0, 65536);

    /** Must be built after every value above is defined. */
    public static final ModConfigSpec SPEC = BUILDER.build();

    private MdxClientConfig() {
    }
}
