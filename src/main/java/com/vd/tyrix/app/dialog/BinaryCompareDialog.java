/*
 * Shows two binary files side by side as hex dumps, one page at a time, with scrolling, paging and
 * difference navigation. The static entry point builds one instance, which assembles the Swing
 * window and loads the first page either directly or through a SwingWorker. Each load or search
 * replaces the worker held in currentWorker, and only that latest worker's done() may change the
 * view. showPage refills both styled documents, records where each 16-byte row starts in each
 * document so that scrolling can find a row, and then refreshes the buttons and status line. The
 * left and right scroll bars mirror each other; closing the window cancels work, closes the source
 * and runs the close callback.
 */
package com.vd.tyrix.app.dialog;

import com.vd.tyrix.app.compare.BinaryComparePage;
import com.vd.tyrix.app.compare.BinaryComparePageSource;
import com.vd.tyrix.app.compare.TextCompareService;
import com.vd.tyrix.app.theme.UiStateColors;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.ui.focus.FocusSupport;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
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
import javax.swing.JSplitPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * Each instance serves one window; the constructor is private, so instances come only from the
 * static show method.
 */
final class BinaryCompareDialog {
    /**
     * Where the viewport goes after a page loads when no difference row applies: the first rows of
     * the page or its last rows.
     */
    private enum ViewPosition {
        TOP,
        BOTTOM
    }

    /**
     * Lets loadPage run either an offset read or readLastPage on the worker thread while still
     * declaring IOException, which a plain Supplier cannot.
     */
    @FunctionalInterface
    private interface PageLoader {
        BinaryComparePage load() throws IOException;
    }

    /**
     * Same role for difference searches; an empty result means no difference exists in the
     * searched direction.
     */
    @FunctionalInterface
    private interface DifferenceFinder {
        OptionalLong find() throws IOException;
    }

    private final Component parent;
    private final BinaryComparePageSource source;
    private final TextCompareService.CompareResult result;
    private final String title;
    private final Dimension preferredSize;
    private final Runnable onClose;
    private final Dialog.ModalityType modalityType;

    /**
     * Only the left pane rebuilds the page on a UI change, so one look-and-feel switch rebuilds
     * both documents once instead of once per pane.
     */
    private final NoWrapTextPane leftPane = new NoWrapTextPane(true);
    private final NoWrapTextPane rightPane = new NoWrapTextPane(false);
    private final JScrollPane leftScrollPane = new JScrollPane(leftPane);
    private final JScrollPane rightScrollPane = new JScrollPane(rightPane);
    private final JLabel statusLabel = new JLabel(I18n.tr("dialog.binary_compare_loading"));
    private final JButton firstButton = new JButton(I18n.tr("button.first_difference"));
    private final JButton previousButton = new JButton(I18n.tr("button.previous_difference"));
    private final JButton nextButton = new JButton(I18n.tr("button.next_difference"));
    private final JButton closeButton = new JButton(I18n.tr("button.close"));
    /**
     * Document character offset where each row of currentPage begins; index i is row i.
     * populateDocuments fills these lists and scrollTo reads them.
     */
    private final List<Integer> leftRowOffsets = new ArrayList<>();
    private final List<Integer> rightRowOffsets = new ArrayList<>();

    private JDialog dialog;
    private BinaryComparePage currentPage;
    /**
     * The only worker whose done() may touch the view; it is replaced on every load or search and
     * cleared when that work finishes.
     */
    private SwingWorker<?, ?> currentWorker;
    /**
     * Set once when the window closes; after that no new load starts and any pending done()
     * returns without touching the view.
     */
    private boolean closed;
    /**
     * True while a worker runs; navigation methods return early and updateStatus leaves the
     * loading message in place.
     */
    private boolean loading;
    /**
     * Guard flags: setting the mirrored bar fires that bar's own adjustment listener, and these
     * flags stop it from echoing the value back.
     */
    private boolean syncingVerticalScrollbars;
    private boolean syncingHorizontalScrollbars;
    /**
     * Absolute byte offset of the difference the status line shows and that Next and Previous
     * searches start from; null when none is known.
     */
    private Long currentDifferenceOffset;

    private BinaryCompareDialog(
            Component parent,
            BinaryComparePageSource source,
            TextCompareService.CompareResult result,
            String title,
            Dimension preferredSize,
            Runnable onClose,
            Dialog.ModalityType modalityType
    ) {
        this.parent = parent;
        this.source = source;
        this.result = result;
        this.title = title;
        this.preferredSize = preferredSize;
        this.onClose = onClose;
        // A null modality falls back to modeless, the same default the shorter overload passes.
        this.modalityType = modalityType != null ? modalityType : Dialog.ModalityType.MODELESS;
    }

    static void show(
            Component parent,
            BinaryComparePageSource source,
            TextCompareService.CompareResult result,
            String title,
            Dimension preferredSize,
            Runnable onClose
    ) {
        show(parent, source, result, title, preferredSize, onClose, Dialog.ModalityType.MODELESS);
    }

    static void show(
            Component parent,
            BinaryComparePageSource source,
            TextCompareService.CompareResult result,
            String title,
            Dimension preferredSize,
            Runnable onClose,
            Dialog.ModalityType modalityType
    ) {
        // Returns without showing anything when the source or result is missing, or when the
        // result reports the files as text-comparable.
        if (source == null || result == null || result.textComparable()) {
            return;
        }
        BinaryCompareDialog dialog = new BinaryCompareDialog(parent, source, result, title, preferredSize, onClose, modalityType);
        dialog.show();
    }

