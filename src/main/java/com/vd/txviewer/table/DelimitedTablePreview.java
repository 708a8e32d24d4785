/*
 * Holds a parsed table preview: the kept rows, the widest row's width, the chosen delimiter, and a
 * flag the renderer sets when rows or cells were dropped. The constructor copies every row, turns
 * null rows into empty arrays, clamps a negative column count to zero and defaults a null
 * delimiter to comma.
 */
package com.vd.txviewer.table;

import java.util.ArrayList;
import java.util.List;

record DelimitedTablePreview(List<String[]> rows, int columnCount, DelimitedTableDelimiter delimiter, boolean truncated) {
    DelimitedTablePreview {
        List<String[]> safeRows = new ArrayList<>();
        if (rows != null) {
            for (String[] row : rows) {
                safeRows.add(row == null ? new String[0] : row.clone());
            }
        }
        rows = List.copyOf(safeRows);
        columnCount = Math.max(0, columnCount);
        delimiter = delimiter == null ? DelimitedTableDelimiter.COMMA : delimiter;
    }

    public List<String[]> rows() {
        // Returns fresh clones of each row, so edits made by a caller never reach the stored
        // arrays.
        return rows.stream().map(String[]::clone).toList();
    }

    int rowCount() {
        return rows.size();
    }
}
