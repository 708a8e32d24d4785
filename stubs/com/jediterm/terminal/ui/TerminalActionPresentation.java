/*
 * Stand-in for JediTerm, which no registry serves: a small Swing terminal with only the classes
 * and members that com.vd.tyrix.app.terminal.jediterm uses, written from those callers.
 */
package com.jediterm.terminal.ui;

import java.util.List;

import javax.swing.KeyStroke;

/** A terminal action's menu label and the keys that run it. */
public final class TerminalActionPresentation {
    private final String name;
    private final List<KeyStroke> keyStrokes;

    public TerminalActionPresentation(String name, List<KeyStroke> keyStrokes) {
        this.name = name;
        this.keyStrokes = List.copyOf(keyStrokes);
    }

    public String getName() {
        return name;
    }

    public List<KeyStroke> getKeyStrokes() {
        return keyStrokes;
    }
}
