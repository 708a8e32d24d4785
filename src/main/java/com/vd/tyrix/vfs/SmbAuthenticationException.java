/*
 * IOException subtype for SMB authentication failures.
 */
package com.vd.tyrix.vfs;

import java.io.IOException;

public class SmbAuthenticationException extends IOException {
    public SmbAuthenticationException(String message, Throwable cause) {
        super(message, cause);
    }
}
