package com.vd.txvault;

/**
 * Snapshot of a defragmentation plan.
 *
 * <p>{@code plannedPeakOuterSize} is never below {@code initialOuterSize}.</p>
 *
 * @param sizeMode container mode
 * @param workspacePolicy requested workspace policy
 * @param internalOnlyExecutable whether the plan is executable without temporary growth
 * @param initialOuterSize current outer image size
 * @param plannedPeakOuterSize largest outer image size reached during execution
 * @param requiredTemporaryGrowthBytes temporary growth above the current outer size
 * @param expectedFinalOuterSize expected outer size after execution
 * @param expectedRecoveredBytes expected bytes recovered by this plan
 * @param liveEncryptedBytes live encrypted payload bytes seen by the snapshot
 * @param plannedMovedEncryptedBytes encrypted bytes planned for movement
 * @param liveExtentCount number of live encrypted extents in the snapshot
 * @param plannedMoveCount number of extents planned for movement
 * @param executable whether the plan can be executed
 */
public record TxVaultDefragPlan(
    TxVaultSizeMode sizeMode,
    TxVaultDefragWorkspacePolicy workspacePolicy,
    boolean internalOnlyExecutable,
    long initialOuterSize,
    long plannedPeakOuterSize,
    long requiredTemporaryGrowthBytes,
    long expectedFinalOuterSize,
    long expectedRecoveredBytes,
    long liveEncryptedBytes,
    long plannedMovedEncryptedBytes,
    int liveExtentCount,
    int plannedMoveCount,
    boolean executable
) {
    /**
     * Creates a sanitized defragmentation plan.
     */
    public TxVaultDefragPlan {
        // initialOuterSize is clamped before plannedPeakOuterSize uses it. A peak of 80 with an
        // initial size of 100 becomes 100, and a negative initial size first becomes 0.
        workspacePolicy = workspacePolicy == null ? TxVaultDefragWorkspacePolicy.INTERNAL_ONLY : workspacePolicy;
        initialOuterSize = nonNegative(initialOuterSize);
        plannedPeakOuterSize = Math.max(nonNegative(plannedPeakOuterSize), initialOuterSize);
        // Growth bytes are kept as given after clamping. They are not derived from peak minus
        // initial size.
        requiredTemporaryGrowthBytes = nonNegative(requiredTemporaryGrowthBytes);
        expectedFinalOuterSize = nonNegative(expectedFinalOuterSize);
        expectedRecoveredBytes = nonNegative(expectedRecoveredBytes);
        liveEncryptedBytes = nonNegative(liveEncryptedBytes);
        plannedMovedEncryptedBytes = nonNegative(plannedMovedEncryptedBytes);
        liveExtentCount = Math.max(0, liveExtentCount);
        plannedMoveCount = Math.max(0, plannedMoveCount);
    }

    /**
     * Reports whether executing this plan would move extents or recover space.
     *
     * @return true when the snapshot contains actionable defragmentation work
     */
    public boolean hasWork() {
        // Ignores executable, so a non-executable plan can still report work.
        return plannedMoveCount > 0 || expectedRecoveredBytes > 0L;
    }

    /**
     * Reports whether this plan requires temporary growth beyond the original file.
     *
     * @return true when {@link #requiredTemporaryGrowthBytes()} is greater than zero
     */
    public boolean requiresTemporaryGrowth() {
        return requiredTemporaryGrowthBytes > 0L;
    }

    /**
     * Reports whether the plan is allowed to use temporary growth under the current policy.
     *
     * @return true when ALLOW_TEMPORARY_GROWTH was requested
     */
    public boolean temporaryGrowthAllowed() {
        // Reflects only the requested policy, not whether this plan needs growth. See
        // requiresTemporaryGrowth for that.
        return workspacePolicy == TxVaultDefragWorkspacePolicy.ALLOW_TEMPORARY_GROWTH;
    }

    private static long nonNegative(long value) {
        return Math.max(0L, value);
    }
}
