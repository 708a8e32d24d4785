/*
 * Adapts a single Printable to PrintTarget. Printing passes it to the job with either the job's
 * default format or the one given. The preview wraps it with that format in a document whose every
 * page uses the same format.
 */
package com.vd.tyrix.print;

import java.awt.Graphics;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.Optional;

/** Prints a Printable, which lays its pages out for whatever page format it is given. */
public final class PrintablePrintTarget implements PrintTarget {
    private final String title;
    private final Printable printable;

    public PrintablePrintTarget(String title, Printable printable) {
        this.title = title;
        this.printable = printable;
    }

    @Override
    public String title() {
        return title;
    }

    @Override
    public void configure(PrinterJob job) throws PrinterException {
        job.setPrintable(printable);
    }

    @Override
    public void configure(PrinterJob job, PageFormat pageFormat) throws PrinterException {
        // The job calls the Printable with this format for every page.
        job.setPrintable(printable, pageFormat);
    }

    @Override
    public Optional<PrintDocument> previewDocument(PageFormat pageFormat) {
        return Optional.of(new PrintableDocument(title, printable, pageFormat));
    }

    /** A Printable does not tell its page count, so the preview finds the end by printing. */
    private record PrintableDocument(String title, Printable printable, PageFormat format) implements PrintDocument {
        @Override
        public int pageCount() {
            // -1 tells the preview, per the PrintDocument contract, to print page by page until
            // NO_SUCH_PAGE comes back.
            return -1;
        }

        @Override
        public boolean pageSetupSupported() {
            return true;
        }

        @Override
        public PageFormat pageFormat(int pageIndex) {
            // Every index gets the format fixed when the preview was made.
            return format;
        }

        @Override
        public int print(Graphics graphics, int pageIndex) throws PrinterException {
            // The Printable returns NO_SUCH_PAGE past its last page, which ends the preview.
            return printable.print(graphics, format, pageIndex);
        }
    }
}
