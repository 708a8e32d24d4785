package com.vd.tyrix.print;

import java.util.ArrayList;
import java.util.List;

/** Lays a table out as plain text lines with aligned columns, for a monospaced report. */
public final class TableReport {
    private static final String COLUMN_GAP = "  ";

    private TableReport() {
    }

    /**
     * Returns the header line, a line of dashes under each header, then one line per row. Each
     * column is as wide as its widest cell, and each row has a cell for every header. Trailing
     * spaces are trimmed from every line.
     */
    public static List<String> lines(List<String> headers, List<List<String>> rows) {
        int[] widths = new int[headers.size()];
        for (int column = 0; column < widths.length; column++) {
            widths[column] = headers.get(column).length();
            for (List<String> row : rows) {
                widths[column] = Math.max(widths[column], row.get(column).length());
            }
        }
        List<String> lines = new ArrayList<>(rows.size() + 2);
        lines.add(line(headers, widths));
        List<String> rules = new ArrayList<>(widths.length);
        for (int width : widths) {
            rules.add("-".repeat(width));
        }
        lines.add(line(rules, widths));
        for (List<String> row : rows) {
            lines.add(line(row, widths));
        }
        return lines;
    }

    private static String line(List<String> cells, int[] widths) {
        StringBuilder builder = new StringBuilder();
        for (int column = 0; column < widths.length; column++) {
            if (column > 0) {
                builder.append(COLUMN_GAP);
            }
            String cell = cells.get(column);
            builder.append(cell).append(" ".repeat(widths[column] - cell.length()));
        }
        return builder.toString().stripTrailing();
    }
}
