/*
 * Signals bytes that fail structural checks, such as a bad header length, magic, version, KDF type
 * or mode code.
 */
package com.vd.txvault;

public final class TxVaultFormatException extends TxVaultException {
    public TxVaultFormatException(String message) {
        super(message);
    }

    public TxVaultFormatException(String message, Throwable cause) {
        super(message, cause);
    }
}
