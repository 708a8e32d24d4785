/*
 * Launches the application through TyrixApplicationFrame.main inside a preference scope, waits for
 * the frame to show, finds its PanelHost components, points each active panel at a temp folder and
 * polls until every panel lists that folder's two entries. Swing state is only read or changed
 * through onEdt, which runs a call with invokeAndWait and rethrows its exception on the test
 * thread. The await helper polls a probe every 100 ms for up to 30 seconds until it returns
 * non-null. At the end the frame is disposed, and the error and startup logs in the home directory
 * must not have been created.
 */
package com.vd.tyrix.app;

import com.vd.tyrix.model.FileItem;
import com.vd.tyrix.settings.storage.PreferenceTestScopes;
import com.vd.tyrix.ui.view.PanelHost;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

/** Starts the main window the way main does and lists a folder in both panels. */
class TyrixApplicationFrameStartTest {
    @TempDir
    Path folder;

    @Test
    void mainOpensTheWindowWithTwoPanelsThatListAFolder() throws Exception {
        // Skipped rather than failed when no display is available, since the frame must really be
        // shown.
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
        Files.writeString(folder.resolve("notes.txt"), "hello");
        Files.createDirectory(folder.resolve("photos"));
        // Both logs are deleted first, so any log file found at the end was written during this
        // run.
        Path errorLog = Path.of(System.getProperty("user.home"), "tyrix-error.log");
        Path startupLog = Path.of(System.getProperty("user.home"), "tyrix-startup.log");
        Files.deleteIfExists(errorLog);
        Files.deleteIfExists(startupLog);

        try (AutoCloseable ignored = PreferenceTestScopes.open("frame-start")) {
            TyrixApplicationFrame.main(new String[0]);
            // Polls Frame.getFrames until a TyrixApplicationFrame is showing, rather than assuming
            // main has shown it by the time it returns.
            Frame frame = await(() -> Arrays.stream(Frame.getFrames())
                    .filter(f -> f instanceof TyrixApplicationFrame && f.isShowing())
                    .findFirst().orElse(null));
            try {
                // The window must hold exactly two panel hosts, one per side.
                List<PanelHost> hosts = onEdt(() -> find(frame, PanelHost.class, new ArrayList<>()));
                assertEquals(2, hosts.size());
                onEdt(() -> {
                    hosts.forEach(host -> host.activePanel().navigateTo(folder));
                    return null;
                });
                for (PanelHost host : hosts) {
                    List<String> names = await(() -> {
                        List<String> listed = onEdt(() -> host.activePanel().listedItems().stream()
                                .map(FileItem::fileName).toList());
                        // Returning null keeps await polling; a listing counts only once it holds
                        // both of the created entries.
                        return listed.contains("notes.txt") && listed.contains("photos") ? listed : null;
                    });
                    // The parent entry ".." is expected alongside the folder's own entries.
                    assertTrue(names.contains(".."));
                }
            } finally {
                // Disposed in finally, so a failed assertion does not leave the window open.
                SwingUtilities.invokeAndWait(frame::dispose);
            }
        }
        assertFalse(Files.exists(errorLog), "no unexpected error was logged");
        assertFalse(Files.exists(startupLog), "no startup error was logged");
    }

    /**
     * Depth-first search that stops descending at a match, so a PanelHost nested inside another
     * PanelHost would not be collected.
     */
    private static <T extends Component> List<T> find(Component component, Class<T> type, List<T> found) {
        if (type.isInstance(component)) {
            found.add(type.cast(component));
        } else if (component instanceof Container container) {
            for (Component child : container.getComponents()) {
                find(child, type, found);
            }
        }
        return found;
    }

    /**
     * An exception thrown by the call on the event thread is caught there and rethrown here, so
     * the test fails with the original cause.
     */
    private static <T> T onEdt(Callable<T> call) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(call.call());
            } catch (Exception ex) {
                failure.set(ex);
            }
        });
        if (failure.get() != null) {
            throw failure.get();
        }
        return result.get();
    }

    private static <T> T await(Callable<T> probe) throws Exception {
        // Thirty seconds in nanoseconds; nanoTime is used because wall-clock changes do not affect
        // it.
        long deadline = System.nanoTime() + 30_000_000_000L;
        while (System.nanoTime() < deadline) {
            T value = probe.call();
            if (value != null) {
                return value;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out");
    }
}
