/*
 * Tree node for one source with its counts; itemCount includes the node itself, so it is at least
 * 1.
 */
package com.vd.tyrix.operations;

import com.vd.tyrix.model.FileItem;

import java.util.List;

record OperationSourceTree(FileItem item, List<OperationSourceTree> children, int itemCount, long totalBytes) {

    OperationSourceTree {
        children = children == null ? List.of() : List.copyOf(children);
        itemCount = Math.max(itemCount, 1);
        totalBytes = Math.max(totalBytes, 0L);
    }
}
