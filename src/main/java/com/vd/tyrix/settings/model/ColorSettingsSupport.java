package com.vd.tyrix.settings.model;

import java.util.Locale;

/**
 * Shared normalization of the colour settings records' "#RRGGBB" strings.
 */
final class ColorSettingsSupport {

    private ColorSettingsSupport() {
    }

    /**
     * Accepts six hex digits with or without '#' and in any case, so " 1a2b3c" becomes "#1A2B3C".
     * Null, blank or anything else gives the fallback, which is returned unchecked.
     */
    static String normalizeHex(String value, String fallback) {
        if (value == null || value.isBlank()) {
            return fallback;
        }
        String trimmed = value.trim();
        String normalized = (trimmed.startsWith("#") ? trimmed : "#" + trimmed).toUpperCase(Locale.ROOT);
        return normalized.matches("#[0-9A-F]{6}") ? normalized : fallback;
    }
}
