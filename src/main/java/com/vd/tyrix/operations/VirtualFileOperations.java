/*
 * Public entry point for file operations that forwards copy, move, synchronize, delete and trash
 * restore to three services built once in the constructor. The instance itself is passed to each
 * service as the shared execution control, so one object carries pause and cancel state for all of
 * them. All three services report to the same progress listener. The delete service is also handed
 * to the transfer service, and the delete and transfer services get child listing through the
 * listChildren method reference.
 */
package com.vd.tyrix.operations;

import com.vd.tyrix.diagnostics.OperationDiagnostics;
import com.vd.tyrix.model.FileItem;
import com.vd.tyrix.vfs.PanelLocation;

import java.io.IOException;
import java.util.List;

public final class VirtualFileOperations extends OperationExecutionControl {
    private final DeleteService deleteService;
    private final TransferService transferService;
    private final TrashRestoreService trashRestoreService;

    public VirtualFileOperations(OperationProgressListener progressListener) {
        this(progressListener, null);
    }

    public VirtualFileOperations(OperationProgressListener progressListener,
            TransferBandwidthLimiter bandwidthLimiter) {
        // A null listener becomes a no-op once, here, so all three services receive the same
        // non-null listener.
        OperationProgressListener effectiveProgressListener =
                progressListener == null ? OperationProgressListener.noOp() : progressListener;
        // Order matters: deleteService must exist before transferService, which receives it.
        this.deleteService = new DeleteService(this, this::listChildren, effectiveProgressListener);
        this.transferService = new TransferService(this, this::listChildren, effectiveProgressListener,
                deleteService, bandwidthLimiter);
        this.trashRestoreService = new TrashRestoreService(this, effectiveProgressListener);
    }

    public OperationResult copy(List<FileItem> sources, PanelLocation destinationDirectory, EntryConflictResolver conflictResolver)
            throws IOException {
        return transferService.copy(sources, destinationDirectory, conflictResolver);
    }

    public OperationResult move(List<FileItem> sources, PanelLocation destinationDirectory, EntryConflictResolver conflictResolver)
            throws IOException {
        return transferService.move(sources, destinationDirectory, conflictResolver);
    }

    public OperationResult synchronize(DirectorySyncPlan plan, EntryConflictResolver conflictResolver)
            throws IOException {
        return transferService.synchronize(plan, conflictResolver);
    }

    public OperationResult delete(List<FileItem> sources) throws IOException {
        // Without the flag, items are deleted rather than moved to trash.
        return delete(sources, false);
    }

    public OperationResult delete(List<FileItem> sources, boolean moveToTrash) throws IOException {
        return deleteService.delete(sources, moveToTrash);
    }

    public OperationResult restoreFromTrash(List<FileItem> sources) throws IOException {
        return trashRestoreService.restore(sources);
    }

    public OperationResult restoreFromTrash(List<FileItem> sources, EntryConflictResolver conflictResolver)
            throws IOException {
        return trashRestoreService.restore(sources, conflictResolver);
    }

    /**
     * Static capability check that does not use this instance's services.
     */
    public boolean canMoveToTrash(List<FileItem> sources) {
        return DeleteService.canMoveAllToTrash(sources);
    }

    public boolean canRestoreFromTrash(List<FileItem> sources) {
        return TrashRestoreService.canRestoreAllFromTrash(sources);
    }

    public void validateSingleItemTransfer(FileItem source, PanelLocation destinationDirectory) throws IOException {
        transferService.validateSingleItemTransfer(source, destinationDirectory);
    }

    public void validateSingleItemTransfer(FileItem source, PanelLocation destinationDirectory, String targetName) throws IOException {
        transferService.validateSingleItemTransfer(source, destinationDirectory, targetName);
    }

    /**
     * Returns an empty list for a null, entry-less or non-directory item, so any FileItem may be
     * passed.
     */
    private List<FileItem> listChildren(FileItem directory) throws IOException {
        if (directory == null || directory.entry() == null || !directory.directory()) {
            return List.of();
        }
        String providerId = directory.entry().providerId();
        // Listing time is recorded under the provider id, or "unknown", in a finally block so
        // failed listings are timed too.
        long start = OperationDiagnostics.start();
        try {
            return directory.entry().provider().listChildren(directory.entry(), true);
        } finally {
            OperationDiagnostics.record("children.list." + (providerId == null ? "unknown" : providerId), start);
        }
    }

}
