/*
 * Displays an open PDFBox document in a Swing panel: the current page is rendered to an image at
 * 96 DPI scaled by the zoom, with a navigation, zoom and search toolbar above it and a status row
 * below. Rendering and search run on SwingWorkers. The single `worker` field holds the current
 * task, a new request cancels it, and a finishing task applies its result only while it is still
 * the current one. Fit mode recomputes the zoom from the viewport on each render and resize until
 * the user zooms manually. Rendering, text extraction, geometry reads and close share pdfBoxLock,
 * and the closed flag stops further work once close has run.
 */
package com.vd.txviewer.pdf;

import com.vd.txviewer.ViewerFocusTarget;
import com.vd.txviewer.ViewerMessages;
import com.vd.txviewer.ViewerSettings;
import com.vd.txviewer.swing.ViewerActionBar;
import com.vd.txviewer.swing.ViewerContentSizePreference;
import com.vd.tyrix.print.PageablePrintTarget;
import com.vd.tyrix.print.PrintTarget;
import com.vd.tyrix.print.PrintTargetProvider;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.printing.PDFPageable;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;

/** Shows PDF pages as rendered images. */
public final class TxPdfViewerPane extends JPanel
        implements AutoCloseable, ViewerFocusTarget, PrintTargetProvider, ViewerContentSizePreference {
    private static final float BASE_DPI = 96f;
    /**
     * Zoom range applied to both stepped and fitted zoom; ZOOM_LABEL_MAX_PERCENT only sizes the
     * zoom label's fixed width and is not a zoom limit.
     */
    private static final int MIN_ZOOM_PERCENT = 10;
    private static final int MAX_ZOOM_PERCENT = 300;
    private static final int ZOOM_LABEL_MAX_PERCENT = 1250;
    private static final int ZOOM_STEP_PERCENT = 25;
    /**
     * Bounds used by preferredViewerContentSize; the upper bound is raised when the toolbar alone
     * needs more width, and the margins are added to the page and toolbar widths.
     */
    private static final int MIN_VIEWER_CONTENT_WIDTH = 620;
    private static final int MAX_VIEWER_CONTENT_WIDTH = 1200;
    private static final int PAGE_HORIZONTAL_MARGIN = 48;
    private static final int TOOLBAR_HORIZONTAL_MARGIN = 16;
    private static final int DEFAULT_VIEWER_CONTENT_HEIGHT = 620;

    private final PDDocument document;
    private final PDFRenderer renderer;
    private final ViewerMessages messages;
    /**
     * Held around every render, text extraction, page-geometry read and the final document close,
     * so close waits for a render or extraction that a worker thread has already started.
     */
    private final Object pdfBoxLock = new Object();
    private final JLabel imageLabel = new JLabel("", SwingConstants.CENTER);
    private final JScrollPane scrollPane = new JScrollPane(imageLabel);
    private final JTextField pageNumberField = new JTextField(4);
    private final JTextField searchField = new JTextField(18);
    private final JLabel zoomLabel = new JLabel();
    private final JLabel statusLabel = new JLabel();
    /**
     * Text extracted per page index, filled lazily by pageText; a null slot means that page has
     * not been extracted yet.
     */
    private final String[] pageTexts;
    private final JPanel toolbarPanel;
    private final JPanel footerPanel;
    /**
     * Set and read on the event thread; starting a render or search cancels the task held here.
     */
    private SwingWorker<?, Void> worker;
    private int pageIndex;
    /**
     * Zoom of the last shown image, or the target chosen by changeZoom or the fit logic while that
     * render is still running.
     */
    private int zoomPercent = 100;
    private String lastSearchText = "";
    /**
     * Page index of the last hit for lastSearchText, or -1 before any hit; together they let a
     * repeated search continue after the previous hit.
     */
    private int lastSearchPage = -1;
    /**
     * True until zoom in or out is used; while true, each render takes its zoom from the viewport
     * and viewport resizes trigger a refit.
     */
    private boolean fitToPage = true;
    /**
     * Stays false until the first image is shown, so the first fit renders even when the fitted
     * zoom equals the current value.
     */
    private boolean pageRendered;
    private boolean closed;

    /**
     * Crop-box size and rotation of a PDF page.
     */
    private record PageGeometry(float width, float height, int rotation) {
    }

    /**
     * A null document throws IOException, and null messages or settings fall back to defaults. No
     * page is rendered here; prepareInitialRender defers the first render until the viewport has a
     * size.
     */
    public TxPdfViewerPane(PDDocument document, ViewerSettings settings, ViewerMessages messages) throws IOException {
        super(new BorderLayout(0, 6));
        if (document == null) {
            throw new IOException("PDF document is missing.");
        }
        this.document = document;
        this.renderer = new PDFRenderer(document);
        this.messages = messages == null ? ViewerMessages.defaults() : messages;
        // One cache slot per page; Math.max guards against a negative page count.
        this.pageTexts = new String[Math.max(0, document.getNumberOfPages())];
        ViewerSettings effectiveSettings = settings == null ? ViewerSettings.defaults() : settings;
        Font font = new Font(effectiveSettings.fontFamily(), Font.PLAIN, effectiveSettings.fontSize());
        imageLabel.setFont(font);
        imageLabel.setVerticalAlignment(SwingConstants.TOP);
        imageLabel.setHorizontalAlignment(SwingConstants.CENTER);
        statusLabel.setHorizontalAlignment(SwingConstants.CENTER);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        // A scroll unit is twice the font size but at least 16 pixels, so a 12-point font scrolls
        // 24 pixels per unit.
        scrollPane.getVerticalScrollBar().setUnitIncrement(Math.max(16, effectiveSettings.fontSize() * 2));
        scrollPane.getHorizontalScrollBar().setUnitIncrement(Math.max(16, effectiveSettings.fontSize() * 2));
        // Fixes the page field and zoom label widths before they go into the toolbar, so the
        // toolbar's preferred width already reflects them.
        configureFixedControlWidths();
        // Every viewport resize refits the page in fit mode, which also covers the moment the
        // viewport first gets a real size.
        scrollPane.getViewport().addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent event) {
                fitPageToViewportAsync();
            }
        });

        // The panel has a toolbar at the top, one scrollable PDF surface in
        // the centre and a status row at the bottom.
        this.toolbarPanel = toolbar();
        this.footerPanel = footer();
        add(toolbarPanel, BorderLayout.NORTH);
        add(scrollPane, BorderLayout.CENTER);
        add(footerPanel, BorderLayout.SOUTH);
        // The panel gets window-wide bindings, and the scroll pane and image label get focus-only
        // ones. Each component keeps its own action and input maps.
        installKeyBindings(this, WHEN_IN_FOCUSED_WINDOW);
        installKeyBindings(scrollPane, WHEN_FOCUSED);
        installKeyBindings(imageLabel, WHEN_FOCUSED);
        prepareInitialRender();
    }

    @Override
    public void addNotify() {
        // Once the pane has a native peer, a refit is queued for when layout can give the viewport
        // a size, and the scroll pane then gets focus.
        super.addNotify();
        SwingUtilities.invokeLater(this::fitPageToViewportAsync);
        requestViewerFocusLater();
    }

    @Override
    public JComponent preferredFocusTarget() {
        return scrollPane;
    }

    /**
     * Chooses a compact width for the whole-page PDF view.
     *
     * @param defaultContentSize Size offered by the shell, or {@code null} to
     * use the viewer defaults.
     * @return Content size covering the toolbar and one fitted page plus
     * margins, constrained by the offered width and the viewer's width limits.
     */
    @Override
    public Dimension preferredViewerContentSize(Dimension defaultContentSize) {
        int toolbarWidth = toolbarPreferredWidth();
        Dimension fallback = defaultContentSize == null
                ? new Dimension(Math.max(MIN_VIEWER_CONTENT_WIDTH, toolbarWidth + TOOLBAR_HORIZONTAL_MARGIN),
                        DEFAULT_VIEWER_CONTENT_HEIGHT)
                : new Dimension(defaultContentSize);
        int height = Math.max(1, fallback.height);
        // Example: with no offered size and a 700-pixel toolbar, the fallback is 716 × 620. With
        // 62 pixels of chrome, an A4 page (595 × 842 points) fits 558 pixels high at 394 pixels
        // wide, and 394 + 48 = 442, so the toolbar's 716 wins. The result stays between min(620,
        // maxWidth) and maxWidth, where maxWidth is the offered width capped at 1200, or at the
        // toolbar width if that is larger.
        int targetWidth = Math.max(toolbarWidth + TOOLBAR_HORIZONTAL_MARGIN,
                preferredPageWidthForHeight(height) + PAGE_HORIZONTAL_MARGIN);
        int naturalMaxWidth = Math.max(MAX_VIEWER_CONTENT_WIDTH, toolbarWidth + TOOLBAR_HORIZONTAL_MARGIN);
        int maxWidth = Math.min(Math.max(1, fallback.width), naturalMaxWidth);
        int minWidth = Math.min(maxWidth, MIN_VIEWER_CONTENT_WIDTH);
        int width = Math.max(minWidth, Math.min(maxWidth, targetWidth));
        return new Dimension(width, height);
    }

    @Override
    public Optional<PrintTarget> printTarget() {
        // Each call wraps the same open document in a new PDFPageable with a localized title, and
        // a target is offered even for an empty document.
        return Optional.of(new PageablePrintTarget(messages.text("txviewer.pdf.print_title"), new PDFPageable(document)));
    }

    public int currentPageNumber() {
        return pageIndex + 1;
    }

    public int pageCount() {
        return document.getNumberOfPages();
    }

    public int zoomPercent() {
        return zoomPercent;
    }

    /**
     * Chooses the largest zoom percentage that fits the current rendered page
     * inside the actual viewport.
     *
     * <p>
     * PDFBox renders points through a DPI value; at 100 % the page is rendered
     * at 96 DPI, so one PDF point becomes 96/72 pixels. This method accounts
     * for crop-box size, rotation and the viewport extent. Without pages or a
     * usable viewport size it returns the current zoom.</p>
     *
     * @param viewportSize Current viewport extent.
     * @return Zoom clamped to the PDF viewer's supported range.
     */
    int fitPageZoomPercent(Dimension viewportSize) {
        // Example: A4 (595 × 842 points) at 100 % is about 793 × 1123 pixels. In an 800 × 600
        // viewport the scales are 1.008 and 0.534, the smaller wins, and flooring gives 53 %.
        // Rotated 90°, the sides swap to 1123 × 793 and the result is 71 %.
        if (pageCount() <= 0 || viewportSize == null || viewportSize.width <= 0 || viewportSize.height <= 0) {
            return zoomPercent;
        }
        // Clamps pageIndex into the page range before reading geometry.
        PageGeometry geometry = pageGeometry(Math.max(0, Math.min(pageIndex, pageCount() - 1)));
        if (geometry == null) {
            return zoomPercent;
        }
        double pageWidth = geometry.width();
        double pageHeight = geometry.height();
        // floorMod maps negative rotations such as -90 to 270 before the quarter-turn check.
        int rotation = Math.floorMod(geometry.rotation(), 360);
        if (rotation == 90 || rotation == 270) {
            double rotatedWidth = pageHeight;
            pageHeight = pageWidth;
            pageWidth = rotatedWidth;
        }
        double renderedWidthAt100 = pageWidth * BASE_DPI / 72.0;
        double renderedHeightAt100 = pageHeight * BASE_DPI / 72.0;
        double scale = Math.min(viewportSize.width / renderedWidthAt100, viewportSize.height / renderedHeightAt100);
        // Flooring keeps the unclamped result inside the viewport; clamping to 10–300 can still
        // exceed it in a very small viewport.
        int target = (int) Math.floor(scale * 100.0);
        return clampZoomPercent(target);
    }

    public String statusText() {
        return statusLabel.getText();
    }

    public String pageText() {
        return pageStatusText();
    }

    public String zoomText() {
        return zoomLabel.getText();
    }

    Dimension zoomLabelPreferredSize() {
        return zoomLabel.getPreferredSize();
    }

    int zoomLabelWidthForPercent(int percent) {
        return labelTextWidth(zoomLabel, messages.text("txviewer.pdf.zoom", percent));
    }

    /**
     * Reports 0 × 0 whenever no image icon is shown, which is the case before the first render and
     * after a failure.
     */
    public Dimension renderedImageSize() {
        ImageIcon icon = imageIcon();
        if (icon == null) {
            return new Dimension(0, 0);
        }
        return new Dimension(icon.getIconWidth(), icon.getIconHeight());
    }

    /**
     * Synchronous form of the toolbar search: extraction and rendering run on the calling thread,
     * and failures from either throw IOException. It shares lastSearchText and lastSearchPage with
     * findTextAsync, and a blank pattern only focuses the search field.
     */
    public boolean findText(String text) throws IOException {
        String pattern = normalizeSearchText(text);
        if (pattern.isEmpty()) {
            focusSearchField();
            return false;
        }
        int foundPage = findPageContaining(pattern, nextSearchStartPage(pattern));
        // A miss records the pattern but keeps lastSearchPage and the current page.
        if (foundPage < 0) {
            statusLabel.setText(messages.text("txviewer.pdf.not_found"));
            lastSearchText = pattern;
            return false;
        }
        lastSearchText = pattern;
        lastSearchPage = foundPage;
        pageIndex = foundPage;
        renderPageSync();
        statusLabel.setText(messages.text("txviewer.pdf.found", currentPageNumber()));
        return true;
    }

    /**
     * Renders on the calling thread even when the requested page is already shown. Blank,
     * non-numeric or out-of-range text sets an error status and focuses the page field.
     */
    public boolean goToPage(String pageText) throws IOException {
        int requestedPage = parsePageNumber(pageText);
        if (requestedPage < 1) {
            showInvalidPageNumber();
            return false;
        }
        pageIndex = requestedPage - 1;
        renderPageSync();
        statusLabel.setText(pageStatusText());
        return true;
    }

    @Override
    public void close() throws IOException {
        // The flag is set first, so completing workers drop their results and new renders or
        // extractions throw. cancel(true) interrupts the worker, and closing under the lock waits
        // for PDFBox work that already holds it.
        closed = true;
        SwingWorker<?, Void> currentWorker = worker;
        if (currentWorker != null) {
            currentWorker.cancel(true);
        }
        synchronized (pdfBoxLock) {
            document.close();
        }
    }

    /**
     * Enter in a text field and the button beside it run the same asynchronous action, reading the
     * field's text when triggered.
     */
    private JPanel toolbar() {
        JPanel toolbar = ViewerActionBar.panel();
        toolbar.setLayout(new java.awt.FlowLayout(FlowLayout.CENTER, 6, 0));
        toolbar.add(new JLabel(messages.text("txviewer.pdf.go_to_page") + " "));
        pageNumberField.addActionListener(event -> goToPageAsync(pageNumberField.getText()));
        toolbar.add(pageNumberField);
        toolbar.add(button(messages.text("txviewer.pdf.go"), () -> goToPageAsync(pageNumberField.getText())));
        toolbar.add(ViewerActionBar.separator());
        toolbar.add(button(messages.text("txviewer.pdf.zoom_out"), this::zoomOut));
        toolbar.add(zoomLabel);
        toolbar.add(button(messages.text("txviewer.pdf.zoom_in"), this::zoomIn));
        toolbar.add(ViewerActionBar.separator());
        toolbar.add(new JLabel(messages.text("txviewer.pdf.find") + " "));
        searchField.addActionListener(event -> findTextAsync(searchField.getText()));
        toolbar.add(searchField);
        toolbar.add(button(messages.text("txviewer.pdf.find_next"), () -> findTextAsync(searchField.getText())));
        return toolbar;
    }

    /**
     * Returns the toolbar alignment for focused layout verification.
     *
     * @return Alignment of the toolbar's flow layout, or
     * {@link FlowLayout#LEADING} if the toolbar uses another layout.
     */
    int toolbarAlignment() {
        // Pattern matching on the layout avoids a cast failure when another layout manager is
        // installed.
        if (toolbarPanel.getLayout() instanceof FlowLayout flowLayout) {
            return flowLayout.getAlignment();
        }
        return FlowLayout.LEADING;
    }

    /**
     * Returns the horizontal status alignment for focused layout verification.
     *
     * @return Horizontal alignment of the status label.
     */
    int statusAlignment() {
        return statusLabel.getHorizontalAlignment();
    }

    private JPanel footer() {
        JPanel panel = new JPanel(new BorderLayout(8, 0));
        panel.add(statusLabel, BorderLayout.CENTER);
        return panel;
    }

    private int toolbarPreferredWidth() {
        // Yields 0 while toolbarPanel is still unassigned.
        Dimension preferredSize = toolbarPanel == null ? null : toolbarPanel.getPreferredSize();
        return Math.max(0, preferredSize == null ? 0 : preferredSize.width);
    }

    /**
     * Converts the current page shape into the width of a fully visible page.
     *
     * <p>
     * The available height is the content height minus toolbar, footer and
     * gaps; the width follows from the crop-box aspect ratio, with the
     * dimensions swapped for rotated pages.
     * </p>
     */
    private int preferredPageWidthForHeight(int contentHeight) {
        // Example: a 620-pixel content height with 62 pixels of chrome leaves 558 pixels, so an A4
        // page of 595 × 842 points needs 558 × 595 / 842 ≈ 394 pixels. The result is 0 with no
        // pages or no usable page box.
        if (pageCount() <= 0) {
            return 0;
        }
        int viewportHeight = Math.max(1, contentHeight - fixedVerticalChromeHeight());
        PageGeometry geometry = pageGeometry(Math.max(0, Math.min(pageIndex, pageCount() - 1)));
        if (geometry == null) {
            return 0;
        }
        double pageWidth = geometry.width();
        double pageHeight = geometry.height();
        int rotation = Math.floorMod(geometry.rotation(), 360);
        if (rotation == 90 || rotation == 270) {
            double rotatedWidth = pageHeight;
            pageHeight = pageWidth;
            pageWidth = rotatedWidth;
        }
        if (pageWidth <= 0.0 || pageHeight <= 0.0) {
            return 0;
        }
        return Math.max(1, (int) Math.round((viewportHeight * pageWidth) / pageHeight));
    }

    private int fixedVerticalChromeHeight() {
        int toolbarHeight = componentPreferredHeight(toolbarPanel);
        int footerHeight = componentPreferredHeight(footerPanel);
        // Two 6-pixel gaps from the pane's BorderLayout: one between toolbar and scroll pane, one
        // between scroll pane and footer.
        int verticalGaps = 12;
        return toolbarHeight + footerHeight + verticalGaps;
    }

    private static int componentPreferredHeight(JComponent component) {
        Dimension preferredSize = component == null ? null : component.getPreferredSize();
        return Math.max(0, preferredSize == null ? 0 : preferredSize.height);
    }

    private JButton button(String text, Runnable action) {
        return ViewerActionBar.button(text, action);
    }

    /**
     * Keyboard navigation: each of these methods moves only when the target differs from the
     * current page, then renders in the background.
     */
    private void goFirst() {
        if (pageIndex > 0) {
            pageIndex = 0;
            renderPageAsync();
        }
    }

    private void goPrevious() {
        if (pageIndex > 0) {
            pageIndex--;
            renderPageAsync();
        }
    }

    private void goNext() {
        if (pageIndex + 1 < pageCount()) {
            pageIndex++;
            renderPageAsync();
        }
    }

    private void goLast() {
        int lastPage = pageCount() - 1;
        // lastPage is -1 for an empty document, so nothing happens then.
        if (lastPage >= 0 && pageIndex != lastPage) {
            pageIndex = lastPage;
            renderPageAsync();
        }
    }

    /**
     * When the requested page is already shown, no render starts; only the status text and viewer
     * focus are restored.
     */
    private void goToPageAsync(String pageText) {
        int requestedPage = parsePageNumber(pageText);
        if (requestedPage < 1) {
            showInvalidPageNumber();
            return;
        }
        if (pageIndex != requestedPage - 1) {
            pageIndex = requestedPage - 1;
            renderPageAsync();
        } else {
            statusLabel.setText(pageStatusText());
            requestViewerFocusLater();
        }
    }

    private void zoomOut() {
        changeZoom(-ZOOM_STEP_PERCENT);
    }

    private void zoomIn() {
        changeZoom(ZOOM_STEP_PERCENT);
    }

    private void changeZoom(int delta) {
        // A manual zoom leaves fit mode, so later resizes keep the chosen zoom. Example: 290 + 25
        // clamps to 300, and at 300 another zoom-in leaves the value unchanged and starts no
        // render.
        fitToPage = false;
        int target = Math.max(MIN_ZOOM_PERCENT, Math.min(MAX_ZOOM_PERCENT, zoomPercent + delta));
        if (target != zoomPercent) {
            zoomPercent = target;
            renderPageAsync();
        }
    }

    /**
     * Refits the current page after Swing reports viewport changes.
     *
     * <p>
     * A new render is started only for the initial fit or when the fitted zoom
     * actually changes.
     * </p>
     */
    private void fitPageToViewportAsync() {
        if (!fitToPage || closed || pageCount() <= 0) {
            return;
        }
        // Before layout the extent is 0 × 0; the resize listener calls this again once the
        // viewport has a size.
        if (!hasViewportSize()) {
            return;
        }
        int target = fitPageZoomPercent(scrollPane.getViewport().getExtentSize());
        if (!pageRendered || target != zoomPercent) {
            zoomPercent = target;
            renderPageAsync();
        }
    }

    /**
     * The page and zoom are captured on the event thread before the worker starts, so later
     * navigation cannot change what this task renders. The cancelled predecessor no longer equals
     * worker, so its completion is ignored.
     */
    private void renderPageAsync() {
        if (closed || pageCount() <= 0) {
            return;
        }
        SwingWorker<?, Void> previousWorker = worker;
        if (previousWorker != null) {
            previousWorker.cancel(true);
        }
        int requestedPage = pageIndex;
        int requestedZoom = requestedZoomPercent();
        setLoading();
        worker = new SwingWorker<BufferedImage, Void>() {
            @Override
            protected BufferedImage doInBackground() throws IOException {
                return renderPageImage(requestedPage, requestedZoom);
            }

            @Override
            protected void done() {
                // Results from a superseded task, or arriving after close, are dropped so only the
                // current task updates the view.
                if (closed || this != worker) {
                    return;
                }
                try {
                    // get() rethrows a render failure wrapped in ExecutionException, which is
                    // shown through showFailure with its cause.
                    showPageImage(requestedPage, requestedZoom, get());
                } catch (InterruptedException exception) {
                    Thread.currentThread().interrupt();
                } catch (ExecutionException exception) {
                    showFailure(exception.getCause());
                } finally {
                    // Clearing the field leaves a later request nothing to cancel.
                    worker = null;
                }
            }
        };
        worker.execute();
    }

    /**
     * Renders pageIndex on the calling thread. IO and runtime failures become an IOException whose
     * message is the localized render-failure text followed by the cause's message, if there is
     * one.
     */
    private void renderPageSync() throws IOException {
        if (pageCount() <= 0) {
            imageLabel.setText(messages.text("txviewer.pdf.load_failed"));
            imageLabel.setIcon(null);
            updateLabels();
            return;
        }
        try {
            int requestedZoom = requestedZoomPercent();
            showPageImage(pageIndex, requestedZoom, renderPageImage(pageIndex, requestedZoom));
        } catch (IOException | RuntimeException exception) {
            throw new IOException(messages.text("txviewer.pdf.render_failed") + " " + safeMessage(exception), exception);
        }
    }

    /**
     * An empty document shows the load-failure text at once; otherwise the first fit waits on the
     * event queue until construction has finished.
     */
    private void prepareInitialRender() {
        if (pageCount() <= 0) {
            imageLabel.setText(messages.text("txviewer.pdf.load_failed"));
            imageLabel.setIcon(null);
            updateLabels();
            return;
        }
        setLoading();
        SwingUtilities.invokeLater(this::fitPageToViewportAsync);
    }

    private int requestedZoomPercent() {
        // In fit mode each render recomputes the zoom for the page being rendered, so pages of
        // different sizes each get their own fit.
        return fitToPage ? fitPageZoomPercent(scrollPane.getViewport().getExtentSize()) : zoomPercent;
    }

    private boolean hasViewportSize() {
        Dimension extentSize = scrollPane.getViewport().getExtentSize();
        return extentSize.width > 0 && extentSize.height > 0;
    }

    private int clampZoomPercent(int value) {
        return Math.max(MIN_ZOOM_PERCENT, Math.min(MAX_ZOOM_PERCENT, value));
    }

    private BufferedImage renderPageImage(int requestedPage, int requestedZoom) throws IOException {
        // Example: 150 % zoom renders at 96 × 150 / 100 = 144 DPI.
        float dpi = BASE_DPI * requestedZoom / 100f;
        synchronized (pdfBoxLock) {
            // Checked inside the lock so that no render starts once close has taken it.
            if (closed) {
                throw new IOException("PDF viewer is closed.");
            }
            // RGB output has no alpha channel.
            return renderer.renderImageWithDPI(requestedPage, dpi, ImageType.RGB);
        }
    }

    /**
     * Records the page and zoom actually rendered, then replaces any text in the label with the
     * new image.
     */
    private void showPageImage(int requestedPage, int requestedZoom, BufferedImage image) {
        pageIndex = requestedPage;
        zoomPercent = requestedZoom;
        pageRendered = true;
        imageLabel.setText("");
        imageLabel.setIcon(new ImageIcon(image));
        updateLabels();
        // The status is replaced only when it is blank or still shows the loading text, so a
        // message set during rendering, such as a search result, is kept.
        if (statusLabel.getText() == null || statusLabel.getText().isBlank()
                || messages.text("txviewer.pdf.loading_page").equals(statusLabel.getText())) {
            statusLabel.setText(pageStatusText());
        }
        // Scroll reset and focus run on a later event-dispatch pass, after the icon change.
        SwingUtilities.invokeLater(() -> {
            scrollPane.getVerticalScrollBar().setValue(scrollPane.getVerticalScrollBar().getMinimum());
            scrollPane.getHorizontalScrollBar().setValue(scrollPane.getHorizontalScrollBar().getMinimum());
            requestViewerFocusLater();
        });
    }

    private void showFailure(Throwable failure) {
        // The image area shows the failure's own message, or the generic text when it has none;
        // the status row always shows the generic text.
        String message = failure == null || failure.getMessage() == null || failure.getMessage().isBlank()
                ? messages.text("txviewer.pdf.render_failed")
                : failure.getMessage();
        imageLabel.setIcon(null);
        imageLabel.setText(message);
        statusLabel.setText(messages.text("txviewer.pdf.render_failed"));
        requestViewerFocusLater();
    }

    private void setLoading() {
        statusLabel.setText(messages.text("txviewer.pdf.loading_page"));
        updateLabels();
    }

    private void updateLabels() {
        int total = pageCount();
        // An empty document shows page 0.
        int pageNumber = total <= 0 ? 0 : pageIndex + 1;
        pageNumberField.setText(Integer.toString(pageNumber));
        zoomLabel.setText(messages.text("txviewer.pdf.zoom", zoomPercent));
    }

    /**
     * Yields a 1-based number within [1, pageCount] or -1: " 3 " gives 3, while "0", "abc", blank
     * text or a number past the last page give -1.
     */
    private int parsePageNumber(String text) {
        String trimmed = text == null ? "" : text.trim();
        if (trimmed.isEmpty()) {
            return -1;
        }
        try {
            int pageNumber = Integer.parseInt(trimmed);
            return pageNumber >= 1 && pageNumber <= pageCount() ? pageNumber : -1;
        } catch (NumberFormatException exception) {
            return -1;
        }
    }

    private void showInvalidPageNumber() {
        // The message receives the page count, at least 1.
        statusLabel.setText(messages.text("txviewer.pdf.invalid_page", Math.max(1, pageCount())));
        focusPageNumberField();
    }

    private void configureFixedControlWidths() {
        pageNumberField.setHorizontalAlignment(JTextField.RIGHT);
        // Example: 12345 pages gives 5 columns; shorter counts keep 4.
        pageNumberField.setColumns(Math.max(4, Integer.toString(Math.max(1, pageCount())).length()));
        // Sized from a sample at ZOOM_LABEL_MAX_PERCENT, so the label keeps one width for every
        // zoom within the allowed range.
        setFixedLabelWidth(zoomLabel, messages.text("txviewer.pdf.zoom", ZOOM_LABEL_MAX_PERCENT));
    }

    private static void setFixedLabelWidth(JLabel label, String sampleText) {
        // Minimum and preferred sizes are both fixed so the flow layout keeps the width constant.
        // The height is the larger of the label's preferred height and the font's line height.
        int width = labelTextWidth(label, sampleText);
        Dimension preferredSize = label.getPreferredSize();
        Dimension fixedSize = new Dimension(width,
                Math.max(preferredSize.height, label.getFontMetrics(label.getFont()).getHeight()));
        label.setMinimumSize(fixedSize);
        label.setPreferredSize(fixedSize);
    }

    private static int labelTextWidth(JLabel label, String text) {
        // Adds 8 pixels of padding to the measured text width.
        return label.getFontMetrics(label.getFont()).stringWidth(text) + 8;
    }

    private String pageStatusText() {
        int total = pageCount();
        int pageNumber = total <= 0 ? 0 : pageIndex + 1;
        return messages.text("txviewer.pdf.page_status", pageNumber, total);
    }

    /**
     * The start page is computed on the event thread and extraction runs on the worker. A blank
     * pattern, or a closed pane, only focuses the search field.
     */
    private void findTextAsync(String text) {
        String pattern = normalizeSearchText(text);
        if (pattern.isEmpty() || closed) {
            focusSearchField();
            return;
        }
        SwingWorker<?, Void> previousWorker = worker;
        if (previousWorker != null) {
            previousWorker.cancel(true);
        }
        int startPage = nextSearchStartPage(pattern);
        setLoading();
        worker = new SwingWorker<Integer, Void>() {
            @Override
            protected Integer doInBackground() throws IOException {
                return findPageContaining(pattern, startPage);
            }

            @Override
            protected void done() {
                if (closed || this != worker) {
                    return;
                }
                try {
                    int foundPage = get();
                    if (foundPage < 0) {
                        statusLabel.setText(messages.text("txviewer.pdf.not_found"));
                        lastSearchText = pattern;
                        return;
                    }
                    lastSearchText = pattern;
                    lastSearchPage = foundPage;
                    pageIndex = foundPage;
                    // worker is cleared before renderPageAsync so the render does not cancel this
                    // finishing search task. The render then becomes the worker, so the finally
                    // block leaves it alone. The found status is set after the render's loading
                    // text, and showPageImage keeps it.
                    worker = null;
                    renderPageAsync();
                    statusLabel.setText(messages.text("txviewer.pdf.found", foundPage + 1));
                } catch (InterruptedException exception) {
                    Thread.currentThread().interrupt();
                } catch (ExecutionException exception) {
                    showFailure(exception.getCause());
                } finally {
                    if (this == worker) {
                        worker = null;
                    }
                }
            }
        };
        worker.execute();
    }

    /**
     * Case-insensitive substring match after Locale.ROOT lowering, visiting each page once from
     * startPage with wrap-around: starting at 3 of 5 pages checks 3, 4, 0, 1, 2. Returns -1 when
     * no page matches.
     */
    private int findPageContaining(String pattern, int startPage) throws IOException {
        int count = pageCount();
        if (count <= 0) {
            return -1;
        }
        String needle = pattern.toLowerCase(Locale.ROOT);
        for (int offset = 0; offset < count; offset++) {
            int index = (startPage + offset) % count;
            if (pageText(index).toLowerCase(Locale.ROOT).contains(needle)) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Each page is extracted at most once; PDFBox page numbers are 1-based, and null text is
     * stored as "" so later calls hit the cache.
     */
    private String pageText(int index) throws IOException {
        String cached = pageTexts[index];
        if (cached != null) {
            return cached;
        }
        PDFTextStripper stripper = new PDFTextStripper();
        stripper.setStartPage(index + 1);
        stripper.setEndPage(index + 1);
        String text;
        synchronized (pdfBoxLock) {
            if (closed) {
                throw new IOException("PDF viewer is closed.");
            }
            text = stripper.getText(document);
        }
        pageTexts[index] = text == null ? "" : text;
        return pageTexts[index];
    }

    /**
     * The crop box is used, or the media box when the crop box is null. A missing or non-positive
     * box yields null, so callers keep the current zoom or report width 0.
     */
    private PageGeometry pageGeometry(int index) {
        synchronized (pdfBoxLock) {
            PDPage page = document.getPage(index);
            PDRectangle box = page.getCropBox();
            if (box == null) {
                box = page.getMediaBox();
            }
            if (box == null || box.getWidth() <= 0f || box.getHeight() <= 0f) {
                return null;
            }
            return new PageGeometry(box.getWidth(), box.getHeight(), page.getRotation());
        }
    }

    /**
     * Repeating the same pattern continues after the last hit with wrap-around: a last hit at
     * index 4 of 5 pages restarts at 0. A new pattern starts at the current page, so a match there
     * is found first.
     */
    private int nextSearchStartPage(String pattern) {
        if (pattern.equals(lastSearchText) && lastSearchPage >= 0) {
            return (lastSearchPage + 1) % Math.max(1, pageCount());
        }
        return pageIndex;
    }

    /**
     * Only trims; case is folded later in findPageContaining.
     */
    private String normalizeSearchText(String text) {
        return text == null ? "" : text.trim();
    }

    private ImageIcon imageIcon() {
        return imageLabel.getIcon() instanceof ImageIcon icon ? icon : null;
    }

    /**
     * Deferred to the event queue and skipped once the pane is no longer displayable; selectAll
     * lets typing replace the old text.
     */
    private void focusSearchField() {
        SwingUtilities.invokeLater(() -> {
            if (isDisplayable()) {
                searchField.requestFocusInWindow();
                searchField.selectAll();
            }
        });
    }

    private void focusPageNumberField() {
        SwingUtilities.invokeLater(() -> {
            if (isDisplayable()) {
                pageNumberField.requestFocusInWindow();
                pageNumberField.selectAll();
            }
        });
    }

    private void requestViewerFocusLater() {
        SwingUtilities.invokeLater(() -> {
            if (isDisplayable()) {
                scrollPane.requestFocusInWindow();
            }
        });
    }

    private void installKeyBindings(JComponent component, int condition) {
        // Home and End, with or without Ctrl, jump to the ends, and Page Up and Page Down step
        // pages. Ctrl with minus or equals, or with the keypad keys, zooms, and Ctrl+F focuses the
        // search field.
        bind(component, condition, "txPdf.first", this::goFirst, KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0),
                KeyStroke.getKeyStroke(KeyEvent.VK_HOME, KeyEvent.CTRL_DOWN_MASK));
        bind(component, condition, "txPdf.previous", this::goPrevious, KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0));
        bind(component, condition, "txPdf.next", this::goNext, KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0));
        bind(component, condition, "txPdf.last", this::goLast, KeyStroke.getKeyStroke(KeyEvent.VK_END, 0),
                KeyStroke.getKeyStroke(KeyEvent.VK_END, KeyEvent.CTRL_DOWN_MASK));
        bind(component, condition, "txPdf.zoomOut", this::zoomOut,
                KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, KeyEvent.CTRL_DOWN_MASK),
                KeyStroke.getKeyStroke(KeyEvent.VK_SUBTRACT, KeyEvent.CTRL_DOWN_MASK));
        bind(component, condition, "txPdf.zoomIn", this::zoomIn,
                KeyStroke.getKeyStroke(KeyEvent.VK_EQUALS, KeyEvent.CTRL_DOWN_MASK),
                KeyStroke.getKeyStroke(KeyEvent.VK_ADD, KeyEvent.CTRL_DOWN_MASK));
        bind(component, condition, "txPdf.find", this::focusSearchField,
                KeyStroke.getKeyStroke(KeyEvent.VK_F, KeyEvent.CTRL_DOWN_MASK));
    }

    /**
     * Registers one named action and maps every given stroke to it in the component's input map
     * for the condition; binding the same name again replaces the action.
     */
    private static void bind(
            JComponent component, int condition, String name, Runnable action, KeyStroke... strokes) {
        component.getActionMap().put(name, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                action.run();
            }
        });
        Arrays.stream(strokes).forEach(stroke -> component.getInputMap(condition).put(stroke, name));
    }

    /**
     * Yields an empty string for a null exception or a null or blank message, so nothing extra is
     * appended to the render-failure text.
     */
    private static String safeMessage(Throwable throwable) {
        return throwable == null || throwable.getMessage() == null || throwable.getMessage().isBlank()
                ? ""
                : throwable.getMessage();
    }
}
