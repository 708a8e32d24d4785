/*
 * Restores trashed entries to the locations their providers report, one selected item at a time,
 * and gathers the outcome into an OperationResult. The list-taking restore walks the selection and
 * asks resolveRestoreTarget for a destination for each item. It then hands the item to the private
 * restore, which calls the provider and advances the shared progress accumulator. Pause and
 * cancellation are checked through the shared runtime control before each target lookup and before
 * each restore. Name conflicts go to an optional resolver, which can cancel, skip or rename; a
 * renamed path is checked by the provider and tested again for existence before it is used.
 */
package com.vd.tyrix.operations;

import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.model.FileItem;
import com.vd.tyrix.vfs.EntryProvider;
import com.vd.tyrix.vfs.EntryProviders;
import com.vd.tyrix.vfs.EntryRef;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;

final class TrashRestoreService {
    private final OperationRuntimeControl runtimeControl;
    private final OperationProgressListener progressListener;

    TrashRestoreService(OperationRuntimeControl runtimeControl, OperationProgressListener progressListener) {
        this.runtimeControl = runtimeControl;
        // A null listener is replaced by a no-op, so the progress calls below never need a null
        // check.
        this.progressListener = progressListener == null ? OperationProgressListener.noOp() : progressListener;
    }

    /**
     * Without a resolver, an existing file at the restore target makes that item fail with an
     * IOException instead of prompting.
     */
    OperationResult restore(List<FileItem> sources) throws IOException {
        return restore(sources, null);
    }

    OperationResult restore(List<FileItem> sources, EntryConflictResolver conflictResolver) throws IOException {
        runtimeControl.resetPauseState();
        OperationCapabilityMatrix.requireSelection(sources);
        OperationProgressReporter.phase(progressListener, OperationType.RESTORE, I18n.tr("status.preparing_restore"));
        // The accumulator is built from the whole selection up front, and its totalItems() is what
        // the result reports as the total.
        OperationProgressAccumulator accumulator = OperationProgressAccumulator.forItems(OperationType.RESTORE, sources,
                progressListener);
        List<String> skippedItems = new ArrayList<>();
        List<OperationFailure> failures = new ArrayList<>();
        List<String> retrySourceKeys = new ArrayList<>();
        int processedCount = 0;
        boolean aborted = false;
        // Guards the loop against a null list.
        List<FileItem> operationSources = sources == null ? List.of() : sources;
        for (int sourceIndex = 0; sourceIndex < operationSources.size(); sourceIndex++) {
            FileItem source = operationSources.get(sourceIndex);
            try {
                RestoreTarget restoreTarget = resolveRestoreTarget(source, conflictResolver);
                // A skipped item counts as skipped, not processed, and its key still goes into the
                // retry list.
                if (restoreTarget.skipped()) {
                    skippedItems.add(source.fileName());
                    OperationRetrySourceKeys.add(retrySourceKeys, source);
                } else {
                    restore(source, restoreTarget.target(), accumulator);
                    processedCount++;
                }
            } catch (IOException ex) {
                OperationFailure failure = OperationFailureClassifier.failure(OperationEntryLabels.labelPath(source),
                        ex.getMessage(), ex);
                failures.add(failure);
                OperationRetrySourceKeys.add(retrySourceKeys, source);
                // An aborting failure stops the batch, and every later item is queued for retry
                // untouched. For example, failing at index 1 of 4 queues item 1 at the line above
                // and items 2 and 3 here.
                if (OperationFailureClassifier.abortsOperation(failure)) {
                    aborted = true;
                    OperationRetrySourceKeys.addRemainingItems(retrySourceKeys, operationSources, sourceIndex + 1);
                    break;
                }
            }
        }
        // Processed and skipped counts come from this loop, while failures are returned as a list.
        return new OperationResult(OperationType.RESTORE, processedCount, skippedItems.size(), accumulator.totalItems(),
                skippedItems, failures, List.of(), retrySourceKeys, aborted);
    }

    /**
     * Returns the path to restore to, or a skip marker. It throws IOException when restore is
     * unsupported, when the target exists and no usable resolution is given, or when a rename
     * cannot be applied.
     */
    private RestoreTarget resolveRestoreTarget(FileItem source, EntryConflictResolver conflictResolver)
            throws IOException {
        runtimeControl.awaitIfPaused();
        runtimeControl.checkCancelled();
        if (!canRestoreFromTrash(source)) {
            throw new IOException(I18n.tr("error.trash_restore_not_supported"));
        }
        EntryRef entry = source.entry();
        EntryProvider provider = entry.provider();
        Path target = provider.trashRestoreTarget(entry)
                       .orElseThrow(() -> new IOException(I18n.tr("error.trash_restore_not_supported")));
        // This is a loop because a renamed target may itself exist: the resolver is asked again
        // with the new path until a free path, a skip or an error ends it.
        while (Files.exists(target)) {
            if (conflictResolver == null) {
                throw new IOException(I18n.tr("error.trash_restore_target_exists", target));
            }
            // Computed before asking the resolver so it can be offered; null means no free name
            // that the provider accepts.
            String suggestedName = suggestedRestoreName(provider, entry, target);
            EntryConflictResolution resolution = conflictResolver.resolve(OperationType.RESTORE, source,
                    restoreTargetItem(target, source.directory()), source.fileName(), target.toString(), suggestedName);
            // A null resolution is treated as cancel, and the unchecked exception escapes the
            // per-item catch in restore.
            if (resolution == null || resolution.strategy() == ConflictStrategy.CANCEL) {
                throw new CancellationException(I18n.tr("dialog.operation_cancelled"));
            }
            if (resolution.strategy() == ConflictStrategy.SKIP) {
                return RestoreTarget.skip();
            }
            // Any strategy other than cancel, skip or rename fails as a plain conflict.
            if (resolution.strategy() != ConflictStrategy.RENAME) {
                throw new IOException(I18n.tr("error.trash_restore_target_exists", target));
            }
            // Rename is refused when no suggestion could be made, even if the resolver supplied
            // its own name.
            if (suggestedName == null || suggestedName.isBlank()) {
                throw new IOException(I18n.tr("error.trash_restore_rename_not_supported"));
            }
            // A blank name from the resolver falls back to the suggestion.
            String requestedName = resolution.targetName() == null || resolution.targetName().isBlank()
                    ? suggestedName : resolution.targetName();
            String targetName = FileNameValidator.requireValidName(requestedName);
            // The new name stays in the same parent directory, and the provider must accept that
            // path or the rename fails.
            Path renamedTarget = target.getParent() == null ? null : target.getParent().resolve(targetName);
            if (renamedTarget == null || !provider.canRestoreFromTrashTo(entry, renamedTarget)) {
                throw new IOException(I18n.tr("error.trash_restore_rename_not_supported"));
            }
            target = renamedTarget;
        }
        return RestoreTarget.use(target);
    }

