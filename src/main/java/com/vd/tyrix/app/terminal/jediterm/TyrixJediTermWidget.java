/*
 * Wraps the JediTerm widget so terminal settings can be swapped while a session runs.
 * applyTerminalSettings pushes new settings into the shared settings provider and moves the
 * emulator's current and default style from the old default colors to the new ones. It then
 * rewrites history and screen text that still carries the old default style. Last, it has the
 * panel made by createTerminalPanel reload its caret blink period and font.
 */
package com.vd.tyrix.app.terminal.jediterm;

import com.jediterm.terminal.TextStyle;
import com.jediterm.terminal.model.CharBuffer;
import com.jediterm.terminal.model.JediTerminal;
import com.jediterm.terminal.model.LinesBuffer;
import com.jediterm.terminal.model.StyleState;
import com.jediterm.terminal.model.TerminalLine;
import com.jediterm.terminal.model.TerminalLine.TextEntry;
import com.jediterm.terminal.model.TerminalTextBuffer;
import com.jediterm.terminal.ui.JediTermWidget;
import com.jediterm.terminal.ui.TerminalPanel;
import com.jediterm.terminal.ui.settings.SettingsProvider;
import com.vd.tyrix.settings.model.TerminalSettings;

import java.util.ArrayList;
import java.util.List;

final class TyrixJediTermWidget extends JediTermWidget {
    private final TyrixTerminalSettingsProvider settingsProvider;
    /**
     * Set by createTerminalPanel; while it is still null, applyTerminalSettings skips the panel
     * refresh.
     */
    private RefreshableTerminalPanel refreshablePanel;

    TyrixJediTermWidget(TyrixTerminalSettingsProvider settingsProvider) {
        super(settingsProvider);
        this.settingsProvider = settingsProvider;
    }

    void applyTerminalSettings(TerminalSettings settings) {
        // Read before update because the provider derives the default style from its current
        // settings, so the old style could not be obtained afterwards.
        TextStyle previousDefaultStyle = settingsProvider.getDefaultStyle();
        settingsProvider.update(settings);
        TextStyle updatedDefaultStyle = settingsProvider.getDefaultStyle();
        JediTerminal terminal = myTerminal;
        StyleState styleState = terminal.getStyleState();
        // Only a current style equal to the old default is switched, so colors or attributes set
        // by the running program stay in place.
        if (previousDefaultStyle.equals(styleState.getCurrent())) {
            styleState.setCurrent(updatedDefaultStyle);
        }
        styleState.setDefaultStyle(updatedDefaultStyle);
        refreshDefaultStyleInBuffer(getTerminalTextBuffer(), previousDefaultStyle, updatedDefaultStyle);
        if (refreshablePanel != null) {
            refreshablePanel.applyTerminalSettings(settingsProvider);
        }
    }

    private static void refreshDefaultStyleInBuffer(TerminalTextBuffer textBuffer, TextStyle previousDefaultStyle, TextStyle updatedDefaultStyle) {
        if (textBuffer == null || previousDefaultStyle == null || updatedDefaultStyle == null || previousDefaultStyle.equals(updatedDefaultStyle)) {
            return;
        }
        // Both history and screen lines are rewritten inside one modify call on the text buffer.
        textBuffer.modify(() -> {
            refreshDefaultStyleInLines(textBuffer.getHistoryBuffer(), previousDefaultStyle, updatedDefaultStyle);
            refreshDefaultStyleInLines(textBuffer.getScreenBuffer(), previousDefaultStyle, updatedDefaultStyle);
        });
    }

    private static void refreshDefaultStyleInLines(LinesBuffer linesBuffer, TextStyle previousDefaultStyle, TextStyle updatedDefaultStyle) {
        if (linesBuffer == null) {
            return;
        }
        for (TerminalLine line : linesBuffer) {
            refreshDefaultStyleInLine(line, previousDefaultStyle, updatedDefaultStyle);
        }
    }

    private static void refreshDefaultStyleInLine(TerminalLine line, TextStyle previousDefaultStyle, TextStyle updatedDefaultStyle) {
        if (line == null || line.isNulOrEmpty()) {
            return;
        }
        // Entries are copied first because clear below replaces the line's contents before they
        // are written back.
        List<TextEntry> entries = new ArrayList<>(line.getEntries());
        boolean usesPreviousDefaultStyle = entries.stream()
            .anyMatch(entry -> previousDefaultStyle.equals(entry.getStyle()));
        if (!usesPreviousDefaultStyle) {
            return;
        }
        // The wrap flag is saved here and restored after the rewrite, so the line's wrap state
        // survives the clear.
        boolean wrapped = line.isWrapped();
        line.clear(new TextEntry(updatedDefaultStyle, CharBuffer.EMPTY));
        // Entries are written back at running offsets: for "ab" in the old default followed by
        // "cde" in red, they go to columns 0 and 2, and "ab" now gets the new default style.
        int offset = 0;
        for (TextEntry entry : entries) {
            TextStyle style = previousDefaultStyle.equals(entry.getStyle()) ? updatedDefaultStyle : entry.getStyle();
            line.writeString(offset, entry.getText(), style);
            offset += entry.getLength();
        }
        line.setWrapped(wrapped);
    }

    @Override
    protected TerminalPanel createTerminalPanel(SettingsProvider settingsProvider, StyleState styleState, TerminalTextBuffer terminalTextBuffer) {
        refreshablePanel = new RefreshableTerminalPanel(settingsProvider, terminalTextBuffer, styleState);
        return refreshablePanel;
    }

    private static final class RefreshableTerminalPanel extends TerminalPanel {
        private RefreshableTerminalPanel(SettingsProvider settingsProvider, TerminalTextBuffer terminalTextBuffer, StyleState styleState) {
            super(settingsProvider, terminalTextBuffer, styleState);
        }

        /**
         * Re-reads the caret blink period, which is 0 when blinking is off, reloads the font and
         * resizes, then lays out and repaints.
         */
        private void applyTerminalSettings(TyrixTerminalSettingsProvider settingsProvider) {
            setBlinkingPeriod(settingsProvider.caretBlinkingMs());
            reinitFontAndResize();
            revalidate();
            repaint();
        }
    }
}
