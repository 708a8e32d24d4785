/*
 * Signals that the container is already in use, with a fixed message and an optional cause.
 */
package com.vd.txvault;

public final class TxVaultLockedException extends TxVaultException {
    public TxVaultLockedException() {
        super("The TxVault container is already in use.");
    }

    public TxVaultLockedException(Throwable cause) {
        super("The TxVault container is already in use.", cause);
    }
}