    /**
     * Builds the window, starts the first load, and only then packs and shows it, because
     * setVisible blocks for a modal dialog.
     */
    private void show() {
        dialog = new JDialog(DialogUi.resolveOwner(parent), title, modalityType);
        // DISPOSE_ON_CLOSE makes closing the window fire windowClosed, so the listener added below
        // runs cleanup for every way the window is disposed.
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        configureTextPane(leftPane);
        configureTextPane(rightPane);
        installSynchronizedScrolling();
        // The keys are bound at window level and again in each pane's focused map, because a
        // focused text pane's own Up, Down, Home, End and paging bindings are consulted before
        // WHEN_IN_FOCUSED_WINDOW bindings.
        installNavigationKeyBindings(dialog.getRootPane(), JComponent.WHEN_IN_FOCUSED_WINDOW);
        installNavigationKeyBindings(leftPane, JComponent.WHEN_FOCUSED);
        installNavigationKeyBindings(rightPane, JComponent.WHEN_FOCUSED);

        JPanel leftPanel = new JPanel(new BorderLayout(0, 8));
        leftPanel.add(DialogUi.cappedWidthLabel(result.left().displayPath(), 520), BorderLayout.NORTH);
        leftPanel.add(leftScrollPane, BorderLayout.CENTER);

        JPanel rightPanel = new JPanel(new BorderLayout(0, 8));
        rightPanel.add(DialogUi.cappedWidthLabel(result.right().displayPath(), 520), BorderLayout.NORTH);
        rightPanel.add(rightScrollPane, BorderLayout.CENTER);

        JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, leftPanel, rightPanel);
        // A resize weight of 0.5 gives each side half of any extra width, so the two dumps stay
        // the same size.
        splitPane.setResizeWeight(0.5d);
        splitPane.setPreferredSize(preferredSize);

        firstButton.addActionListener(event -> goToFirstDifference());
        previousButton.addActionListener(event -> goToPreviousDifference());
        nextButton.addActionListener(event -> goToNextDifference());
        // The condition is true only while a page is shown and no load is running; reportText
        // supplies the text.
        DialogPrintTargets.registerTextReportIf(dialog, () -> !loading && currentPage != null, this::reportText);
        closeButton.addActionListener(event -> dialog.dispose());

        JPanel bottomPanel = new JPanel(new BorderLayout(8, 0));
        bottomPanel.add(statusLabel, BorderLayout.CENTER);
        bottomPanel.add(
                DialogUi.buttonRow(firstButton, previousButton, nextButton, closeButton),
                BorderLayout.EAST
        );

