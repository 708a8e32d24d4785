/*
 * Holds the counts summary() takes from a plan's rows. The five-argument constructor sets
 * deletions to zero for callers that do not count them.
 */
package com.vd.tyrix.operations;

/** Counts of a folder synchronization plan. */
public record DirectorySyncPlanSummary(
        int totalRows,
        int plannedChanges,
        int skipped,
        int conflicts,
        int inaccessible,
        int deletions
) {
    public DirectorySyncPlanSummary(
            int totalRows,
            int plannedChanges,
            int skipped,
            int conflicts,
            int inaccessible
    ) {
        this(totalRows, plannedChanges, skipped, conflicts, inaccessible, 0);
    }
}
