/*
 * Summary of a finished operation: counts of processed, skipped and failed items, the lists behind
 * them, and whether it was aborted. The compact constructor keeps affectedItemCount at least the
 * sum of those three counts and copies the lists. Shorter constructors and the completed factories
 * fill in the remaining components. The predicates then classify the result as one item or many,
 * and as a success, a skip or a failure.
 */
package com.vd.tyrix.operations;

import java.util.List;

public record OperationResult(
    OperationType type,
    int processedCount,
    int skippedCount,
    int affectedItemCount,
    List<String> skippedItems,
    List<OperationFailure> failures,
    List<String> completedTargetKeys,
    List<String> retrySourceKeys,
    boolean aborted
) {
    /**
     * For example, 3 processed, 1 skipped, 2 failures and a passed count of 0 give 6; a larger
     * passed count is kept.
     */
    public OperationResult {
        affectedItemCount = Math.max(affectedItemCount, fallbackAffectedItemCount(processedCount, skippedCount, failures));
        // List.copyOf throws NullPointerException for a null list or null elements, so
        // skippedItems and failures must not be null; the two key lists accept null and become
        // empty.
        skippedItems = List.copyOf(skippedItems);
        failures = List.copyOf(failures);
        completedTargetKeys = completedTargetKeys == null ? List.of() : List.copyOf(completedTargetKeys);
        retrySourceKeys = retrySourceKeys == null ? List.of() : List.copyOf(retrySourceKeys);
    }

    /**
     * The shorter constructors fill the missing trailing components with empty lists and false.
     */
    public OperationResult(
        OperationType type,
        int processedCount,
        int skippedCount,
        int affectedItemCount,
        List<String> skippedItems,
        List<OperationFailure> failures,
        List<String> completedTargetKeys,
        boolean aborted
    ) {
        this(
            type,
            processedCount,
            skippedCount,
            affectedItemCount,
            skippedItems,
            failures,
            completedTargetKeys,
            List.of(),
            aborted
        );
    }

    public OperationResult(
        OperationType type,
        int processedCount,
        int skippedCount,
        int affectedItemCount,
        List<String> skippedItems,
        List<OperationFailure> failures,
        List<String> completedTargetKeys
    ) {
        this(
            type,
            processedCount,
            skippedCount,
            affectedItemCount,
            skippedItems,
            failures,
            completedTargetKeys,
            List.of(),
            false
        );
    }

    public OperationResult(
        OperationType type,
        int processedCount,
        int skippedCount,
        int affectedItemCount,
        List<String> skippedItems,
        List<OperationFailure> failures
    ) {
        this(
            type,
            processedCount,
            skippedCount,
            affectedItemCount,
            skippedItems,
            failures,
            List.of(),
            List.of(),
            false
        );
    }

    /**
     * The affected count comes from the three counts alone, the same floor the compact constructor
     * applies.
     */
    public OperationResult(OperationType type, int processedCount, int skippedCount, List<String> skippedItems, List<OperationFailure> failures) {
        this(type, processedCount, skippedCount, fallbackAffectedItemCount(processedCount, skippedCount, failures), skippedItems, failures, List.of(), List.of(), false);
    }

    public static OperationResult completed(OperationType type, int processedCount) {
        // Every processed item counts as affected.
        return completed(type, processedCount, processedCount);
    }

    public static OperationResult completed(OperationType type, int processedCount, int affectedItemCount) {
        return new OperationResult(type, processedCount, 0, affectedItemCount, List.of(), List.of(), List.of(), List.of(), false);
    }

    public int totalItemCount() {
        return affectedItemCount;
    }

    public boolean isSingleItem() {
        return totalItemCount() == 1;
    }

    public boolean isAggregate() {
        return totalItemCount() > 1;
    }

    public boolean isSingleSuccess() {
        return isSingleItem() && processedCount == 1;
    }

    public boolean isSingleSkipped() {
        return isSingleItem() && skippedCount == 1;
    }

    public boolean isSingleFailure() {
        return isSingleItem() && failedCount() == 1;
    }

    public boolean isFullFailure() {
        // Zero failures is never a full failure, even when nothing was processed.
        return processedCount == 0 && skippedCount == 0 && failedCount() > 0;
    }

    public boolean shouldShowIssueSummary() {
        // Shown only when something was skipped or failed and more than one item was involved.
        return hasIssues() && isAggregate();
    }

    public int failedCount() {
        return failures.size();
    }

    public boolean hasIssues() {
        return skippedCount > 0 || failedCount() > 0;
    }

    private static int fallbackAffectedItemCount(int processedCount, int skippedCount, List<OperationFailure> failures) {
        int failureCount = failures == null ? 0 : failures.size();
        // Negative sums become 0.
        return Math.max(processedCount + skippedCount + failureCount, 0);
    }
}
