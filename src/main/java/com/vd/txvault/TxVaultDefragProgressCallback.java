package com.vd.txvault;

import java.io.IOException;

/**
 * Optional callback for defragmentation progress.
 */
@FunctionalInterface
public interface TxVaultDefragProgressCallback {
    /** Callback that always continues. */
    TxVaultDefragProgressCallback NONE = progress -> true;

    /**
     * Receives a progress snapshot.
     *
     * @param progress progress counters and optional sanitized analysis
     * @return {@code true} to continue, {@code false} to interrupt
     * @throws IOException if the callback reports an I/O failure
     */
    boolean onProgress(TxVaultDefragProgress progress) throws IOException;
}
