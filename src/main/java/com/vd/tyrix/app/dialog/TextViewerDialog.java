/*
 * Shows text from a TextViewerPageSource one page at a time in a modeless, read-only dialog and
 * lets the user move through it with the keyboard. Pages load on SwingWorker background threads
 * through loadPage; only the most recent worker may publish its page, and the shared loading flag
 * makes navigation ignore keys while a load is pending. Navigation keys first scroll within the
 * shown page and move to the previous or next page only at the scroll limit. Closing the window
 * marks the viewer closed, cancels any running worker and closes the source.
 */
package com.vd.tyrix.app.dialog;

import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.ui.focus.FocusSupport;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.OptionalLong;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

final class TextViewerDialog {

    private final Component parent;
    private final TextViewerPageSource source;
    private final String title;
    private final Dimension preferredSize;

    private final JTextArea textArea = new JTextArea();
    private final JScrollPane scrollPane = new JScrollPane(textArea);
    private final JLabel statusLabel = new JLabel(I18n.tr("dialog.text_viewer_loading"));
    private final JButton closeButton = new JButton(I18n.tr("button.close"));

    /**
     * Created in show; checked in scrollTo so that deferred scrolling is skipped once the window
     * is disposed.
     */
    private JDialog dialog;
    /**
     * Null until the first page is shown; navigation does nothing and printing is unavailable
     * while it is null.
     */
    private TextViewerPage currentPage;
    /**
     * The worker whose result may be shown; any other worker finishing is ignored, and done clears
     * this field.
     */
    private SwingWorker<TextViewerPage, Void> currentWorker;
    /**
     * Set once when the window closes; it stops new loads and makes late worker results be
     * discarded.
     */
    private boolean closed;
    /**
     * True from the start of a background load until its done runs; all navigation returns early
     * while it is set.
     */
    private boolean loading;

    /**
     * Where the view lands after a page is shown: TOP for forward moves, BOTTOM when stepping back
     * so reading continues from the end of the previous page.
     */
    private enum ViewPosition {
        TOP,
        BOTTOM
    }

    /**
     * Like a supplier that may throw IOException, so both readPage(offset) and readLastPage can
     * run inside doInBackground.
     */
    @FunctionalInterface
    private interface PageLoader {
        TextViewerPage load() throws IOException;
    }

    private TextViewerDialog(Component parent, TextViewerPageSource source, String title, Dimension preferredSize) {
        this.parent = parent;
        this.source = source;
        this.title = title;
        this.preferredSize = preferredSize;
    }

    static void show(Component parent, TextViewerPageSource source, String title, Dimension preferredSize) {
        new TextViewerDialog(parent, source, title, preferredSize).show();
    }

