/*
 * Stand-in for JediTerm, which no registry serves: a small Swing terminal with only the classes
 * and members that com.vd.tyrix.app.terminal.jediterm uses, written from those callers.
 */
package com.jediterm.terminal.ui.settings;

import com.jediterm.terminal.TerminalColor;
import com.jediterm.terminal.TextStyle;
import com.jediterm.terminal.emulator.ColorPalette;
import com.jediterm.terminal.ui.TerminalActionPresentation;

import java.awt.Font;

/** What a terminal widget asks about its look and behaviour. */
public interface SettingsProvider {
    TerminalActionPresentation getOpenUrlActionPresentation();

    TerminalActionPresentation getCopyActionPresentation();

    TerminalActionPresentation getPasteActionPresentation();

    TerminalActionPresentation getClearBufferActionPresentation();

    TerminalActionPresentation getPageUpActionPresentation();

    TerminalActionPresentation getPageDownActionPresentation();

    TerminalActionPresentation getLineUpActionPresentation();

    TerminalActionPresentation getLineDownActionPresentation();

    TerminalActionPresentation getFindActionPresentation();

    TerminalActionPresentation getSelectAllActionPresentation();

    TextStyle getDefaultStyle();

    TerminalColor getDefaultForeground();

    TerminalColor getDefaultBackground();

    TextStyle getHyperlinkColor();

    TextStyle getSelectionColor();

    ColorPalette getTerminalColorPalette();

    Font getTerminalFont();

    float getTerminalFontSize();

    /** Lines kept in the scrollback history. */
    int getBufferMaxLinesCount();

    boolean copyOnSelect();

    boolean pasteOnMiddleMouseClick();

    boolean audibleBell();

    /** The cursor's blink period in milliseconds; 0 keeps it steady. */
    int caretBlinkingMs();

    boolean altSendsEscape();

    boolean enableMouseReporting();
}
