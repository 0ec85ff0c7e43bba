/*
 * Checks Wc3Id parsing, its default namespace and ordering, and Wc3Log placeholder formatting and
 * routing to an installed sink.
 */
package com.renveto.mdx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class Wc3IdAndLogTest {
    @Test
    void parsesIdsWithTheDefaultNamespaceAndRejectsBadCharacters() {
        // An id without a colon gets the minecraft namespace.
        assertEquals(Wc3Id.of("minecraft", "stone"), Wc3Id.parse("stone"));
        Wc3Id model = Wc3Id.parse("renveto:models/fire.mdx");
        assertEquals("renveto", model.namespace());
        assertEquals("models/fire.mdx", model.path());
        // Two colons, an uppercase letter and an empty path all throw, while tryParse returns null
        // for bad input and for null.
        assertThrows(IllegalArgumentException.class, () -> Wc3Id.parse("a:b:c"));
        assertThrows(IllegalArgumentException.class, () -> Wc3Id.parse("Stone"));
        assertThrows(IllegalArgumentException.class, () -> Wc3Id.parse("x:"));
        assertNull(Wc3Id.tryParse("bad/ns:path"));
        assertNull(Wc3Id.tryParse(null));
        // Ordering compares the namespace first, so "a:z" sorts before "b:a".
        assertTrue(Wc3Id.parse("a:z").compareTo(Wc3Id.parse("b:a")) < 0);
    }

    @Test
    void formatsPlaceholdersAndRoutesToTheInstalledSink() {
        // A placeholder with no argument stays literal as {}; the next two lines show that extra
        // arguments are dropped and a null pattern becomes "null".
        assertEquals("a 1 {}", Wc3Log.format("a {} {}", 1));
        assertEquals("x null y", Wc3Log.format("x {} y", (Object) null));
        assertEquals("a 1", Wc3Log.format("a {}", 1, 2));
        assertEquals("null", Wc3Log.format(null));
        List<String> seen = new ArrayList<>();
        Wc3Log.setSink(new Wc3Log.Sink() {
            @Override
            public void info(String message) {
                seen.add("info " + message);
            }

            @Override
            public void warn(String message) {
                seen.add("warn " + message);
            }

            @Override
            public void error(String message, Throwable cause) {
                seen.add("error " + message + " " + cause);
            }
        });
        try {
            Wc3Log.warn("model {} missing", "x");
            // The throwable is passed on as the cause instead of filling the placeholder, so the
            // logged message keeps a literal {}.
            Wc3Log.error("failed {}", new IllegalStateException("boom"));
        } finally {
            // The recording sink is removed in finally, so a failing assert cannot leave it
            // installed for other tests.
            Wc3Log.setSink(null);
        }
        assertEquals(List.of("warn model x missing", "error failed {} java.lang.IllegalStateException: boom"), seen);
    }
}
