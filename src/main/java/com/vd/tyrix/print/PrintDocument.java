package com.vd.tyrix.print;

import java.awt.Graphics;
import java.awt.print.PageFormat;
import java.awt.print.PrinterException;

/** Pages laid out for preview and printing. */
public interface PrintDocument {
    String title();

    /** The number of pages, or -1 when it is only found by printing until the pages run out. */
    int pageCount();

    /** Whether the pages follow a page format the user picks, rather than formats of their own. */
    boolean pageSetupSupported();

    PageFormat pageFormat(int pageIndex) throws PrinterException;

    /** Returns Printable.PAGE_EXISTS, or Printable.NO_SUCH_PAGE past the last page. */
    int print(Graphics graphics, int pageIndex) throws PrinterException;
}
