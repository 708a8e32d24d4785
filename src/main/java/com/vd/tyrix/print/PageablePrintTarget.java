/*
 * Adapts a Pageable to PrintTarget: the job is handed the Pageable itself, and the preview reads
 * the page count, formats and printables from it page by page.
 */
package com.vd.tyrix.print;

import java.awt.Graphics;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.Optional;

/**
 * Prints a Pageable, whose pages carry their own formats, such as a PDF document; the user's page
 * setup does not apply to it.
 */
public final class PageablePrintTarget implements PrintTarget {
    private final String title;
    private final Pageable pageable;

    public PageablePrintTarget(String title, Pageable pageable) {
        this.title = title;
        this.pageable = pageable;
    }

    @Override
    public String title() {
        return title;
    }

    @Override
    public void configure(PrinterJob job) {
        job.setPageable(pageable);
    }

    @Override
    public void configure(PrinterJob job, PageFormat pageFormat) {
        // The given page format is ignored, as each page supplies its own.
        job.setPageable(pageable);
    }

    @Override
    public Optional<PrintDocument> previewDocument(PageFormat pageFormat) {
        // pageFormat is ignored here too, so the preview shows the Pageable's own layouts.
        return Optional.of(new PageableDocument(title, pageable));
    }

    private record PageableDocument(String title, Pageable pageable) implements PrintDocument {
        @Override
        public int pageCount() {
            // A Pageable that cannot tell its count returns Pageable.UNKNOWN_NUMBER_OF_PAGES,
            // which is -1, the same value PrintDocument uses for an unknown count.
            return pageable.getNumberOfPages();
        }

        @Override
        public boolean pageSetupSupported() {
            return false;
        }

        @Override
        public PageFormat pageFormat(int pageIndex) {
            return pageable.getPageFormat(pageIndex);
        }

        @Override
        public int print(Graphics graphics, int pageIndex) throws PrinterException {
            // Each page is drawn by the Printable the Pageable gives for that index, with that
            // page's own format.
            return pageable.getPrintable(pageIndex).print(graphics, pageable.getPageFormat(pageIndex), pageIndex);
        }
    }
}
