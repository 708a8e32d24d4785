package com.vd.tyrix.vfs;

import java.io.IOException;

/**
 * Lets callers tell an S3 connect or socket timeout from other I/O failures.
 */
public final class S3ConnectionTimeoutException extends IOException {
    public S3ConnectionTimeoutException(String message, Throwable cause) {
        super(message, cause);
    }
}
