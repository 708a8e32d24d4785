/*
 * Checked error whose message is a message key, optionally wrapping the underlying cause.
 */
package com.vd.tyrix.settings.storage;

public class ProfileTransferException extends Exception {
    public ProfileTransferException(String message) {
        super(message);
    }

    public ProfileTransferException(String message, Throwable cause) {
        super(message, cause);
    }
}
