/*
 * Reports an FTPS connection timeout with its cause; FtpsEntryProvider creates it in
 * timeoutException.
 */
package com.vd.tyrix.vfs;

import java.io.IOException;

public final class FtpsConnectionTimeoutException extends IOException {
    public FtpsConnectionTimeoutException(String message, Throwable cause) {
        super(message, cause);
    }
}
