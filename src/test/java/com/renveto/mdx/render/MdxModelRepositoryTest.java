/*
 * Checks that MdxModelRepository loads .mdx files from a resource pack folder under
 * assets/<namespace>/<path> and applies an optional .json file of render settings with the same
 * base name. It also checks that the repository tracks whether any loaded model has a foreground
 * effect, and that a missing model is logged only once. MdxTestWriter writes the models into a
 * temporary folder, which is installed as the Minecraft resource manager, and a Wc3Log sink
 * captures the logged messages.
 */
package com.renveto.mdx.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renveto.api.client.MdxTestWriter;
import com.renveto.mdx.Wc3Id;
import com.renveto.mdx.Wc3Log;
import com.renveto.mdx.model.MdxBlendMode;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.server.packs.resources.ResourceManager;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MdxModelRepositoryTest {
    @TempDir
    Path pack;

    /**
     * The repository and log sink are static, so each test must reset them to avoid leaking cached
     * models or its capturing sink into later tests.
     */
    @AfterEach
    void reset() {
        MdxModelRepository.clear();
        Wc3Log.setSink(null);
    }

    @Test
    void loadsModelsWithTheirMetadataAndReportsMissingOnesOnce() throws IOException {
        Path folder = Files.createDirectories(this.pack.resolve("assets/renveto/fx"));
        Files.write(folder.resolve("plain.mdx"), MdxTestWriter.sampleModel(800));
        Files.write(folder.resolve("front.mdx"), MdxTestWriter.sampleModel(800));
        // mesh_translucent_as_alpha_test changes the sample mesh's blend mode from translucent to
        // alpha test, and foreground_effect sets the repository-wide flag.
        Files.writeString(folder.resolve("front.json"), "{\"format_version\": 1, \"render\":"
                + " {\"mesh_translucent_as_alpha_test\": true, \"foreground_effect\": true}}");
        // The resource manager must be installed before the first get, because lookups read
        // through it.
        Minecraft.getInstance().setResourceManager(ResourceManager.ofFolder(this.pack));
        List<String> warnings = new ArrayList<>();
        Wc3Log.setSink(new Wc3Log.Sink() {
            public void info(String message) {
            }

            public void warn(String message) {
                warnings.add(message);
            }

            // Errors are collected as well, so the final equality also proves that nothing was
            // logged as an error.
            public void error(String message, Throwable cause) {
                warnings.add(message);
            }
        });

        // Without a .json file, the sample mesh keeps its translucent blend mode.
        assertEquals(MdxBlendMode.TRANSLUCENT, MdxModelRepository.get(Wc3Id.of("renveto", "fx/plain.mdx"))
                .meshes().get(0).material().blendMode());
        // Loading a model without foreground_effect leaves the flag false.
        assertFalse(MdxModelRepository.hasForegroundEffects());
        assertEquals(MdxBlendMode.ALPHA_TEST, MdxModelRepository.get(Wc3Id.of("renveto", "fx/front.mdx"))
                .meshes().get(0).material().blendMode());
        assertTrue(MdxModelRepository.hasForegroundEffects());
        // Clearing is expected to reset the foreground flag along with the cached models.
        MdxModelRepository.clear();
        assertFalse(MdxModelRepository.hasForegroundEffects());

        Wc3Id missing = Wc3Id.of("renveto", "fx/missing.mdx");
        assertNull(MdxModelRepository.get(missing));
        // The second lookup also gives null, but the single warning below shows the miss is
        // remembered rather than reported again.
        assertNull(MdxModelRepository.get(missing));
        assertEquals(List.of("Missing MDX model renveto:fx/missing.mdx"), warnings);
    }
}
