/*
 * IOException subtype for SFTP connection attempts that timed out, letting callers catch them
 * separately.
 */
package com.vd.tyrix.vfs;

import java.io.IOException;

public final class SftpConnectionTimeoutException extends IOException {
    public SftpConnectionTimeoutException(String message, Throwable cause) {
        super(message, cause);
    }
}
