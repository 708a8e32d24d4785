/*
 * Pairs one comparison row with its planned action. A null path becomes empty, and a null action,
 * status or compare row throws NullPointerException.
 */
package com.vd.tyrix.operations;

import java.util.Objects;

/** One compare row paired with a synchronization action. */
public record DirectorySyncPlanRow(
        String relativePath,
        DirectorySyncAction action,
        DirectoryCompareStatus compareStatus,
        DirectoryCompareRow compareRow
) {
    public DirectorySyncPlanRow {
        relativePath = relativePath == null ? "" : relativePath;
        Objects.requireNonNull(action, "action");
        Objects.requireNonNull(compareStatus, "compareStatus");
        Objects.requireNonNull(compareRow, "compareRow");
    }
}
