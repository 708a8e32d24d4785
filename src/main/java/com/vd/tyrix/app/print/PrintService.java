/*
 * Entry points for printing a target. print opens a preview when the target offers a preview
 * document and otherwise falls back to the platform print dialog. The preview dialog calls
 * printDocument with the user's options, which sets up a PrinterJob either through the target, for
 * all pages, or with a printable that maps job pages to the selected document pages. On both paths
 * the job runs on a SwingWorker, and failures, including those during setup, are shown in an error
 * dialog.
 */
package com.vd.tyrix.app.print;

import com.vd.tyrix.app.dialog.DialogUi;
import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.print.PrintDocument;
import com.vd.tyrix.print.PrintTarget;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.Optional;
import java.util.concurrent.ExecutionException;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

public final class PrintService {
  private PrintService() {}

  public static void print(Component parent, PrintTarget target) {
    // A null target only produces an information message.
    if (target == null) {
      DialogUi.showMessageDialog(
          parent, I18n.tr("print.no_target"), I18n.tr("menu.print"), JOptionPane.INFORMATION_MESSAGE);
      return;
    }
    // Uses the default page of a fresh PrinterJob for the preview layout.
    PageFormat pageFormat = defaultPageFormat();
    try {
      Optional<PrintDocument> document = target.previewDocument(pageFormat);
      if (document.isPresent()) {
        PrintPreviewDialog.show(parent, target, pageFormat, document.get());
        return;
      }
    } catch (PrinterException ex) {
      showFailure(parent, ex);
      return;
    }
    // Reached only when the target offers no preview document.
    printDirect(parent, target, pageFormat);
  }

  /**
   * Lets the target set up the job, then shows the platform print dialog; cancelling that dialog
   * ends here without printing.
   */
  static void printDirect(Component parent, PrintTarget target, PageFormat pageFormat) {
    PrinterJob job = PrinterJob.getPrinterJob();
    job.setJobName(safeJobName(target.title()));
    try {
      target.configure(job, pageFormat);
    } catch (PrinterException ex) {
      showFailure(parent, ex);
      return;
    }
    if (!job.printDialog()) {
      return;
    }
    runPrintJob(parent, job);
  }

  static void printDocument(
      Component parent,
      PrintTarget target,
      PrintDocument document,
      PageFormat pageFormat,
      PrintRequest request) {
    // Returns silently if any argument is missing.
    if (target == null || document == null || request == null) {
      return;
    }
    PrinterJob job = PrinterJob.getPrinterJob();
    job.setJobName(safeJobName(document.title()));
    try {
      // Without a chosen service, the job keeps its default printer.
      if (request.printService() != null) {
        job.setPrintService(request.printService());
      }
      // Copy counts below 1, such as 0, are raised to 1.
      job.setCopies(Math.max(1, request.copies()));
      if (request.pages().allPages()) {
        target.configure(job, pageFormat);
      } else {
        // The job gets a single page format, taken from the first selected page.
        job.setPrintable(
            new SelectedPagesPrintable(document, request.pages()),
            firstSelectedPageFormat(document, pageFormat, request.pages()));
      }
    } catch (PrinterException ex) {
      showFailure(parent, ex);
      return;
    }
    // The system dialog is shown only when the request asks for it; otherwise the job prints
    // directly.
    if (request.useSystemDialog() && !job.printDialog()) {
      return;
    }
    runPrintJob(parent, job);
  }

  /**
   * job.print() blocks, so it runs in the background; done() reports any failure on the event
   * thread and unwraps an ExecutionException to its cause.
   */
  private static void runPrintJob(Component parent, PrinterJob job) {
    new SwingWorker<Void, Void>() {
      @Override
      protected Void doInBackground() throws PrinterException {
        job.print();
        return null;
      }

      @Override
      protected void done() {
        try {
          get();
        } catch (InterruptedException ex) {
          Thread.currentThread().interrupt();
        } catch (Exception ex) {
          Throwable cause =
              ex instanceof ExecutionException && ex.getCause() != null ? ex.getCause() : ex;
          showFailure(parent, cause);
        }
      }
    }.execute();
  }

  private static PageFormat defaultPageFormat() {
    return PrinterJob.getPrinterJob().defaultPage();
  }

  private static PageFormat firstSelectedPageFormat(
      PrintDocument document, PageFormat fallbackFormat, PageSelection pages)
      throws PrinterException {
    // Asks the selection which document page lies behind job page 0; a negative answer falls back
    // to the given format.
    int sourcePageIndex = pages.sourcePageIndex(0, document.pageCount());
    return sourcePageIndex < 0 ? fallbackFormat : document.pageFormat(sourcePageIndex);
  }

  private static String safeJobName(String title) {
    // A null or blank title becomes a fixed default name, other titles are trimmed, and anything
    // longer is cut to 120 characters, so a 150-character title keeps its first 120.
    String safeTitle = title == null || title.isBlank() ? "Tyrix" : title.trim();
    return safeTitle.length() <= 120 ? safeTitle : safeTitle.substring(0, 120);
  }

  private static void showFailure(Component parent, Throwable failure) {
    String detail =
        failure == null || failure.getMessage() == null || failure.getMessage().isBlank()
            ? I18n.tr("print.failed")
            : failure.getMessage();
    DialogUi.showMessageDialog(
        parent, detail, I18n.tr("print.failed_title"), JOptionPane.ERROR_MESSAGE);
  }

  /**
   * Makes each job page print the document page that the selection maps it to; a negative mapping
   * returns NO_SUCH_PAGE, which ends the job.
   */
  private static final class SelectedPagesPrintable implements Printable {
    private final PrintDocument document;
    private final PageSelection pages;

    private SelectedPagesPrintable(PrintDocument document, PageSelection pages) {
      this.document = document;
      this.pages = pages;
    }

    @Override
    public int print(Graphics graphics, PageFormat pageFormat, int pageIndex)
        throws PrinterException {
      int sourcePageIndex = pages.sourcePageIndex(pageIndex, document.pageCount());
      if (sourcePageIndex < 0) {
        return Printable.NO_SUCH_PAGE;
      }
      return document.print(graphics, sourcePageIndex);
    }
  }
}
