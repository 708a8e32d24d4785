/*
 * Reports an FTP connection timeout and keeps the underlying cause.
 */
package com.vd.tyrix.vfs;

import java.io.IOException;

public final class FtpConnectionTimeoutException extends IOException {
    public FtpConnectionTimeoutException(String message, Throwable cause) {
        super(message, cause);
    }
}
