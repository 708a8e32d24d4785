/*
 * Holds three hex colours (background, foreground and separator) with dark and light presets. The
 * compact constructor normalizes each one through ColorSettingsSupport.normalizeHex, paired with
 * its dark constant, even when lightDefaults builds the light set.
 */
package com.vd.tyrix.settings.model;

public record ChromeColors(
        String backgroundHex,
        String foregroundHex,
        String separatorHex
) {

    /**
     * The dark background #2A2A2A differs from the ApplicationColors dark panel value #242424. The
     * dark separator below matches that record's dark border, #424242.
     */
    public static final String DEFAULT_DARK_BACKGROUND_HEX = "#2A2A2A";

    public static final String DEFAULT_DARK_FOREGROUND_HEX = "#F0F0F0";

    public static final String DEFAULT_DARK_SEPARATOR_HEX = "#424242";

    public static final String DEFAULT_LIGHT_BACKGROUND_HEX = "#F5F5F5";

    public static final String DEFAULT_LIGHT_FOREGROUND_HEX = "#1F1F1F";

    public static final String DEFAULT_LIGHT_SEPARATOR_HEX = "#E6E6E6";

    public ChromeColors {
        backgroundHex = ColorSettingsSupport.normalizeHex(backgroundHex, DEFAULT_DARK_BACKGROUND_HEX);
        foregroundHex = ColorSettingsSupport.normalizeHex(foregroundHex, DEFAULT_DARK_FOREGROUND_HEX);
        separatorHex = ColorSettingsSupport.normalizeHex(separatorHex, DEFAULT_DARK_SEPARATOR_HEX);
    }

    public static ChromeColors darkDefaults() {
        return new ChromeColors(
                DEFAULT_DARK_BACKGROUND_HEX,
                DEFAULT_DARK_FOREGROUND_HEX,
                DEFAULT_DARK_SEPARATOR_HEX
        );
    }

    /**
     * Each light value is passed to normalizeHex with the dark constant for the same slot as its
     * second argument.
     */
    public static ChromeColors lightDefaults() {
        return new ChromeColors(
                DEFAULT_LIGHT_BACKGROUND_HEX,
                DEFAULT_LIGHT_FOREGROUND_HEX,
                DEFAULT_LIGHT_SEPARATOR_HEX
        );
    }
}
