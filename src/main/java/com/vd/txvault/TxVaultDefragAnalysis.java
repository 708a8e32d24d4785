package com.vd.txvault;

/**
 * Sanitized summary of a TxVault fragmentation analysis.
 *
 * <p>All byte sizes and counts are clamped to be non-negative.</p>
 *
 * @param sizeMode container size mode
 * @param outerSize current outer storage file size in bytes
 * @param fixedOuterSize fixed outer size
 * @param logicalUsedBytes logical used bytes
 * @param livePlaintextBytes sum of current plaintext payload lengths
 * @param liveExtentBytes sum of current encrypted extent lengths
 * @param currentMetadataBytes current encrypted metadata length
 * @param estimatedMetadataBytes estimated encrypted metadata length after defragmentation
 * @param internalFreeBytes internal free bytes
 * @param largestContiguousFreeRangeBytes largest contiguous internal free range
 * @param estimatedCompactOuterSize estimated compact outer size
 * @param estimatedRecoverableBytes estimated recoverable bytes
 * @param liveExtentCount number of live encrypted extents
 * @param estimatedMoveCount estimated number of encrypted extents needing movement
 * @param hasExecutablePlan whether an executable plan exists
 */
public record TxVaultDefragAnalysis(
    TxVaultSizeMode sizeMode,
    long outerSize,
    long fixedOuterSize,
    long logicalUsedBytes,
    long livePlaintextBytes,
    long liveExtentBytes,
    long currentMetadataBytes,
    long estimatedMetadataBytes,
    long internalFreeBytes,
    long largestContiguousFreeRangeBytes,
    long estimatedCompactOuterSize,
    long estimatedRecoverableBytes,
    int liveExtentCount,
    int estimatedMoveCount,
    boolean hasExecutablePlan
) {
    /**
     * Creates a sanitized analysis summary.
     */
    public TxVaultDefragAnalysis {
        // Each field is clamped on its own, so -5 becomes 0. No relation between fields is
        // enforced. sizeMode and hasExecutablePlan pass through unchanged, so sizeMode may be
        // null.
        outerSize = nonNegative(outerSize);
        fixedOuterSize = nonNegative(fixedOuterSize);
        logicalUsedBytes = nonNegative(logicalUsedBytes);
        livePlaintextBytes = nonNegative(livePlaintextBytes);
        liveExtentBytes = nonNegative(liveExtentBytes);
        currentMetadataBytes = nonNegative(currentMetadataBytes);
        estimatedMetadataBytes = nonNegative(estimatedMetadataBytes);
        internalFreeBytes = nonNegative(internalFreeBytes);
        largestContiguousFreeRangeBytes = nonNegative(largestContiguousFreeRangeBytes);
        estimatedCompactOuterSize = nonNegative(estimatedCompactOuterSize);
        estimatedRecoverableBytes = nonNegative(estimatedRecoverableBytes);
        liveExtentCount = Math.max(0, liveExtentCount);
        estimatedMoveCount = Math.max(0, estimatedMoveCount);
    }

    /**
     * Reports whether this analysis describes reclaimable fragmentation.
     *
     * @return {@code true} when the analysis has executable work or a positive estimate
     */
    public boolean hasWork() {
        // True for an executable plan even when no bytes are expected back. Also true for a
        // positive estimate without an executable plan.
        return hasExecutablePlan || estimatedRecoverableBytes > 0L;
    }

    private static long nonNegative(long value) {
        return Math.max(0L, value);
    }
}
