/*
 * Shows a modeless preview window that renders one page of a print document at a time into an
 * image off the event thread, and lets the user page through it, zoom, change the page setup and
 * print. Every navigation or zoom action goes through renderPage, which starts a SwingWorker. Its
 * done callback runs back on the event thread and either puts the image on the canvas or handles
 * the failure, and updateControls then brings the buttons, spinner and labels back in line with
 * the shared state fields. A negative page count means the count is unknown, and it becomes known
 * once rendering past the last page fails. While a render is running, the loading flag blocks
 * further render requests.
 */
package com.vd.tyrix.app.print;

import com.vd.tyrix.app.dialog.DialogUi;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.print.PrintDocument;
import com.vd.tyrix.print.PrintTarget;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.util.concurrent.ExecutionException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;

final class PrintPreviewDialog {
  /**
   * Converts points (1/72 inch, the PageFormat unit) to pixels at 96 per inch, so a 612-point-wide
   * page is about 816 pixels wide at 100% zoom.
   */
  private static final double SCREEN_SCALE = 96.0 / 72.0;
  private static final int MIN_ZOOM = 25;
  private static final int MAX_ZOOM = 400;
  private static final int ZOOM_STEP = 25;
  /**
   * Gap in pixels around the page image; it sets the canvas border, the space removed from the
   * viewport when fitting, and the scroll unit.
   */
  private static final int PAGE_PADDING = 24;

  private final Component parent;
  private final PrintTarget target;
  private final PreviewCanvas previewCanvas = new PreviewCanvas();
  private final JScrollPane scrollPane = new JScrollPane(previewCanvas);
  private final JLabel statusLabel = new JLabel(I18n.tr("print.preview_loading"));
  private final JLabel pageCountLabel = new JLabel();
  private final JLabel zoomLabel = new JLabel();
  private final JButton firstButton = new JButton(I18n.tr("print.preview_first"));
  private final JButton previousButton = new JButton(I18n.tr("print.preview_previous"));
  private final JButton nextButton = new JButton(I18n.tr("print.preview_next"));
  private final JButton lastButton = new JButton(I18n.tr("print.preview_last"));
  private final JButton zoomOutButton = new JButton(I18n.tr("print.preview_zoom_out"));
  private final JButton zoomInButton = new JButton(I18n.tr("print.preview_zoom_in"));
  private final JButton fitButton = new JButton(I18n.tr("print.preview_fit"));
  private final JButton pageSetupButton = new JButton(I18n.tr("print.preview_page_setup"));
  private final JButton printButton = new JButton(I18n.tr("print.preview_print"));
  private final JButton closeButton = new JButton(I18n.tr("button.close"));
  /**
   * Holds 1-based page numbers and starts with both bounds at 1; updateControls raises the maximum
   * as the page count becomes known or further pages are rendered.
   */
  private final SpinnerNumberModel pageModel = new SpinnerNumberModel(1, 1, 1, 1);
  private final JSpinner pageSpinner = new JSpinner(pageModel);

  private JDialog dialog;
  private PrintDocument document;
  private PageFormat pageFormat;
  /**
   * The worker for the render in progress, or null; done() compares itself with this field so
   * results from a superseded worker are dropped.
   */
  private SwingWorker<RenderedPage, Void> renderWorker;
  private int currentPageIndex;
  /**
   * Highest page index rendered successfully since the last reset; it fixes the page count when a
   * later page turns out not to exist.
   */
  private int maxRenderedPageIndex;
  /**
   * A negative value means the page count is unknown.
   */
  private int pageCount = -1;
  /**
   * Set while updateControls writes the spinner, so the spinner's change listener does not start
   * another render.
   */
  private boolean updatingControls;
  /**
   * True from the start of a render until its worker finishes; renderPage ignores requests
   * meanwhile, and updateControls disables the controls.
   */
  private boolean loading;
  private int zoomPercent = 100;

  private PrintPreviewDialog(
      Component parent, PrintTarget target, PageFormat pageFormat, PrintDocument document) {
    this.parent = parent;
    this.target = target;
    this.pageFormat = pageFormat;
    this.document = document;
    // Leaves the canvas empty; the first render is triggered only after the dialog is shown.
    resetPageState(document.pageCount());
  }

  static void show(
      Component parent, PrintTarget target, PageFormat pageFormat, PrintDocument document) {
    new PrintPreviewDialog(parent, target, pageFormat, document).show();
  }

