package com.vd.txvault;

/**
 * Public progress stages emitted by TxVault defragmentation.
 */
public enum TxVaultDefragProgressStage {
    /** Defragmentation has started. */
    STARTED,
    /** Execution is about to start. */
    BEFORE_EXECUTION,
    /** Defragmentation is executing encrypted extent movements. */
    EXECUTING,
    /** Execution completed. */
    AFTER_EXECUTION
}
