/*
 * Stand-in for JediTerm, which no registry serves: a small Swing terminal with only the classes
 * and members that com.vd.tyrix.app.terminal.jediterm uses, written from those callers.
 */
package com.jediterm.terminal.emulator;

import com.jediterm.core.Color;
import com.jediterm.terminal.TerminalColor;

/**
 * Resolves terminal colours: the 16 ANSI colours come from the subclass, indexes 16 to 231 are
 * the 6x6x6 colour cube and 232 to 255 a grey ramp.
 */
public abstract class ColorPalette {
    protected abstract Color getForegroundByColorIndex(int colorIndex);

    protected abstract Color getBackgroundByColorIndex(int colorIndex);

    public java.awt.Color getForeground(TerminalColor color) {
        return resolve(color, true);
    }

    public java.awt.Color getBackground(TerminalColor color) {
        return resolve(color, false);
    }

    private java.awt.Color resolve(TerminalColor color, boolean foreground) {
        int index = color.getColorIndex();
        if (index < 0) {
            return color.toColor().toAwtColor();
        }
        if (index < 16) {
            return (foreground ? getForegroundByColorIndex(index) : getBackgroundByColorIndex(index)).toAwtColor();
        }
        if (index < 232) {
            int cube = index - 16;
            return new java.awt.Color(cubeLevel(cube / 36), cubeLevel(cube / 6 % 6), cubeLevel(cube % 6));
        }
        int grey = 8 + (Math.min(index, 255) - 232) * 10;
        return new java.awt.Color(grey, grey, grey);
    }

    private static int cubeLevel(int step) {
        return step == 0 ? 0 : 55 + step * 40;
    }
}
