/*
 * Pins down the contract of SimpleJsonParser.parse. Objects come back as maps that keep key order,
 * arrays as lists, and numbers as BigDecimal. Anything other than exactly one well-formed value,
 * including null input, raises IllegalArgumentException.
 */
package com.vd.tyrix.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class SimpleJsonParserTest {

    @Test
    void readsManifestShapedDocumentIntoMapsListsAndBigDecimals() {
        Object parsed = SimpleJsonParser.parse("""
                { "schemaVersion": 1, "version": "2.0.1", "beta": false, "notes": null,
                  "artifacts": [ { "size": 1.5e3, "offset": -0.25, "name": "a\\"b\\\\c\\u00e9\\n" } ] }
                """);

        Map<?, ?> root = (Map<?, ?>) parsed;
        // The key order must match the text, so the returned map has to preserve insertion order.
        assertEquals(List.of("schemaVersion", "version", "beta", "notes", "artifacts"), List.copyOf(root.keySet()));
        // BigDecimal.equals also compares scale, so 1 must parse with scale zero.
        assertEquals(new BigDecimal("1"), root.get("schemaVersion"));
        assertEquals(Boolean.FALSE, root.get("beta"));
        assertTrue(root.containsKey("notes"));
        assertNull(root.get("notes"));
        Map<?, ?> artifact = (Map<?, ?>) ((List<?>) root.get("artifacts")).getFirst();
        // 1.5e3 is checked through longValueExact because its scale differs from that of a plain
        // 1500.
        assertEquals(1500L, ((BigDecimal) artifact.get("size")).longValueExact());
        assertEquals(new BigDecimal("-0.25"), artifact.get("offset"));
        assertEquals("a\"b\\c\u00e9\n", artifact.get("name"));
    }

    @Test
    void rejectsTextThatIsNotExactlyOneJsonValue() {
        for (String invalid : new String[]{
                "", "   ", "{", "{\"a\":1,}", "[1 2]", "{\"a\" 1}", "{a:1}", "01", "1.", "-", "\"open",
                "\"bad\\x\"", "\"tab\there\"", "tru", "{} {}", "TYRIX-LICENSE-v1.abc"}) {
            assertThrows(IllegalArgumentException.class, () -> SimpleJsonParser.parse(invalid), invalid);
        }
        assertThrows(IllegalArgumentException.class, () -> SimpleJsonParser.parse(null));
    }
}
