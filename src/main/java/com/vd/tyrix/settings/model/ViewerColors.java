/*
 * Holds the twelve viewer colour strings as an immutable record and passes every component of
 * every instance through ColorSettingsSupport.normalizeHex, with the matching dark-theme constant
 * as the fallback argument. Two complete presets, darkDefaults and lightDefaults, are built from
 * the constant table. A nine-argument constructor serves callers that supply no spectrum LED
 * colours. Every construction path ends in the canonical constructor, so the normalisation step
 * runs however an instance is made.
 */
package com.vd.tyrix.settings.model;

/**
 * Component order here is the positional order every constructor call in this file must follow, so
 * adding a colour means extending the canonical constructor, both presets and the nine-argument
 * form together.
 */
public record ViewerColors(
        String backgroundHex,
        String foregroundHex,
        String selectionBackgroundHex,
        String selectionForegroundHex,
        String searchResultBackgroundHex,
        String toolbarBackgroundHex,
        String toolbarForegroundHex,
        String footerBackgroundHex,
        String footerForegroundHex,
        String spectrumNormalLedHex,
        String spectrumWarningLedHex,
        String spectrumPeakLedHex) {

    /**
     * The dark values play two roles: they make up the darkDefaults preset and they are the
     * fallback passed for each field in the compact constructor below, so changing one shifts
     * both.
     */
    public static final String DEFAULT_DARK_BACKGROUND_HEX = "#181818";
    public static final String DEFAULT_DARK_FOREGROUND_HEX = "#F0F0F0";
    public static final String DEFAULT_DARK_SELECTION_BACKGROUND_HEX = "#0054CC";
    public static final String DEFAULT_DARK_SELECTION_FOREGROUND_HEX = "#FFFFFF";
    public static final String DEFAULT_DARK_SEARCH_RESULT_BACKGROUND_HEX = "#6D5B24";
    public static final String DEFAULT_DARK_TOOLBAR_BACKGROUND_HEX = "#242424";
    public static final String DEFAULT_DARK_TOOLBAR_FOREGROUND_HEX = "#F0F0F0";
    public static final String DEFAULT_DARK_FOOTER_BACKGROUND_HEX = "#242424";
    public static final String DEFAULT_DARK_FOOTER_FOREGROUND_HEX = "#B8B8B8";
    public static final String DEFAULT_DARK_SPECTRUM_NORMAL_LED_HEX = "#22C55E";
    public static final String DEFAULT_DARK_SPECTRUM_WARNING_LED_HEX = "#FACC15";
    public static final String DEFAULT_DARK_SPECTRUM_PEAK_LED_HEX = "#EF4444";
    /**
     * The light values are read only by lightDefaults; the three spectrum LED strings and both
     * selection strings are identical to their dark counterparts.
     */
    public static final String DEFAULT_LIGHT_BACKGROUND_HEX = "#FFFFFF";
    public static final String DEFAULT_LIGHT_FOREGROUND_HEX = "#1F1F1F";
    public static final String DEFAULT_LIGHT_SELECTION_BACKGROUND_HEX = "#0054CC";
    public static final String DEFAULT_LIGHT_SELECTION_FOREGROUND_HEX = "#FFFFFF";
    public static final String DEFAULT_LIGHT_SEARCH_RESULT_BACKGROUND_HEX = "#FFF2A8";
    public static final String DEFAULT_LIGHT_TOOLBAR_BACKGROUND_HEX = "#F5F5F5";
    public static final String DEFAULT_LIGHT_TOOLBAR_FOREGROUND_HEX = "#1F1F1F";
    public static final String DEFAULT_LIGHT_FOOTER_BACKGROUND_HEX = "#F5F5F5";
    public static final String DEFAULT_LIGHT_FOOTER_FOREGROUND_HEX = "#5F6368";
    public static final String DEFAULT_LIGHT_SPECTRUM_NORMAL_LED_HEX = "#22C55E";
    public static final String DEFAULT_LIGHT_SPECTRUM_WARNING_LED_HEX = "#FACC15";
    public static final String DEFAULT_LIGHT_SPECTRUM_PEAK_LED_HEX = "#EF4444";

    /**
     * Keeps the nine-colour form working by filling the three spectrum LED slots with the dark
     * defaults; the light LED constants hold the same strings, so the result does not depend on
     * which theme the caller meant.
     */
    public ViewerColors(String backgroundHex,
                        String foregroundHex,
                        String selectionBackgroundHex,
                        String selectionForegroundHex,
                        String searchResultBackgroundHex,
                        String toolbarBackgroundHex,
                        String toolbarForegroundHex,
                        String footerBackgroundHex,
                        String footerForegroundHex) {
        this(backgroundHex,
                foregroundHex,
                selectionBackgroundHex,
                selectionForegroundHex,
                searchResultBackgroundHex,
                toolbarBackgroundHex,
                toolbarForegroundHex,
                footerBackgroundHex,
                footerForegroundHex,
                DEFAULT_DARK_SPECTRUM_NORMAL_LED_HEX,
                DEFAULT_DARK_SPECTRUM_WARNING_LED_HEX,
                DEFAULT_DARK_SPECTRUM_PEAK_LED_HEX);
    }

    /**
     * Each field is replaced by normalizeHex(value, darkDefault), and the fallback is always the
     * dark constant, even when the instance comes from the light preset, so whatever normalizeHex
     * substitutes for a light colour is taken from the dark table.
     */
    public ViewerColors {
        backgroundHex = ColorSettingsSupport.normalizeHex(backgroundHex, DEFAULT_DARK_BACKGROUND_HEX);
        foregroundHex = ColorSettingsSupport.normalizeHex(foregroundHex, DEFAULT_DARK_FOREGROUND_HEX);
        selectionBackgroundHex = ColorSettingsSupport.normalizeHex(selectionBackgroundHex, DEFAULT_DARK_SELECTION_BACKGROUND_HEX);
        selectionForegroundHex = ColorSettingsSupport.normalizeHex(selectionForegroundHex, DEFAULT_DARK_SELECTION_FOREGROUND_HEX);
        searchResultBackgroundHex = ColorSettingsSupport.normalizeHex(searchResultBackgroundHex, DEFAULT_DARK_SEARCH_RESULT_BACKGROUND_HEX);
        toolbarBackgroundHex = ColorSettingsSupport.normalizeHex(toolbarBackgroundHex, DEFAULT_DARK_TOOLBAR_BACKGROUND_HEX);
        toolbarForegroundHex = ColorSettingsSupport.normalizeHex(toolbarForegroundHex, DEFAULT_DARK_TOOLBAR_FOREGROUND_HEX);
        footerBackgroundHex = ColorSettingsSupport.normalizeHex(footerBackgroundHex, DEFAULT_DARK_FOOTER_BACKGROUND_HEX);
        footerForegroundHex = ColorSettingsSupport.normalizeHex(footerForegroundHex, DEFAULT_DARK_FOOTER_FOREGROUND_HEX);
        spectrumNormalLedHex = ColorSettingsSupport.normalizeHex(spectrumNormalLedHex, DEFAULT_DARK_SPECTRUM_NORMAL_LED_HEX);
        spectrumWarningLedHex = ColorSettingsSupport.normalizeHex(spectrumWarningLedHex, DEFAULT_DARK_SPECTRUM_WARNING_LED_HEX);
        spectrumPeakLedHex = ColorSettingsSupport.normalizeHex(spectrumPeakLedHex, DEFAULT_DARK_SPECTRUM_PEAK_LED_HEX);
    }

    /**
     * Passes all twelve dark constants, so each normalizeHex call receives the same string as both
     * value and fallback.
     */
    public static ViewerColors darkDefaults() {
        return new ViewerColors(DEFAULT_DARK_BACKGROUND_HEX,
                DEFAULT_DARK_FOREGROUND_HEX,
                DEFAULT_DARK_SELECTION_BACKGROUND_HEX,
                DEFAULT_DARK_SELECTION_FOREGROUND_HEX,
                DEFAULT_DARK_SEARCH_RESULT_BACKGROUND_HEX,
                DEFAULT_DARK_TOOLBAR_BACKGROUND_HEX,
                DEFAULT_DARK_TOOLBAR_FOREGROUND_HEX,
                DEFAULT_DARK_FOOTER_BACKGROUND_HEX,
                DEFAULT_DARK_FOOTER_FOREGROUND_HEX,
                DEFAULT_DARK_SPECTRUM_NORMAL_LED_HEX,
                DEFAULT_DARK_SPECTRUM_WARNING_LED_HEX,
                DEFAULT_DARK_SPECTRUM_PEAK_LED_HEX);
    }

    /**
     * Passes the light constants explicitly, but the fields are still normalised against dark
     * fallbacks, as the compact constructor does for any input.
     */
    public static ViewerColors lightDefaults() {
        return new ViewerColors(DEFAULT_LIGHT_BACKGROUND_HEX,
                DEFAULT_LIGHT_FOREGROUND_HEX,
                DEFAULT_LIGHT_SELECTION_BACKGROUND_HEX,
                DEFAULT_LIGHT_SELECTION_FOREGROUND_HEX,
                DEFAULT_LIGHT_SEARCH_RESULT_BACKGROUND_HEX,
                DEFAULT_LIGHT_TOOLBAR_BACKGROUND_HEX,
                DEFAULT_LIGHT_TOOLBAR_FOREGROUND_HEX,
                DEFAULT_LIGHT_FOOTER_BACKGROUND_HEX,
                DEFAULT_LIGHT_FOOTER_FOREGROUND_HEX,
                DEFAULT_LIGHT_SPECTRUM_NORMAL_LED_HEX,
                DEFAULT_LIGHT_SPECTRUM_WARNING_LED_HEX,
                DEFAULT_LIGHT_SPECTRUM_PEAK_LED_HEX);
    }
}
