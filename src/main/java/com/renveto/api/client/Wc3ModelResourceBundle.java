package com.renveto.api.client;

import com.renveto.mdx.Wc3Id;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Objects;

import javax.annotation.Nullable;

/**
 * What a decoder needs to build one model: its id (a path ending in ".mdx"), the model bytes, and
 * the render options read from the JSON metadata beside it (the same path ending in ".json").
 * The byte array is shared, not copied: callers must not change it.
 */
public record Wc3ModelResourceBundle(Wc3Id modelId, byte[] mdxBytes, Wc3ModelRenderOptions options) {
    private static final String MODEL_SUFFIX = ".mdx";

    /** Reads one resource of the host. */
    @FunctionalInterface
    public interface Reader {
        /** The resource's bytes, or null when it does not exist. */
        @Nullable
        byte[] read(Wc3Id id) throws IOException;
    }

    public Wc3ModelResourceBundle {
        // Direct construction is held to the same ".mdx" rule as read.
        requireModelPath(modelId);
        Objects.requireNonNull(mdxBytes, "mdxBytes");
        Objects.requireNonNull(options, "options");
    }

    /**
     * Reads the model and its metadata. No metadata file means {@link Wc3ModelRenderOptions#DEFAULT}.
     *
     * @throws FileNotFoundException when the model itself is missing
     * @throws IOException           when reading fails or the metadata is invalid
     */
    public static Wc3ModelResourceBundle read(Wc3Id modelId, Reader reader) throws IOException {
        // Checked before any read, so a wrong id never reaches the reader and the suffix cut below
        // always removes exactly ".mdx".
        requireModelPath(modelId);
        byte[] mdx = reader.read(modelId);
        if (mdx == null) {
            throw new FileNotFoundException("Missing MDX model " + modelId);
        }
        String path = modelId.path();
        // Same id with the suffix swapped: "fx/orb.mdx" gives "fx/orb.json".
        Wc3Id metadataId = modelId.withPath(path.substring(0, path.length() - MODEL_SUFFIX.length()) + ".json");
        // A null here is not an error: the model then gets DEFAULT options.
        byte[] metadata = reader.read(metadataId);
        return new Wc3ModelResourceBundle(modelId, mdx,
                metadata == null ? Wc3ModelRenderOptions.DEFAULT : Wc3ModelMetadataParser.parse(metadataId, metadata));
    }

    private static void requireModelPath(Wc3Id modelId) {
        if (!modelId.path().endsWith(MODEL_SUFFIX)) {
            throw new IllegalArgumentException("Not an .mdx model: " + modelId);
        }
    }
}
