/*
 * normalizeHex accepts six hex digits, with or without a leading '#' and with surrounding spaces,
 * and returns them uppercased behind '#'. Three-digit shorthand, a non-hex digit and null all
 * yield the given fallback.
 */
package com.vd.tyrix.settings.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ColorSettingsSupportTest {

    @Test
    void normalizesSixDigitHexAndFallsBackOnAnythingElse() {
        assertEquals("#1A2B3C", ColorSettingsSupport.normalizeHex(" 1a2b3c ", "#000000"));
        assertEquals("#ABCDEF", ColorSettingsSupport.normalizeHex("#abcdef", "#000000"));
        assertEquals("#000000", ColorSettingsSupport.normalizeHex("abc", "#000000"));
        assertEquals("#000000", ColorSettingsSupport.normalizeHex("#12345G", "#000000"));
        assertEquals("#000000", ColorSettingsSupport.normalizeHex(null, "#000000"));
    }
}
