/*
 * Holds the single background color of the file panel divider as a hex string; the constructor
 * normalizes it with the dark default as fallback, and the two factories supply the dark and light
 * values.
 */
package com.vd.tyrix.settings.model;

public record FilePanelDividerColors(String backgroundHex) {
    public static final String DEFAULT_DARK_BACKGROUND_HEX = "#1E1E1E";
    public static final String DEFAULT_LIGHT_BACKGROUND_HEX = "#F5F5F5";

    public FilePanelDividerColors {
        backgroundHex = ColorSettingsSupport.normalizeHex(backgroundHex, DEFAULT_DARK_BACKGROUND_HEX);
    }

    public static FilePanelDividerColors darkDefaults() {
        return new FilePanelDividerColors(DEFAULT_DARK_BACKGROUND_HEX);
    }

    public static FilePanelDividerColors lightDefaults() {
        return new FilePanelDividerColors(DEFAULT_LIGHT_BACKGROUND_HEX);
    }
}
