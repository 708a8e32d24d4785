package com.vd.tyrix.operations;

import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.model.FileItem;
import com.vd.tyrix.vfs.EntryAttributes;
import com.vd.tyrix.vfs.EntryMutationTransaction;
import com.vd.tyrix.vfs.EntryProviders;
import com.vd.tyrix.vfs.EntryRef;
import com.vd.tyrix.vfs.EntryTransferTarget;
import com.vd.tyrix.vfs.LocalEntryProvider;
import com.vd.tyrix.vfs.PanelLocation;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;

/**
 * Copies, moves and synchronizes entries between any two providers: each file is streamed from
 * its provider into the destination's transfer target. A move deletes each source once it has
 * arrived; within one local file store it renames instead. Skips and failures are collected per
 * item, and the run carries on unless a failure aborts it.
 */
final class TransferService {
    /**
     * Guards the walk up from a destination when looking for a source directory above it.
     */
    private static final int MAX_PARENT_DEPTH = 4096;

    private final OperationRuntimeControl runtimeControl;
    private final OperationChildrenLister childrenLister;
    private final OperationProgressListener progressListener;
    private final DeleteService deleteService;
    private final TransferBandwidthLimiter bandwidthLimiter;

    TransferService(
        OperationRuntimeControl runtimeControl,
        OperationChildrenLister childrenLister,
        OperationProgressListener progressListener,
        DeleteService deleteService,
        TransferBandwidthLimiter bandwidthLimiter
    ) {
        this.runtimeControl = runtimeControl;
        this.childrenLister = childrenLister;
        this.progressListener = progressListener == null ? OperationProgressListener.noOp() : progressListener;
        this.deleteService = deleteService;
        this.bandwidthLimiter = bandwidthLimiter == null ? TransferBandwidthLimiter.unlimited() : bandwidthLimiter;
    }

    OperationResult copy(List<FileItem> sources, PanelLocation destinationDirectory, EntryConflictResolver conflictResolver)
        throws IOException {
        return transfer(OperationType.COPY, sources, destinationDirectory, conflictResolver);
    }

    OperationResult move(List<FileItem> sources, PanelLocation destinationDirectory, EntryConflictResolver conflictResolver)
        throws IOException {
        return transfer(OperationType.MOVE, sources, destinationDirectory, conflictResolver);
    }

    void validateSingleItemTransfer(FileItem source, PanelLocation destinationDirectory) throws IOException {
        validateSingleItemTransfer(source, destinationDirectory, source == null ? null : source.fileName());
    }

    /**
     * Refuses a missing source or destination, an invalid name, a directory put inside itself and
     * an entry put onto itself.
     */
    void validateSingleItemTransfer(FileItem source, PanelLocation destinationDirectory, String targetName)
        throws IOException {
        if (source == null || source.entry() == null) {
            throw new IOException(I18n.tr("error.invalid_source", OperationEntryLabels.labelPath(source)));
        }
        if (destinationDirectory == null) {
            throw new IOException(I18n.tr("error.invalid_destination"));
        }
        String name = FileNameValidator.requireValidName(targetName);
        requireOutsideSource(source, destinationDirectory);
        EntryRef existing = destinationDirectory.provider().findChild(destinationDirectory, name);
        if (existing != null && sameEntry(existing, source.entry())) {
            throw new IOException(I18n.tr("error.transfer_onto_itself", name));
        }
    }

    /**
     * Runs the planned rows in order, so a directory is created before the files that go into it.
     * Rows without a planned change only move the progress on.
     */
    OperationResult synchronize(DirectorySyncPlan plan, EntryConflictResolver conflictResolver) throws IOException {
        runtimeControl.resetPauseState();
        PanelLocation targetRoot = plan == null ? null : plan.targetRoot();
        if (targetRoot == null) {
            throw new IOException(I18n.tr("error.invalid_destination"));
        }
        OperationProgressReporter.phase(progressListener, OperationType.SYNC, I18n.tr("status.preparing_sync"));
        TransferRun run = new TransferRun(OperationType.SYNC, conflictResolver,
            OperationProgressAccumulator.forSync(plan, progressListener));
        try (EntryMutationTransaction transaction = targetRoot.provider().beginMutationTransaction(targetRoot);
             EntryTransferTarget target = targetRoot.provider().openTransferTarget(targetRoot)) {
            run.target = target;
            for (DirectorySyncPlanRow row : plan.rows()) {
                run.synchronizeRow(row, targetRoot);
                if (run.aborted) {
                    break;
                }
            }
            target.commit();
            transaction.commit();
        }
        return run.result();
    }

