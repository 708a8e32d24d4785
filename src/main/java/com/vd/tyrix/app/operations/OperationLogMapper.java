/*
 * Turns the OperationResult of a file operation into OperationLogService entries. logResult first
 * checks whether any involved location or item belongs to a provider that does not persist content
 * metadata. If so, paths become a fixed label, the details reference and report text are dropped,
 * and failure texts become a dash. A one-item result then yields a single entry. A larger result
 * yields a summary entry followed by one entry per skipped item and one per failure.
 */
package com.vd.tyrix.app.operations;

import com.vd.tyrix.i18n.I18n;
import com.vd.tyrix.model.FileItem;
import com.vd.tyrix.operations.OperationFailure;
import com.vd.tyrix.operations.OperationResult;
import com.vd.tyrix.vfs.PanelLocation;

import java.util.List;

public final class OperationLogMapper {
    /**
     * Written in place of source and target paths when content is protected.
     */
    private static final String PROTECTED_CONTENT_LABEL = "TxVault";

    private final OperationLogService logService;

    public OperationLogMapper(OperationLogService logService) {
        this.logService = logService;
    }

    public void logResult(
            OperationPresentation presentation,
            OperationResult result,
            String providerId,
            PanelLocation sourceLocation,
            PanelLocation targetLocation,
            List<FileItem> sourceItems,
            String detailsRef
    ) {
        // Computed once and passed down, so both branches hide the same fields; detailsRef is
        // blanked here instead of in each branch.
        boolean protectedContent = containsProtectedContent(sourceLocation, targetLocation, sourceItems);
        if (result.isSingleItem()) {
            logSingleItemResult(
                    presentation,
                    result,
                    providerId,
                    sourceLocation,
                    targetLocation,
                    sourceItems,
                    protectedContent ? "" : detailsRef,
                    protectedContent
            );
            return;
        }

        logAggregateResult(
                presentation,
                result,
                providerId,
                sourceLocation,
                targetLocation,
                protectedContent ? "" : detailsRef,
                protectedContent
        );
    }

    /**
     * Chooses one outcome for the single item: failure is checked first, then skipped, and success
     * applies only when neither holds. Source and target come from the item when exactly one is
     * given, otherwise from the locations.
     */
    private void logSingleItemResult(
            OperationPresentation presentation,
            OperationResult result,
            String providerId,
            PanelLocation sourceLocation,
            PanelLocation targetLocation,
            List<FileItem> sourceItems,
            String detailsRef,
            boolean protectedContent
    ) {
        // With zero or several items singleItem stays null, and the helpers fall back to the
        // location paths.
        FileItem singleItem = sourceItems != null && sourceItems.size() == 1 ? sourceItems.get(0) : null;
        String source = protectedContent ? PROTECTED_CONTENT_LABEL : singleItemSource(singleItem, sourceLocation);
        String target = protectedContent ? PROTECTED_CONTENT_LABEL : singleItemTarget(singleItem, targetLocation);

        // Both the flag and a non-empty failures list are required before get(0), so a flagged
        // result with no failure data falls through to the later branches.
        if (result.isSingleFailure() && !result.failures().isEmpty()) {
            OperationFailure failure = result.failures().get(0);
            // When protected, the source stays the fixed label instead of the failure's path
            // label, and no report text is built.
            logService.log(
                    providerId,
                    presentation.logAction(),
                    OperationLogOutcome.FAILURE,
                    protectedContent ? source : failureLabel(failure, source),
                    target,
                    failureLogMessage(failure, protectedContent),
                    detailsRef,
                    protectedContent ? "" : OperationResultReportFormatter.format(result, source, target)
            );
            return;
        }

        // If the computed source is blank, the first skipped item's name stands in. Under
        // protection the source is the non-blank label, so the skipped name is not used.
        if (result.isSingleSkipped() && !result.skippedItems().isEmpty()) {
            logService.log(
                    providerId,
                    presentation.logAction(),
                    OperationLogOutcome.WARNING,
                    source.isBlank() ? result.skippedItems().get(0) : source,
                    target,
                    I18n.tr("log.operation_skipped_item"),
                    detailsRef,
                    protectedContent ? "" : OperationResultReportFormatter.format(result, source, target)
            );
            return;
        }

        // Success entries carry an empty message and no report text.
        logService.log(
                providerId,
                presentation.logAction(),
                OperationLogOutcome.SUCCESS,
                source,
                target,
                "",
                detailsRef
        );
    }

