/*
 * Holds the fourteen colors of a file panel as hex strings: the main area, border, explicit
 * selection, current row, header, path bar and status bar. Two sets of public constants give the
 * dark and light defaults, and darkDefaults and lightDefaults build a record from them. The
 * canonical constructor passes each component through ColorSettingsSupport.normalizeHex with a
 * dark default as fallback, so every instance, including one built from stored values, goes
 * through the same normalization.
 */
package com.vd.tyrix.settings.model;

public record FilePanelColors(
        String backgroundHex,
        String foregroundHex,
        String borderColorHex,
        String explicitSelectionBackgroundHex,
        String explicitSelectionForegroundHex,
        String currentRowBackgroundHex,
        String currentRowForegroundHex,
        String headerSeparatorColorHex,
        String headerBackgroundHex,
        String headerForegroundHex,
        String pathBarBackgroundHex,
        String pathBarForegroundHex,
        String statusBarBackgroundHex,
        String statusBarForegroundHex
) {
    /**
     * Dark theme defaults; they are also the constructor's fallbacks, so changing one here changes
     * what a missing value becomes in either theme.
     */
    public static final String DEFAULT_DARK_BACKGROUND_HEX = "#181818";
    public static final String DEFAULT_DARK_FOREGROUND_HEX = "#F0F0F0";
    public static final String DEFAULT_DARK_BORDER_COLOR_HEX = "#424242";
    /**
     * Explicit selection and current row share the same values, so the two states look alike
     * unless they are set apart.
     */
    public static final String DEFAULT_DARK_EXPLICIT_SELECTION_BACKGROUND_HEX = "#0054CC";
    public static final String DEFAULT_DARK_EXPLICIT_SELECTION_FOREGROUND_HEX = "#FFFFFF";
    public static final String DEFAULT_DARK_CURRENT_ROW_BACKGROUND_HEX = "#0054CC";
    public static final String DEFAULT_DARK_CURRENT_ROW_FOREGROUND_HEX = "#FFFFFF";
    /**
     * The header separator repeats the border value, and the header, path bar and status bar below
     * share one background and one foreground.
     */
    public static final String DEFAULT_DARK_HEADER_SEPARATOR_COLOR_HEX = "#424242";
    public static final String DEFAULT_DARK_HEADER_BACKGROUND_HEX = "#1E1E1E";
    public static final String DEFAULT_DARK_HEADER_FOREGROUND_HEX = "#F0F0F0";
    public static final String DEFAULT_DARK_PATH_BAR_BACKGROUND_HEX = "#1E1E1E";
    public static final String DEFAULT_DARK_PATH_BAR_FOREGROUND_HEX = "#F0F0F0";
    public static final String DEFAULT_DARK_STATUS_BAR_BACKGROUND_HEX = "#1E1E1E";
    public static final String DEFAULT_DARK_STATUS_BAR_FOREGROUND_HEX = "#F0F0F0";

    /**
     * Light theme defaults; only lightDefaults uses them, and the constructor never falls back to
     * them.
     */
    public static final String DEFAULT_LIGHT_BACKGROUND_HEX = "#FFFFFF";
    public static final String DEFAULT_LIGHT_FOREGROUND_HEX = "#1F1F1F";
    public static final String DEFAULT_LIGHT_BORDER_COLOR_HEX = "#E6E6E6";
    /**
     * Selection and current-row colors are identical here too, and these four equal their dark
     * counterparts.
     */
    public static final String DEFAULT_LIGHT_EXPLICIT_SELECTION_BACKGROUND_HEX = "#0054CC";
    public static final String DEFAULT_LIGHT_EXPLICIT_SELECTION_FOREGROUND_HEX = "#FFFFFF";
    public static final String DEFAULT_LIGHT_CURRENT_ROW_BACKGROUND_HEX = "#0054CC";
    public static final String DEFAULT_LIGHT_CURRENT_ROW_FOREGROUND_HEX = "#FFFFFF";
    /**
     * The separator equals the border, and the header, path bar and status bar again share one
     * background and one foreground.
     */
    public static final String DEFAULT_LIGHT_HEADER_SEPARATOR_COLOR_HEX = "#E6E6E6";
    public static final String DEFAULT_LIGHT_HEADER_BACKGROUND_HEX = "#F5F5F5";
    public static final String DEFAULT_LIGHT_HEADER_FOREGROUND_HEX = "#1F1F1F";
    public static final String DEFAULT_LIGHT_PATH_BAR_BACKGROUND_HEX = "#F5F5F5";
    public static final String DEFAULT_LIGHT_PATH_BAR_FOREGROUND_HEX = "#1F1F1F";
    public static final String DEFAULT_LIGHT_STATUS_BAR_BACKGROUND_HEX = "#F5F5F5";
    public static final String DEFAULT_LIGHT_STATUS_BAR_FOREGROUND_HEX = "#1F1F1F";

    /**
     * Every component is replaced by the result of normalizeHex, with the dark default of the same
     * role as second argument; a newly added component needs its own line here or it is stored
     * unnormalized.
     */
    public FilePanelColors {
        backgroundHex = ColorSettingsSupport.normalizeHex(backgroundHex, DEFAULT_DARK_BACKGROUND_HEX);
        foregroundHex = ColorSettingsSupport.normalizeHex(foregroundHex, DEFAULT_DARK_FOREGROUND_HEX);
        borderColorHex = ColorSettingsSupport.normalizeHex(borderColorHex, DEFAULT_DARK_BORDER_COLOR_HEX);
        explicitSelectionBackgroundHex = ColorSettingsSupport.normalizeHex(
                explicitSelectionBackgroundHex,
                DEFAULT_DARK_EXPLICIT_SELECTION_BACKGROUND_HEX);
        explicitSelectionForegroundHex = ColorSettingsSupport.normalizeHex(
                explicitSelectionForegroundHex,
                DEFAULT_DARK_EXPLICIT_SELECTION_FOREGROUND_HEX);
        currentRowBackgroundHex = ColorSettingsSupport.normalizeHex(
                currentRowBackgroundHex,
                DEFAULT_DARK_CURRENT_ROW_BACKGROUND_HEX);
        currentRowForegroundHex = ColorSettingsSupport.normalizeHex(
                currentRowForegroundHex,
                DEFAULT_DARK_CURRENT_ROW_FOREGROUND_HEX);
        headerSeparatorColorHex = ColorSettingsSupport.normalizeHex(
                headerSeparatorColorHex,
                DEFAULT_DARK_HEADER_SEPARATOR_COLOR_HEX);
        // Header, path bar and status bar follow the same pattern, each with its own dark default
        // as fallback.
        headerBackgroundHex = ColorSettingsSupport.normalizeHex(
                headerBackgroundHex,
                DEFAULT_DARK_HEADER_BACKGROUND_HEX);
        headerForegroundHex = ColorSettingsSupport.normalizeHex(
                headerForegroundHex,
                DEFAULT_DARK_HEADER_FOREGROUND_HEX);
        pathBarBackgroundHex = ColorSettingsSupport.normalizeHex(
                pathBarBackgroundHex,
                DEFAULT_DARK_PATH_BAR_BACKGROUND_HEX);
        pathBarForegroundHex = ColorSettingsSupport.normalizeHex(
                pathBarForegroundHex,
                DEFAULT_DARK_PATH_BAR_FOREGROUND_HEX);
        statusBarBackgroundHex = ColorSettingsSupport.normalizeHex(
                statusBarBackgroundHex,
                DEFAULT_DARK_STATUS_BAR_BACKGROUND_HEX);
        statusBarForegroundHex = ColorSettingsSupport.normalizeHex(
                statusBarForegroundHex,
                DEFAULT_DARK_STATUS_BAR_FOREGROUND_HEX);
    }

    /**
     * Passes the dark constants through the constructor, so they are normalized like any other
     * input.
     */
    public static FilePanelColors darkDefaults() {
        return new FilePanelColors(
                DEFAULT_DARK_BACKGROUND_HEX,
                DEFAULT_DARK_FOREGROUND_HEX,
                DEFAULT_DARK_BORDER_COLOR_HEX,
                DEFAULT_DARK_EXPLICIT_SELECTION_BACKGROUND_HEX,
                DEFAULT_DARK_EXPLICIT_SELECTION_FOREGROUND_HEX,
                DEFAULT_DARK_CURRENT_ROW_BACKGROUND_HEX,
                DEFAULT_DARK_CURRENT_ROW_FOREGROUND_HEX,
                DEFAULT_DARK_HEADER_SEPARATOR_COLOR_HEX,
                DEFAULT_DARK_HEADER_BACKGROUND_HEX,
                DEFAULT_DARK_HEADER_FOREGROUND_HEX,
                DEFAULT_DARK_PATH_BAR_BACKGROUND_HEX,
                DEFAULT_DARK_PATH_BAR_FOREGROUND_HEX,
                DEFAULT_DARK_STATUS_BAR_BACKGROUND_HEX,
                DEFAULT_DARK_STATUS_BAR_FOREGROUND_HEX
        );
    }

    /**
     * Builds the light set through the same constructor; each light value is handed to
     * normalizeHex together with the dark default for its role.
     */
    public static FilePanelColors lightDefaults() {
        return new FilePanelColors(
                DEFAULT_LIGHT_BACKGROUND_HEX,
                DEFAULT_LIGHT_FOREGROUND_HEX,
                DEFAULT_LIGHT_BORDER_COLOR_HEX,
                DEFAULT_LIGHT_EXPLICIT_SELECTION_BACKGROUND_HEX,
                DEFAULT_LIGHT_EXPLICIT_SELECTION_FOREGROUND_HEX,
                DEFAULT_LIGHT_CURRENT_ROW_BACKGROUND_HEX,
                DEFAULT_LIGHT_CURRENT_ROW_FOREGROUND_HEX,
                DEFAULT_LIGHT_HEADER_SEPARATOR_COLOR_HEX,
                DEFAULT_LIGHT_HEADER_BACKGROUND_HEX,
                DEFAULT_LIGHT_HEADER_FOREGROUND_HEX,
                DEFAULT_LIGHT_PATH_BAR_BACKGROUND_HEX,
                DEFAULT_LIGHT_PATH_BAR_FOREGROUND_HEX,
                DEFAULT_LIGHT_STATUS_BAR_BACKGROUND_HEX,
                DEFAULT_LIGHT_STATUS_BAR_FOREGROUND_HEX
        );
    }
}
