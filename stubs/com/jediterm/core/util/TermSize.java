/*
 * Stand-in for JediTerm, which no registry serves: a small Swing terminal with only the classes
 * and members that com.vd.tyrix.app.terminal.jediterm uses, written from those callers.
 */
package com.jediterm.core.util;

/** A terminal's size in character cells. */
public final class TermSize {
    private final int columns;
    private final int rows;

    public TermSize(int columns, int rows) {
        this.columns = columns;
        this.rows = rows;
    }

    public int getColumns() {
        return columns;
    }

    public int getRows() {
        return rows;
    }
}
