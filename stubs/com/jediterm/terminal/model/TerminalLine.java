/*
 * Stand-in for JediTerm, which no registry serves: a small Swing terminal with only the classes
 * and members that com.vd.tyrix.app.terminal.jediterm uses, written from those callers.
 */
package com.jediterm.terminal.model;

import com.jediterm.terminal.TextStyle;

import java.util.ArrayList;
import java.util.List;

/**
 * One line of cells, each a character with its style. A cell with no style is a blank in the
 * terminal's default style. A wrapped line continues on the next one.
 */
public final class TerminalLine {
    private final StringBuilder text = new StringBuilder();
    private final List<TextStyle> styles = new ArrayList<>();
    private boolean wrapped;

    public boolean isNulOrEmpty() {
        return text.isEmpty();
    }

    public boolean isWrapped() {
        return wrapped;
    }

    public void setWrapped(boolean wrapped) {
        this.wrapped = wrapped;
    }

    public int length() {
        return text.length();
    }

    public char charAt(int column) {
        return column < text.length() ? text.charAt(column) : ' ';
    }

    /** Null for a default blank. */
    public TextStyle styleAt(int column) {
        return column < styles.size() ? styles.get(column) : null;
    }

    /** The line as runs of equally styled text, left to right. */
    public List<TextEntry> getEntries() {
        List<TextEntry> entries = new ArrayList<>();
        int start = 0;
        for (int column = 1; column <= text.length(); column++) {
            if (column == text.length() || !java.util.Objects.equals(styles.get(column), styles.get(start))) {
                entries.add(new TextEntry(styles.get(start), new CharBuffer(text.substring(start, column))));
                start = column;
            }
        }
        return entries;
    }

    /** Replaces the whole line by the entry's text. */
    public void clear(TextEntry entry) {
        text.setLength(0);
        styles.clear();
        wrapped = false;
        writeString(0, entry.getText(), entry.getStyle());
    }

    /** Writes the characters from the column on, padding with blanks up to it. */
    public void writeString(int column, CharBuffer characters, TextStyle style) {
        String value = characters.toString();
        for (int index = 0; index < value.length(); index++) {
            writeChar(column + index, value.charAt(index), style);
        }
    }

    void writeChar(int column, char character, TextStyle style) {
        pad(column + 1);
        text.setCharAt(column, character);
        styles.set(column, style);
    }

    /** Blanks the columns from start (inclusive) to end (exclusive) in the given style. */
    void erase(int start, int end, TextStyle style, TextStyle defaultStyle) {
        if (end >= text.length() && (style == null || style.equals(defaultStyle))) {
            // Default blanks at the end of a line need no cells.
            truncate(start);
            return;
        }
        for (int column = start; column < end; column++) {
            writeChar(column, ' ', style);
        }
    }

    /** Inserts default blanks at the column, pushing cells right and dropping those past the width. */
    void insertBlanks(int column, int count, int width) {
        if (column >= text.length()) {
            return;
        }
        for (int index = 0; index < count; index++) {
            text.insert(column, ' ');
            styles.add(column, null);
        }
        truncate(width);
    }

    /** Deletes cells at the column, pulling the rest left. */
    void deleteChars(int column, int count) {
        int end = Math.min(text.length(), column + count);
        if (column < end) {
            text.delete(column, end);
            styles.subList(column, end).clear();
        }
    }

    void truncate(int length) {
        if (length < text.length()) {
            text.setLength(Math.max(0, length));
            styles.subList(Math.max(0, length), styles.size()).clear();
        }
    }

    private void pad(int length) {
        while (text.length() < length) {
            text.append(' ');
            styles.add(null);
        }
    }

    /** A run of characters in one style. */
    public static final class TextEntry {
        private final TextStyle style;
        private final CharBuffer text;

        public TextEntry(TextStyle style, CharBuffer text) {
            this.style = style;
            this.text = text;
        }

        public TextStyle getStyle() {
            return style;
        }

        public CharBuffer getText() {
            return text;
        }

        public int getLength() {
            return text.length();
        }
    }
}
