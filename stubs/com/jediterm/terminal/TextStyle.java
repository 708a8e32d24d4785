/*
 * Stand-in for JediTerm, which no registry serves: a small Swing terminal with only the classes
 * and members that com.vd.tyrix.app.terminal.jediterm uses, written from those callers.
 */
package com.jediterm.terminal;

import java.util.Objects;

/**
 * How text is drawn: foreground and background (null for the terminal's defaults), bold and
 * inverse. Immutable; styles compare by value.
 */
public final class TextStyle {
    private final TerminalColor foreground;
    private final TerminalColor background;
    private final boolean bold;
    private final boolean inverse;

    public TextStyle(TerminalColor foreground, TerminalColor background) {
        this(foreground, background, false, false);
    }

    private TextStyle(TerminalColor foreground, TerminalColor background, boolean bold, boolean inverse) {
        this.foreground = foreground;
        this.background = background;
        this.bold = bold;
        this.inverse = inverse;
    }

    public TerminalColor getForeground() {
        return foreground;
    }

    public TerminalColor getBackground() {
        return background;
    }

    public boolean isBold() {
        return bold;
    }

    public boolean isInverse() {
        return inverse;
    }

    public TextStyle withForeground(TerminalColor color) {
        return new TextStyle(color, background, bold, inverse);
    }

    public TextStyle withBackground(TerminalColor color) {
        return new TextStyle(foreground, color, bold, inverse);
    }

    public TextStyle withBold(boolean newBold) {
        return new TextStyle(foreground, background, newBold, inverse);
    }

    public TextStyle withInverse(boolean newInverse) {
        return new TextStyle(foreground, background, bold, newInverse);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof TextStyle style
                && Objects.equals(style.foreground, foreground)
                && Objects.equals(style.background, background)
                && style.bold == bold
                && style.inverse == inverse;
    }

    @Override
    public int hashCode() {
        return Objects.hash(foreground, background, bold, inverse);
    }
}
