package com.vd.tyrix.vfs;

import java.io.IOException;

/**
 * Lets callers tell rejected S3 credentials from other I/O failures.
 */
public final class S3AuthenticationException extends IOException {
    public S3AuthenticationException(String message, Throwable cause) {
        super(message, cause);
    }
}
