package com.vd.tyrix.operations;

import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.model.FileItem;
import com.vd.tyrix.vfs.EntryMutationTransaction;
import com.vd.tyrix.vfs.EntryRef;
import com.vd.tyrix.vfs.PanelLocation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Deletes entries for good, children before their directory, or moves the top-level entries to
 * the trash. Failures are collected per item and the run carries on unless one aborts it.
 */
final class DeleteService {
    private final OperationRuntimeControl runtimeControl;
    private final OperationChildrenLister childrenLister;
    private final OperationProgressListener progressListener;

    DeleteService(
        OperationRuntimeControl runtimeControl,
        OperationChildrenLister childrenLister,
        OperationProgressListener progressListener
    ) {
        this.runtimeControl = runtimeControl;
        this.childrenLister = childrenLister;
        this.progressListener = progressListener == null ? OperationProgressListener.noOp() : progressListener;
    }

    static boolean canMoveAllToTrash(List<FileItem> sources) {
        return OperationCapabilityMatrix.canMoveAllToTrash(sources);
    }

    OperationResult delete(List<FileItem> sources, boolean moveToTrash) throws IOException {
        runtimeControl.resetPauseState();
        OperationCapabilityMatrix.requireSelection(sources);
        if (moveToTrash && !canMoveAllToTrash(sources)) {
            throw new IOException(I18n.tr("error.trash_not_supported"));
        }
        OperationProgressReporter.phase(progressListener, OperationType.DELETE, I18n.tr("status.preparing_delete"));
        // Trash takes whole entries, and some providers delete a directory with its contents, so
        // neither needs the tree below.
        OperationSourceTreeSnapshot snapshot = OperationSourceTreeBuilder.build(
            sources,
            OperationProgressReporter.withDirectoryListingProgress(OperationType.DELETE, progressListener, childrenLister),
            runtimeControl,
            item -> moveToTrash || handlesDescendants(item));
        OperationProgressAccumulator accumulator = OperationProgressAccumulator.forDelete(snapshot, progressListener, moveToTrash);
        DeleteRun run = new DeleteRun(accumulator, moveToTrash);
        List<OperationSourceTree> roots = snapshot.roots();
        try (EntryMutationTransaction transaction = beginTransaction(sources.getFirst())) {
            for (int index = 0; index < roots.size(); index++) {
                OperationSourceTree root = roots.get(index);
                if (!run.deleteNode(root)) {
                    OperationRetrySourceKeys.add(run.retrySourceKeys, root.item());
                }
                if (run.aborted) {
                    OperationRetrySourceKeys.addRemainingTrees(run.retrySourceKeys, roots, index + 1);
                    break;
                }
            }
            transaction.commit();
        }
        return new OperationResult(OperationType.DELETE, run.processedCount, 0, accumulator.totalItems(),
            List.of(), run.failures, List.of(), run.retrySourceKeys, run.aborted);
    }

    /**
     * Deletes an entry and everything below it without progress updates. Transfers use this for
     * an overwritten target that is a directory or is replaced by one, and sync for its delete
     * rows.
     */
    void deleteTree(FileItem item) throws IOException {
        runtimeControl.awaitIfPaused();
        runtimeControl.checkCancelled();
        if (item.directory() && !handlesDescendants(item)) {
            for (FileItem child : childrenLister.childrenOf(item)) {
                deleteTree(child);
            }
        }
        deleteEntry(item.entry());
    }

    private static boolean handlesDescendants(FileItem item) {
        return item != null && item.entry() != null && item.entry().provider().deleteHandlesDescendants(item.entry());
    }

    private static void deleteEntry(EntryRef entry) throws IOException {
        if (entry == null) {
            throw new IOException(I18n.tr("error.invalid_source_generic"));
        }
        try {
            entry.provider().delete(entry);
        } catch (UnsupportedOperationException ex) {
            throw new IOException(ex.getMessage(), ex);
        }
    }

    /**
     * A provider that batches its changes, such as a TxVault container, gets one transaction for
     * the whole run. The sources of one run share a parent, so the first one decides.
     */
    private static EntryMutationTransaction beginTransaction(FileItem first) throws IOException {
        if (first == null || first.entry() == null) {
            return EntryMutationTransaction.none();
        }
        PanelLocation parent;
        try {
            parent = first.entry().provider().parentOf(first.entry());
        } catch (UnsupportedOperationException ex) {
            return EntryMutationTransaction.none();
        }
        return parent == null ? EntryMutationTransaction.none() : parent.provider().beginMutationTransaction(parent);
    }

    private final class DeleteRun {
        private final OperationProgressAccumulator accumulator;
        private final boolean moveToTrash;
        private final List<OperationFailure> failures = new ArrayList<>();
        private final List<String> retrySourceKeys = new ArrayList<>();
        private int processedCount;
        private boolean aborted;

        private DeleteRun(OperationProgressAccumulator accumulator, boolean moveToTrash) {
            this.accumulator = accumulator;
            this.moveToTrash = moveToTrash;
        }

        /**
         * Returns false when the node or anything below it was not deleted. A directory whose
         * children were not all deleted is kept, so it is not reported as a second failure. An
         * aborting failure sets aborted and stops the walk.
         */
        private boolean deleteNode(OperationSourceTree node) {
            runtimeControl.awaitIfPaused();
            runtimeControl.checkCancelled();
            FileItem item = node.item();
            boolean childrenDeleted = true;
            for (OperationSourceTree child : node.children()) {
                childrenDeleted &= deleteNode(child);
                if (aborted) {
                    return false;
                }
            }
            if (!childrenDeleted) {
                return false;
            }
            String label = OperationEntryLabels.labelPath(item);
            try {
                if (item == null) {
                    throw new IOException(I18n.tr("error.invalid_source_generic"));
                }
                if (moveToTrash) {
                    try {
                        item.entry().provider().moveToTrash(item.entry());
                    } catch (UnsupportedOperationException ex) {
                        throw new IOException(ex.getMessage(), ex);
                    }
                } else {
                    deleteEntry(item.entry());
                }
            } catch (IOException ex) {
                OperationFailure failure = OperationFailureClassifier.failure(label, ex.getMessage(), ex);
                failures.add(failure);
                aborted = OperationFailureClassifier.abortsOperation(failure);
                return false;
            }
            processedCount++;
            // A node with children has its bytes counted by them already.
            long bytes = node.children().isEmpty() ? node.totalBytes() : 0L;
            accumulator.advanceItem(label, "", bytes, I18n.tr(
                moveToTrash ? "status.trashing_item" : "status.deleting_item", item.fileName()));
            return true;
        }
    }
}
