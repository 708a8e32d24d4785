/*
 * Lists two choices for a defragmentation workspace: stay inside the container, or let it grow for
 * a while.
 */
package com.vd.txvault;

public enum TxVaultDefragWorkspacePolicy {
    INTERNAL_ONLY,
    ALLOW_TEMPORARY_GROWTH
}
