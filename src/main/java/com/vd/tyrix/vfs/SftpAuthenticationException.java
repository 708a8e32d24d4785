/*
 * IOException subtype for SFTP login failures, letting callers catch them separately.
 */
package com.vd.tyrix.vfs;

import java.io.IOException;

public final class SftpAuthenticationException extends IOException {
    public SftpAuthenticationException(String message, Throwable cause) {
        super(message, cause);
    }
}
