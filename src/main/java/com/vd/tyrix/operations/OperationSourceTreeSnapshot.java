/*
 * Result of a source-tree walk; counts are floored at 1 item and 0 bytes, and the roots are
 * copied.
 */
package com.vd.tyrix.operations;

import java.util.List;

record OperationSourceTreeSnapshot(List<OperationSourceTree> roots, int itemCount, long totalBytes) {

    OperationSourceTreeSnapshot {
        roots = roots == null ? List.of() : List.copyOf(roots);
        itemCount = Math.max(itemCount, 1);
        totalBytes = Math.max(totalBytes, 0L);
    }
}
