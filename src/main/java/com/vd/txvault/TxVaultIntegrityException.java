/*
 * Reports an integrity failure, optionally tagged with the path of the entry it affected.
 */
package com.vd.txvault;

public final class TxVaultIntegrityException extends TxVaultException {
    private final String entryPath;

    public TxVaultIntegrityException(String message) {
        super(message);
        this.entryPath = "";
    }

    public TxVaultIntegrityException(String message, Throwable cause) {
        super(message, cause);
        this.entryPath = "";
    }

    public TxVaultIntegrityException(String message, String entryPath, Throwable cause) {
        super(message, cause);
        // A null path is stored as an empty string, so entryPath never returns null.
        this.entryPath = entryPath == null ? "" : entryPath;
    }

    public String entryPath() {
        return entryPath;
    }
}
