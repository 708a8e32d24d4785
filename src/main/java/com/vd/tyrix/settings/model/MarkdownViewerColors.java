/*
 * Holds the ten colors of a Markdown viewer as hex strings: text, muted text, background, subtle
 * background, border, inline code background, links, and the scrollbar track, thumb and hovered
 * thumb. The dark and light constants feed darkDefaults and lightDefaults. The canonical
 * constructor normalizes every component through the private hex helper with the dark value as
 * fallback, the same scheme FilePanelColors uses.
 */
package com.vd.tyrix.settings.model;

public record MarkdownViewerColors(
        String backgroundHex,
        String foregroundHex,
        String mutedForegroundHex,
        String borderColorHex,
        String subtleBackgroundHex,
        String inlineCodeBackgroundHex,
        String linkHex,
        String scrollbarTrackHex,
        String scrollbarThumbHex,
        String scrollbarThumbHoverHex
) {
    /**
     * Dark defaults; they also serve as the constructor's fallbacks for both themes, since the
     * constructor does not know which theme is being built.
     */
    public static final String DEFAULT_DARK_BACKGROUND_HEX = "#0D1117";
    public static final String DEFAULT_DARK_FOREGROUND_HEX = "#E6EDF3";
    public static final String DEFAULT_DARK_MUTED_FOREGROUND_HEX = "#8B949E";
    public static final String DEFAULT_DARK_BORDER_COLOR_HEX = "#30363D";
    public static final String DEFAULT_DARK_SUBTLE_BACKGROUND_HEX = "#161B22";
    public static final String DEFAULT_DARK_INLINE_CODE_BACKGROUND_HEX = "#2A2F38";
    public static final String DEFAULT_DARK_LINK_HEX = "#2F81F7";
    /**
     * The scrollbar track equals the background and the thumb equals the border, so changing one
     * of a pair without the other changes how the scrollbar blends in.
     */
    public static final String DEFAULT_DARK_SCROLLBAR_TRACK_HEX = "#0D1117";
    public static final String DEFAULT_DARK_SCROLLBAR_THUMB_HEX = "#30363D";
    public static final String DEFAULT_DARK_SCROLLBAR_THUMB_HOVER_HEX = "#484F58";

    /**
     * Light defaults, used only through lightDefaults; here the scrollbar track again equals the
     * background.
     */
    public static final String DEFAULT_LIGHT_BACKGROUND_HEX = "#FFFFFF";
    public static final String DEFAULT_LIGHT_FOREGROUND_HEX = "#1F2328";
    public static final String DEFAULT_LIGHT_MUTED_FOREGROUND_HEX = "#656D76";
    public static final String DEFAULT_LIGHT_BORDER_COLOR_HEX = "#D0D7DE";
    public static final String DEFAULT_LIGHT_SUBTLE_BACKGROUND_HEX = "#F6F8FA";
    public static final String DEFAULT_LIGHT_INLINE_CODE_BACKGROUND_HEX = "#EFF1F3";
    public static final String DEFAULT_LIGHT_LINK_HEX = "#0969DA";
    public static final String DEFAULT_LIGHT_SCROLLBAR_TRACK_HEX = "#FFFFFF";
    public static final String DEFAULT_LIGHT_SCROLLBAR_THUMB_HEX = "#C9D1D9";
    public static final String DEFAULT_LIGHT_SCROLLBAR_THUMB_HOVER_HEX = "#8C959F";

    /**
     * Each component goes through hex with the dark default of the same role as fallback, so a
     * component added later needs its own line here.
     */
    public MarkdownViewerColors {
        backgroundHex = hex(backgroundHex, DEFAULT_DARK_BACKGROUND_HEX);
        foregroundHex = hex(foregroundHex, DEFAULT_DARK_FOREGROUND_HEX);
        mutedForegroundHex = hex(mutedForegroundHex, DEFAULT_DARK_MUTED_FOREGROUND_HEX);
        borderColorHex = hex(borderColorHex, DEFAULT_DARK_BORDER_COLOR_HEX);
        subtleBackgroundHex = hex(subtleBackgroundHex, DEFAULT_DARK_SUBTLE_BACKGROUND_HEX);
        inlineCodeBackgroundHex = hex(inlineCodeBackgroundHex, DEFAULT_DARK_INLINE_CODE_BACKGROUND_HEX);
        linkHex = hex(linkHex, DEFAULT_DARK_LINK_HEX);
        scrollbarTrackHex = hex(scrollbarTrackHex, DEFAULT_DARK_SCROLLBAR_TRACK_HEX);
        scrollbarThumbHex = hex(scrollbarThumbHex, DEFAULT_DARK_SCROLLBAR_THUMB_HEX);
        scrollbarThumbHoverHex = hex(scrollbarThumbHoverHex, DEFAULT_DARK_SCROLLBAR_THUMB_HOVER_HEX);
    }

    /**
     * Goes through the constructor, so the constants are normalized too.
     */
    public static MarkdownViewerColors darkDefaults() {
        return new MarkdownViewerColors(
                DEFAULT_DARK_BACKGROUND_HEX,
                DEFAULT_DARK_FOREGROUND_HEX,
                DEFAULT_DARK_MUTED_FOREGROUND_HEX,
                DEFAULT_DARK_BORDER_COLOR_HEX,
                DEFAULT_DARK_SUBTLE_BACKGROUND_HEX,
                DEFAULT_DARK_INLINE_CODE_BACKGROUND_HEX,
                DEFAULT_DARK_LINK_HEX,
                DEFAULT_DARK_SCROLLBAR_TRACK_HEX,
                DEFAULT_DARK_SCROLLBAR_THUMB_HEX,
                DEFAULT_DARK_SCROLLBAR_THUMB_HOVER_HEX
        );
    }

    /**
     * Builds the light set; each light value reaches normalizeHex paired with the dark default for
     * its role.
     */
    public static MarkdownViewerColors lightDefaults() {
        return new MarkdownViewerColors(
                DEFAULT_LIGHT_BACKGROUND_HEX,
                DEFAULT_LIGHT_FOREGROUND_HEX,
                DEFAULT_LIGHT_MUTED_FOREGROUND_HEX,
                DEFAULT_LIGHT_BORDER_COLOR_HEX,
                DEFAULT_LIGHT_SUBTLE_BACKGROUND_HEX,
                DEFAULT_LIGHT_INLINE_CODE_BACKGROUND_HEX,
                DEFAULT_LIGHT_LINK_HEX,
                DEFAULT_LIGHT_SCROLLBAR_TRACK_HEX,
                DEFAULT_LIGHT_SCROLLBAR_THUMB_HEX,
                DEFAULT_LIGHT_SCROLLBAR_THUMB_HOVER_HEX
        );
    }

    /**
     * Forwards both arguments unchanged to ColorSettingsSupport.normalizeHex and adds no logic of
     * its own.
     */
    private static String hex(String value, String fallback) {
        return ColorSettingsSupport.normalizeHex(value, fallback);
    }
}
