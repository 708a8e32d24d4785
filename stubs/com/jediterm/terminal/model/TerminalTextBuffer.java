/*
 * Stand-in for JediTerm, which no registry serves: a small Swing terminal with only the classes
 * and members that com.vd.tyrix.app.terminal.jediterm uses, written from those callers.
 */
package com.jediterm.terminal.model;

import java.util.concurrent.locks.ReentrantLock;
import java.util.function.IntSupplier;

/**
 * The terminal's text: the screen's lines and the scrollback history above them. Lines that
 * scroll off the top of the main screen go into the history; the alternate screen that full-screen
 * programs use keeps none. Every change and every read for painting holds the buffer's lock.
 */
public final class TerminalTextBuffer {
    private final ReentrantLock lock = new ReentrantLock();
    private final LinesBuffer history = new LinesBuffer();
    private final LinesBuffer mainScreen = new LinesBuffer();
    private final LinesBuffer alternateScreen = new LinesBuffer();
    private final IntSupplier maxHistoryLines;
    private LinesBuffer screen = mainScreen;
    private int width;
    private int height;

    public TerminalTextBuffer(int width, int height, IntSupplier maxHistoryLines) {
        this.width = width;
        this.height = height;
        this.maxHistoryLines = maxHistoryLines;
        fill(mainScreen);
        fill(alternateScreen);
    }

    /** Runs the change while holding the buffer's lock. */
    public void modify(Runnable change) {
        lock.lock();
        try {
            change.run();
        } finally {
            lock.unlock();
        }
    }

    public void lock() {
        lock.lock();
    }

    public void unlock() {
        lock.unlock();
    }

    public LinesBuffer getHistoryBuffer() {
        return history;
    }

    public LinesBuffer getScreenBuffer() {
        return screen;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** The screen's line at row y, counted from 0 at the top. */
    public TerminalLine getLine(int y) {
        return screen.getLine(y);
    }

    /** A line by its index in history followed by screen: 0 is the oldest history line. */
    public TerminalLine getLineAt(int index) {
        int historyCount = history.getLineCount();
        return index < historyCount ? history.getLine(index) : screen.getLine(index - historyCount);
    }

    boolean isUsingAlternateScreen() {
        return screen == alternateScreen;
    }

    void useAlternateScreen(boolean alternate) {
        screen = alternate ? alternateScreen : mainScreen;
        if (alternate) {
            alternateScreen.clear();
            fill(alternateScreen);
        }
    }

    /** Scrolls rows top to bottom (inclusive) up by count; the main screen's top row goes to history. */
    void scrollUp(int top, int bottom, int count) {
        for (int index = 0; index < count; index++) {
            TerminalLine line = screen.removeLine(top);
            if (top == 0 && screen == mainScreen) {
                history.addLine(line);
            }
            screen.addLine(bottom, new TerminalLine());
        }
        history.trimTo(maxHistoryLines.getAsInt());
    }

    /** Scrolls rows top to bottom (inclusive) down by count, blank rows coming in at the top. */
    void scrollDown(int top, int bottom, int count) {
        for (int index = 0; index < count; index++) {
            screen.removeLine(bottom);
            screen.addLine(top, new TerminalLine());
        }
    }

    void clearHistory() {
        history.clear();
    }

    /**
     * Changes the size. A shorter screen moves its top rows into history as far as needed to keep
     * the cursor row on it; returns how many rows the screen moved up.
     */
    int resize(int newWidth, int newHeight, int cursorY) {
        int shift = Math.max(0, cursorY + 1 - newHeight);
        for (LinesBuffer buffer : new LinesBuffer[] {mainScreen, alternateScreen}) {
            for (int index = 0; index < shift && buffer.getLineCount() > 0; index++) {
                TerminalLine line = buffer.removeLine(0);
                if (buffer == mainScreen) {
                    history.addLine(line);
                }
            }
            while (buffer.getLineCount() > newHeight) {
                buffer.removeLine(buffer.getLineCount() - 1);
            }
            while (buffer.getLineCount() < newHeight) {
                buffer.addLine(new TerminalLine());
            }
        }
        history.trimTo(maxHistoryLines.getAsInt());
        width = newWidth;
        height = newHeight;
        return shift;
    }

    private void fill(LinesBuffer buffer) {
        while (buffer.getLineCount() < height) {
            buffer.addLine(new TerminalLine());
        }
    }
}
