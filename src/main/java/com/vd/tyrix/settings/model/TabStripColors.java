/*
 * Holds the four tab strip colors as hex strings, normalizes each one on construction, and
 * provides dark and light default sets.
 */
package com.vd.tyrix.settings.model;

public record TabStripColors(
        String backgroundHex,
        String foregroundHex,
        String selectionBackgroundHex,
        String borderColorHex
) {
    public static final String DEFAULT_DARK_BACKGROUND_HEX = "#1E1E1E";
    public static final String DEFAULT_DARK_FOREGROUND_HEX = "#F0F0F0";
    public static final String DEFAULT_DARK_SELECTION_BACKGROUND_HEX = "#0054CC";
    public static final String DEFAULT_DARK_BORDER_COLOR_HEX = "#424242";
    public static final String DEFAULT_LIGHT_BACKGROUND_HEX = "#F5F5F5";
    public static final String DEFAULT_LIGHT_FOREGROUND_HEX = "#1F1F1F";
    /**
     * The selection background is the same in both default sets; only background, foreground and
     * border differ between dark and light.
     */
    public static final String DEFAULT_LIGHT_SELECTION_BACKGROUND_HEX = "#0054CC";
    public static final String DEFAULT_LIGHT_BORDER_COLOR_HEX = "#D6D6D6";

    /**
     * Each component goes through ColorSettingsSupport.normalizeHex with the matching dark default
     * as the second argument. This holds even when lightDefaults builds the record.
     */
    public TabStripColors {
        backgroundHex = ColorSettingsSupport.normalizeHex(backgroundHex, DEFAULT_DARK_BACKGROUND_HEX);
        foregroundHex = ColorSettingsSupport.normalizeHex(foregroundHex, DEFAULT_DARK_FOREGROUND_HEX);
        selectionBackgroundHex = ColorSettingsSupport.normalizeHex(selectionBackgroundHex, DEFAULT_DARK_SELECTION_BACKGROUND_HEX);
        borderColorHex = ColorSettingsSupport.normalizeHex(borderColorHex, DEFAULT_DARK_BORDER_COLOR_HEX);
    }

    public static TabStripColors darkDefaults() {
        return new TabStripColors(
                DEFAULT_DARK_BACKGROUND_HEX,
                DEFAULT_DARK_FOREGROUND_HEX,
                DEFAULT_DARK_SELECTION_BACKGROUND_HEX,
                DEFAULT_DARK_BORDER_COLOR_HEX
        );
    }

    public static TabStripColors lightDefaults() {
        return new TabStripColors(
                DEFAULT_LIGHT_BACKGROUND_HEX,
                DEFAULT_LIGHT_FOREGROUND_HEX,
                DEFAULT_LIGHT_SELECTION_BACKGROUND_HEX,
                DEFAULT_LIGHT_BORDER_COLOR_HEX
        );
    }
}
