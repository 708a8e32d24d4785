/*
 * Base checked exception for vault failures, so callers can catch vault errors apart from other
 * IOExceptions.
 */
package com.vd.txvault;

import java.io.IOException;

public class TxVaultException extends IOException {
    public TxVaultException(String message) {
        super(message);
    }

    public TxVaultException(String message, Throwable cause) {
        super(message, cause);
    }
}
