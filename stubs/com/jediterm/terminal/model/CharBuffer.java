/*
 * Stand-in for JediTerm, which no registry serves: a small Swing terminal with only the classes
 * and members that com.vd.tyrix.app.terminal.jediterm uses, written from those callers.
 */
package com.jediterm.terminal.model;

/** An immutable run of characters. */
public final class CharBuffer {
    public static final CharBuffer EMPTY = new CharBuffer("");

    private final String text;

    public CharBuffer(String text) {
        this.text = text == null ? "" : text;
    }

    public int length() {
        return text.length();
    }

    @Override
    public String toString() {
        return text;
    }
}