    /**
     * The summary outcome is FAILURE if any item failed, else WARNING if any was skipped, else
     * SUCCESS. For example, 10 processed, 2 skipped and 0 failed gives WARNING. Source and target
     * are location paths, not item paths.
     */
    private void logAggregateResult(
            OperationPresentation presentation,
            OperationResult result,
            String providerId,
            PanelLocation sourceLocation,
            PanelLocation targetLocation,
            String detailsRef,
            boolean protectedContent
    ) {
        OperationLogOutcome outcome = result.failedCount() > 0
                ? OperationLogOutcome.FAILURE
                : result.skippedCount() > 0
                ? OperationLogOutcome.WARNING
                : OperationLogOutcome.SUCCESS;
        String source = protectedContent
                ? PROTECTED_CONTENT_LABEL
                : sourceLocation == null ? "" : sourceLocation.displayPath();
        String target = protectedContent
                ? PROTECTED_CONTENT_LABEL
                : targetLocation == null ? "" : targetLocation.displayPath();
        // A report is built only when the result has issues and content is not protected, so clean
        // batches store an empty report.
        String reportText = !protectedContent && result.hasIssues()
                ? OperationResultReportFormatter.format(result, source, target)
                : "";

        // The message carries the processed, skipped and failed counts, with a separate key when
        // the run was aborted.
        logService.log(
                providerId,
                presentation.logAction(),
                outcome,
                source,
                target,
                result.aborted()
                        ? I18n.tr("log.operation_result_aborted", result.processedCount(), result.skippedCount(), result.failedCount())
                        : I18n.tr("log.operation_result", result.processedCount(), result.skippedCount(), result.failedCount()),
                detailsRef,
                reportText
        );
        // Per-item entries come after the summary, skipped items first and then failures. They
        // carry the details reference but no report text, and each one makes the service notify
        // its listeners again.
        result.skippedItems().forEach(skippedItem -> logService.log(
                providerId,
                presentation.logAction(),
                OperationLogOutcome.WARNING,
                protectedContent ? PROTECTED_CONTENT_LABEL : skippedItem,
                target,
                I18n.tr("log.operation_skipped_item"),
                detailsRef
        ));
        result.failures().forEach(failure -> logService.log(
                providerId,
                presentation.logAction(),
                OperationLogOutcome.FAILURE,
                protectedContent ? PROTECTED_CONTENT_LABEL : failureLabel(failure, source),
                target,
                failureLogMessage(failure, protectedContent),
                detailsRef
        ));
    }

    /**
     * Tries, in order, the provider's display path for the entry, the item's path, and its
     * non-blank file name, then falls back to the source location's display path. Returns empty
     * when all of these are missing.
     */
    private static String singleItemSource(FileItem item, PanelLocation sourceLocation) {
        if (item != null && item.entry() != null) {
            String displayPath = item.entry().provider().displayEntryPath(item.entry());
            if (displayPath != null && !displayPath.isBlank()) {
                return displayPath;
            }
        }
        if (item != null && item.path() != null) {
            return item.path().toString();
        }
        if (item != null && item.fileName() != null && !item.fileName().isBlank()) {
            return item.fileName();
        }
        return sourceLocation == null ? "" : sourceLocation.displayPath();
    }

    /**
     * Joins the target location and the file name with exactly one slash, so "/home/a" or
     * "/home/a/" with "x.txt" both give "/home/a/x.txt". Without a usable file name only the
     * location path is used.
     */
    private static String singleItemTarget(FileItem item, PanelLocation targetLocation) {
        if (targetLocation == null) {
            return "";
        }
        if (item == null || item.fileName() == null || item.fileName().isBlank()) {
            return targetLocation.displayPath();
        }
        String base = targetLocation.displayPath();
        return base.endsWith("/") ? base + item.fileName() : base + "/" + item.fileName();
    }

    /**
     * Uses the failure's own path label when it is non-blank; otherwise the caller's source is
     * used.
     */
    private static String failureLabel(OperationFailure failure, String fallbackSource) {
        if (failure == null) {
            return fallbackSource;
        }
        if (failure.pathLabel() != null && !failure.pathLabel().isBlank()) {
            return failure.pathLabel();
        }
        return fallbackSource;
    }

    /**
     * Combines the failure kind's label with the failure text. Under protection the text becomes
     * "-" while the kind is kept; a null or blank text also becomes "-".
     */
    private static String failureLogMessage(OperationFailure failure, boolean protectedContent) {
        if (failure == null) {
            return "";
        }
        return I18n.tr(
                "log.operation_failure_message",
                OperationResultReportFormatter.failureKindLabel(failure.kind()),
                protectedContent ? "-" : valueOrDash(failure.message())
        );
    }

    // Content is protected when any involved provider must not persist content metadata.
    private static boolean containsProtectedContent(
            PanelLocation sourceLocation,
            PanelLocation targetLocation,
            List<FileItem> sourceItems
    ) {
        if (locationProtectsContentMetadata(sourceLocation)
                || locationProtectsContentMetadata(targetLocation)) {
            return true;
        }
        // With neither location protected, a null item list counts as unprotected. Null items and
        // items without an entry are skipped rather than treated as protected.
        if (sourceItems == null) {
            return false;
        }
        return sourceItems.stream()
                .filter(item -> item != null && item.entry() != null)
                .anyMatch(item -> !item.entry().provider().persistsContentMetadata());
    }

    /**
     * A null location never counts as protected.
     */
    private static boolean locationProtectsContentMetadata(PanelLocation location) {
        return location != null && !location.provider().persistsContentMetadata();
    }

    private static String valueOrDash(String value) {
        return value == null || value.isBlank() ? "-" : value;
    }
}
