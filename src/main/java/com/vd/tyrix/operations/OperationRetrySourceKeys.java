/*
 * Collects the stable keys of sources to retry into a caller-owned list, keeping each key once and
 * in the order added. The add-remaining methods add every source from a start index to the end of
 * the list.
 */
package com.vd.tyrix.operations;

import com.vd.tyrix.model.FileItem;

import java.util.List;

final class OperationRetrySourceKeys {

    private OperationRetrySourceKeys() {}

    static void add(List<String> retrySourceKeys, FileItem source) {
        if (retrySourceKeys == null || source == null) {
            return;
        }
        String key = source.stableKey();
        // Null or blank keys are ignored; the contains check keeps duplicates out.
        if (key == null || key.isBlank() || retrySourceKeys.contains(key)) {
            return;
        }
        retrySourceKeys.add(key);
    }

    static void addRemainingTrees(List<String> retrySourceKeys, List<OperationSourceTree> sourceTrees, int startIndex) {
        if (sourceTrees == null) {
            return;
        }
        // A negative startIndex counts as 0, and a startIndex past the end adds nothing.
        for (int index = Math.max(startIndex, 0); index < sourceTrees.size(); index++) {
            OperationSourceTree sourceTree = sourceTrees.get(index);
            add(retrySourceKeys, sourceTree == null ? null : sourceTree.item());
        }
    }

    static void addRemainingItems(List<String> retrySourceKeys, List<FileItem> sources, int startIndex) {
        if (sources == null) {
            return;
        }
        for (int index = Math.max(startIndex, 0); index < sources.size(); index++) {
            add(retrySourceKeys, sources.get(index));
        }
    }
}
