/*
 * IOException subtype for SMB connection attempts that timed out.
 */
package com.vd.tyrix.vfs;

import java.io.IOException;

public class SmbConnectionTimeoutException extends IOException {
    public SmbConnectionTimeoutException(String message, Throwable cause) {
        super(message, cause);
    }
}