    /**
     * Performs the provider restore for one item and advances progress by one item; directories
     * add 0 bytes.
     */
    private void restore(FileItem source, Path target, OperationProgressAccumulator accumulator) throws IOException {
        runtimeControl.awaitIfPaused();
        runtimeControl.checkCancelled();
        EntryRef entry = source.entry();
        // The default target is looked up again so that the provider's plain restore is used when
        // the chosen path equals it. The path-taking variant is used only after a rename.
        Path originalTarget = entry.provider().trashRestoreTarget(entry).orElse(null);
        String targetLabel = target == null ? "" : target.toString();
        // samePath is false when either side is null, so a missing default forces the
        // explicit-target call.
        if (samePath(originalTarget, target)) {
            entry.provider().restoreFromTrash(entry);
        } else {
            entry.provider().restoreFromTrash(entry, target);
        }
        accumulator.advanceItem(OperationEntryLabels.labelPath(source), targetLabel,
                source.directory() ? 0L : source.sizeBytes(), I18n.tr("status.restoring_item", source.fileName()));
    }

    /**
     * Returns a free name in the target's parent that the provider also accepts. It returns null
     * when an argument is null, when the target lacks a parent or file name, or when the provider
     * rejects the candidate.
     */
    private static String suggestedRestoreName(EntryProvider provider, EntryRef entry, Path target) throws IOException {
        if (provider == null || entry == null || target == null || target.getParent() == null
                || target.getFileName() == null) {
            return null;
        }
        String candidate = suggestAvailableTargetName(target.getParent(), target.getFileName().toString());
        Path candidateTarget = target.getParent().resolve(candidate);
        return provider.canRestoreFromTrashTo(entry, candidateTarget) ? candidate : null;
    }

    /**
     * Describes the existing conflicting path to the resolver as a local entry. Size is 0, the
     * time is Instant.EPOCH, the string field is empty, and the directory flag is copied from the
     * source item rather than read from disk.
     */
    private static FileItem restoreTargetItem(Path target, boolean directory) {
        if (target == null) {
            return null;
        }
        return FileItem.from(EntryProviders.local().entryForPath(target), null,
                target.getFileName() == null ? target.toString() : target.getFileName().toString(), 0L,
                Instant.EPOCH, "", directory);
    }

    /**
     * Appends " (n)" before the last extension until no file exists. For example, with
     * "report.txt" and "report (1).txt" present it returns "report (2).txt"; a null or blank name
     * starts from "item".
     */
    private static String suggestAvailableTargetName(Path directory, String requestedTargetName) {
        String originalName = requestedTargetName == null || requestedTargetName.isBlank() ? "item"
                : requestedTargetName;
        String baseName = originalName;
        String extension = "";
        int dotIndex = originalName.lastIndexOf('.');
        // The check dotIndex > 0 keeps leading-dot names whole, so ".bashrc" yields ".bashrc (1)",
        // while "a.tar.gz" yields "a.tar (1).gz".
        if (dotIndex > 0) {
            baseName = originalName.substring(0, dotIndex);
            extension = originalName.substring(dotIndex);
        }
        String candidate = originalName;
        int counter = 1;
        // Existence is tested through java.nio Files, not through the provider.
        while (Files.exists(directory.resolve(candidate))) {
            candidate = baseName + " (" + counter + ")" + extension;
            counter++;
        }
        return candidate;
    }

    /**
     * Compares absolute, normalized forms, so "a/./b" and "a/b" match; symbolic links are not
     * resolved.
     */
    private static boolean samePath(Path left, Path right) {
        if (left == null || right == null) {
            return false;
        }
        return left.toAbsolutePath().normalize().equals(right.toAbsolutePath().normalize());
    }

    static boolean canRestoreAllFromTrash(List<FileItem> sources) {
        return OperationCapabilityMatrix.canRestoreAllFromTrash(sources);
    }

    private static boolean canRestoreFromTrash(FileItem source) {
        return OperationCapabilityMatrix.sourceSupports(source, OperationCapability.RESTORE_FROM_TRASH);
    }

    /**
     * Holds either a path to use or a skip flag with a null path; the two factories keep the cases
     * apart.
     */
    private record RestoreTarget(Path target, boolean skipped) {
        static RestoreTarget use(Path target) {
            return new RestoreTarget(target, false);
        }

        static RestoreTarget skip() {
            return new RestoreTarget(null, true);
        }
    }

}
