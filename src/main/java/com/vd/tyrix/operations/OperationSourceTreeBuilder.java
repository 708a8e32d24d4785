/*
 * Walks the source items depth first and builds one OperationSourceTree per source, adding up the
 * item counts and byte sizes for the snapshot. A directory is expanded through the children lister
 * unless the leaf predicate stops it, and the runtime control is consulted before each node, so a
 * long walk can pause or stop between nodes.
 */
package com.vd.tyrix.operations;

import com.vd.tyrix.model.FileItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

final class OperationSourceTreeBuilder {

    private OperationSourceTreeBuilder() {}

    static OperationSourceTreeSnapshot build(
        List<FileItem> sources,
        OperationChildrenLister childrenLister,
        OperationRuntimeControl runtimeControl
    ) throws IOException {
        // No item counts as a leaf here, so every directory is fully expanded.
        return build(sources, childrenLister, runtimeControl, item -> false);
    }

    static OperationSourceTreeSnapshot build(
        List<FileItem> sources,
        OperationChildrenLister childrenLister,
        OperationRuntimeControl runtimeControl,
        Predicate<FileItem> leafPredicate
    ) throws IOException {
        List<OperationSourceTree> roots = new ArrayList<>();
        int itemCount = 0;
        long totalBytes = 0L;
        if (sources != null) {
            for (FileItem source : sources) {
                OperationSourceTree tree = buildNode(source, childrenLister, runtimeControl, leafPredicate);
                roots.add(tree);
                // Empty or null sources give a count of 0, which the snapshot raises to 1.
                itemCount += tree.itemCount();
                totalBytes += tree.totalBytes();
            }
        }
        return new OperationSourceTreeSnapshot(roots, itemCount, totalBytes);
    }

    private static OperationSourceTree buildNode(
        FileItem item,
        OperationChildrenLister childrenLister,
        OperationRuntimeControl runtimeControl,
        Predicate<FileItem> leafPredicate
    ) throws IOException {
        // The check runs before each node, so pause and cancellation take effect between nodes,
        // not only between roots.
        awaitIfPausedAndCheckCancelled(runtimeControl);
        if (item == null) {
            // A null item still counts as one item with no bytes.
            return new OperationSourceTree(null, List.of(), 1, 0L);
        }
        // Files and leaf-predicate items use their own size and are not expanded; a directory's
        // own size is never added.
        if (!item.directory() || isLeaf(item, leafPredicate)) {
            return new OperationSourceTree(item, List.of(), 1, Math.max(item.sizeBytes(), 0L));
        }

        List<OperationSourceTree> children = new ArrayList<>();
        // Starts at 1 so the directory counts itself as well as its descendants.
        int itemCount = 1;
        long totalBytes = 0L;
        for (FileItem child : childrenLister.childrenOf(item)) {
            OperationSourceTree childTree = buildNode(child, childrenLister, runtimeControl, leafPredicate);
            children.add(childTree);
            itemCount += childTree.itemCount();
            totalBytes += childTree.totalBytes();
        }
        return new OperationSourceTree(item, children, itemCount, totalBytes);
    }

    private static boolean isLeaf(FileItem item, Predicate<FileItem> leafPredicate) {
        return leafPredicate != null && leafPredicate.test(item);
    }

    private static void awaitIfPausedAndCheckCancelled(OperationRuntimeControl runtimeControl) {
        if (runtimeControl == null) {
            return;
        }
        runtimeControl.awaitIfPaused();
        runtimeControl.checkCancelled();
    }
}