        dialog.setContentPane(DialogUi.contentPanel(null, splitPane, bottomPanel));
        DialogUi.applyDialogChrome(dialog);
        DialogUi.registerCloseOnEscape(dialog);
        FocusSupport.installDialogFocus(dialog, () -> leftPane);
        // The close button disposes the dialog directly, and DISPOSE_ON_CLOSE disposes it on a
        // window close, so cleanup is placed here rather than on each path.
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent windowEvent) {
                closeResources();
            }
        });

        // Runs before pack and setVisible, so a cheap first page is already shown when the window
        // appears. Otherwise the background load is started before setVisible, which blocks for a
        // modal dialog.
        boolean loadedSynchronously = loadInitialPageSynchronouslyIfSafe();
        if (!loadedSynchronously) {
            loadPage(initialPageOffset(), ViewPosition.TOP, initialDifferenceOffset());
        }
        // pack sizes the window from the split pane's preferred size, after the first page may
        // already be in the documents.
        dialog.pack();
        dialog.setLocationRelativeTo(parent);
        DialogUi.fitToScreen(dialog);
        dialog.setVisible(true);
    }

    /**
     * A monospaced font at the pane's current size keeps hex and ASCII columns aligned; the caret
     * and selection are hidden because the panes are read-only.
     */
    private void configureTextPane(JTextPane textPane) {
        textPane.setEditable(false);
        textPane.setCaretPosition(0);
        textPane.setFont(new Font(Font.MONOSPACED, Font.PLAIN, textPane.getFont().getSize()));
        textPane.getCaret().setVisible(false);
        textPane.getCaret().setSelectionVisible(false);
    }

    /**
     * Returns true whenever the direct path was taken, even when the read failed, so show() does
     * not start a second, background load. On failure the error text fills both panes instead.
     */
    private boolean loadInitialPageSynchronouslyIfSafe() {
        if (!source.canLoadInitialPageSynchronously()) {
            return false;
        }
        try {
            showPage(source.readPage(initialPageOffset()), ViewPosition.TOP, initialDifferenceOffset());
            setLoading(false, null);
        } catch (IOException ex) {
            showFailure(ex);
        }
        return true;
    }

    /**
     * Rounds down to a row boundary. Example: a first difference at 4660 (0x1234) gives 4660 % 16
     * = 4, so the page starts at 4656 (0x1230).
     */
    private long initialPageOffset() {
        Long firstDifference = initialDifferenceOffset();
        if (firstDifference == null) {
            return 0L;
        }
        // Align to the start of the 16-byte row containing the difference.
        return Math.max(0L, firstDifference - (firstDifference % 16L));
    }

    /**
     * Null when the comparison recorded no first-difference offset; callers then fall back to
     * offset 0 or to a search.
     */
    private Long initialDifferenceOffset() {
        return result.binaryComparison().hasDifferenceOffset()
                ? result.binaryComparison().firstDifferenceOffset()
                : null;
    }

    /**
     * Four listeners, one per bar; each copies its bar's value to the twin bar of the other pane.
     */
    private void installSynchronizedScrolling() {
        JScrollBar leftVertical = leftScrollPane.getVerticalScrollBar();
        JScrollBar rightVertical = rightScrollPane.getVerticalScrollBar();
        JScrollBar leftHorizontal = leftScrollPane.getHorizontalScrollBar();
        JScrollBar rightHorizontal = rightScrollPane.getHorizontalScrollBar();

        leftVertical.addAdjustmentListener(event -> syncVerticalScrollBar(event.getValue(), rightVertical));
        rightVertical.addAdjustmentListener(event -> syncVerticalScrollBar(event.getValue(), leftVertical));
        leftHorizontal.addAdjustmentListener(event -> syncHorizontalScrollBar(event.getValue(), rightHorizontal));
        rightHorizontal.addAdjustmentListener(event -> syncHorizontalScrollBar(event.getValue(), leftHorizontal));
    }

    /**
     * Example: the left bar moves to 120, so the right bar is set to 120 with the flag raised. The
     * right bar's listener then fires, sees the flag and returns. The equal-value check also ends
     * any echo that arrives after the flag is cleared.
     */
    private void syncVerticalScrollBar(int value, JScrollBar target) {
        if (syncingVerticalScrollbars || target.getValue() == value) {
            return;
        }
        syncingVerticalScrollbars = true;
        try {
            target.setValue(value);
        } finally {
            syncingVerticalScrollbars = false;
        }
    }

    private void syncHorizontalScrollBar(int value, JScrollBar target) {
        if (syncingHorizontalScrollbars || target.getValue() == value) {
            return;
        }
        syncingHorizontalScrollbars = true;
        try {
            target.setValue(value);
        } finally {
            syncingHorizontalScrollbars = false;
        }
    }

    /**
     * Ctrl+F7, Shift+F7 and F7 jump between differences. Home and End change to the first or last
     * page, PageUp/PageDown and Alt+Left/Right move by block, and Up/Down move by unit.
     */
    private void installNavigationKeyBindings(JComponent component, int focusCondition) {
        bind(component, focusCondition, "binaryCompare.firstDifference", this::goToFirstDifference, KeyStroke.getKeyStroke(KeyEvent.VK_F7, KeyEvent.CTRL_DOWN_MASK));
        bind(component, focusCondition, "binaryCompare.previousDifference", this::goToPreviousDifference, KeyStroke.getKeyStroke(KeyEvent.VK_F7, KeyEvent.SHIFT_DOWN_MASK));
        bind(component, focusCondition, "binaryCompare.nextDifference", this::goToNextDifference, KeyStroke.getKeyStroke(KeyEvent.VK_F7, 0));
        bind(component, focusCondition, "binaryCompare.firstPage", this::goToFirstPage, KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0), KeyStroke.getKeyStroke(KeyEvent.VK_HOME, KeyEvent.CTRL_DOWN_MASK));
        bind(component, focusCondition, "binaryCompare.lastPage", this::goToLastPage, KeyStroke.getKeyStroke(KeyEvent.VK_END, 0), KeyStroke.getKeyStroke(KeyEvent.VK_END, KeyEvent.CTRL_DOWN_MASK));
        bind(component, focusCondition, "binaryCompare.previousBlock", this::navigateBackwardBlock, KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0), KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, KeyEvent.ALT_DOWN_MASK));
        bind(component, focusCondition, "binaryCompare.nextBlock", this::navigateForwardBlock, KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0), KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, KeyEvent.ALT_DOWN_MASK));
        bind(component, focusCondition, "binaryCompare.previousUnit", this::navigateBackwardUnit, KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0));
        bind(component, focusCondition, "binaryCompare.nextUnit", this::navigateForwardUnit, KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0));
    }

    /**
     * Every keystroke maps to the single action name; calling this again with the same name
     * replaces the action-map entry.
     */
    private static void bind(JComponent component, int focusCondition, String name, Runnable action, KeyStroke... keyStrokes) {
        for (KeyStroke keyStroke : keyStrokes) {
            component.getInputMap(focusCondition).put(keyStroke, name);
        }
        component.getActionMap().put(name, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent event) {
                action.run();
            }
        });
    }

    /**
     * With a recorded first difference, this loads the page from that offset and focuses it,
     * without a search. Otherwise it searches forward from offset 0 and keeps the current
     * difference if none is found.
     */
    private void goToFirstDifference() {
        if (loading || result.sameContent()) {
            return;
        }
        Long firstDifference = initialDifferenceOffset();
        if (firstDifference != null) {
            loadPage(firstDifference, ViewPosition.TOP, firstDifference);
            return;
        }
        searchDifference(
                I18n.tr("dialog.binary_compare_searching"),
                () -> source.findNextDifference(0L),
                currentDifferenceOffset
        );
    }

    /**
     * Searches before the current difference. Without one, it searches before the start of the
     * current page, or before 0 with no page. Nothing precedes offset 0, so that case returns at
     * once.
     */
    private void goToPreviousDifference() {
        if (loading || result.sameContent()) {
            return;
        }
        long beforeExclusive = currentDifferenceOffset == null
                ? (currentPage == null ? 0L : currentPage.startOffset())
                : currentDifferenceOffset;
        if (beforeExclusive <= 0L) {
            return;
        }
        searchDifference(
                I18n.tr("dialog.binary_compare_searching"),
                () -> source.findPreviousDifference(beforeExclusive),
                currentDifferenceOffset
        );
    }

    /**
     * Starts one byte past the current difference; for example, a current difference at 0x40
     * searches from 0x41. Without one it starts at the current page's end, or at 0 with no page.
     */
    private void goToNextDifference() {
        if (loading || result.sameContent()) {
            return;
        }
        long fromOffset = currentDifferenceOffset == null
                ? (currentPage == null ? 0L : currentPage.endOffset())
                : currentDifferenceOffset + 1L;
        searchDifference(
                I18n.tr("dialog.binary_compare_searching"),
                () -> source.findNextDifference(fromOffset),
                currentDifferenceOffset
        );
    }

    /**
     * On the first page it only scrolls. scrollTo prefers the current difference row when one is
     * set, so Home then shows that row rather than the very top.
     */
    private void goToFirstPage() {
        if (loading || currentPage == null) {
            return;
        }
        if (currentPage.hasPrevious()) {
            loadPage(0L, ViewPosition.TOP, null);
        } else {
            scrollTo(ViewPosition.TOP, currentDifferenceOffset);
        }
    }

    /**
     * When the source already knows the last page's offset and it is the page shown, this only
     * scrolls to the bottom. Otherwise, including when the offset is unknown, it reads the last
     * page in the background.
     */
    private void goToLastPage() {
        if (loading || currentPage == null) {
            return;
        }
        OptionalLong knownOffset = source.lastPageOffset();
        if (knownOffset.isPresent() && currentPage.startOffset() == knownOffset.getAsLong()) {
            scrollTo(ViewPosition.BOTTOM, currentDifferenceOffset);
            return;
        }
        loadPage(source::readLastPage, ViewPosition.BOTTOM, null);
    }

    /**
     * Scrolls within the page first and changes page only when the bar cannot move further. Going
     * back lands at the bottom of the previous page, so reading continues from where the edge was
     * reached.
     */
    private void navigateBackwardBlock() {
        if (loading || scrollByBlock(-1)) {
            return;
        }
        goToPreviousPage(ViewPosition.BOTTOM);
    }

    private void navigateForwardBlock() {
        if (loading || scrollByBlock(1)) {
            return;
        }
        goToNextPage();
    }

    private void navigateBackwardUnit() {
        if (loading || scrollByUnit(-1)) {
            return;
        }
        goToPreviousPage(ViewPosition.BOTTOM);
    }

    private void navigateForwardUnit() {
        if (loading || scrollByUnit(1)) {
            return;
        }
        goToNextPage();
    }

    private boolean scrollByBlock(int direction) {
        return scrollBy(direction, true);
    }

    private boolean scrollByUnit(int direction) {
        return scrollBy(direction, false);
    }

    /**
     * Moves only the left bar; the right bar follows through the sync listeners. maximum is the
     * highest value the bar can take. Returns false when the content fits the viewport or the bar
     * is already at the edge, which tells the caller to change page.
     */
    private boolean scrollBy(int direction, boolean block) {
        JScrollBar bar = leftScrollPane.getVerticalScrollBar();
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
            // The increment is at least 1 so that a zero increment still makes progress. Example:
            // min 0, max 1000, visible 400 gives maximum 600; from 550 with a block increment of
            // 400 the value becomes min(600, 950) = 600.
            bar.setValue(Math.min(maximum, value + Math.max(1, increment)));
        } else {
            if (value <= minimum) {
                return false;
            }
            int increment = block ? bar.getBlockIncrement(direction) : bar.getUnitIncrement(direction);
            bar.setValue(Math.max(minimum, value - Math.max(1, increment)));
        }
        return true;
    }

    private void goToPreviousPage(ViewPosition viewPosition) {
        if (loading || currentPage == null || !currentPage.hasPrevious()) {
            return;
        }
        // No focus offset is passed, so showPage focuses the first difference on the new page, if
        // it has one.
        loadPage(currentPage.previousOffset(), viewPosition, null);
    }

    private void goToNextPage() {
        if (loading || currentPage == null || !currentPage.hasNext()) {
            return;
        }
        loadPage(currentPage.nextOffset(), ViewPosition.TOP, null);
    }

    /**
     * Wraps an offset read so both kinds of load share one worker path.
     */
    private void loadPage(long offset, ViewPosition viewPosition, Long focusOffset) {
        loadPage(() -> source.readPage(offset), viewPosition, focusOffset);
    }

    /**
     * Cancels the running worker first, so a newer request supersedes any older one. The older
     * worker's done() then sees it is no longer currentWorker and drops its result.
     */
    private void loadPage(PageLoader loader, ViewPosition viewPosition, Long focusOffset) {
        if (closed) {
            return;
        }
        cancelCurrentWorker();
        setLoading(true, I18n.tr("dialog.binary_compare_loading"));
        currentWorker = new SwingWorker<BinaryComparePage, Void>() {
            @Override
            protected BinaryComparePage doInBackground() throws Exception {
                return loader.load();
            }

            @Override
            protected void done() {
                if (closed || this != currentWorker) {
                    return;
                }
                ExecutionException failure = null;
                try {
                    // get() runs on the event thread inside done(), after the background work has
                    // finished, so it does not wait.
                    showPage(get(), viewPosition, focusOffset);
                } catch (InterruptedException ex) {
                    // Restores the interrupt flag that catching InterruptedException cleared.
                    Thread.currentThread().interrupt();
                } catch (ExecutionException ex) {
                    failure = ex;
                } finally {
                    currentWorker = null;
                    setLoading(false, null);
                    if (failure != null) {
                        showFailure(failure.getCause());
                    }
                }
            }
        };
        currentWorker.execute();
    }

    /**
     * On success this chains into loadPage for a page starting at the found offset, focused on it.
     * loading stays true from the search through the page load.
     */
    private void searchDifference(String loadingMessage, DifferenceFinder finder, Long fallbackDifferenceOffset) {
        if (closed) {
            return;
        }
        cancelCurrentWorker();
        setLoading(true, loadingMessage);
        currentWorker = new SwingWorker<OptionalLong, Void>() {
            @Override
            protected OptionalLong doInBackground() throws Exception {
                return finder.find();
            }

            @Override
            protected void done() {
                if (closed || this != currentWorker) {
                    return;
                }
                ExecutionException failure = null;
                try {
                    OptionalLong difference = get();
                    // Cleared before loadPage so that the load's new worker becomes currentWorker
                    // and is not rejected by its own done() check.
                    currentWorker = null;
                    if (difference.isPresent()) {
                        loadPage(
                                difference.getAsLong(),
                                ViewPosition.TOP,
                                difference.getAsLong()
                        );
                    } else {
                        // With nothing found, the difference that was current when the search
                        // began stays current. The status refresh here is skipped because loading
                        // is still true; setLoading in the finally block redraws it.
                        currentDifferenceOffset = fallbackDifferenceOffset;
                        updateStatus();
                    }
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                } catch (ExecutionException ex) {
                    failure = ex;
                } finally {
                    if (currentWorker == this) {
                        currentWorker = null;
                    }
                    // currentWorker is still set only when a follow-up page load started above;
                    // the loading state is then left for that load to clear.
                    if (currentWorker == null) {
                        setLoading(false, null);
                    }
                    if (failure != null) {
                        showFailure(failure.getCause());
                    }
                }
            }
        };
        currentWorker.execute();
    }

    /**
     * The focus offset wins, then the first difference on the page, then null. Documents are
     * filled before scrolling because scrollTo reads the row offsets populateDocuments records.
     */
    private void showPage(BinaryComparePage page, ViewPosition viewPosition, Long focusOffset) {
        currentPage = page;
        populateDocuments(page);
        OptionalLong firstDifferenceInPage = findFirstDifferenceInPage(page);
        currentDifferenceOffset = focusOffset != null
                ? focusOffset
                : (firstDifferenceInPage.isPresent() ? firstDifferenceInPage.getAsLong() : null);
        updateButtons();
        updateStatus();
        scrollTo(viewPosition, currentDifferenceOffset);
    }

    private void populateDocuments(BinaryComparePage page) {
        StyledDocument leftDocument = leftPane.getStyledDocument();
        StyledDocument rightDocument = rightPane.getStyledDocument();
        clearDocument(leftDocument);
        clearDocument(rightDocument);
        leftRowOffsets.clear();
        rightRowOffsets.clear();

        // Styles are built from the pane's colors at each rebuild, so after a theme change the
        // rebuilt page picks up the new colors.
        SimpleAttributeSet baseStyle = createStyle(RowPalette.equalBackground(leftPane), leftPane.getForeground());
        SimpleAttributeSet differenceStyle = createStyle(RowPalette.differentBackground(leftPane), leftPane.getForeground());
        // Offsets use at least 8 hex digits, more for larger files. Example: a file of 0x100000000
        // bytes has a 9-digit hex size, so every offset prints with 9 digits.
        int offsetDigits = Math.max(8, Long.toHexString(Math.max(page.leftTotalBytes(), page.rightTotalBytes())).length());

        for (BinaryComparePage.Row row : page.rows()) {
            // Each row's start is recorded before its text is appended, so the entry points at the
            // row's first character.
            leftRowOffsets.add(leftDocument.getLength());
            rightRowOffsets.add(rightDocument.getLength());
            appendBinaryRow(leftDocument, row.offset(), row.leftBytes(), row.differences(), offsetDigits, baseStyle, differenceStyle);
            appendLineBreak(leftDocument, baseStyle);
            appendBinaryRow(rightDocument, row.offset(), row.rightBytes(), row.differences(), offsetDigits, baseStyle, differenceStyle);
            appendLineBreak(rightDocument, baseStyle);
        }

        leftPane.setCaretPosition(0);
        rightPane.setCaretPosition(0);
    }

    /**
     * Rebuilds the page with the new UI's colors right away, then restores caret and scroll later
     * on the event queue, after the new UI has laid out. The restore is skipped if either pane is
     * no longer displayable.
     */
    private void refreshCurrentPageAfterUiUpdate(CompareViewState viewState) {
        if (currentPage == null) {
            return;
        }
        populateDocuments(currentPage);
        updateStatus();
        SwingUtilities.invokeLater(() -> {
            if (!leftPane.isDisplayable() || !rightPane.isDisplayable()) {
                return;
            }
            restoreTextPaneState(leftPane, leftScrollPane, viewState == null ? null : viewState.left());
            restoreTextPaneState(rightPane, rightScrollPane, viewState == null ? null : viewState.right());
        });
    }

    /**
     * Writes the offset, two spaces, 16 "XX " tokens with an extra space after the eighth, then "
     * |", 16 ASCII characters and "|". Missing bytes become blanks so short rows keep the columns
     * aligned. Example: bytes 0x41 0x0A show as "41 0A" and "A.".
     */
    private void appendBinaryRow(
            StyledDocument document,
            long offset,
            byte[] bytes,
            boolean[] differences,
            int offsetDigits,
            SimpleAttributeSet baseStyle,
            SimpleAttributeSet differenceStyle
    ) {
        appendText(document, formatOffset(offset, offsetDigits) + "  ", baseStyle);
        for (int index = 0; index < 16; index++) {
            if (index == 8) {
                appendText(document, " ", baseStyle);
            }
            boolean present = index < bytes.length;
            // The same differences array is used for both panes, so a differing byte is
            // highlighted at the same column on each side.
            boolean different = index < differences.length && differences[index];
            String token = present ? String.format("%02X ", bytes[index] & 0xFF) : "   ";
            appendText(document, token, different ? differenceStyle : baseStyle);
        }
        appendText(document, " |", baseStyle);
        for (int index = 0; index < 16; index++) {
            boolean present = index < bytes.length;
            boolean different = index < differences.length && differences[index];
            char character = present ? toPrintableAscii(bytes[index]) : ' ';
            appendText(document, Character.toString(character), different ? differenceStyle : baseStyle);
        }
        appendText(document, "|", baseStyle);
    }

    private void updateButtons() {
        // Difference navigation is off while loading and when the files have the same content;
        // Close always stays enabled.
        boolean differenceNavigationEnabled = !loading && !result.sameContent();
        firstButton.setEnabled(differenceNavigationEnabled);
        previousButton.setEnabled(differenceNavigationEnabled);
        nextButton.setEnabled(differenceNavigationEnabled);
        closeButton.setEnabled(true);
    }

    /**
     * Text of the page currently shown, headed by both paths and the status line; trailing
     * whitespace is stripped from the end.
     */
    private String reportText() {
        StringBuilder builder = new StringBuilder();
        builder.append(result.left().displayPath()).append(System.lineSeparator());
        builder.append(result.right().displayPath()).append(System.lineSeparator());
        builder.append(statusLabel.getText()).append(System.lineSeparator()).append(System.lineSeparator());
        builder.append("LEFT").append(System.lineSeparator());
        builder.append(leftPane.getText()).append(System.lineSeparator());
        builder.append("RIGHT").append(System.lineSeparator());
        builder.append(rightPane.getText());
        return builder.toString().stripTrailing();
    }

    /**
     * Skipped while loading so the loading message stays. Otherwise it builds the verdict, current
     * or first difference, page range and both sizes into one line.
     */
    private void updateStatus() {
        if (loading) {
            return;
        }
        StringBuilder builder = new StringBuilder();
        builder.append(result.sameContent()
                ? I18n.tr("dialog.binary_compare_identical")
                : I18n.tr("dialog.binary_compare_different"));
        if (currentDifferenceOffset != null) {
            builder.append(" | ").append(I18n.tr("dialog.binary_compare_current_difference")).append(": ")
                    .append(formatOffset(currentDifferenceOffset));
        } else if (result.binaryComparison().hasDifferenceOffset()) {
            builder.append(" | ").append(I18n.tr("dialog.binary_compare_first_difference")).append(": ")
                    .append(formatOffset(result.binaryComparison().firstDifferenceOffset()));
        }
        if (currentPage != null) {
            // The range end is inclusive, and an empty page shows its start twice. Example: start
            // 0x100 and end 0x200 display as "00000100 - 000001FF".
            long rangeEnd = currentPage.endOffset() <= currentPage.startOffset()
                    ? currentPage.startOffset()
                    : currentPage.endOffset() - 1L;
            builder.append(" | ").append(I18n.tr("dialog.binary_compare_range")).append(": ")
                    .append(formatOffset(currentPage.startOffset()))
                    .append(" - ")
                    .append(formatOffset(rangeEnd));
        }
        // Sizes come from the loaded page when there is one, otherwise from the sizes recorded in
        // the comparison result.
        builder.append(" | ").append(I18n.tr("dialog.binary_compare_left_size")).append(": ")
                .append(currentPage == null ? result.left().sizeBytes() : currentPage.leftTotalBytes())
                .append(" B");
        builder.append(" | ").append(I18n.tr("dialog.binary_compare_right_size")).append(": ")
                .append(currentPage == null ? result.right().sizeBytes() : currentPage.rightTotalBytes())
                .append(" B");
        statusLabel.setText(builder.toString());
    }

    /**
     * Replaces both dumps with the error message, or a generic message when it is missing or
     * blank. currentPage is left unchanged, so later Next and Previous searches start from its
     * bounds.
     */
    private void showFailure(Throwable failure) {
        String message = failure != null && failure.getMessage() != null && !failure.getMessage().isBlank()
                ? failure.getMessage()
                : I18n.tr("dialog.preview_error");
        leftPane.setText(message);
        rightPane.setText(message);
        leftPane.setCaretPosition(0);
        rightPane.setCaretPosition(0);
        statusLabel.setText(I18n.tr("dialog.binary_compare_failed"));
        currentDifferenceOffset = null;
        updateButtons();
    }

    private void setLoading(boolean loading, String message) {
        // The flag is set before updateStatus runs, because updateStatus does nothing while
        // loading is true.
        this.loading = loading;
        if (loading) {
            statusLabel.setText(message == null || message.isBlank()
                    ? I18n.tr("dialog.binary_compare_loading")
                    : message);
        } else {
            updateStatus();
        }
        updateButtons();
    }

    /**
     * When the focus offset falls on a row of this page, both panes scroll to that row at once.
     * Otherwise the top or bottom jump is deferred so the scroll bar maximum reflects the newly
     * filled document.
     */
    private void scrollTo(ViewPosition viewPosition, Long focusOffset) {
        if (focusOffset != null) {
            int rowIndex = rowIndexForOffset(focusOffset);
            if (rowIndex >= 0 && rowIndex < leftRowOffsets.size()) {
                scrollRowIntoView(leftPane, leftScrollPane, leftRowOffsets.get(rowIndex));
                scrollRowIntoView(rightPane, rightScrollPane, rightRowOffsets.get(rowIndex));
                return;
            }
        }
        SwingUtilities.invokeLater(() -> {
            if (dialog == null || !dialog.isDisplayable()) {
                return;
            }
            int target = viewPosition == ViewPosition.BOTTOM
                    ? leftScrollPane.getVerticalScrollBar().getMaximum() - leftScrollPane.getVerticalScrollBar().getVisibleAmount()
                    : leftScrollPane.getVerticalScrollBar().getMinimum();
            leftScrollPane.getVerticalScrollBar().setValue(target);
            rightScrollPane.getVerticalScrollBar().setValue(target);
        });
    }

    /**
     * Example: a page starting at 0x1000 with a focus at 0x1035 gives a relative offset of 0x35
     * (53), which is row 3. An offset before the page start clamps to row 0.
     */
    private int rowIndexForOffset(long offset) {
        if (currentPage == null) {
            return -1;
        }
        long relative = Math.max(0L, offset - currentPage.startOffset());
        return (int) (relative / 16L);
    }

    /**
     * Returns an absolute offset: the row's offset plus the index of the first flagged byte,
     * scanning rows in order.
     */
    private OptionalLong findFirstDifferenceInPage(BinaryComparePage page) {
        if (page == null) {
            return OptionalLong.empty();
        }
        for (BinaryComparePage.Row row : page.rows()) {
            for (int index = 0; index < row.differences().length; index++) {
                if (row.differences()[index]) {
                    return OptionalLong.of(row.offset() + index);
                }
            }
        }
        return OptionalLong.empty();
    }

    /**
     * closed is set first so a worker that finishes after cancellation does nothing. Close
     * failures are swallowed, and the callback runs in finally even if close throws something
     * else.
     */
    private void closeResources() {
        closed = true;
        cancelCurrentWorker();
        try {
            source.close();
        } catch (IOException ignored) {
            // Closing failures are ignored.
        } finally {
            if (onClose != null) {
                onClose.run();
            }
        }
    }

    /**
     * cancel(true) may interrupt the background thread; currentWorker is not cleared here, because
     * callers either replace it or set closed.
     */
    private void cancelCurrentWorker() {
        SwingWorker<?, ?> worker = currentWorker;
        if (worker != null) {
            worker.cancel(true);
        }
    }

    /**
     * Appends at the current end; a BadLocationException is rethrown unchecked because callers
     * have no recovery path.
     */
    private static void appendText(StyledDocument document, String text, SimpleAttributeSet style) {
        try {
            document.insertString(document.getLength(), text, style);
        } catch (BadLocationException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static void appendLineBreak(StyledDocument document, SimpleAttributeSet style) {
        appendText(document, System.lineSeparator(), style);
    }

    private static void clearDocument(StyledDocument document) {
        try {
            document.remove(0, document.getLength());
        } catch (BadLocationException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static String formatOffset(long offset) {
        return formatOffset(offset, 8);
    }

    /**
     * Width is at least 8 digits and negative offsets print as 0. Example: offset 255 prints as
     * "000000FF".
     */
    private static String formatOffset(long offset, int digits) {
        int width = Math.max(8, digits);
        return String.format("%0" + width + "X", Math.max(0L, offset));
    }

    /**
     * Only bytes 32 to 126 print as themselves. Example: byte -1 is 255 unsigned and shows as '.'.
     */
    private static char toPrintableAscii(byte value) {
        int unsigned = value & 0xFF;
        return unsigned >= 32 && unsigned <= 126 ? (char) unsigned : '.';
    }

    /**
     * A null color leaves that attribute unset, so the pane's own color applies.
     */
    private static SimpleAttributeSet createStyle(Color background, Color foreground) {
        SimpleAttributeSet style = new SimpleAttributeSet();
        if (background != null) {
            StyleConstants.setBackground(style, background);
        }
        if (foreground != null) {
            StyleConstants.setForeground(style, foreground);
        }
        return style;
    }

    /**
     * The row is placed about one third down the viewport. Example: an extent height of 300 and a
     * row at y 900 gives a view position of 800. When no geometry is available, the caret
     * placement alone is relied on.
     */
    private static void scrollRowIntoView(JTextPane textPane, JScrollPane scrollPane, int offset) {
        textPane.setCaretPosition(Math.max(0, Math.min(offset, textPane.getDocument().getLength())));
        try {
            Rectangle2D bounds = textPane.modelToView2D(offset);
            if (bounds == null) {
                return;
            }
            Rectangle rectangle = bounds.getBounds();
            int targetY = Math.max(0, rectangle.y - (scrollPane.getViewport().getExtentSize().height / 3));
            scrollPane.getViewport().setViewPosition(new Point(0, targetY));
        } catch (BadLocationException ignored) {
            // Keep row visible through caret placement.
        }
    }

    /**
     * Tracks the viewport width only while the content is narrower than the viewport, so long rows
     * scroll horizontally instead of wrapping.
     */
    private final class NoWrapTextPane extends JTextPane {
        private final boolean refreshOwnerOnUiUpdate;

        private NoWrapTextPane(boolean refreshOwnerOnUiUpdate) {
            this.refreshOwnerOnUiUpdate = refreshOwnerOnUiUpdate;
        }

        @Override
        public void updateUI() {
            // When JTextComponent's constructor calls updateUI, the final flag has not been
            // assigned yet and reads false, so no refresh is attempted during construction.
            CompareViewState viewState = refreshOwnerOnUiUpdate ? captureCompareViewState() : null;
            super.updateUI();
            if (refreshOwnerOnUiUpdate) {
                refreshCurrentPageAfterUiUpdate(viewState);
            }
        }

        @Override
        public boolean getScrollableTracksViewportWidth() {
            java.awt.Container parent = getParent();
            return parent != null && getUI().getPreferredSize(this).width <= parent.getSize().width;
        }
    }

    private CompareViewState captureCompareViewState() {
        return new CompareViewState(
                captureTextPaneState(leftPane, leftScrollPane),
                captureTextPaneState(rightPane, rightScrollPane)
        );
    }

    /**
     * Saves caret dot, mark and viewport position; returns null when any part is missing, which
     * restore then treats as nothing to do.
     */
    private static TextPaneState captureTextPaneState(JTextPane textPane, JScrollPane scrollPane) {
        if (textPane == null || textPane.getCaret() == null || scrollPane == null || scrollPane.getViewport() == null) {
            return null;
        }
        return new TextPaneState(
                textPane.getCaret().getDot(),
                textPane.getCaret().getMark(),
                scrollPane.getViewport().getViewPosition()
        );
    }

    private static void restoreTextPaneState(JTextPane textPane, JScrollPane scrollPane, TextPaneState state) {
        if (textPane == null || textPane.getDocument() == null || scrollPane == null || scrollPane.getViewport() == null || state == null) {
            return;
        }
        // The document was rebuilt, so dot and mark are clamped to its new length. Setting the
        // mark and then moving to the dot restores both the selection and its direction.
        int length = textPane.getDocument().getLength();
        int mark = Math.max(0, Math.min(state.mark(), length));
        int dot = Math.max(0, Math.min(state.dot(), length));
        if (mark == dot) {
            textPane.setCaretPosition(dot);
        } else {
            textPane.setCaretPosition(mark);
            textPane.moveCaretPosition(dot);
        }
        scrollPane.getViewport().setViewPosition(state.viewPosition());
    }

    /**
     * Row backgrounds: equal bytes keep the pane background, and differing bytes mix 18% of the
     * changed-line color into it.
     */
    private static final class RowPalette {
        static Color equalBackground(JTextPane textPane) {
            return textPane.getBackground();
        }

        static Color differentBackground(JTextPane textPane) {
            return blend(textPane.getBackground(), UiStateColors.diffChangedLine(), 0.18f);
        }

        /**
         * Per-channel linear mix. Example: white (255,255,255) with an accent of (200,0,0) at 0.18
         * gives (245,209,209); a null base returns the accent unchanged.
         */
        private static Color blend(Color base, Color accent, float ratio) {
            if (base == null) {
                return accent;
            }
            float clampedRatio = Math.max(0.0f, Math.min(1.0f, ratio));
            float inverse = 1.0f - clampedRatio;
            int red = Math.round(base.getRed() * inverse + accent.getRed() * clampedRatio);
            int green = Math.round(base.getGreen() * inverse + accent.getGreen() * clampedRatio);
            int blue = Math.round(base.getBlue() * inverse + accent.getBlue() * clampedRatio);
            return new Color(red, green, blue);
        }
    }

    private record CompareViewState(
            TextPaneState left,
            TextPaneState right
    ) {
    }

    /**
     * The compact constructor copies the mutable Point, so later viewport movement cannot change a
     * saved state; a null position becomes the origin.
     */
    private record TextPaneState(
            int dot,
            int mark,
            Point viewPosition
    ) {
        private TextPaneState {
            viewPosition = viewPosition == null ? new Point(0, 0) : new Point(viewPosition);
        }
    }
}
