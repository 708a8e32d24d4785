/*
 * Stand-in for JediTerm, which no registry serves: a small Swing terminal with only the classes
 * and members that com.vd.tyrix.app.terminal.jediterm uses, written from those callers.
 */
package com.jediterm.terminal;

import com.jediterm.core.util.TermSize;

import java.io.IOException;

/** The process or session a terminal widget talks to: its output is read, typed keys written. */
public interface TtyConnector {
    /** Reads decoded output; -1 at its end. */
    int read(char[] buffer, int offset, int length) throws IOException;

    void write(byte[] bytes) throws IOException;

    void write(String string) throws IOException;

    boolean isConnected();

    void resize(TermSize termSize);

    int waitFor() throws InterruptedException;

    boolean ready() throws IOException;

    String getName();

    void close();
}
