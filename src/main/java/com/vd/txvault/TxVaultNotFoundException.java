/*
 * Signals that a requested item does not exist.
 */
package com.vd.txvault;

public final class TxVaultNotFoundException extends TxVaultException {
    public TxVaultNotFoundException(String message) {
        super(message);
    }
}
