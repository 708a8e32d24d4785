/*
 * Stand-in for JediTerm, which no registry serves: a small Swing terminal with only the classes
 * and members that com.vd.tyrix.app.terminal.jediterm uses, written from those callers.
 */
package com.jediterm.terminal;

import java.util.Objects;

/** A colour of the text: a fixed RGB value or an index into the 256-colour palette. */
public final class TerminalColor {
    private final int index;
    private final com.jediterm.core.Color rgb;
    private final int rgbValue;

    private TerminalColor(int index, com.jediterm.core.Color rgb, int rgbValue) {
        this.index = index;
        this.rgb = rgb;
        this.rgbValue = rgbValue;
    }

    public static TerminalColor rgb(int red, int green, int blue) {
        return new TerminalColor(-1, new com.jediterm.core.Color(red, green, blue), red << 16 | green << 8 | blue);
    }

    /** Palette colour 0 to 255: 16 ANSI colours, a 6x6x6 cube, then 24 greys. */
    public static TerminalColor index(int index) {
        return new TerminalColor(index, null, 0);
    }

    /** The palette index, or -1 for an RGB colour. */
    public int getColorIndex() {
        return index;
    }

    /** The RGB value; null for a palette colour. */
    public com.jediterm.core.Color toColor() {
        return rgb;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof TerminalColor color && color.index == index && color.rgbValue == rgbValue;
    }

    @Override
    public int hashCode() {
        return Objects.hash(index, rgbValue);
    }
}