    private OperationResult transfer(
        OperationType type,
        List<FileItem> sources,
        PanelLocation destination,
        EntryConflictResolver conflictResolver
    ) throws IOException {
        runtimeControl.resetPauseState();
        OperationCapabilityMatrix.requireSelection(sources);
        if (destination == null) {
            throw new IOException(I18n.tr("error.invalid_destination"));
        }
        OperationProgressReporter.phase(progressListener, type,
            I18n.tr(type == OperationType.MOVE ? "status.preparing_move" : "status.preparing_copy"));
        // A directory that is moved by renaming is never walked.
        OperationSourceTreeSnapshot snapshot = OperationSourceTreeBuilder.build(
            sources,
            OperationProgressReporter.withDirectoryListingProgress(type, progressListener, childrenLister),
            runtimeControl,
            item -> type == OperationType.MOVE && movesByRename(item, destination));
        TransferRun run = new TransferRun(type, conflictResolver,
            OperationProgressAccumulator.forTransfer(type, snapshot, progressListener));
        List<OperationSourceTree> roots = snapshot.roots();
        try (EntryMutationTransaction transaction = destination.provider().beginMutationTransaction(destination);
             EntryTransferTarget target = destination.provider().openTransferTarget(destination)) {
            run.target = target;
            for (int index = 0; index < roots.size(); index++) {
                OperationSourceTree root = roots.get(index);
                String targetName = run.transferRoot(root, destination);
                if (targetName == null) {
                    OperationRetrySourceKeys.add(run.retrySourceKeys, root.item());
                } else {
                    EntryRef written = target.findChild(destination, targetName);
                    if (written != null) {
                        run.completedTargetKeys.add(written.stableKey());
                    }
                }
                if (run.aborted) {
                    OperationRetrySourceKeys.addRemainingTrees(run.retrySourceKeys, roots, index + 1);
                    break;
                }
            }
            target.commit();
            transaction.commit();
        }
        return run.result();
    }

    private void requireOutsideSource(FileItem source, PanelLocation destination) throws IOException {
        if (source.directory() && isSameOrInside(destination, source.entry())) {
            throw new IOException(I18n.tr("error.transfer_into_itself", source.fileName()));
        }
    }

    /**
     * Walks up from the destination through its provider's parents, looking for the source.
     */
    private static boolean isSameOrInside(PanelLocation destination, EntryRef source) {
        PanelLocation current = destination;
        for (int depth = 0; current != null && depth < MAX_PARENT_DEPTH; depth++) {
            if (sameEntry(current.asEntry(), source)) {
                return true;
            }
            try {
                current = current.provider().parentOf(current);
            } catch (IOException | UnsupportedOperationException ex) {
                return false;
            }
        }
        return false;
    }

    private static boolean sameEntry(EntryRef left, EntryRef right) {
        return left != null && right != null
            && left.provider() == right.provider()
            && left.stableKey().equals(right.stableKey());
    }

    /**
     * Local entries on the destination's file store move with a rename, which also takes a whole
     * directory at once.
     */
    private static boolean movesByRename(FileItem source, PanelLocation destination) {
        if (source == null || source.entry() == null || destination == null
            || !(source.entry().provider() instanceof LocalEntryProvider)
            || !(destination.provider() instanceof LocalEntryProvider)
            || source.entry().localPath() == null || destination.localPath() == null) {
            return false;
        }
        try {
            return Files.getFileStore(source.entry().localPath()).equals(Files.getFileStore(destination.localPath()));
        } catch (IOException ex) {
            return false;
        }
    }

    private static PanelLocation locationOf(EntryRef entry) throws IOException {
        try {
            return entry == null ? null : entry.provider().locationForEntry(entry);
        } catch (UnsupportedOperationException ex) {
            return null;
        }
    }

    private static String parentPath(String relativePath) {
        int slash = relativePath.lastIndexOf('/');
        return slash < 0 ? "" : relativePath.substring(0, slash);
    }

    private static String leafName(String relativePath) {
        return relativePath.substring(relativePath.lastIndexOf('/') + 1);
    }

