// Stand-in for the host's net.minecraft.client.renderer.ShaderInstance (Minecraft is not served by any registry); only the members this mod calls.
package net.minecraft.client.renderer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

/**
 * A core shader read from assets/&lt;namespace&gt;/shaders/core/&lt;path&gt;.json: its uniforms are
 * made from the JSON's "uniforms" list. No GL program is compiled.
 */
public class ShaderInstance {
    @Nullable
    public final Uniform LIGHT0_DIRECTION;
    @Nullable
    public final Uniform LIGHT1_DIRECTION;

    private final String name;
    private final Map<String, Uniform> uniforms = new LinkedHashMap<>();

    /**
     * The format argument is ignored in this stub, whereas Minecraft binds the shader's vertex
     * attributes from it.
     */
    public ShaderInstance(ResourceProvider provider, ResourceLocation name, VertexFormat format) throws IOException {
        this.name = name.toString();
        ResourceLocation file = ResourceLocation.fromNamespaceAndPath(name.getNamespace(), "shaders/core/" + name.getPath() + ".json");
        try (Reader reader = new InputStreamReader(provider.open(file), StandardCharsets.UTF_8)) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            if (json.has("uniforms")) {
                for (JsonElement element : json.getAsJsonArray("uniforms")) {
                    readUniform(element.getAsJsonObject());
                }
            }
        } catch (JsonParseException | IllegalStateException | ClassCastException | UnsupportedOperationException malformed) {
            throw new IOException("Invalid shader definition " + file + ": " + malformed.getMessage(), malformed);
        }
        LIGHT0_DIRECTION = getUniform("Light0_Direction");
        LIGHT1_DIRECTION = getUniform("Light1_Direction");
    }

    private void readUniform(JsonObject json) {
        // The uniform's "type" entry is not read here, unlike Minecraft, which picks the uniform's
        // type from it.
        String uniformName = json.get("name").getAsString();
        var values = json.has("values") ? json.getAsJsonArray("values") : null;
        // Minecraft requires "count", but this stub falls back to the number of values, or 1 when
        // there are none.
        int count = json.has("count") ? json.get("count").getAsInt() : values == null ? 1 : values.size();
        Uniform uniform = new Uniform(uniformName, count);
        for (int i = 0; values != null && i < Math.min(count, values.size()); i++) {
            uniform.getFloatBuffer().put(i, values.get(i).getAsFloat());
        }
        uniforms.put(uniformName, uniform);
    }

    @Nullable
    public Uniform getUniform(String uniformName) {
        return uniforms.get(uniformName);
    }

    /** A uniform the JSON does not declare gives a detached one, so setting it does nothing. */
    public Uniform safeGetUniform(String uniformName) {
        Uniform uniform = uniforms.get(uniformName);
        return uniform != null ? uniform : new Uniform(uniformName, 1);
    }

    public String getName() {
        return name;
    }
}