  private void show() {
    Window owner = DialogUi.resolveOwner(parent);
    // Modeless, so the owner window stays usable while the preview is open.
    dialog = new JDialog(owner, I18n.tr("print.preview_title"), Dialog.ModalityType.MODELESS);
    dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    scrollPane.setPreferredSize(DialogUi.largeDialogSize(owner));
    // Matches the viewport color to the canvas so no other color shows beside a narrow page.
    scrollPane.getViewport().setBackground(previewCanvas.getBackground());

    JPanel header = new JPanel(new BorderLayout(12, 0));
    JLabel titleLabel = DialogUi.cappedWidthLabel(document.title(), 520);
    header.add(titleLabel, BorderLayout.WEST);
    header.add(controlPanel(), BorderLayout.CENTER);

    JPanel bottom = new JPanel(new BorderLayout(8, 0));
    bottom.add(statusLabel, BorderLayout.CENTER);
    bottom.add(DialogUi.buttonRow(pageSetupButton, printButton, closeButton), BorderLayout.EAST);

    firstButton.addActionListener(event -> renderPage(0));
    // Previous is clamped at page 0, while next relies on renderPage to reject an index past a
    // known count.
    previousButton.addActionListener(event -> renderPage(Math.max(0, currentPageIndex - 1)));
    nextButton.addActionListener(event -> renderPage(currentPageIndex + 1));
    // This button is enabled only when the count is known, because with an unknown count pageCount
    // is -1 and this would request page 0.
    lastButton.addActionListener(event -> renderPage(Math.max(0, pageCount - 1)));
    zoomOutButton.addActionListener(event -> changeZoom(-ZOOM_STEP));
    zoomInButton.addActionListener(event -> changeZoom(ZOOM_STEP));
    fitButton.addActionListener(event -> fitPageToViewport());
    pageSetupButton.addActionListener(event -> pageSetup());
    printButton.addActionListener(event -> print());
    closeButton.addActionListener(event -> dialog.dispose());
    pageSpinner.addChangeListener(
        event -> {
          if (updatingControls) {
            return;
          }
          // Spinner values are 1-based, so one is subtracted and the result is clamped at 0.
          int page = Math.max(0, ((Number) pageSpinner.getValue()).intValue() - 1);
          renderPage(page);
        });

    dialog.setContentPane(DialogUi.contentPanel(header, scrollPane, bottom));
    DialogUi.applyDialogChrome(dialog);
    DialogUi.registerCloseOnEscape(dialog);
    dialog.pack();
    dialog.setLocationRelativeTo(parent);
    DialogUi.fitToScreen(dialog);
    dialog.setVisible(true);
    // Deferred until after layout so the viewport has its real size when the fit zoom is computed;
    // this also triggers the first render.
    SwingUtilities.invokeLater(this::fitPageToViewport);
  }

  private JPanel controlPanel() {
    JPanel controls = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
    controls.add(firstButton);
    controls.add(previousButton);
    controls.add(new JLabel(I18n.tr("print.preview_page")));
    pageSpinner.setPreferredSize(new Dimension(72, pageSpinner.getPreferredSize().height));
    controls.add(pageSpinner);
    controls.add(pageCountLabel);
    controls.add(nextButton);
    controls.add(lastButton);
    controls.add(new JSeparator(SwingConstants.VERTICAL));
    controls.add(zoomOutButton);
    zoomLabel.setPreferredSize(new Dimension(96, zoomLabel.getPreferredSize().height));
    controls.add(zoomLabel);
    controls.add(zoomInButton);
    controls.add(fitButton);
    return controls;
  }