    /**
     * State of one copy, move or sync run. All of it is used from the thread that runs the
     * operation.
     */
    private final class TransferRun {
        private final OperationType type;
        private final EntryConflictResolver conflictResolver;
        private final OperationProgressAccumulator accumulator;
        private final List<String> skippedItems = new ArrayList<>();
        private final List<OperationFailure> failures = new ArrayList<>();
        private final List<String> completedTargetKeys = new ArrayList<>();
        private final List<String> retrySourceKeys = new ArrayList<>();
        private EntryTransferTarget target;
        private int processedCount;
        private boolean aborted;

        private TransferRun(OperationType type, EntryConflictResolver conflictResolver, OperationProgressAccumulator accumulator) {
            this.type = type;
            this.conflictResolver = conflictResolver;
            this.accumulator = accumulator;
        }

        private OperationResult result() {
            return new OperationResult(type, processedCount, skippedItems.size(), accumulator.totalItems(),
                skippedItems, failures, completedTargetKeys, retrySourceKeys, aborted);
        }

        private String transferRoot(OperationSourceTree root, PanelLocation destination) {
            FileItem source = root.item();
            try {
                if (source == null || source.entry() == null) {
                    throw new IOException(I18n.tr("error.invalid_source_generic"));
                }
                requireOutsideSource(source, destination);
            } catch (IOException ex) {
                fail(OperationEntryLabels.labelPath(source), ex);
                return null;
            }
            return transferNode(root, destination, source.fileName());
        }

        /**
         * Returns the name the entry got in directory, or null when it or anything below it was
         * skipped or failed. A moved directory is deleted only when all of its content arrived.
         */
        private String transferNode(OperationSourceTree node, PanelLocation directory, String name) {
            runtimeControl.awaitIfPaused();
            runtimeControl.checkCancelled();
            FileItem source = node.item();
            String sourceLabel = OperationEntryLabels.labelPath(source);
            try {
                if (source == null || source.entry() == null) {
                    throw new IOException(I18n.tr("error.invalid_source_generic"));
                }
                TargetChoice choice = chooseTarget(source, directory, name);
                if (choice == null) {
                    skippedItems.add(source.fileName());
                    accumulator.advanceBatch(sourceLabel, "", node.itemCount(), node.totalBytes(), itemMessage(source));
                    return null;
                }
                String targetLabel = OperationEntryLabels.labelPath(directory, choice.name());
                if (type == OperationType.MOVE && choice.existing() == null && movesByRename(source, directory)) {
                    Files.move(source.entry().localPath(), directory.localPath().resolve(choice.name()),
                        choice.replace() ? new StandardCopyOption[] {StandardCopyOption.REPLACE_EXISTING} : new StandardCopyOption[0]);
                    processedCount += node.itemCount();
                    accumulator.advanceBatch(sourceLabel, targetLabel, node.itemCount(), node.totalBytes(), itemMessage(source));
                    return choice.name();
                }
                if (!source.directory()) {
                    copyFile(source, directory, choice.name(), sourceLabel, targetLabel);
                    processedCount++;
                    accumulator.advanceItem(sourceLabel, targetLabel, 0L, itemMessage(source));
                } else if (!transferDirectory(node, directory, choice, sourceLabel, targetLabel)) {
                    return null;
                }
                if (type == OperationType.MOVE) {
                    source.entry().provider().delete(source.entry());
                }
                return choice.name();
            } catch (IOException | UnsupportedOperationException ex) {
                fail(sourceLabel, ex);
                return null;
            }
        }

        private boolean transferDirectory(
            OperationSourceTree node,
            PanelLocation directory,
            TargetChoice choice,
            String sourceLabel,
            String targetLabel
        ) throws IOException {
            OperationSourceTree tree = node;
            // A directory meant to be renamed has no children in the tree; merging it into an
            // existing one needs them after all.
            if (node.children().isEmpty() && type == OperationType.MOVE && movesByRename(node.item(), directory)) {
                tree = OperationSourceTreeBuilder.build(List.of(node.item()), childrenLister, runtimeControl).roots().getFirst();
            }
            EntryRef existing = choice.existing();
            if (existing == null) {
                target.createDirectory(directory, choice.name());
                existing = target.findChild(directory, choice.name());
            }
            PanelLocation childDirectory = locationOf(existing);
            if (childDirectory == null) {
                throw new IOException(I18n.tr("error.invalid_destination"));
            }
            processedCount++;
            accumulator.advanceItem(sourceLabel, targetLabel, 0L, itemMessage(node.item()));
            boolean complete = true;
            for (OperationSourceTree child : tree.children()) {
                String childName = child.item() == null ? null : child.item().fileName();
                complete &= transferNode(child, childDirectory, childName) != null;
                if (aborted) {
                    return false;
                }
            }
            return complete;
        }

