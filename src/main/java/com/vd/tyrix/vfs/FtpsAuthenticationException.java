/*
 * Reports an FTPS authentication failure with its cause; FtpsEntryProvider creates it in
 * authenticationException.
 */
package com.vd.tyrix.vfs;

import java.io.IOException;

public final class FtpsAuthenticationException extends IOException {
    public FtpsAuthenticationException(String message, Throwable cause) {
        super(message, cause);
    }
}
