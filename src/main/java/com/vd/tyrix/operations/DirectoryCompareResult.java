package com.vd.tyrix.operations;

import com.vd.tyrix.vfs.PanelLocation;

import java.util.List;

/**
 * Rows of a directory comparison in tree order: each directory comes before its contents.
 */
public record DirectoryCompareResult(PanelLocation leftRoot, PanelLocation rightRoot, List<DirectoryCompareRow> rows) {
    public DirectoryCompareResult {
        rows = rows == null ? List.of() : List.copyOf(rows);
    }

    public DirectoryCompareSummary summary() {
        return DirectoryCompareSummary.of(rows);
    }
}