        /**
         * Finds a free target name, asking the resolver when the name is taken. A directory goes
         * into an existing directory of the same name without asking. Returns null to skip; a
         * cancel, or no answer, ends the whole operation.
         */
        private TargetChoice chooseTarget(FileItem source, PanelLocation directory, String name)
            throws IOException {
            String candidate = FileNameValidator.requireValidName(name);
            while (true) {
                EntryRef existing = target.findChild(directory, candidate);
                if (existing == null) {
                    return new TargetChoice(candidate, null, false);
                }
                if (sameEntry(existing, source.entry())) {
                    throw new IOException(I18n.tr("error.transfer_onto_itself", candidate));
                }
                boolean existingDirectory = locationOf(existing) != null;
                if (source.directory() && existingDirectory) {
                    return new TargetChoice(candidate, existing, false);
                }
                String suggestedName = suggestFreeName(directory, candidate);
                FileItem existingItem = FileItem.from(existing, null, candidate, 0L, Instant.EPOCH, "", existingDirectory);
                EntryConflictResolution resolution = conflictResolver == null ? null : conflictResolver.resolve(
                    type, source, existingItem, source.fileName(), OperationEntryLabels.labelPath(directory, candidate), suggestedName);
                ConflictStrategy strategy = resolution == null ? ConflictStrategy.CANCEL : resolution.strategy();
                switch (strategy == null ? ConflictStrategy.CANCEL : strategy) {
                    case SKIP -> {
                        return null;
                    }
                    case OVERWRITE -> {
                        // A file replaces a file in place; across types the old entry goes first.
                        if (existingDirectory || source.directory()) {
                            deleteService.deleteTree(existingItem);
                        }
                        return new TargetChoice(candidate, null, true);
                    }
                    case RENAME -> candidate = FileNameValidator.requireValidName(
                        resolution.targetName() == null || resolution.targetName().isBlank()
                            ? suggestedName
                            : resolution.targetName());
                    default -> throw new CancellationException(I18n.tr("dialog.operation_cancelled"));
                }
            }
        }

        /**
         * "name (n).ext" with the lowest free n, e.g. "report (1).txt"; a leading dot is not an
         * extension.
         */
        private String suggestFreeName(PanelLocation directory, String name) throws IOException {
            int dot = name.lastIndexOf('.');
            String base = dot > 0 ? name.substring(0, dot) : name;
            String extension = dot > 0 ? name.substring(dot) : "";
            for (int counter = 1; ; counter++) {
                String candidate = base + " (" + counter + ")" + extension;
                if (target.findChild(directory, candidate) == null) {
                    return candidate;
                }
            }
        }

        private void copyFile(FileItem source, PanelLocation directory, String name, String sourceLabel, String targetLabel)
            throws IOException {
            boolean downloading = EntryProviders.isRemoteProviderId(source.entry().providerId());
            boolean uploading = EntryProviders.isRemoteProviderId(directory.providerId());
            try (InputStream input = source.entry().provider().openInput(source.entry())) {
                target.writeFile(directory, name, countingInput(
                    bandwidthLimiter.throttle(input, downloading, uploading), sourceLabel, targetLabel, itemMessage(source)));
            }
            // Only the time is set; a provider that keeps its own times is left alone.
            EntryRef written = target.findChild(directory, name);
            if (written != null && source.modifiedAt() != null) {
                try {
                    target.applyAttributes(written, new EntryAttributes(List.of(), source.modifiedAt()));
                } catch (UnsupportedOperationException ignored) {
                    // The target provider has no writable times.
                }
            }
        }

        /**
         * Reports the bytes as they are read and honours pause and cancel between reads.
         */
        private InputStream countingInput(InputStream input, String sourceLabel, String targetLabel, String message) {
            return new FilterInputStream(input) {
                @Override
                public int read() throws IOException {
                    runtimeControl.awaitIfPaused();
                    runtimeControl.checkCancelled();
                    int value = super.read();
                    if (value >= 0) {
                        accumulator.advanceBytes(sourceLabel, targetLabel, 1L, message);
                    }
                    return value;
                }

                @Override
                public int read(byte[] buffer, int offset, int length) throws IOException {
                    runtimeControl.awaitIfPaused();
                    runtimeControl.checkCancelled();
                    int read = super.read(buffer, offset, length);
                    if (read > 0) {
                        accumulator.advanceBytes(sourceLabel, targetLabel, read, message);
                    }
                    return read;
                }
            };
        }

