/*
 * Sends progress messages that carry no counts: each report has zero of one item and zero bytes,
 * with a null listener replaced by a no-op one. phase reports a bare status text.
 * withDirectoryListingProgress wraps a children lister so that each directory announces itself
 * before its children are listed, which lets the source-tree walk show activity before any totals
 * exist.
 */
package com.vd.tyrix.operations;

import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.model.FileItem;

import java.util.List;

final class OperationProgressReporter {

    private OperationProgressReporter() {}

    static void phase(OperationProgressListener listener, OperationType type, String message) {
        report(listener, type, "", "", message);
    }

    static OperationChildrenLister withDirectoryListingProgress(
        OperationType type,
        OperationProgressListener listener,
        OperationChildrenLister delegate
    ) {
        // A null delegate lists no children, so directories are announced but never expanded.
        OperationChildrenLister effectiveDelegate = delegate == null
            ? item -> List.of()
            : delegate;
        return item -> {
            // Only directories are announced; files and null items pass straight to the delegate.
            if (item != null && item.directory()) {
                report(
                    listener,
                    type,
                    OperationEntryLabels.labelPath(item),
                    "",
                    I18n.tr("status.listing_children", item.fileName())
                );
            }
            return effectiveDelegate.childrenOf(item);
        };
    }

    private static void report(
        OperationProgressListener listener,
        OperationType type,
        String sourceLabel,
        String targetLabel,
        String message
    ) {
        OperationProgressListener effectiveListener = listener == null
            ? OperationProgressListener.noOp()
            : listener;
        effectiveListener.onProgress(new OperationProgress(
            type,
            sourceLabel,
            targetLabel,
            0,
            1,
            0L,
            0L,
            message
        ));
    }
}
