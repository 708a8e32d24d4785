/*
 * Stand-in for JediTerm, which no registry serves: a small Swing terminal with only the classes
 * and members that com.vd.tyrix.app.terminal.jediterm uses, written from those callers.
 */
package com.jediterm.terminal.ui;

import com.jediterm.core.util.TermSize;
import com.jediterm.terminal.TtyConnector;
import com.jediterm.terminal.model.JediTerminal;
import com.jediterm.terminal.model.StyleState;
import com.jediterm.terminal.model.TerminalTextBuffer;
import com.jediterm.terminal.ui.settings.SettingsProvider;

import java.awt.BorderLayout;
import java.awt.Toolkit;
import java.io.IOException;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.SwingUtilities;

/**
 * A terminal: the panel that shows the text and takes the keys, a scroll bar over the history,
 * and, once started, a thread that reads the connector's output into the emulator.
 */
public class JediTermWidget extends JPanel {
    private static final int INITIAL_COLUMNS = 80;
    private static final int INITIAL_ROWS = 24;

    protected final JediTerminal myTerminal;
    private final SettingsProvider settingsProvider;
    private final TerminalTextBuffer textBuffer;
    private final TerminalPanel terminalPanel;
    private volatile TtyConnector connector;
    private Thread reader;

    public JediTermWidget(SettingsProvider settingsProvider) {
        super(new BorderLayout());
        this.settingsProvider = settingsProvider;
        StyleState styleState = new StyleState(settingsProvider.getDefaultStyle());
        this.textBuffer = new TerminalTextBuffer(INITIAL_COLUMNS, INITIAL_ROWS, settingsProvider::getBufferMaxLinesCount);
        this.myTerminal = new JediTerminal(textBuffer, styleState, this::respond, this::bell);
        this.terminalPanel = createTerminalPanel(settingsProvider, styleState, textBuffer);
        JScrollBar scrollBar = new JScrollBar(JScrollBar.VERTICAL);
        terminalPanel.attach(myTerminal, this::respond, this::resizeConnector, scrollBar);
        add(terminalPanel, BorderLayout.CENTER);
        add(scrollBar, BorderLayout.EAST);
    }

    protected TerminalPanel createTerminalPanel(SettingsProvider settings, StyleState styleState, TerminalTextBuffer buffer) {
        return new TerminalPanel(settings, buffer, styleState);
    }

    public void setTtyConnector(TtyConnector ttyConnector) {
        this.connector = ttyConnector;
    }

    public TerminalTextBuffer getTerminalTextBuffer() {
        return textBuffer;
    }

    public JComponent getComponent() {
        return this;
    }

    @Override
    public boolean requestFocusInWindow() {
        return terminalPanel.requestFocusInWindow();
    }

    /** Starts reading the connector's output; the thread ends with the output. */
    public void start() {
        if (reader != null || connector == null) {
            return;
        }
        reader = new Thread(this::readOutput, "Terminal output reader: " + connector.getName());
        reader.setDaemon(true);
        reader.start();
        SwingUtilities.invokeLater(terminalPanel::sizeChanged);
    }

    private void readOutput() {
        char[] chunk = new char[8192];
        try {
            int count;
            while ((count = connector.read(chunk, 0, chunk.length)) >= 0) {
                int length = count;
                textBuffer.modify(() -> myTerminal.process(chunk, 0, length));
                terminalPanel.outputChanged();
            }
        } catch (IOException ignored) {
            // The program's output has ended.
        }
    }

    /** Sends keys and terminal replies to the program; dropped while it is not connected. */
    private void respond(String text) {
        TtyConnector current = connector;
        if (current == null) {
            return;
        }
        try {
            current.write(text);
        } catch (IOException ignored) {
            // The connection is gone; nothing reads the input any more.
        }
    }

    private void resizeConnector(TermSize size) {
        TtyConnector current = connector;
        if (current != null) {
            current.resize(size);
        }
    }

    private void bell() {
        if (settingsProvider.audibleBell()) {
            Toolkit.getDefaultToolkit().beep();
        }
    }
}
