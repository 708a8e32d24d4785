/*
 * Drives a real local terminal from start to finish. It shows TerminalWorkspaceController's
 * component in a frame and opens a shell at a temporary folder. It types a command by sending key
 * events to the terminal panel, then polls the JediTerm text buffer until the expected output
 * appears. The test is skipped when there is no display. The frame is disposed in finally so that
 * a failed assertion does not leave a window open.
 */
package com.vd.tyrix.app.terminal;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.jediterm.terminal.model.TerminalLine;
import com.jediterm.terminal.model.TerminalTextBuffer;
import com.jediterm.terminal.ui.JediTermWidget;
import com.jediterm.terminal.ui.TerminalPanel;
import com.vd.tyrix.app.dialog.AppDialogService;
import com.vd.tyrix.app.operations.RemoteSessionLogService;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.event.KeyEvent;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TerminalWorkspaceControllerTest {
    @TempDir
    Path folder;

    @Test
    void localTerminalRunsWhatIsTypedInTheChosenFolder() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
        TerminalWorkspaceController controller = new TerminalWorkspaceController(
                null, new AppDialogService(), new RemoteSessionLogService(), null, null);
        AtomicReference<JFrame> frame = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            frame.set(new JFrame());
            frame.get().add(controller.component());
            frame.get().setSize(800, 500);
            frame.get().setVisible(true);
        });
        try {
            SwingUtilities.invokeAndWait(() -> {
                try {
                    // openAt runs on the event thread, and its checked exceptions are wrapped
                    // because the Runnable passed to invokeAndWait cannot throw them.
                    controller.openAt(folder);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex);
                }
            });
            // The shell starts in the background; its widget comes once it runs.
            long deadline = System.currentTimeMillis() + 20_000;
            JediTermWidget widget = null;
            while (widget == null && System.currentTimeMillis() < deadline) {
                Thread.sleep(100);
                widget = find(controller.component(), JediTermWidget.class);
            }
            TerminalPanel panel = find(widget, TerminalPanel.class);
            SwingUtilities.invokeAndWait(() -> {
                // $((6 * 7)) is shell arithmetic, so the shell prints terminal-42; the echoed
                // input line only shows the unexpanded text, so finding terminal-42 proves the
                // command ran.
                for (char character : "echo terminal-$((6 * 7)); pwd".toCharArray()) {
                    panel.dispatchEvent(new KeyEvent(panel, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, character));
                }
                panel.dispatchEvent(new KeyEvent(panel, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
            });

            String screen = "";
            // The folder is compared in its real form, with links resolved, because that is the
            // form the assertion expects pwd to print.
            while (!(screen.contains("terminal-42") && screen.contains(folder.toRealPath().toString()))
                    && System.currentTimeMillis() < deadline) {
                Thread.sleep(100);
                screen = screenText(widget.getTerminalTextBuffer());
            }
            assertTrue(screen.contains("terminal-42"), screen);
            assertTrue(screen.contains(folder.toRealPath().toString()), screen);

            // Closing the only tab leaves the controller with no terminal window.
            SwingUtilities.invokeAndWait(controller::closeCurrentTab);
            assertFalse(controller.hasTerminalWindow());
        } finally {
            SwingUtilities.invokeAndWait(() -> frame.get().dispose());
        }
    }

    /**
     * Holds the buffer lock while reading so lines cannot change mid-read; each of the getHeight
     * rows becomes one newline-terminated line of the result.
     */
    private static String screenText(TerminalTextBuffer buffer) {
        StringBuilder text = new StringBuilder();
        buffer.lock();
        try {
            for (int row = 0; row < buffer.getHeight(); row++) {
                TerminalLine line = buffer.getLine(row);
                for (int column = 0; column < line.length(); column++) {
                    text.append(line.charAt(column));
                }
                text.append('\n');
            }
        } finally {
            buffer.unlock();
        }
        return text.toString();
    }

    /**
     * Depth-first search of the component tree that returns the first instance of type, root
     * included, or null when nothing matches.
     */
    private static <T extends Component> T find(Component root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof Container container) {
            for (Component child : container.getComponents()) {
                T found = find(child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
