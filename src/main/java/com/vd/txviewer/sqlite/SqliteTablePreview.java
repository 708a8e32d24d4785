/*
 * Immutable preview of one table or view, holding column names, copied rows, related schema text,
 * a truncation flag, and an error message whose non-blank value makes failed true. Each row is
 * copied into its own unmodifiable list, which, unlike List.copyOf, accepts the null cells that
 * SQL NULL values produce.
 */
package com.vd.txviewer.sqlite;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

record SqliteTablePreview(
        SqliteObject object,
        List<String> columns,
        List<List<Object>> rows,
        String schema,
        boolean truncated,
        String error) {
    SqliteTablePreview {
        columns = columns == null ? List.of() : List.copyOf(columns);
        rows = rows == null
                ? List.of()
                : rows.stream().map(SqliteTablePreview::copyRow).toList();
        schema = schema == null ? "" : schema;
        error = error == null ? "" : error;
    }

    boolean failed() {
        return !error.isBlank();
    }

    private static List<Object> copyRow(List<Object> row) {
        if (row == null || row.isEmpty()) {
            return List.of();
        }
        return Collections.unmodifiableList(new ArrayList<>(row));
    }
}