        private void synchronizeRow(DirectorySyncPlanRow row, PanelLocation targetRoot) {
            runtimeControl.awaitIfPaused();
            runtimeControl.checkCancelled();
            if (row == null) {
                return;
            }
            String label = row.relativePath();
            String targetLabel = OperationEntryLabels.labelPath(targetRoot, label);
            String message = I18n.tr("status.syncing_item", leafName(label));
            if (!row.action().plannedChange()) {
                accumulator.advanceItem(label, targetLabel, 0L, message);
                return;
            }
            DirectoryCompareRow compareRow = row.compareRow();
            try {
                switch (row.action()) {
                    case CREATE_DIRECTORY_LEFT, CREATE_DIRECTORY_RIGHT -> {
                        PanelLocation parent = resolveDirectory(targetRoot, parentPath(label));
                        if (target.findChild(parent, leafName(label)) == null) {
                            target.createDirectory(parent, leafName(label));
                        }
                    }
                    case COPY_FILE_TO_LEFT, COPY_FILE_TO_RIGHT, UPDATE_LEFT, UPDATE_RIGHT -> {
                        boolean toLeft = row.action() == DirectorySyncAction.COPY_FILE_TO_LEFT
                            || row.action() == DirectorySyncAction.UPDATE_LEFT;
                        FileItem source = (toLeft ? compareRow.right() : compareRow.left()).item();
                        PanelLocation parent = resolveDirectory(targetRoot, parentPath(label));
                        // An update replaces the target as planned; a new file asks if the name
                        // has been taken since the preview.
                        boolean update = row.action() == DirectorySyncAction.UPDATE_LEFT
                            || row.action() == DirectorySyncAction.UPDATE_RIGHT;
                        TargetChoice choice = update
                            ? new TargetChoice(leafName(label), null, true)
                            : chooseTarget(source, parent, leafName(label));
                        if (choice == null) {
                            skippedItems.add(label);
                            accumulator.advanceItem(label, targetLabel, Math.max(source.sizeBytes(), 0L), message);
                            return;
                        }
                        copyFile(source, parent, choice.name(), label, targetLabel);
                    }
                    case DELETE_LEFT -> deleteService.deleteTree(compareRow.left().item());
                    case DELETE_RIGHT -> deleteService.deleteTree(compareRow.right().item());
                    default -> {
                    }
                }
                processedCount++;
            } catch (IOException | UnsupportedOperationException ex) {
                fail(label, ex);
            }
            accumulator.advanceItem(label, targetLabel, 0L, message);
        }

        /**
         * Follows relativePath from root through directories that must already exist.
         */
        private PanelLocation resolveDirectory(PanelLocation root, String relativePath) throws IOException {
            PanelLocation current = root;
            String walked = "";
            for (String segment : relativePath.split("/")) {
                if (segment.isEmpty()) {
                    continue;
                }
                walked = walked.isEmpty() ? segment : walked + "/" + segment;
                EntryRef child = target.findChild(current, segment);
                if (child == null) {
                    throw new IOException(I18n.tr("error.directory_sync_validation_target_missing", walked));
                }
                current = locationOf(child);
                if (current == null) {
                    throw new IOException(I18n.tr("error.directory_sync_validation_target_type_conflict", walked));
                }
            }
            return current;
        }

        private String itemMessage(FileItem source) {
            String name = source == null ? "" : source.fileName();
            return I18n.tr(type == OperationType.MOVE ? "status.moving_item" : "status.copying_item", name);
        }

        private void fail(String label, Exception exception) {
            IOException failureCause = exception instanceof IOException io ? io : new IOException(exception.getMessage(), exception);
            OperationFailure failure = OperationFailureClassifier.failure(label, failureCause.getMessage(), failureCause);
            failures.add(failure);
            aborted = aborted || OperationFailureClassifier.abortsOperation(failure);
        }
    }

    /**
     * existing is set when a directory merges into one already there; replace when an old entry
     * may still sit at the name.
     */
    private record TargetChoice(String name, EntryRef existing, boolean replace) {
    }
}
