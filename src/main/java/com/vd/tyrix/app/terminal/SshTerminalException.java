/*
 * IOException subtype for SSH terminal failures, with message-only and message-plus-cause
 * constructors.
 */
package com.vd.tyrix.app.terminal;

import java.io.IOException;

public final class SshTerminalException extends IOException {

    public SshTerminalException(String message) {
        super(message);
    }

    public SshTerminalException(String message, Throwable cause) {
        super(message, cause);
    }
}
