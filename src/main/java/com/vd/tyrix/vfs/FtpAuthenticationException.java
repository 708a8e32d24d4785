/*
 * An IOException subtype, so it passes through IOException-declaring methods and can be caught
 * separately.
 */
package com.vd.tyrix.vfs;

import java.io.IOException;

public final class FtpAuthenticationException extends IOException {
    public FtpAuthenticationException(String message, Throwable cause) {
        super(message, cause);
    }
}
