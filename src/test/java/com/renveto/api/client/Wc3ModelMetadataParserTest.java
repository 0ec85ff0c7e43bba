/*
 * Checks that metadata JSON maps onto Wc3ModelRenderOptions, that a null render object yields the
 * shared DEFAULT, and that every malformed input fails with an IOException whose message starts
 * with the resource location.
 */
package com.renveto.api.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renveto.mdx.Wc3Id;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class Wc3ModelMetadataParserTest {
    private static final Wc3Id LOCATION = Wc3Id.parse("renveto:models/fire.json");

    private static Wc3ModelRenderOptions parse(String json) throws IOException {
        return Wc3ModelMetadataParser.parse(LOCATION, json.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void generalFlagDefaultsMeshAndRibbonButNotParticlesOrForeground() throws IOException {
        // A format_version of 1.0 passes as 1, while 1.5 is rejected in the next test.
        assertEquals(new Wc3ModelRenderOptions(true, true, false, false, true), parse(
                "{\"format_version\": 1.0, \"render\": {\"translucent_as_alpha_test\": true,"
                        + " \"ribbon_translucent_as_alpha_test\": false, \"foreground_effect\": true}}"));
        // assertSame requires the DEFAULT instance itself, not just an equal record.
        assertSame(Wc3ModelRenderOptions.DEFAULT, parse("{\"format_version\": 1, \"render\": null}"));
    }

    @Test
    void rejectsMalformedMetadataNamingTheLocation() {
        // The cases are a non-object, unterminated JSON, a version given as a string, a fractional
        // version, an unsupported version, render not being an object, and a flag that is not a
        // boolean.
        for (String json : new String[] {"[]", "{", "{\"format_version\": \"1\"}", "{\"format_version\": 1.5}",
                "{\"format_version\": 2}", "{\"format_version\": 1, \"render\": 3}",
                "{\"format_version\": 1, \"render\": {\"foreground_effect\": 1}}"}) {
            IOException failure = assertThrows(IOException.class, () -> parse(json), json);
            assertTrue(failure.getMessage().startsWith("Invalid renveto:models/fire.json: "), failure.getMessage());
        }
    }
}
