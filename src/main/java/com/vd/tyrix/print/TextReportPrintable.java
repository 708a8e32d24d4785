package com.vd.tyrix.print;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Prints lines of plain text in a monospaced font. Lines wider than the page wrap, pages break
 * when full, and each page ends with a footer of the title and the page number. An empty report
 * still prints one page.
 */
public final class TextReportPrintable implements Printable {
    private static final Font BODY_FONT = new Font(Font.MONOSPACED, Font.PLAIN, 9);
    private static final Font FOOTER_FONT = new Font(Font.SANS_SERIF, Font.PLAIN, 8);
    private static final String TAB_SPACES = "    ";

    private final String title;
    private final List<String> lines;
    private LayoutKey layoutKey;
    private List<List<String>> pages;

    /** The text is split at every line break. */
    public TextReportPrintable(String title, String text) {
        this(title, Arrays.asList(text.split("\\R", -1)));
    }

    public TextReportPrintable(String title, List<String> lines) {
        this.title = title == null ? "" : title;
        this.lines = lines;
    }

    @Override
    public synchronized int print(Graphics graphics, PageFormat pageFormat, int pageIndex) {
        Graphics2D g = (Graphics2D) graphics.create();
        try {
            FontMetrics body = g.getFontMetrics(BODY_FONT);
            FontMetrics footer = g.getFontMetrics(FOOTER_FONT);
            List<List<String>> laidOut = pages(body, footer, pageFormat);
            if (pageIndex < 0 || pageIndex >= laidOut.size()) {
                return NO_SUCH_PAGE;
            }
            int x = (int) Math.ceil(pageFormat.getImageableX());
            int top = (int) Math.ceil(pageFormat.getImageableY());
            int bottom = (int) Math.floor(pageFormat.getImageableY() + pageFormat.getImageableHeight());
            g.setColor(Color.BLACK);
            g.setFont(BODY_FONT);
            int y = top + body.getAscent();
            for (String line : laidOut.get(pageIndex)) {
                g.drawString(line, x, y);
                y += body.getHeight();
            }
            g.setFont(FOOTER_FONT);
            int footerY = bottom - footer.getDescent();
            g.drawString(title, x, footerY);
            String pageNumber = Integer.toString(pageIndex + 1);
            int right = (int) Math.floor(pageFormat.getImageableX() + pageFormat.getImageableWidth());
            g.drawString(pageNumber, right - footer.stringWidth(pageNumber), footerY);
            return PAGE_EXISTS;
        } finally {
            g.dispose();
        }
    }

    /**
     * The layout is kept while page size and font metrics stay the same, so printing page after
     * page does not wrap the whole text again for each one.
     */
    private List<List<String>> pages(FontMetrics body, FontMetrics footer, PageFormat pageFormat) {
        LayoutKey key = new LayoutKey(pageFormat.getImageableWidth(), pageFormat.getImageableHeight(),
                body.charWidth('m'), body.getHeight(), footer.getHeight());
        if (key.equals(layoutKey)) {
            return pages;
        }
        // The footer takes two of its own lines: one for its text and one as a gap.
        double bodyHeight = pageFormat.getImageableHeight() - 2.0 * footer.getHeight();
        int linesPerPage = Math.max(1, (int) Math.floor(bodyHeight / body.getHeight()));
        List<List<String>> result = new ArrayList<>();
        List<String> page = new ArrayList<>();
        for (String line : lines) {
            for (String wrapped : wrap(line, body, pageFormat.getImageableWidth())) {
                if (page.size() == linesPerPage) {
                    result.add(page);
                    page = new ArrayList<>();
                }
                page.add(wrapped);
            }
        }
        result.add(page);
        layoutKey = key;
        pages = result;
        return result;
    }

    /** Breaks before the character that would pass the width; a surrogate pair is never split. */
    private static List<String> wrap(String line, FontMetrics metrics, double width) {
        String text = line.replace("\t", TAB_SPACES);
        List<String> parts = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        int used = 0;
        for (int index = 0; index < text.length(); index++) {
            char character = text.charAt(index);
            int characterWidth = metrics.charWidth(character);
            if (used + characterWidth > width && current.length() > 0 && !Character.isLowSurrogate(character)) {
                parts.add(current.toString());
                current.setLength(0);
                used = 0;
            }
            current.append(character);
            used += characterWidth;
        }
        parts.add(current.toString());
        return parts;
    }

    private record LayoutKey(double width, double height, int charWidth, int lineHeight, int footerHeight) {
    }
}
