/*
 * Immutable holder for an opened local terminal's directory, title and connector; closing it
 * closes the connector.
 */
package com.vd.tyrix.app.terminal;

import com.vd.tyrix.app.terminal.jediterm.LocalJediTermConnector;

import java.io.IOException;
import java.nio.file.Path;

record LocalTerminalSession(Path directory, String title, LocalJediTermConnector connector) implements AutoCloseable {
    @Override
    public void close() throws IOException {
        connector.close();
    }
}
