/*
 * Subtype of SshPtyException that is always built with a cause.
 */
package com.vd.tyrix.ssh;

public final class SshPtyTimeoutException extends SshPtyException {

    public SshPtyTimeoutException(String message, Throwable cause) {
        super(message, cause);
    }
}
