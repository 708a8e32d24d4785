/*
 * Checks that a text report, previewed on Letter paper through PrintablePrintTarget, is split into
 * the expected number of pages, and that TableReport pads columns into aligned text lines. Each
 * page count comes from printing pages 0, 1, 2 and so on until the document reports that a page
 * does not exist.
 */
package com.vd.tyrix.print;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.jupiter.api.Test;

class TextReportPrintableTest {

    /** Letter paper with one-inch margins: 468 x 648 points to print on. */
    private static PageFormat letter() {
        Paper paper = new Paper();
        paper.setImageableArea(72, 72, 468, 648);
        PageFormat format = new PageFormat();
        format.setPaper(paper);
        return format;
    }

    /**
     * Counts pages by asking for page 0, then 1, and so on, until print answers anything but
     * PAGE_EXISTS; that index is the number of pages. The 612 x 792 canvas is Letter size in
     * points, and each page gets a fresh Graphics2D that is disposed even if print throws.
     */
    private static int pageCount(PrintDocument document) throws PrinterException {
        BufferedImage canvas = new BufferedImage(612, 792, BufferedImage.TYPE_INT_RGB);
        int pages = 0;
        while (true) {
            Graphics2D graphics = canvas.createGraphics();
            try {
                if (document.print(graphics, pages) != Printable.PAGE_EXISTS) {
                    return pages;
                }
            } finally {
                graphics.dispose();
            }
            pages++;
        }
    }

    /**
     * previewDocument returns an Optional, and orElseThrow makes the test fail at once if no
     * preview document is produced for the given page format.
     */
    private static PrintDocument preview(String title, TextReportPrintable report) {
        return new PrintablePrintTarget(title, report).previewDocument(letter()).orElseThrow();
    }

    @Test
    void textReportBreaksIntoPagesAndWrapsLongLines() throws PrinterException {
        List<String> shortLines = new ArrayList<>();
        List<String> longLines = new ArrayList<>();
        for (int index = 0; index < 30; index++) {
            shortLines.add("line " + index);
            longLines.add("x".repeat(400));
        }
        // Thirty short lines fit on one 648-point page.
        assertEquals(1, pageCount(preview("Report", new TextReportPrintable("Report", shortLines))));
        // Each 400-character line is several printed lines wide, so the same 30 lines need more pages.
        assertTrue(pageCount(preview("Report", new TextReportPrintable("Report", longLines))) > 1);
        // 9-point lines are at least 9 points apart, so 150 of them cannot fit on two 648-point pages.
        assertTrue(pageCount(preview("Report", new TextReportPrintable("Report", String.join("\n", Collections.nCopies(150, "row"))))) >= 3);
        // Even empty text is laid out as one page rather than none.
        assertEquals(1, pageCount(preview("Empty", new TextReportPrintable("Empty", ""))));
    }

    @Test
    void tableReportAlignsColumns() {
        // Each column is padded to its widest cell, here the 15 characters of "longer-name.bin",
        // and two spaces separate the columns. The dash rule under the header is as wide as its
        // column.
        List<String> table = TableReport.lines(
                List.of("Name", "Size"),
                List.of(List.of("a.txt", "12 B"), List.of("longer-name.bin", "3 KB")));

        assertEquals(List.of(
                "Name             Size",
                "---------------  ----",
                "a.txt            12 B",
                "longer-name.bin  3 KB"), table);
    }
}
