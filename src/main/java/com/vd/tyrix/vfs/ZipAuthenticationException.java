package com.vd.tyrix.vfs;

import java.io.IOException;

/**
 * Lets callers tell a missing or wrong archive password from other I/O failures.
 */
public final class ZipAuthenticationException extends IOException {
    public ZipAuthenticationException(String message) {
        super(message);
    }

    public ZipAuthenticationException(String message, Throwable cause) {
        super(message, cause);
    }
}
