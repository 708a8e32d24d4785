package com.vd.tyrix.print;

import java.text.MessageFormat;

import javax.swing.JTable;
import javax.swing.text.JTextComponent;

/**
 * Print targets for Swing's own printables: the title heads each page and the page number ends
 * it.
 */
public final class SwingPrintTargets {
    private SwingPrintTargets() {
    }

    public static PrintTarget text(String title, JTextComponent component) {
        return new PrintablePrintTarget(title, component.getPrintable(header(title), footer()));
    }

    /** Columns are scaled down to the page width when the table is wider. */
    public static PrintTarget table(String title, JTable table) {
        return new PrintablePrintTarget(title, table.getPrintable(JTable.PrintMode.FIT_WIDTH, header(title), footer()));
    }

    /**
     * The title is quoted so MessageFormat prints apostrophes and braces in it as they are. A
     * blank title leaves the header out.
     */
    private static MessageFormat header(String title) {
        if (title == null || title.isBlank()) {
            return null;
        }
        return new MessageFormat("'" + title.replace("'", "''") + "'");
    }

    /** Swing fills {0} with the page number. */
    private static MessageFormat footer() {
        return new MessageFormat("{0}");
    }
}
