package com.vd.txeditor;

import com.vd.tyrix.settings.model.TerminalSettings;

/**
 * Editor preferences: font, tab width and word wrap. Values out of range are reset to the
 * default rather than clamped, like the other tool settings.
 */
public record EditorSettings(String fontFamily, int fontSize, int tabSize, boolean wordWrap) {
    private static final int DEFAULT_FONT_SIZE = 13;
    private static final int MIN_FONT_SIZE = 8;
    private static final int MAX_FONT_SIZE = 48;
    private static final int DEFAULT_TAB_SIZE = 4;
    private static final int MIN_TAB_SIZE = 1;
    private static final int MAX_TAB_SIZE = 16;

    public EditorSettings {
        fontFamily = fontFamily == null || fontFamily.isBlank() ? defaultFontFamily() : fontFamily.trim();
        if (fontSize < MIN_FONT_SIZE || fontSize > MAX_FONT_SIZE) {
            fontSize = DEFAULT_FONT_SIZE;
        }
        if (tabSize < MIN_TAB_SIZE || tabSize > MAX_TAB_SIZE) {
            tabSize = DEFAULT_TAB_SIZE;
        }
    }

    public static EditorSettings defaults() {
        return new EditorSettings(defaultFontFamily(), DEFAULT_FONT_SIZE, DEFAULT_TAB_SIZE, false);
    }

    /**
     * The terminal's default monospaced family, so the editor, the viewer and the terminal start
     * with the same font.
     */
    public static String defaultFontFamily() {
        return TerminalSettings.defaultFontFamily();
    }

    public EditorSettings withTypography(String newFontFamily, int newFontSize) {
        return new EditorSettings(newFontFamily, newFontSize, tabSize, wordWrap);
    }
}
