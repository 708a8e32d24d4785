package com.vd.txvault;

/**
 * Raised when a password/keyfile is wrong, a tag fails, or metadata was modified.
 *
 * <p>The public message is intentionally generic. It does not reveal whether a password alone was
 * wrong, a keyfile was missing, or encrypted metadata was modified.</p>
 */
public final class TxVaultAuthenticationException extends TxVaultException {
    /**
     * Creates authentication/decryption failure.
     */
    public TxVaultAuthenticationException() {
        // Both constructors use the same message, so callers cannot tell from it which check
        // failed.
        super("The encrypted container could not be opened.");
    }

    /**
     * Creates authentication/decryption failure with internal cause.
     *
     * @param cause internal cryptographic or parsing cause
     */
    public TxVaultAuthenticationException(Throwable cause) {
        // The cause is kept for diagnostics but does not change the message text.
        super("The encrypted container could not be opened.", cause);
    }
}
