/*
 * Stand-in for JediTerm, which no registry serves: a small Swing terminal with only the classes
 * and members that com.vd.tyrix.app.terminal.jediterm uses, written from those callers.
 */
package com.jediterm.terminal.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** An ordered list of lines: the screen, or the scrollback history (oldest first). */
public final class LinesBuffer implements Iterable<TerminalLine> {
    private final List<TerminalLine> lines = new ArrayList<>();

    public int getLineCount() {
        return lines.size();
    }

    public TerminalLine getLine(int index) {
        return lines.get(index);
    }

    void addLine(TerminalLine line) {
        lines.add(line);
    }

    void addLine(int index, TerminalLine line) {
        lines.add(index, line);
    }

    TerminalLine removeLine(int index) {
        return lines.remove(index);
    }

    /** Drops the oldest lines until at most max are left. */
    void trimTo(int max) {
        if (lines.size() > max) {
            lines.subList(0, lines.size() - Math.max(0, max)).clear();
        }
    }

    void clear() {
        lines.clear();
    }

    @Override
    public Iterator<TerminalLine> iterator() {
        return lines.iterator();
    }
}