  /**
   * Picks the largest zoom at which the current page fits inside the viewport less the padding on
   * each side, then re-renders. For a 612 by 792 point page (about 816 by 1056 pixels at 100%) in
   * a 900 by 700 viewport, the width gives 852/816 and the height gives 652/1056, which is about
   * 0.617, so the zoom becomes 61.
   */
  private void fitPageToViewport() {
    try {
      PageFormat format = document.pageFormat(currentPageIndex);
      Dimension extent = scrollPane.getViewport().getExtentSize();
      // Until the viewport has a usable size, the current zoom is kept and the page is rendered as
      // is.
      if (extent.width <= PAGE_PADDING * 2 || extent.height <= PAGE_PADDING * 2) {
        renderPage(currentPageIndex);
        return;
      }
      double pageWidthAt100 = format.getWidth() * SCREEN_SCALE;
      double pageHeightAt100 = format.getHeight() * SCREEN_SCALE;
      // Flooring keeps the page from exceeding the space; clampZoom then limits the result to the
      // range 25 to 400.
      int targetZoom =
          (int)
              Math.floor(
                  Math.min(
                          (extent.width - PAGE_PADDING * 2.0) / Math.max(1.0, pageWidthAt100),
                          (extent.height - PAGE_PADDING * 2.0) / Math.max(1.0, pageHeightAt100))
                      * 100.0);
      zoomPercent = clampZoom(targetZoom);
      renderPage(currentPageIndex);
    } catch (PrinterException ex) {
      showFailure(ex);
    }
  }

  /**
   * At a zoom limit the clamped value equals the current zoom, so no render is started.
   */
  private void changeZoom(int delta) {
    int targetZoom = clampZoom(zoomPercent + delta);
    if (targetZoom == zoomPercent) {
      return;
    }
    zoomPercent = targetZoom;
    renderPage(currentPageIndex);
  }

  /**
   * On OK, asks the target for a document laid out with the new format and keeps the old document
   * if the target offers none, then goes back to the first page and refits.
   */
  private void pageSetup() {
    if (!document.pageSetupSupported()) {
      return;
    }
    PrintPageSetupDialog.show(dialog, pageFormat)
        .ifPresent(
            updatedFormat -> {
              pageFormat = updatedFormat;
              try {
                document = target.previewDocument(pageFormat).orElse(document);
                resetPageState(document.pageCount());
                fitPageToViewport();
              } catch (PrinterException ex) {
                showFailure(ex);
              }
            });
  }

  /**
   * Opens the print options starting from the current page; a confirmed request is passed to
   * PrintService together with the current document and page format.
   */
  private void print() {
    PrintOptionsDialog.show(dialog, document, currentPageIndex)
        .ifPresent(request -> PrintService.printDocument(dialog, target, document, pageFormat, request));
  }

  /**
   * Rejects negative indexes, requests made while a render is running, and indexes at or past a
   * known count. With an unknown count any non-negative index is tried, and a missing page shows
   * up as NoSuchPreviewPageException from the worker.
   */
  private void renderPage(int pageIndex) {
    if (pageIndex < 0 || loading) {
      return;
    }
    int knownCount = knownPageCount();
    if (knownCount >= 0 && pageIndex >= knownCount) {
      return;
    }
    SwingWorker<RenderedPage, Void> previousWorker = renderWorker;
    if (previousWorker != null) {
      previousWorker.cancel(true);
    }
    loading = true;
    updateControls();
    statusLabel.setText(I18n.tr("print.preview_loading"));
    // Page and zoom are copied so the background render uses the values of this request even if
    // the fields change later.
    int requestedPage = pageIndex;
    int requestedZoom = zoomPercent;
    renderWorker =
        new SwingWorker<>() {
          @Override
          protected RenderedPage doInBackground() throws PrinterException {
            // Runs off the event thread; the canvas and labels are touched only in done().
            return renderPageImage(document, requestedPage, requestedZoom);
          }

          @Override
          protected void done() {
            // A worker that is no longer the current one is ignored.
            if (this != renderWorker) {
              return;
            }
            loading = false;
            // Cleared before the result is handled so handleRenderFailure can start a new render
            // from here.
            renderWorker = null;
            try {
              showRenderedPage(get());
            } catch (InterruptedException ex) {
              Thread.currentThread().interrupt();
            } catch (ExecutionException ex) {
              handleRenderFailure(requestedPage, ex.getCause());
            } finally {
              // Runs after any follow-up render has started, so the controls reflect that render's
              // loading state.
              updateControls();
            }
          }
        };
    renderWorker.execute();
  }

  private void showRenderedPage(RenderedPage page) {
    currentPageIndex = page.pageIndex();
    maxRenderedPageIndex = Math.max(maxRenderedPageIndex, page.pageIndex());
    previewCanvas.setImage(page.image());
    statusLabel.setText(pageStatusText());
  }

