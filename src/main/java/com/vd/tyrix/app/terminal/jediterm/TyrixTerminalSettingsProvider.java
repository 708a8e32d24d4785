/*
 * Supplies JediTerm with colors, fonts and behavior flags from the application's TerminalSettings,
 * and with translated names for the built-in terminal actions. The settings object sits in a
 * volatile field that update replaces as a whole, and every getter reads it again, so callers get
 * new values on their next call. Hex color strings from the settings become JediTerm's two color
 * types through the color and coreColor helpers.
 */
package com.vd.tyrix.app.terminal.jediterm;

import com.jediterm.core.Color;
import com.jediterm.terminal.TerminalColor;
import com.jediterm.terminal.TextStyle;
import com.jediterm.terminal.emulator.ColorPalette;
import com.jediterm.terminal.ui.settings.DefaultSettingsProvider;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.settings.model.TerminalSettings;

import java.util.List;

final class TyrixTerminalSettingsProvider extends DefaultSettingsProvider {
    /**
     * Never null: both the constructor and update substitute TerminalSettings.defaults() for a
     * null argument.
     */
    private volatile TerminalSettings settings;

    TyrixTerminalSettingsProvider() {
        this(TerminalSettings.defaults());
    }

    TyrixTerminalSettingsProvider(TerminalSettings settings) {
        this.settings = settings == null ? TerminalSettings.defaults() : settings;
    }

    void update(TerminalSettings settings) {
        this.settings = settings == null ? TerminalSettings.defaults() : settings;
    }

    @Override
    public com.jediterm.terminal.ui.TerminalActionPresentation getOpenUrlActionPresentation() {
        return localized("terminal.action.open_url", super.getOpenUrlActionPresentation());
    }

    @Override
    public com.jediterm.terminal.ui.TerminalActionPresentation getCopyActionPresentation() {
        return localized("terminal.action.copy", super.getCopyActionPresentation());
    }

    @Override
    public com.jediterm.terminal.ui.TerminalActionPresentation getPasteActionPresentation() {
        return localized("terminal.action.paste", super.getPasteActionPresentation());
    }

    @Override
    public com.jediterm.terminal.ui.TerminalActionPresentation getClearBufferActionPresentation() {
        return localized("terminal.action.clear_buffer", super.getClearBufferActionPresentation());
    }

    @Override
    public com.jediterm.terminal.ui.TerminalActionPresentation getPageUpActionPresentation() {
        return localized("terminal.action.page_up", super.getPageUpActionPresentation());
    }

    @Override
    public com.jediterm.terminal.ui.TerminalActionPresentation getPageDownActionPresentation() {
        return localized("terminal.action.page_down", super.getPageDownActionPresentation());
    }

    @Override
    public com.jediterm.terminal.ui.TerminalActionPresentation getLineUpActionPresentation() {
        return localized("terminal.action.line_up", super.getLineUpActionPresentation());
    }

    @Override
    public com.jediterm.terminal.ui.TerminalActionPresentation getLineDownActionPresentation() {
        return localized("terminal.action.line_down", super.getLineDownActionPresentation());
    }

    @Override
    public com.jediterm.terminal.ui.TerminalActionPresentation getFindActionPresentation() {
        return localized("terminal.action.find", super.getFindActionPresentation());
    }

    @Override
    public com.jediterm.terminal.ui.TerminalActionPresentation getSelectAllActionPresentation() {
        return localized("terminal.action.select_all", super.getSelectAllActionPresentation());
    }

    @Override
    public TextStyle getDefaultStyle() {
        // A new TextStyle is built on each call from the current foreground and background, so a
        // style obtained before update still holds the old colors; the widget compares such styles
        // with equals.
        return new TextStyle(defaultForeground(), defaultBackground());
    }

    @Override
    public TerminalColor getDefaultForeground() {
        return defaultForeground();
    }

    @Override
    public TerminalColor getDefaultBackground() {
        return defaultBackground();
    }

    @Override
    public TextStyle getHyperlinkColor() {
        // Only the link foreground comes from settings; the background is the terminal's default
        // background.
        return new TextStyle(color(settings.colors().hyperlinkHex()), defaultBackground());
    }

    @Override
    public TextStyle getSelectionColor() {
        return new TextStyle(
            color(settings.colors().selectionForegroundHex()),
            color(settings.colors().selectionBackgroundHex())
        );
    }

    @Override
    public ColorPalette getTerminalColorPalette() {
        // The color list is captured when the palette is created, so a palette obtained earlier
        // keeps its colors after update.
        List<String> ansiColors = settings.colors().ansiColorHexes();
        return new ColorPalette() {
            @Override
            protected Color getForegroundByColorIndex(int colorIndex) {
                // floorMod wraps any index into the list: with 16 colors, index 17 gives entry 1
                // and index -1 gives entry 15; an empty list makes floorMod throw
                // ArithmeticException.
                return coreColor(ansiColors.get(Math.floorMod(colorIndex, ansiColors.size())));
            }

            @Override
            protected Color getBackgroundByColorIndex(int colorIndex) {
                // Background lookups use the same ANSI list as foreground lookups.
                return getForegroundByColorIndex(colorIndex);
            }
        };
    }

    @Override
    public java.awt.Font getTerminalFont() {
        return new java.awt.Font(settings.fontFamily(), java.awt.Font.PLAIN, settings.fontSize());
    }

    @Override
    public float getTerminalFontSize() {
        return settings.fontSize();
    }

    @Override
    public int getBufferMaxLinesCount() {
        return settings.scrollbackLines();
    }

    @Override
    public boolean copyOnSelect() {
        return settings.copyOnSelect();
    }

    @Override
    public boolean pasteOnMiddleMouseClick() {
        return settings.pasteOnMiddleMouseClick();
    }

    @Override
    public boolean audibleBell() {
        return settings.audibleBell();
    }

    @Override
    public int caretBlinkingMs() {
        // Returns 0 when cursor blinking is off and the superclass's default period otherwise.
        return settings.cursorBlinking() ? super.caretBlinkingMs() : 0;
    }

    @Override
    public boolean altSendsEscape() {
        return settings.altSendsEscape();
    }

    @Override
    public boolean enableMouseReporting() {
        return settings.mouseReporting();
    }

    private static com.jediterm.terminal.ui.TerminalActionPresentation localized(String key, com.jediterm.terminal.ui.TerminalActionPresentation fallback) {
        // Keeps the default key strokes and replaces only the displayed name with the translation
        // for the key.
        return new com.jediterm.terminal.ui.TerminalActionPresentation(I18n.tr(key), fallback.getKeyStrokes());
    }

    private TerminalColor defaultForeground() {
        return color(settings.colors().foregroundHex());
    }

    private TerminalColor defaultBackground() {
        return color(settings.colors().backgroundHex());
    }

    private static TerminalColor color(String hex) {
        // Color.decode parses the string as an integer and accepts forms such as "#RRGGBB" or a
        // "0x" prefix; it throws NumberFormatException on text it cannot parse, and no alpha is
        // carried over.
        java.awt.Color color = java.awt.Color.decode(hex);
        return TerminalColor.rgb(color.getRed(), color.getGreen(), color.getBlue());
    }

    private static Color coreColor(String hex) {
        // Same decoding as color, but produces the core Color type that the palette returns.
        java.awt.Color color = java.awt.Color.decode(hex);
        return new Color(color.getRed(), color.getGreen(), color.getBlue());
    }
}
