/*
 * Holds the outcome of a defragmentation run: counts of moved extents and plaintext bytes, three
 * status flags, and analyses taken before and after.
 */
package com.vd.txvault;

public record TxVaultDefragResult(
        int movedExtentCount,
        long movedPlaintextBytes,
        boolean completed,
        boolean notExecutable,
        boolean cancelled,
        TxVaultDefragAnalysis analysisBefore,
        TxVaultDefragAnalysis analysisAfter) {

    /**
     * Negative counts are clamped to zero, so a result built with -1 moved extents reports 0.
     */
    public TxVaultDefragResult {
        movedExtentCount = Math.max(0, movedExtentCount);
        movedPlaintextBytes = Math.max(0L, movedPlaintextBytes);
    }
}