  private void handleRenderFailure(int requestedPage, Throwable cause) {
    // Past the document's end: the last rendered page fixes the page count.
    if (cause instanceof NoSuchPreviewPageException && requestedPage > 0) {
      // For example, with pages rendered up to index 4, a failure at index 5 sets the count to 5
      // and shows index 4 again. A missing first page does not count as the end and falls through
      // to the error text.
      pageCount = Math.max(1, maxRenderedPageIndex + 1);
      renderPage(Math.min(maxRenderedPageIndex, pageCount - 1));
      return;
    }
    // Any other failure clears the image and shows the cause's message, or a generic text if there
    // is no message.
    previewCanvas.setImage(null);
    statusLabel.setText(
        cause == null || cause.getMessage() == null || cause.getMessage().isBlank()
            ? I18n.tr("print.preview_render_failed")
            : cause.getMessage());
  }

  /**
   * Draws the page into an RGB image sized from that page's own format at the given zoom, with
   * each side at least 1 pixel, and scales the graphics so the document draws in points. Any
   * result other than PAGE_EXISTS becomes NoSuchPreviewPageException.
   */
  private RenderedPage renderPageImage(PrintDocument source, int pageIndex, int zoom)
      throws PrinterException {
    PageFormat format = source.pageFormat(pageIndex);
    double scale = SCREEN_SCALE * zoom / 100.0;
    int width = Math.max(1, (int) Math.ceil(format.getWidth() * scale));
    int height = Math.max(1, (int) Math.ceil(format.getHeight() * scale));
    BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = image.createGraphics();
    try {
      // A new TYPE_INT_RGB image starts black, so it is filled white to look like paper.
      g.setColor(Color.WHITE);
      g.fillRect(0, 0, width, height);
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g.setRenderingHint(
          RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
      g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
      g.scale(scale, scale);
      int result = source.print(g, pageIndex);
      if (result != Printable.PAGE_EXISTS) {
        throw new NoSuchPreviewPageException();
      }
      return new RenderedPage(pageIndex, image);
    } finally {
      g.dispose();
    }
  }

  /**
   * Clears the page position and the rendered image for a new document; any negative count is
   * stored as -1, meaning unknown.
   */
  private void resetPageState(int pageCount) {
    this.pageCount = pageCount < 0 ? -1 : pageCount;
    currentPageIndex = 0;
    maxRenderedPageIndex = 0;
    previewCanvas.setImage(null);
    updateControls();
  }

  /**
   * With an unknown count, the spinner allows one page past both the current page and the furthest
   * rendered page. At current index 3 and furthest index 5 the maximum is 7.
   */
  private void updateControls() {
    updatingControls = true;
    try {
      int knownCount = knownPageCount();
      int spinnerMax =
          knownCount >= 0
              ? Math.max(1, knownCount)
              : Math.max(currentPageIndex + 2, maxRenderedPageIndex + 2);
      pageModel.setMaximum(spinnerMax);
      pageModel.setValue(currentPageIndex + 1);
      pageCountLabel.setText(
          knownCount >= 0
              ? I18n.tr("print.preview_page_of", knownCount)
              : I18n.tr("print.preview_unknown_pages"));
      zoomLabel.setText(I18n.tr("print.preview_zoom", zoomPercent));
      boolean hasPrevious = currentPageIndex > 0 && !loading;
      // Next stays enabled when the count is unknown so the user can probe for further pages.
      boolean hasNext = !loading && (knownCount < 0 || currentPageIndex < knownCount - 1);
      firstButton.setEnabled(hasPrevious);
      previousButton.setEnabled(hasPrevious);
      nextButton.setEnabled(hasNext);
      lastButton.setEnabled(!loading && knownCount >= 0 && currentPageIndex < knownCount - 1);
      pageSpinner.setEnabled(!loading);
      zoomOutButton.setEnabled(!loading && zoomPercent > MIN_ZOOM);
      zoomInButton.setEnabled(!loading && zoomPercent < MAX_ZOOM);
      fitButton.setEnabled(!loading);
      pageSetupButton.setEnabled(!loading && document.pageSetupSupported());
      printButton.setEnabled(!loading);
    } finally {
      updatingControls = false;
    }
  }

  private int knownPageCount() {
    return pageCount >= 0 ? pageCount : -1;
  }

  private String pageStatusText() {
    int knownCount = knownPageCount();
    return knownCount >= 0
        ? I18n.tr("print.preview_status_known", currentPageIndex + 1, knownCount)
        : I18n.tr("print.preview_status_unknown", currentPageIndex + 1);
  }

  /**
   * Unlike PrintService's failure handling, this reports the problem in the status label rather
   * than in a dialog.
   */
  private void showFailure(Throwable failure) {
    String detail =
        failure == null || failure.getMessage() == null || failure.getMessage().isBlank()
            ? I18n.tr("print.preview_render_failed")
            : failure.getMessage();
    statusLabel.setText(detail);
  }

  private static int clampZoom(int value) {
    return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, value));
  }

  private record RenderedPage(int pageIndex, BufferedImage image) {}

  /**
   * Thrown by renderPageImage when the document reports no page at the index; handleRenderFailure
   * reads it as the end of the document.
   */
  private static final class NoSuchPreviewPageException extends PrinterException {
    NoSuchPreviewPageException() {
      super(I18n.tr("print.preview_no_page"));
    }
  }

  /**
   * Panel that paints the rendered page with a shadow and an outline, and sizes itself to the
   * image plus padding on every side.
   */
  private static final class PreviewCanvas extends JPanel implements Scrollable {
    private BufferedImage image;

    PreviewCanvas() {
      applyThemeColors();
      setBorder(
          BorderFactory.createEmptyBorder(
              PAGE_PADDING, PAGE_PADDING, PAGE_PADDING, PAGE_PADDING));
    }

    void setImage(BufferedImage image) {
      this.image = image;
      revalidate();
      repaint();
    }

    /**
     * After a look-and-feel change, re-reads the panel background and, on a later event cycle,
     * copies it to the enclosing viewport.
     */
    @Override
    public void updateUI() {
      super.updateUI();
      applyThemeColors();
      SwingUtilities.invokeLater(
          () -> {
            Container parentContainer = getParent();
            if (parentContainer instanceof JViewport viewport) {
              viewport.setBackground(getBackground());
            }
          });
    }

    @Override
    public Dimension getPreferredSize() {
      if (image == null) {
        // Placeholder size used while no page image is set.
        return new Dimension(720, 520);
      }
      return new Dimension(
          image.getWidth() + PAGE_PADDING * 2, image.getHeight() + PAGE_PADDING * 2);
    }

    @Override
    protected void paintComponent(Graphics graphics) {
      super.paintComponent(graphics);
      if (image == null) {
        return;
      }
      Graphics2D g = (Graphics2D) graphics.create();
      try {
        // Centers the page horizontally but never closer to the left edge than the padding; at the
        // preferred width both expressions give PAGE_PADDING.
        int x = Math.max(PAGE_PADDING, (getWidth() - image.getWidth()) / 2);
        int y = PAGE_PADDING;
        // A translucent shadow offset 4 pixels down and right, drawn first so that only its offset
        // edge shows around the image.
        g.setColor(new Color(0, 0, 0, 35));
        g.fillRect(x + 4, y + 4, image.getWidth(), image.getHeight());
        g.drawImage(image, x, y, null);
        g.setColor(new Color(0, 0, 0, 80));
        g.drawRect(x, y, image.getWidth() - 1, image.getHeight() - 1);
      } finally {
        g.dispose();
      }
    }

    @Override
    public Dimension getPreferredScrollableViewportSize() {
      return getPreferredSize();
    }

    @Override
    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
      return PAGE_PADDING;
    }

    @Override
    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
      // A block scroll moves by the visible extent less the padding on both sides, but never by
      // less than PAGE_PADDING.
      return Math.max(
          PAGE_PADDING,
          orientation == SwingConstants.VERTICAL
              ? visibleRect.height - PAGE_PADDING * 2
              : visibleRect.width - PAGE_PADDING * 2);
    }

    @Override
    public boolean getScrollableTracksViewportWidth() {
      // Tracks the viewport width only when the page plus padding is narrower than the viewport,
      // so the canvas fills the viewport and the page is centered; otherwise the canvas keeps its
      // preferred width and scrolls horizontally.
      return image != null && image.getWidth() + PAGE_PADDING * 2 < getParentWidth();
    }

    @Override
    public boolean getScrollableTracksViewportHeight() {
      // The height never follows the viewport, so a page taller than the view scrolls vertically.
      return false;
    }

    private int getParentWidth() {
      return getParent() == null ? 0 : getParent().getWidth();
    }

    private void applyThemeColors() {
      setBackground(UIManager.getColor("Panel.background"));
    }
  }
}
