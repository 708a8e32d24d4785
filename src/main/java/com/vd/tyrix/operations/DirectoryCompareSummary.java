/*
 * Tallies the rows of one comparison into per-status counts in a single pass.
 */
package com.vd.tyrix.operations;

import java.util.List;

/**
 * Row counts of a directory comparison. differences counts every row that is not EQUAL, and
 * inaccessible counts all three inaccessible statuses.
 */
public record DirectoryCompareSummary(
        int totalRows,
        int differences,
        int onlyLeft,
        int onlyRight,
        int different,
        int typeConflicts,
        int inaccessible,
        int equal
) {
    static DirectoryCompareSummary of(List<DirectoryCompareRow> rows) {
        int differences = 0;
        int onlyLeft = 0;
        int onlyRight = 0;
        int different = 0;
        int typeConflicts = 0;
        int inaccessible = 0;
        int equal = 0;
        for (DirectoryCompareRow row : rows) {
            DirectoryCompareStatus status = row.status();
            // differences and inaccessible come from the status's own tests, so an inaccessible
            // status counts in both. The switch default leaves it out of the per-status fields.
            if (status.difference()) {
                differences++;
            }
            if (status.inaccessible()) {
                inaccessible++;
            }
            switch (status) {
                case EQUAL -> equal++;
                case ONLY_LEFT -> onlyLeft++;
                case ONLY_RIGHT -> onlyRight++;
                case DIFFERENT -> different++;
                case TYPE_CONFLICT -> typeConflicts++;
                default -> {
                }
            }
        }
        // Example: rows EQUAL, ONLY_LEFT and LEFT_INACCESSIBLE give totalRows 3, differences 2,
        // onlyLeft 1, inaccessible 1 and equal 1.
        return new DirectoryCompareSummary(rows.size(), differences, onlyLeft, onlyRight, different, typeConflicts,
                inaccessible, equal);
    }
}
