/*
 * Holds the terminal's display and input preferences as an immutable record. Its compact
 * constructor repairs bad values instead of rejecting them, so each instance carries a usable
 * font, size, scrollback and color set. Callers build it through the full constructor, the
 * colorless overload, defaults() or the with-methods, and each of these paths passes through that
 * same repair step.
 */
package com.vd.tyrix.settings.model;

import com.vd.tyrix.platform.PlatformSupport;

public record TerminalSettings(
        String fontFamily,
        int fontSize,
        int scrollbackLines,
        boolean copyOnSelect,
        boolean pasteOnMiddleMouseClick,
        boolean audibleBell,
        boolean cursorBlinking,
        boolean altSendsEscape,
        boolean mouseReporting,
        TerminalColors colors
) {
    public static final String FALLBACK_FONT_FAMILY = "Monospaced";
    public static final int DEFAULT_FONT_SIZE = 13;
    public static final int DEFAULT_SCROLLBACK_LINES = 5000;
    public static final int MIN_FONT_SIZE = 8;
    public static final int MAX_FONT_SIZE = 36;
    public static final int MIN_SCROLLBACK_LINES = 100;
    public static final int MAX_SCROLLBACK_LINES = 200_000;

    /**
     * Out-of-range numbers fall back to the defaults rather than being clamped. A font size of 40
     * becomes 13, not 36, and 50 scrollback lines become 5000. A null or blank family takes the
     * platform default, and " Menlo " is stored as "Menlo".
     */
    public TerminalSettings {
        if (fontFamily == null || fontFamily.isBlank()) {
            fontFamily = defaultFontFamily();
        } else {
            fontFamily = fontFamily.trim();
        }
        if (fontSize < MIN_FONT_SIZE || fontSize > MAX_FONT_SIZE) {
            fontSize = DEFAULT_FONT_SIZE;
        }
        if (scrollbackLines < MIN_SCROLLBACK_LINES || scrollbackLines > MAX_SCROLLBACK_LINES) {
            scrollbackLines = DEFAULT_SCROLLBACK_LINES;
        }
        if (colors == null) {
            colors = TerminalColors.darkDefaults();
        }
    }

    /**
     * Overload for callers without colors; it always supplies the dark default palette.
     */
    public TerminalSettings(
            String fontFamily,
            int fontSize,
            int scrollbackLines,
            boolean copyOnSelect,
            boolean pasteOnMiddleMouseClick,
            boolean audibleBell,
            boolean cursorBlinking,
            boolean altSendsEscape,
            boolean mouseReporting
    ) {
        this(
                fontFamily,
                fontSize,
                scrollbackLines,
                copyOnSelect,
                pasteOnMiddleMouseClick,
                audibleBell,
                cursorBlinking,
                altSendsEscape,
                mouseReporting,
                TerminalColors.darkDefaults()
        );
    }

    /**
     * Only copy-on-select and middle-click paste start off; the bell, blinking, Alt-as-Escape and
     * mouse reporting start on.
     */
    public static TerminalSettings defaults() {
        return new TerminalSettings(
                defaultFontFamily(),
                DEFAULT_FONT_SIZE,
                DEFAULT_SCROLLBACK_LINES,
                false,
                false,
                true,
                true,
                true,
                true,
                TerminalColors.darkDefaults()
        );
    }

    /**
     * Passing null yields the dark default palette, because the compact constructor replaces a
     * null colors value.
     */
    public TerminalSettings withColors(TerminalColors newColors) {
        return new TerminalSettings(
                fontFamily,
                fontSize,
                scrollbackLines,
                copyOnSelect,
                pasteOnMiddleMouseClick,
                audibleBell,
                cursorBlinking,
                altSendsEscape,
                mouseReporting,
                newColors
        );
    }

    /**
     * An out-of-range size reverts to 13 rather than keeping the current size, and a blank family
     * reverts to the platform default.
     */
    public TerminalSettings withTypography(String newFontFamily, int newFontSize) {
        return new TerminalSettings(
                newFontFamily,
                newFontSize,
                scrollbackLines,
                copyOnSelect,
                pasteOnMiddleMouseClick,
                audibleBell,
                cursorBlinking,
                altSendsEscape,
                mouseReporting,
                colors
        );
    }

    /**
     * Checks Windows before macOS; any other platform gets Java's logical "Monospaced" font.
     */
    public static String defaultFontFamily() {
        if (PlatformSupport.isWindows()) {
            return "Consolas";
        }
        if (PlatformSupport.isMacOs()) {
            return "Menlo";
        }
        return FALLBACK_FONT_FAMILY;
    }
}
