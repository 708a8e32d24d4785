/*
 * Keeps every editor color as a normalized six-digit hex string and builds full palettes from a
 * few base colors. The compact constructor repairs each field on its own. automaticFor parses the
 * base colors into AWT Color values, decides light or dark from the background's luminance, blends
 * surface shades and picks one of two fixed token palettes. defaults, darkDefaults, lightDefaults
 * and the AppearanceSettings overload all feed that same derivation.
 */
package com.vd.tyrix.settings.model;

import java.awt.Color;
import java.util.Locale;

/**
 * User-configurable colors for the built-in editor surface and syntax tokens.
 */
public record EditorColorSettings(
        String backgroundHex,
        String foregroundHex,
        String caretForegroundHex,
        String selectionBackgroundHex,
        String selectionForegroundHex,
        String currentLineBackgroundHex,
        String gutterBackgroundHex,
        String gutterForegroundHex,
        String gutterCurrentLineForegroundHex,
        String gutterBorderHex,
        String markAllBackgroundHex,
        String markOccurrenceBackgroundHex,
        String matchedBracketBackgroundHex,
        String matchedBracketBorderHex,
        String tabLineHex,
        String hyperlinkHex,
        String tokenCommentHex,
        String tokenKeywordHex,
        String tokenFunctionHex,
        String tokenStringHex,
        String tokenNumberHex,
        String tokenTypeHex,
        String tokenVariableHex,
        String tokenAnnotationHex,
        String tokenRegexHex,
        String tokenPreprocessorHex,
        String tokenMarkupHex,
        String tokenErrorHex) {

    /**
     * darkDefaults and lightDefaults derive their palettes from these background and foreground
     * pairs.
     */
    public static final String DEFAULT_DARK_BACKGROUND_HEX = "#181818";
    public static final String DEFAULT_DARK_FOREGROUND_HEX = "#F0F0F0";
    public static final String DEFAULT_LIGHT_BACKGROUND_HEX = "#FFFFFF";
    public static final String DEFAULT_LIGHT_FOREGROUND_HEX = "#1F2328";

    /**
     * Each field becomes its normalized value or a fallback. Order matters: the caret,
     * current-line and gutter fallbacks read backgroundHex and foregroundHex after those were
     * normalized, so even an invalid background still yields valid derived fields.
     */
    public EditorColorSettings {
        backgroundHex = normalizeHex(backgroundHex, DEFAULT_DARK_BACKGROUND_HEX);
        foregroundHex = normalizeHex(foregroundHex, DEFAULT_DARK_FOREGROUND_HEX);
        caretForegroundHex = normalizeHex(caretForegroundHex, foregroundHex);
        selectionBackgroundHex = normalizeHex(selectionBackgroundHex, "#0054CC");
        selectionForegroundHex = normalizeHex(selectionForegroundHex, "#FFFFFF");
        currentLineBackgroundHex = normalizeHex(currentLineBackgroundHex, backgroundHex);
        gutterBackgroundHex = normalizeHex(gutterBackgroundHex, backgroundHex);
        gutterForegroundHex = normalizeHex(gutterForegroundHex, foregroundHex);
        gutterCurrentLineForegroundHex = normalizeHex(gutterCurrentLineForegroundHex, foregroundHex);
        gutterBorderHex = normalizeHex(gutterBorderHex, "#424242");
        markAllBackgroundHex = normalizeHex(markAllBackgroundHex, "#6D5B24");
        markOccurrenceBackgroundHex = normalizeHex(markOccurrenceBackgroundHex, "#12335F");
        matchedBracketBackgroundHex = normalizeHex(matchedBracketBackgroundHex, "#123A73");
        matchedBracketBorderHex = normalizeHex(matchedBracketBorderHex, "#0054CC");
        tabLineHex = normalizeHex(tabLineHex, "#383838");
        hyperlinkHex = normalizeHex(hyperlinkHex, "#79C0FF");
        tokenCommentHex = normalizeHex(tokenCommentHex, "#8B949E");
        tokenKeywordHex = normalizeHex(tokenKeywordHex, "#79C0FF");
        tokenFunctionHex = normalizeHex(tokenFunctionHex, "#D2A8FF");
        tokenStringHex = normalizeHex(tokenStringHex, "#A5D6FF");
        tokenNumberHex = normalizeHex(tokenNumberHex, "#79C0FF");
        tokenTypeHex = normalizeHex(tokenTypeHex, "#7EE787");
        tokenVariableHex = normalizeHex(tokenVariableHex, "#FFA657");
        tokenAnnotationHex = normalizeHex(tokenAnnotationHex, "#FF7B72");
        tokenRegexHex = normalizeHex(tokenRegexHex, "#F2CC60");
        tokenPreprocessorHex = normalizeHex(tokenPreprocessorHex, "#FF7B72");
        tokenMarkupHex = normalizeHex(tokenMarkupHex, "#7EE787");
        tokenErrorHex = normalizeHex(tokenErrorHex, "#FFA198");
    }

    /**
     * A null argument falls back to AppearanceSettings.defaults(). The palette is then derived
     * from the file panel's background, foreground, explicit selection, current-row and border
     * colors.
     */
    public static EditorColorSettings automaticFor(AppearanceSettings appearanceSettings) {
        AppearanceSettings sanitized = appearanceSettings == null ? AppearanceSettings.defaults() : appearanceSettings;
        FilePanelColors colors = sanitized.filePanelColors();
        return automaticFor(
                colors.backgroundHex(),
                colors.foregroundHex(),
                colors.explicitSelectionBackgroundHex(),
                colors.explicitSelectionForegroundHex(),
                colors.currentRowBackgroundHex(),
                colors.borderColorHex());
    }

    public static EditorColorSettings defaults() {
        return darkDefaults();
    }

    public static EditorColorSettings darkDefaults() {
        return automaticFor(
                DEFAULT_DARK_BACKGROUND_HEX,
                DEFAULT_DARK_FOREGROUND_HEX,
                "#0054CC",
                "#FFFFFF",
                "#0054CC",
                "#424242");
    }

    public static EditorColorSettings lightDefaults() {
        return automaticFor(
                DEFAULT_LIGHT_BACKGROUND_HEX,
                DEFAULT_LIGHT_FOREGROUND_HEX,
                "#0054CC",
                "#FFFFFF",
                "#0054CC",
                "#E6E6E6");
    }

    public static EditorColorSettings automaticFor(
            String backgroundHex,
            String foregroundHex,
            String selectionBackgroundHex,
            String selectionForegroundHex,
            String currentRowBackgroundHex,
            String borderHex) {
        // Only the background has a fixed fallback. The foreground and border fallbacks depend on
        // whether the parsed background is dark, so an unreadable foreground on white becomes the
        // light default.
        Color background = parse(backgroundHex, Color.decode(DEFAULT_DARK_BACKGROUND_HEX));
        Color foreground = parse(foregroundHex, isDark(background) ? Color.decode(DEFAULT_DARK_FOREGROUND_HEX) : Color.decode(DEFAULT_LIGHT_FOREGROUND_HEX));
        Color selectionBackground = parse(selectionBackgroundHex, Color.decode("#0054CC"));
        Color selectionForeground = parse(selectionForegroundHex, Color.WHITE);
        Color currentRowBackground = parse(currentRowBackgroundHex, Color.decode("#0054CC"));
        Color border = parse(borderHex, isDark(background) ? Color.decode("#424242") : Color.decode("#E6E6E6"));
        // Every light/dark choice below uses this flag. The caret and gutter current-line
        // foreground copy the foreground, and the matched-bracket border copies the current-row
        // color.
        boolean dark = isDark(background);
        // Arguments follow the record component order. For darkDefaults (background 24,24,24 and
        // foreground 240,240,240), the current line is 24*0.92+240*0.08=41.28, giving #292929. The
        // gutter background at 0.04 is 32.64, giving #212121. The gutter foreground is
        // 240*0.55+24*0.45=142.8, giving #8F8F8F. The tab line at 0.18 is 62.88, giving #3F3F3F.
        return new EditorColorSettings(
                hex(background),
                hex(foreground),
                hex(foreground),
                hex(selectionBackground),
                hex(selectionForeground),
                hex(blend(background, foreground, dark ? 0.08 : 0.05)),
                hex(blend(background, foreground, dark ? 0.04 : 0.03)),
                hex(blend(foreground, background, 0.45)),
                hex(foreground),
                hex(border),
                hex(blend(background, new Color(242, 201, 76), dark ? 0.38 : 0.24)),
                hex(blend(background, currentRowBackground, dark ? 0.36 : 0.22)),
                hex(blend(background, currentRowBackground, dark ? 0.42 : 0.20)),
                hex(currentRowBackground),
                hex(blend(background, foreground, dark ? 0.18 : 0.12)),
                dark ? "#79C0FF" : "#0969DA",
                dark ? "#8B949E" : "#6A737D",
                dark ? "#79C0FF" : "#0969DA",
                dark ? "#D2A8FF" : "#8250DF",
                dark ? "#A5D6FF" : "#0A3069",
                dark ? "#79C0FF" : "#0550AE",
                dark ? "#7EE787" : "#116329",
                dark ? "#FFA657" : "#953800",
                dark ? "#FF7B72" : "#CF222E",
                dark ? "#F2CC60" : "#7D4E00",
                dark ? "#FF7B72" : "#CF222E",
                dark ? "#7EE787" : "#116329",
                dark ? "#FFA198" : "#D1242F");
    }

    /**
     * Null or blank input gives the fallback. Otherwise the value is trimmed, given a leading '#'
     * if it lacks one, upper-cased, and must then be '#' plus exactly six hex digits. Example:
     * "79c0ff" becomes "#79C0FF", while "#abc" falls back. The fallback itself is returned without
     * checks.
     */
    private static String normalizeHex(String value, String fallback) {
        String effective = value == null || value.isBlank() ? fallback : value.trim();
        String normalized = effective.startsWith("#") ? effective.toUpperCase(Locale.ROOT) : ("#" + effective).toUpperCase(Locale.ROOT);
        return normalized.matches("^#[0-9A-F]{6}$") ? normalized : fallback;
    }

    /**
     * Passing the fallback's own hex to normalizeHex makes invalid text decode to the fallback
     * color. A NumberFormatException from Color.decode also returns the fallback.
     */
    private static Color parse(String value, Color fallback) {
        try {
            return Color.decode(normalizeHex(value, hex(fallback)));
        } catch (NumberFormatException ex) {
            return fallback;
        }
    }

    /**
     * Alpha is dropped; only red, green and blue are written, as two upper-case hex digits each.
     */
    private static String hex(Color color) {
        return String.format("#%02X%02X%02X", color.getRed(), color.getGreen(), color.getBlue());
    }

    /**
     * Interpolates each channel linearly. An amount of 0 returns base, 1 returns overlay, and
     * values outside that range are clamped first. Each channel is rounded and kept within 0..255.
     */
    private static Color blend(Color base, Color overlay, double amount) {
        double safeAmount = Math.max(0.0, Math.min(1.0, amount));
        int red = clamp((int) Math.round(base.getRed() * (1.0 - safeAmount) + overlay.getRed() * safeAmount));
        int green = clamp((int) Math.round(base.getGreen() * (1.0 - safeAmount) + overlay.getGreen() * safeAmount));
        int blue = clamp((int) Math.round(base.getBlue() * (1.0 - safeAmount) + overlay.getBlue() * safeAmount));
        return new Color(red, green, blue);
    }

    /**
     * With this cut-off mid-grey counts as dark: #808080 has a luminance of about 0.22.
     */
    private static boolean isDark(Color color) {
        return relativeLuminance(color) < 0.42;
    }

    /**
     * Weighted sum of the linearized channels, running from 0 for black to 1 for white. For
     * example, #181818 gives about 0.009.
     */
    private static double relativeLuminance(Color color) {
        double red = linear(color.getRed() / 255.0);
        double green = linear(color.getGreen() / 255.0);
        double blue = linear(color.getBlue() / 255.0);
        return 0.2126 * red + 0.7152 * green + 0.0722 * blue;
    }

    /**
     * Turns an sRGB channel in 0..1 into linear light: a straight division up to 0.03928, a 2.4
     * power curve above it.
     */
    private static double linear(double value) {
        return value <= 0.03928 ? value / 12.92 : Math.pow((value + 0.055) / 1.055, 2.4);
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }
}
