/*
 * Parses model metadata JSON bytes into Wc3ModelRenderOptions and turns every malformed-input case
 * into an IOException whose message names the metadata location. parse requires a root object
 * whose format_version is exactly 1, then reads the optional render object through helpers. Those
 * helpers return a fallback for absent or null fields and throw for wrong types.
 */
package com.renveto.api.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.renveto.mdx.Wc3Id;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

final class Wc3ModelMetadataParser {
    private static final int SUPPORTED_FORMAT_VERSION = 1;

    private Wc3ModelMetadataParser() {
    }

    /**
     * Without a render object the result is DEFAULT, with all flags false. For example,
     * {"format_version":1} returns DEFAULT, while {"format_version":2} fails with an
     * unsupported-version message.
     */
    static Wc3ModelRenderOptions parse(Wc3Id metadataLocation, byte[] bytes) throws IOException {
        try {
            // The bytes are always decoded as UTF-8, whatever the platform charset is.
            JsonElement element = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8));
            if (!element.isJsonObject()) {
                throw invalid(metadataLocation, "root must be a JSON object");
            }
            JsonObject root = element.getAsJsonObject();
            int formatVersion = requiredInt(root, "format_version", metadataLocation);
            if (formatVersion != SUPPORTED_FORMAT_VERSION) {
                throw invalid(metadataLocation, "unsupported format_version " + formatVersion + "; expected "
                        + SUPPORTED_FORMAT_VERSION);
            }
            JsonObject render = optionalObject(root, "render", metadataLocation);
            if (render == null) {
                return Wc3ModelRenderOptions.DEFAULT;
            }
            // translucent_as_alpha_test is the shared default for the mesh and ribbon flags. So
            // {"translucent_as_alpha_test":true,"ribbon_translucent_as_alpha_test":false} gives
            // translucent true, mesh true and ribbon false.
            boolean fallback = optionalBoolean(render, "translucent_as_alpha_test", false, metadataLocation);
            // The particle and foreground flags do not inherit the shared fallback and default to
            // false on their own.
            return new Wc3ModelRenderOptions(
                    fallback,
                    optionalBoolean(render, "mesh_translucent_as_alpha_test", fallback, metadataLocation),
                    optionalBoolean(render, "ribbon_translucent_as_alpha_test", fallback, metadataLocation),
                    optionalBoolean(render, "particle_translucent_as_alpha_test", false, metadataLocation),
                    optionalBoolean(render, "foreground_effect", false, metadataLocation));
        } catch (JsonParseException | IllegalStateException exception) {
            // Gson syntax errors and IllegalStateException from its accessors are rewrapped with
            // the original as cause. The IOExceptions thrown inside the try pass through this
            // catch untouched.
            throw invalid(metadataLocation, "invalid JSON", exception);
        }
    }

    private static int requiredInt(JsonObject object, String field, Wc3Id metadataLocation) throws IOException {
        JsonElement element = object.get(field);
        // Absent, null, string, boolean, array and object values are all rejected. A quoted "1"
        // also fails, because isNumber checks the primitive's stored type.
        if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isNumber()) {
            throw invalid(metadataLocation, field + " must be an integer");
        }
        try {
            // Going through BigDecimal with intValueExact accepts 1 and 1.0 but rejects 1.5 and
            // values outside int range instead of truncating them.
            return element.getAsBigDecimal().intValueExact();
        } catch (NumberFormatException | ArithmeticException exception) {
            throw invalid(metadataLocation, field + " must be an integer", exception);
        }
    }

    private static JsonObject optionalObject(JsonObject parent, String field, Wc3Id metadataLocation)
            throws IOException {
        JsonElement element = parent.get(field);
        // An absent field and an explicit JSON null are treated alike, as no object.
        if (element == null || element.isJsonNull()) {
            return null;
        }
        if (!element.isJsonObject()) {
            throw invalid(metadataLocation, field + " must be a JSON object");
        }
        return element.getAsJsonObject();
    }

    private static boolean optionalBoolean(
            JsonObject object,
            String field,
            boolean fallback,
            Wc3Id metadataLocation) throws IOException {
        JsonElement element = object.get(field);
        // Absent and null both yield the caller's fallback. The string "true" is rejected rather
        // than coerced.
        if (element == null || element.isJsonNull()) {
            return fallback;
        }
        if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isBoolean()) {
            throw invalid(metadataLocation, field + " must be a boolean");
        }
        return element.getAsBoolean();
    }

    /**
     * Builds the exception but does not throw it; each caller throws the result itself.
     */
    private static IOException invalid(Wc3Id metadataLocation, String reason) {
        return new IOException("Invalid " + metadataLocation + ": " + reason);
    }

    private static IOException invalid(Wc3Id metadataLocation, String reason, Exception cause) {
        return new IOException("Invalid " + metadataLocation + ": " + reason, cause);
    }
}
