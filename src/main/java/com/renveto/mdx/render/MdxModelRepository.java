package com.renveto.mdx.render;

import com.renveto.api.client.Wc3MdxDecoder;
import com.renveto.api.client.Wc3ModelResourceBundle;
import com.renveto.mdx.Wc3Id;
import com.renveto.mdx.Wc3Log;
import com.renveto.mdx.model.MdxRenderModel;
import com.renveto.util.Wc3Ids;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * The client's cache of decoded models by id. A model is read on first use from the host's
 * resources (assets/&lt;namespace&gt;/&lt;path&gt;, with its JSON metadata beside it) and decoded by
 * {@link Wc3MdxDecoder}. One that fails to load is reported once and renders nothing until
 * {@link #clear()}.
 */
public final class MdxModelRepository {
    /** An empty entry remembers a failed load, so it is neither retried nor reported again. */
    private static final Map<Wc3Id, Optional<MdxRenderModel>> MODELS = new ConcurrentHashMap<>();
    private static volatile boolean foregroundEffects;

    private MdxModelRepository() {
    }

    /** The model with this id (a path ending in ".mdx"), or null when it is missing or invalid. */
    @Nullable
    public static MdxRenderModel get(Wc3Id id) {
        // computeIfAbsent runs load at most once per id while the entry exists. Other callers for
        // that id wait until it finishes. load must never touch MODELS itself. If load throws,
        // nothing is stored and the next call tries again.
        return MODELS.computeIfAbsent(id, MdxModelRepository::load).orElse(null);
    }

    /** Whether a loaded model's metadata asks for the foreground effect. */
    public static boolean hasForegroundEffects() {
        return foregroundEffects;
    }

    /** Forgets every model, for a resource reload; each loads again on its next use. */
    public static void clear() {
        MODELS.clear();
        // The flag is set again by the models that load after the reload.
        foregroundEffects = false;
    }

    private static Optional<MdxRenderModel> load(Wc3Id id) {
        ResourceManager resources = Minecraft.getInstance().getResourceManager();
        try {
            MdxRenderModel model = Wc3MdxDecoder.INSTANCE.decode(
                    Wc3ModelResourceBundle.read(id, location -> read(resources, location)));
            // Only ever set here, so models loading at the same time cannot lose the flag.
            if (model.foregroundEffect()) {
                foregroundEffects = true;
            }
            return Optional.of(model);
        } catch (FileNotFoundException exception) {
            Wc3Log.warn("Missing MDX model {}", id);
        } catch (IOException | IllegalArgumentException exception) {
            Wc3Log.error("Could not load MDX model " + id, exception);
        }
        return Optional.empty();
    }

    @Nullable
    private static byte[] read(ResourceManager resources, Wc3Id id) throws IOException {
        Optional<Resource> resource = resources.getResource(Wc3Ids.toMinecraft(id));
        // null tells the bundle reader that this resource does not exist.
        if (resource.isEmpty()) {
            return null;
        }
        try (InputStream in = resource.get().open()) {
            return in.readAllBytes();
        }
    }
}
