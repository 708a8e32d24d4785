package com.vd.txvault;

/**
 * Options controlling TxVault defragmentation execution.
 *
 * @param workspacePolicy temporary workspace and compact-image growth policy
 */
public record TxVaultDefragOptions(TxVaultDefragWorkspacePolicy workspacePolicy) {
    /**
     * Default defragmentation options.
     */
    public static final TxVaultDefragOptions DEFAULT = new TxVaultDefragOptions(
        TxVaultDefragWorkspacePolicy.INTERNAL_ONLY
    );

    /**
     * Creates normalized defragmentation options.
     *
     * @param workspacePolicy temporary workspace policy, defaulting to {@link TxVaultDefragWorkspacePolicy#INTERNAL_ONLY}
     */
    public TxVaultDefragOptions {
        // Normalizing null here makes new TxVaultDefragOptions(null) equal to DEFAULT under record
        // equality.
        workspacePolicy = workspacePolicy == null ? TxVaultDefragWorkspacePolicy.INTERNAL_ONLY : workspacePolicy;
    }

    /**
     * Returns default defragmentation options that do not permit temporary outer-file growth.
     *
     * @return default options
     */
    public static TxVaultDefragOptions defaults() {
        return DEFAULT;
    }

    /**
     * Returns options that explicitly allow temporary growth beyond the current outer size.
     *
     * @return options allowing temporary outer-file growth during defragmentation
     */
    public static TxVaultDefragOptions allowTemporaryGrowth() {
        return new TxVaultDefragOptions(TxVaultDefragWorkspacePolicy.ALLOW_TEMPORARY_GROWTH);
    }

    /**
     * Lets internal callers treat a null options argument as the defaults.
     */
    static TxVaultDefragOptions safe(TxVaultDefragOptions options) {
        return options == null ? DEFAULT : options;
    }
}