    private void show() {
        dialog = new JDialog(DialogUi.resolveOwner(parent), title, Dialog.ModalityType.MODELESS);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        textArea.setEditable(false);
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(false);
        textArea.setCaretPosition(0);
        scrollPane.setPreferredSize(preferredSize);
        // Every way of closing ends in dispose, which fires windowClosed and so closeSource.
        closeButton.addActionListener(e -> dialog.dispose());
        // Printing is offered only once a page is shown and prints whatever text the text area
        // holds at that moment.
        DialogPrintTargets.registerTextReportIf(dialog, () -> currentPage != null, textArea::getText);

        JPanel bottomPanel = new JPanel(new BorderLayout(8, 0));
        bottomPanel.add(statusLabel, BorderLayout.CENTER);
        bottomPanel.add(DialogUi.buttonRow(closeButton), BorderLayout.EAST);

        dialog.setContentPane(DialogUi.contentPanel(null, scrollPane, bottomPanel));
        DialogUi.applyDialogChrome(dialog);
        DialogUi.registerCloseOnEscape(dialog);
        // Keys are bound twice: on the root pane for the whole window whatever has focus, and on
        // the text area with WHEN_FOCUSED so these entries take precedence over the text area's
        // own caret bindings for the same keys.
        installNavigationKeyBindings(dialog.getRootPane(), JComponent.WHEN_IN_FOCUSED_WINDOW);
        installNavigationKeyBindings(textArea, JComponent.WHEN_FOCUSED);
        FocusSupport.installDialogFocus(dialog, () -> textArea);
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                closeSource();
            }
        });

        // When the source allows it, the first page is read on the event thread before the window
        // is shown, so it opens with content; otherwise loadPage(0) runs after setVisible, which
        // returns at once for a modeless dialog.
        boolean loadedInitialPage = loadInitialPageSynchronouslyIfSafe();
        dialog.pack();
        dialog.setLocationRelativeTo(parent);
        DialogUi.fitToScreen(dialog);
        dialog.setVisible(true);
        if (!loadedInitialPage) {
            loadPage(0);
        }
    }

    /**
     * Returns true whenever a synchronous read was attempted, even a failed one, so a failure
     * shown here is not followed by a background retry.
     */
    private boolean loadInitialPageSynchronouslyIfSafe() {
        if (!source.canLoadInitialPageSynchronously()) {
            return false;
        }
        try {
            showPage(source.readPage(0), ViewPosition.TOP);
            setLoading(false);
        } catch (IOException ex) {
            showFailure(ex);
        }
        return true;
    }

    private void loadPage(long offset) {
        loadPage(offset, ViewPosition.TOP);
    }

    private void loadPage(long offset, ViewPosition viewPosition) {
        loadPage(() -> source.readPage(offset), viewPosition);
    }

    /**
     * Cancels the previous worker with interruption before starting a new one; the cancelled
     * worker's done still runs but returns early because it is no longer currentWorker, so only
     * the latest request updates the view.
     */
    private void loadPage(PageLoader pageLoader, ViewPosition viewPosition) {
        if (closed) {
            return;
        }
        SwingWorker<TextViewerPage, Void> previousWorker = currentWorker;
        if (previousWorker != null) {
            previousWorker.cancel(true);
        }

        setLoading(true);
        currentWorker = new SwingWorker<>() {
            @Override
            protected TextViewerPage doInBackground() throws IOException {
                return pageLoader.load();
            }

            @Override
            protected void done() {
                if (closed || this != currentWorker) {
                    return;
                }
                try {
                    showPage(get(), viewPosition);
                } catch (InterruptedException ex) {
                    // Restores the interrupt flag that get() cleared.
                    Thread.currentThread().interrupt();
                } catch (ExecutionException ex) {
                    // Unwraps the exception thrown by the loader so its own message is shown.
                    showFailure(ex.getCause());
                } finally {
                    // Runs on success, failure and interrupt alike, so navigation is re-enabled
                    // after every finished load.
                    currentWorker = null;
                    setLoading(false);
                }
            }
        };
        currentWorker.execute();
    }

    private void goToFirstPage() {
        if (loading || currentPage == null) {
            return;
        }
        // On the first page already, only scrolls to the top instead of reloading offset 0.
        if (currentPage.hasPrevious()) {
            loadPage(0, ViewPosition.TOP);
        } else {
            scrollTo(ViewPosition.TOP);
        }
    }

    private void goToPreviousPage(ViewPosition viewPosition) {
        if (loading || currentPage == null || !currentPage.hasPrevious()) {
            return;
        }
        loadPage(currentPage.previousOffset(), viewPosition);
    }

    private void goToNextPage() {
        if (loading || currentPage == null || !currentPage.hasNext()) {
            return;
        }
        loadPage(currentPage.nextOffset(), ViewPosition.TOP);
    }

    private void goToLastPage() {
        if (loading || currentPage == null) {
            return;
        }
        // When the source knows the last page's offset and the shown page starts there, the view
        // only scrolls to the bottom; otherwise readLastPage is asked, which by default reads at
        // lastPageOffset or at 0 when unknown.
        OptionalLong knownOffset = source.lastPageOffset();
        if (knownOffset.isPresent() && currentPage.startOffset() == knownOffset.getAsLong()) {
            scrollTo(ViewPosition.BOTTOM);
        } else {
            loadPage(source::readLastPage, ViewPosition.BOTTOM);
        }
    }

    private void installNavigationKeyBindings(JComponent component, int condition) {
        bind(component, condition, "textViewer.first", this::goToFirstPage,
                KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0),
                KeyStroke.getKeyStroke(KeyEvent.VK_HOME, KeyEvent.CTRL_DOWN_MASK));
        bind(component, condition, "textViewer.last", this::goToLastPage,
                KeyStroke.getKeyStroke(KeyEvent.VK_END, 0),
                KeyStroke.getKeyStroke(KeyEvent.VK_END, KeyEvent.CTRL_DOWN_MASK));
        bind(component, condition, "textViewer.previousBlock", this::navigateBackwardBlock,
                KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0),
                KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0),
                KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, KeyEvent.ALT_DOWN_MASK));
        bind(component, condition, "textViewer.previousUnit", this::navigateBackwardUnit,
                KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0));
        bind(component, condition, "textViewer.nextBlock", this::navigateForwardBlock,
                KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0),
                KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0),
                KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, KeyEvent.ALT_DOWN_MASK));
        bind(component, condition, "textViewer.nextUnit", this::navigateForwardUnit,
                KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0));
    }

    /**
     * Every given keystroke maps to one action name in the input map for the condition, and the
     * action is registered under that name in the component's action map.
     */
    private static void bind(JComponent component, int condition, String name, Runnable action, KeyStroke... keyStrokes) {
        for (KeyStroke keyStroke : keyStrokes) {
            component.getInputMap(condition).put(keyStroke, name);
        }
        component.getActionMap().put(name, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                action.run();
            }
        });
    }

    /**
     * Page Up and Left scroll back one block; at the top of the page they load the previous page
     * and show its end.
     */
    private void navigateBackwardBlock() {
        if (loading) {
            return;
        }
        if (!scrollByBlock(-1)) {
            goToPreviousPage(ViewPosition.BOTTOM);
        }
    }

    private void navigateForwardBlock() {
        if (loading) {
            return;
        }
        if (!scrollByBlock(1)) {
            goToNextPage();
        }
    }

    /**
     * Up scrolls back one unit and, at the top, moves to the previous page's end.
     */
    private void navigateBackwardUnit() {
        if (loading) {
            return;
        }
        if (!scrollByUnit(-1)) {
            goToPreviousPage(ViewPosition.BOTTOM);
        }
    }

    private void navigateForwardUnit() {
        if (loading) {
            return;
        }
        if (!scrollByUnit(1)) {
            goToNextPage();
        }
    }

    private boolean scrollByBlock(int direction) {
        return scrollBy(direction, true);
    }

    private boolean scrollByUnit(int direction) {
        return scrollBy(direction, false);
    }

    /**
     * Returns false when the bar cannot move in the given direction, which tells the caller to
     * change page instead. The highest reachable value is maximum minus the visible extent; if it
     * is not above minimum the text fits and nothing scrolls. Example: minimum 0, maximum 1000,
     * visible 400 give values 0 to 600, and from 550 a block step of 400 is clamped to 600. Steps
     * are at least 1, so a call that returns true always moves the bar.
     */
    private boolean scrollBy(int direction, boolean block) {
        JScrollBar bar = scrollPane.getVerticalScrollBar();
        int minimum = bar.getMinimum();
        int maximum = bar.getMaximum() - bar.getVisibleAmount();
        int value = bar.getValue();

        if (maximum <= minimum) {
            return false;
        }
        if (direction > 0) {
            if (value >= maximum) {
                return false;
            }
            int increment = block ? bar.getBlockIncrement(direction) : bar.getUnitIncrement(direction);
            bar.setValue(Math.min(maximum, value + Math.max(1, increment)));
            return true;
        }
        if (value <= minimum) {
            return false;
        }
        int increment = block ? bar.getBlockIncrement(direction) : bar.getUnitIncrement(direction);
        bar.setValue(Math.max(minimum, value - Math.max(1, increment)));
        return true;
    }

    /**
     * currentPage is set first so the offsets that navigation reads always belong to the displayed
     * text.
     */
    private void showPage(TextViewerPage page, ViewPosition viewPosition) {
        currentPage = page;
        textArea.setText(page.text());
        statusLabel.setText(statusText(page));
        scrollTo(viewPosition);
    }

    /**
     * The caret moves at once, and the scroll bar is set again later on the event queue, after the
     * layout for the new text has run; the deferred step is skipped once the dialog is disposed.
     */
    private void scrollTo(ViewPosition viewPosition) {
        if (viewPosition == ViewPosition.BOTTOM) {
            textArea.setCaretPosition(textArea.getDocument().getLength());
        } else {
            textArea.setCaretPosition(0);
        }
        SwingUtilities.invokeLater(() -> {
            if (dialog == null || !dialog.isDisplayable()) {
                return;
            }
            JScrollBar bar = scrollPane.getVerticalScrollBar();
            if (viewPosition == ViewPosition.BOTTOM) {
                bar.setValue(bar.getMaximum() - bar.getVisibleAmount());
            } else {
                bar.setValue(bar.getMinimum());
            }
        });
    }

    /**
     * A null failure or a null or blank message falls back to a generic translated message.
     * currentPage is left unchanged, so navigation continues from the last page that was shown
     * successfully.
     */
    private void showFailure(Throwable failure) {
        String message = failure == null || failure.getMessage() == null || failure.getMessage().isBlank()
                ? I18n.tr("dialog.preview_error")
                : failure.getMessage();
        textArea.setText(message);
        textArea.setCaretPosition(0);
        statusLabel.setText(I18n.tr("dialog.text_viewer_failed"));
    }

    /**
     * Only the loading text is set here; the status after a load comes from showPage or
     * showFailure.
     */
    private void setLoading(boolean loading) {
        this.loading = loading;
        if (loading) {
            statusLabel.setText(I18n.tr("dialog.text_viewer_loading"));
        }
        // The close button stays enabled both during and after loads.
        closeButton.setEnabled(true);
    }

    /**
     * Shows a 1-based start and the end offset, adding the total when it is known. Example: start
     * 0 and end 4096 show 1 to 4096; an empty page with start and end 0 shows 0 to 0.
     */
    private static String statusText(TextViewerPage page) {
        long displayStart = page.endOffset() <= page.startOffset() ? 0 : page.startOffset() + 1;
        if (page.totalKnown()) {
            return I18n.tr("dialog.text_viewer_status_known", displayStart, page.endOffset(), page.totalBytes());
        }
        return I18n.tr("dialog.text_viewer_status_unknown", displayStart, page.endOffset());
    }

    /**
     * The flag is set before cancelling so that any done running afterwards ignores its result and
     * no further loads start.
     */
    private void closeSource() {
        closed = true;
        SwingWorker<TextViewerPage, Void> worker = currentWorker;
        if (worker != null) {
            worker.cancel(true);
        }
        try {
            source.close();
        } catch (IOException ignored) {
            // Closing failures should not block disposing the viewer.
        }
    }

}
