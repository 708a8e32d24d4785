/*
 * Holds a terminal color scheme as hex strings: background, foreground, cursor, selection and
 * hyperlink colors, plus the sixteen ANSI palette colors. The compact constructor passes every
 * component through ColorSettingsSupport.normalizeHex. darkDefaults and lightDefaults supply
 * complete schemes. ansiColorHexes returns the sixteen palette entries in a fixed order for code
 * that looks them up by index.
 */
package com.vd.tyrix.settings.model;

import java.util.List;

public record TerminalColors(
        String backgroundHex,
        String foregroundHex,
        String cursorHex,
        String selectionBackgroundHex,
        String selectionForegroundHex,
        String hyperlinkHex,
        String blackHex,
        String redHex,
        String greenHex,
        String yellowHex,
        String blueHex,
        String magentaHex,
        String cyanHex,
        String whiteHex,
        String brightBlackHex,
        String brightRedHex,
        String brightGreenHex,
        String brightYellowHex,
        String brightBlueHex,
        String brightMagentaHex,
        String brightCyanHex,
        String brightWhiteHex
) {
    /**
     * Only the six non-palette colors have named constants. The sixteen ANSI defaults are written
     * as literals in the constructor and in both default factories.
     */
    public static final String DEFAULT_DARK_BACKGROUND_HEX = "#000000";
    public static final String DEFAULT_DARK_FOREGROUND_HEX = "#FFFFFF";
    public static final String DEFAULT_DARK_CURSOR_HEX = "#FFFFFF";
    public static final String DEFAULT_DARK_SELECTION_BACKGROUND_HEX = "#264F78";
    public static final String DEFAULT_DARK_SELECTION_FOREGROUND_HEX = "#FFFFFF";
    public static final String DEFAULT_DARK_HYPERLINK_HEX = "#58A6FF";
    public static final String DEFAULT_LIGHT_BACKGROUND_HEX = "#FFFFFF";
    public static final String DEFAULT_LIGHT_FOREGROUND_HEX = "#1F1F1F";
    public static final String DEFAULT_LIGHT_CURSOR_HEX = "#1F1F1F";
    public static final String DEFAULT_LIGHT_SELECTION_BACKGROUND_HEX = "#BBD7FF";
    public static final String DEFAULT_LIGHT_SELECTION_FOREGROUND_HEX = "#000000";
    public static final String DEFAULT_LIGHT_HYPERLINK_HEX = "#0969DA";

    /**
     * Every component is normalized against a dark-scheme default, even when lightDefaults builds
     * the record. The ANSI fallbacks here repeat the literals in darkDefaults, so changing a dark
     * palette value means editing both places to keep them equal.
     */
    public TerminalColors {
        backgroundHex = ColorSettingsSupport.normalizeHex(backgroundHex, DEFAULT_DARK_BACKGROUND_HEX);
        foregroundHex = ColorSettingsSupport.normalizeHex(foregroundHex, DEFAULT_DARK_FOREGROUND_HEX);
        cursorHex = ColorSettingsSupport.normalizeHex(cursorHex, DEFAULT_DARK_CURSOR_HEX);
        selectionBackgroundHex = ColorSettingsSupport.normalizeHex(selectionBackgroundHex, DEFAULT_DARK_SELECTION_BACKGROUND_HEX);
        selectionForegroundHex = ColorSettingsSupport.normalizeHex(selectionForegroundHex, DEFAULT_DARK_SELECTION_FOREGROUND_HEX);
        hyperlinkHex = ColorSettingsSupport.normalizeHex(hyperlinkHex, DEFAULT_DARK_HYPERLINK_HEX);
        blackHex = ColorSettingsSupport.normalizeHex(blackHex, "#000000");
        redHex = ColorSettingsSupport.normalizeHex(redHex, "#CD3131");
        greenHex = ColorSettingsSupport.normalizeHex(greenHex, "#0DBC79");
        yellowHex = ColorSettingsSupport.normalizeHex(yellowHex, "#E5E510");
        blueHex = ColorSettingsSupport.normalizeHex(blueHex, "#2472C8");
        magentaHex = ColorSettingsSupport.normalizeHex(magentaHex, "#BC3FBC");
        cyanHex = ColorSettingsSupport.normalizeHex(cyanHex, "#11A8CD");
        whiteHex = ColorSettingsSupport.normalizeHex(whiteHex, "#E5E5E5");
        brightBlackHex = ColorSettingsSupport.normalizeHex(brightBlackHex, "#666666");
        brightRedHex = ColorSettingsSupport.normalizeHex(brightRedHex, "#F14C4C");
        brightGreenHex = ColorSettingsSupport.normalizeHex(brightGreenHex, "#23D18B");
        brightYellowHex = ColorSettingsSupport.normalizeHex(brightYellowHex, "#F5F543");
        brightBlueHex = ColorSettingsSupport.normalizeHex(brightBlueHex, "#3B8EEA");
        brightMagentaHex = ColorSettingsSupport.normalizeHex(brightMagentaHex, "#D670D6");
        brightCyanHex = ColorSettingsSupport.normalizeHex(brightCyanHex, "#29B8DB");
        brightWhiteHex = ColorSettingsSupport.normalizeHex(brightWhiteHex, "#FFFFFF");
    }

    public static TerminalColors darkDefaults() {
        return new TerminalColors(
                DEFAULT_DARK_BACKGROUND_HEX,
                DEFAULT_DARK_FOREGROUND_HEX,
                DEFAULT_DARK_CURSOR_HEX,
                DEFAULT_DARK_SELECTION_BACKGROUND_HEX,
                DEFAULT_DARK_SELECTION_FOREGROUND_HEX,
                DEFAULT_DARK_HYPERLINK_HEX,
                "#000000",
                "#CD3131",
                "#0DBC79",
                "#E5E510",
                "#2472C8",
                "#BC3FBC",
                "#11A8CD",
                "#E5E5E5",
                "#666666",
                "#F14C4C",
                "#23D18B",
                "#F5F543",
                "#3B8EEA",
                "#D670D6",
                "#29B8DB",
                "#FFFFFF"
        );
    }

    /**
     * The light palette differs from the dark one in most ANSI entries, such as green, yellow and
     * white. Black, red and brightBlack are the same in both.
     */
    public static TerminalColors lightDefaults() {
        return new TerminalColors(
                DEFAULT_LIGHT_BACKGROUND_HEX,
                DEFAULT_LIGHT_FOREGROUND_HEX,
                DEFAULT_LIGHT_CURSOR_HEX,
                DEFAULT_LIGHT_SELECTION_BACKGROUND_HEX,
                DEFAULT_LIGHT_SELECTION_FOREGROUND_HEX,
                DEFAULT_LIGHT_HYPERLINK_HEX,
                "#000000",
                "#CD3131",
                "#008000",
                "#795E26",
                "#0451A5",
                "#BC05BC",
                "#0598BC",
                "#555555",
                "#666666",
                "#CD3131",
                "#14CE14",
                "#B5BA00",
                "#0451A5",
                "#BC05BC",
                "#0598BC",
                "#A5A5A5"
        );
    }

    /**
     * Indexes 0 to 7 are black, red, green, yellow, blue, magenta, cyan and white, and 8 to 15 are
     * the bright variants in the same order. The returned list is immutable.
     */
    public List<String> ansiColorHexes() {
        return List.of(
                blackHex, redHex, greenHex, yellowHex,
                blueHex, magentaHex, cyanHex, whiteHex,
                brightBlackHex, brightRedHex, brightGreenHex, brightYellowHex,
                brightBlueHex, brightMagentaHex, brightCyanHex, brightWhiteHex
        );
    }
}
