package com.vd.txvault;

/**
 * Progress snapshot emitted by TxVault defragmentation.
 *
 * <p>The progress payload contains only counters and an optional sanitized analysis summary.</p>
 *
 * @param stage current progress stage
 * @param plannedMoveCount number of planned extent movements
 * @param completedMoveCount number of completed extent movements
 * @param movedExtentCount number of encrypted extents moved so far
 * @param movedPlaintextBytes sum of moved plaintext payload lengths
 * @param latestAnalysis latest sanitized defragmentation analysis, when available
 */
public record TxVaultDefragProgress(
    TxVaultDefragProgressStage stage,
    int plannedMoveCount,
    int completedMoveCount,
    int movedExtentCount,
    long movedPlaintextBytes,
    TxVaultDefragAnalysis latestAnalysis
) {
    /**
     * Creates a sanitized progress snapshot.
     */
    public TxVaultDefragProgress {
        // A null stage becomes STARTED. latestAnalysis is left as given and may be null. Completed
        // counts are not checked against plannedMoveCount.
        if (stage == null) {
            stage = TxVaultDefragProgressStage.STARTED;
        }
        plannedMoveCount = Math.max(0, plannedMoveCount);
        completedMoveCount = Math.max(0, completedMoveCount);
        movedExtentCount = Math.max(0, movedExtentCount);
        movedPlaintextBytes = Math.max(0L, movedPlaintextBytes);
    }
}
