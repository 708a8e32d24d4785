package com.vd.tyrix.print;

import java.awt.print.PageFormat;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.Optional;

/** Something the user can print: it sets up a printer job and may offer a preview document. */
public interface PrintTarget {
    String title();

    /** Sets the job up with the printer's default page format. */
    void configure(PrinterJob job) throws PrinterException;

    void configure(PrinterJob job, PageFormat pageFormat) throws PrinterException;

    /** The pages as they print with pageFormat, or empty when the target cannot be previewed. */
    Optional<PrintDocument> previewDocument(PageFormat pageFormat) throws PrinterException;
}
